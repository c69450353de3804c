/*
 * Runs one activity-side action chosen by an integer mode, always working through the WebBridge's
 * current activity. Modes 0 to 4 open battery or app-detail settings, reset the media picker's
 * pending state, send the user to camera permission settings, post a test notification, or open
 * the QR scanner after checking camera permission. Any other mode opens notification settings. The
 * default branch and mode 3 share the channel id task_completed: mode 3 creates that channel, and
 * the default branch deep-links to it only when it exists.
 */
package app.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.R;

public final class SystemSettingsTask implements Runnable {
    /**
     * Chooses the branch in run; every value other than 0 to 4 falls to the notification-settings
     * branch.
     */
    public final int mode;
    public final WebBridge owner;

    public SystemSettingsTask(WebBridge owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Context context = owner.activity;
                try {
                    // If no activity handles the battery-optimization list, or launching it is
                    // refused, the app's own details page is opened instead.
                    context.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    break;
                } catch (ActivityNotFoundException | SecurityException unused) {
                    context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", context.getPackageName(), null)));
                }
                break;
            case 1:
                if (owner.activity.mediaPicker != null) {
                    MediaPicker picker = owner.activity.mediaPicker;
                    // Query tasks capture requestEpoch when they are submitted (UiActionTask mode
                    // 3), so incrementing it here makes earlier captures differ from the current
                    // value; the sessions and the pending permission id are cleared in the same
                    // step.
                    picker.requestEpoch++;
                    picker.sessions.clear();
                    picker.pendingPermissionRequestId = null;
                }
                break;
            case 2:
                MainActivity activity = owner.activity;
                // The flag is raised before leaving for settings and lowered again in the catch,
                // so it stays set only when a settings screen was actually launched.
                activity.pendingRefresh = true;
                Toast.makeText(activity, "请在权限设置中选择相机，按需允许后返回", Toast.LENGTH_LONG).show();
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                    break;
                } catch (ActivityNotFoundException unused) {
                    activity.pendingRefresh = false;
                    Toast.makeText(activity, "无法打开系统权限设置，请在系统设置中允许相机权限", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                MainActivity host = owner.activity;
                // Below API 33 no runtime permission is needed; from 33 on, the test posts only if
                // POST_NOTIFICATIONS is granted, and otherwise only the activity's permission
                // request runs.
                if (Build.VERSION.SDK_INT < 33 || host.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    NotificationManager manager = host.getSystemService(NotificationManager.class);
                    if (manager != null) {
                        NotificationChannel channel = new NotificationChannel("task_completed", "任务提醒", NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("电脑端 Codex 任务完成或需要确认时提醒");
                        channel.enableVibration(true);
                        // Vibration timings alternate off and on in milliseconds: no delay, buzz
                        // 180, pause 100, buzz 260.
                        channel.setVibrationPattern(new long[]{0, 180, 100, 260});
                        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                        manager.createNotificationChannel(channel);
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward
                        // instead of stacking a new one; UPDATE_CURRENT refreshes the extras of a
                        // matching PendingIntent with request code 0, and FLAG_IMMUTABLE is
                        // required for apps targeting API 31 and up.
                        PendingIntent content = PendingIntent.getActivity(host, 0, new Intent(host, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open_thread_id", (String) null), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        String text = "看到这条通知并听到声音，说明任务提醒已就绪。";
                        // The tag comes from fixed text and the id is always 1, so repeated tests
                        // replace one notification instead of piling up.
                        manager.notify("task-test-" + text, 1, new Notification.Builder(host, "task_completed").setSmallIcon(R.drawable.ic_task_alert).setContentTitle("测试提醒").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(content).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH).build());
                        return;
                    }
                    return;
                }
                host.requestNotificationPermission();
                return;
            case 4:
                MainActivity scannerHost = owner.activity;
                // When camera permission is missing, this run only requests it under code 5176 and
                // does not open the scanner.
                if (scannerHost.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    scannerHost.requestPermissions(new String[]{"android.permission.CAMERA"}, 5176);
                    break;
                } else {
                    scannerHost.openQrScanner();
                    break;
                }
            default:
                // Prepared first but used only if app notifications are on and the task_completed
                // channel exists.
                Intent channelSettings = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                Context appContext = owner.activity;
                channelSettings.putExtra("android.provider.extra.APP_PACKAGE", appContext.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "task_completed");
                NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
                // Fall back to the app-level notification page when notifications are off or the channel is missing
                Intent settingsIntent = (notificationManager == null || !notificationManager.areNotificationsEnabled() || notificationManager.getNotificationChannel("task_completed") == null) ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", appContext.getPackageName()) : channelSettings;
                try {
                    appContext.startActivity(settingsIntent);
                    break;
                } catch (ActivityNotFoundException | SecurityException unused) {
                    // Reached when neither settings page can be launched; the user is told to
                    // enable notifications by hand.
                    Toast.makeText(appContext, "请在手机系统设置中打开 Agent 随行的通知权限", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
