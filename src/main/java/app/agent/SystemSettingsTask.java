package app.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.ralvilia.mobile.MainActivity;

/**
 * Runs one settings, permission or notification action for the web bridge, chosen by mode.
 */
public final class SystemSettingsTask implements Runnable {
    public final int mode;
    public final WebBridge owner;

    public SystemSettingsTask(WebBridge webBridge, int i) {
        this.mode = i;
        this.owner = webBridge;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Context context = this.owner.activity;
                try {
                    context.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    break;
                } catch (ActivityNotFoundException | SecurityException unused) {
                    // The fallback opens the app's details page. This call is not guarded.
                    context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", context.getPackageName(), null)));
                }
                break;
            case 1:
                WebBridge webBridge = this.owner;
                if (webBridge.activity.fileChooser != null) {
                    MediaPicker fileChooser = webBridge.activity.fileChooser;
                    // Increments the epoch so in-flight picker work carrying the old value no
                    // longer matches. It also drops sessions and the pending capture id. With no
                    // chooser, this does nothing.
                    fileChooser.requestEpoch++;
                    fileChooser.sessions.clear();
                    fileChooser.pendingPermissionRequestId = null;
                }
                break;
            case 2:
                MainActivity mainActivity = this.owner.activity;
                // Set before leaving so the return can refresh. It is reset when settings can't be
                // opened.
                mainActivity.pendingRefresh = true;
                Toast.makeText(mainActivity, "请在权限设置中选择相机，按需允许后返回", 1).show();
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
                    mainActivity.startActivity(intent);
                    break;
                } catch (ActivityNotFoundException unused2) {
                    mainActivity.pendingRefresh = false;
                    Toast.makeText(mainActivity, "无法打开系统权限设置，请在系统设置中允许相机权限", 1).show();
                }
                break;
            case 3:
                WebBridge webBridge2 = this.owner;
                MainActivity mainActivity2 = webBridge2.activity;
                // Below API 33 no runtime permission is needed. Otherwise the permission must
                // already be granted.
                if (Build.VERSION.SDK_INT < 33 || mainActivity2.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                    NotificationManager notificationManager2 = (NotificationManager) mainActivity2.getSystemService(NotificationManager.class);
                    if (notificationManager2 != null) {
                        NotificationChannel notificationChannel = new NotificationChannel("task_completed", "任务提醒", 4);
                        notificationChannel.setDescription("电脑端 Codex 任务完成或需要确认时提醒");
                        notificationChannel.enableVibration(true);
                        // Alternates wait and vibrate in ms: start at once, buzz 180, pause 100,
                        // buzz 260.
                        notificationChannel.setVibrationPattern(new long[]{0, 180, 100, 260});
                        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(5).build());
                        notificationManager2.createNotificationChannel(notificationChannel);
                        // No thread id, so tapping the test notification just opens the app.
                        PendingIntent activity = PendingIntent.getActivity(mainActivity2, 0, new Intent(mainActivity2, (Class<?>) MainActivity.class).setFlags(603979776).putExtra("open_thread_id", (String) null), 201326592);
                        String str = "看到这条通知并听到声音，说明任务提醒已就绪。";
                        // The tag and id stay the same on every tap, so repeated tests replace one
                        // notification instead of stacking.
                        notificationManager2.notify("task-test-" + str, 1, new Notification.Builder(mainActivity2, "task_completed").setSmallIcon(2131099734).setContentTitle("测试提醒").setContentText(str).setStyle(new Notification.BigTextStyle().bigText(str)).setContentIntent(activity).setAutoCancel(true).setCategory("msg").setPriority(1).build());
                        return;
                    }
                    return;
                }
                // Without permission, no test is sent this time; only the request is made.
                mainActivity2.requestNotificationPermission();
                return;
            case 4:
                MainActivity mainActivity3 = this.owner.activity;
                // The scanner opens here only if the camera is already granted. Otherwise the
                // request goes out under code 5176.
                if (mainActivity3.checkSelfPermission("android.permission.CAMERA") != 0) {
                    mainActivity3.requestPermissions(new String[]{"android.permission.CAMERA"}, 5176);
                    break;
                } else {
                    mainActivity3.openQrScanner();
                    break;
                }
            default:
                WebBridge webBridge3 = this.owner;
                Intent intent2 = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                Context context2 = webBridge3.activity;
                Intent intentPutExtra = intent2.putExtra("android.provider.extra.APP_PACKAGE", context2.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "task_completed");
                NotificationManager notificationManager = (NotificationManager) context2.getSystemService(NotificationManager.class);
                // Fall back to the app-level notification page when notifications are off or the channel is missing
                Intent intentPutExtra2 = (notificationManager == null || !notificationManager.areNotificationsEnabled() || notificationManager.getNotificationChannel("task_completed") == null) ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context2.getPackageName()) : intentPutExtra;
                try {
                    context2.startActivity(intentPutExtra2);
                    break;
                } catch (ActivityNotFoundException | SecurityException unused3) {
                    // Shown when neither settings page can be opened.
                    Toast.makeText(context2, "请在手机系统设置中打开 Agent 随行的通知权限", 1).show();
                }
                break;
        }
    }
}
