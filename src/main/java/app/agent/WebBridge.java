/*
 * Exposes native Android features to the page loaded in the app's WebView through
 * @JavascriptInterface methods. Android calls these methods off the UI thread, so most of them
 * validate their input and then post a task object (UiActionTask, ActivityTask,
 * SystemSettingsTask, MediaChooserTask, ImageShareTask or IntentLaunchTask) to the activity's UI
 * thread, picking the action with an integer code. State shared with the rest of the app lives on
 * the activity: its preferences, serverUrl, saveHelper and the bridgeEnabled flag, which many
 * methods check first. Results go back to JavaScript as plain strings, usually JSON.
 */
package app.agent;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.MessageSpeechService;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sharing.SaveFileHelper;
import tasks.IntentLaunchTask;

// 供 JavaScript 调用原生功能的桥接接口
public final class WebBridge {
    /**
     * Host activity whose preferences, server URL, pairing flag and save helper the bridge methods
     * read and update.
     */
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean rememberPairedComputer(String url) {
        // Accepts the URL only if its normalized path is exactly "/d/" plus 24 hex digits, such as
        // "/d/0123456789abcdef01234567"; matches() tests the whole path, so any extra segment
        // fails. Both preference writes use commit() and must succeed before serverUrl changes, so
        // the in-memory URL never gets ahead of what is stored.
        String normalized = MainActivity.normalizeServerUrl(url);
        Uri uri = normalized == null ? null : Uri.parse(normalized);
        if (uri == null || uri.getPath() == null || !uri.getPath().matches("/d/[a-fA-F0-9]{24}") || !activity.prefs.edit().putString("server_url", normalized).putInt("team_connection_migration", 6).commit()) {
            return false;
        }
        activity.serverUrl = normalized;
        // Writes pending cookies to persistent storage so the session survives a restart.
        CookieManager.getInstance().flush();
        return true;
    }

    @JavascriptInterface
    public void completePairing(String token) {
        // The token is forwarded with action code 1 as received.
        activity.runOnUiThread(new UiActionTask(this, token, 1));
    }

    @JavascriptInterface
    public void beginVoiceInput(String token) {
        // Tokens must be 20 to 80 letters, digits or hyphens, so a 36-character UUID string
        // passes; any other input is dropped silently and JavaScript gets no error.
        if (activity.bridgeEnabled && token != null && token.matches("[a-zA-Z0-9-]{20,80}")) {
            activity.runOnUiThread(new UiActionTask(this, token, 5));
        }
    }

    @JavascriptInterface
    public void finishVoiceInput(String token) {
        // The talk button was released: stop listening and deliver what was heard.
        if (activity.bridgeEnabled && token != null && token.matches("[a-zA-Z0-9-]{20,80}")) {
            activity.runOnUiThread(new UiActionTask(this, token, 6));
        }
    }

    @JavascriptInterface
    public void cancelVoiceInput(String token) {
        if (activity.bridgeEnabled && token != null) {
            activity.runOnUiThread(new UiActionTask(this, token, 7));
        }
    }

    @JavascriptInterface
    public void checkForAppUpdate() {
        // Has no pairing check, so it works before a computer is paired.
        activity.runOnUiThread(new ActivityTask(activity, 3));
    }

    @JavascriptInterface
    public String pendingConnectionMetrics() {
        // Returns an empty JSON array when unpaired, so callers can always parse the result as a
        // list. Locking on AppUtils.class keeps this read from overlapping
        // setConnectionMeasurementContext.
        if (!activity.bridgeEnabled) return "[]";
        synchronized (AppUtils.class) { return AppUtils.loadMetricEvents(activity.prefs, activity.serverUrl).toString(); }
    }

    @JavascriptInterface
    public void acknowledgeConnectionMetrics(String ids) {
        if (activity.bridgeEnabled) {
            // The ids string goes to AppUtils unparsed, and records are stored per server URL.
            AppUtils.removeRecordsById(activity.prefs, activity.serverUrl, ids);
        }
    }

    @JavascriptInterface
    public String getConnectionNetwork() {
        return activity.bridgeEnabled ? AppUtils.getNetworkType(activity) : "unknown";
    }

    @JavascriptInterface
    public void setConnectionMeasurementContext(String rawContext) {
        if (!activity.bridgeEnabled) return;
        synchronized (AppUtils.class) {
            try {
                // Rejects input over 256 characters before it is parsed.
                if (rawContext == null || rawContext.length() > 256) return;
                JSONObject context = new JSONObject(rawContext);
                String carrier = context.optString("carrier");
                String network = context.optString("network");
                // optString returns "" for a missing key, so the context is stored only when both
                // carrier and network are present and on these lists.
                if (("mobile".equals(carrier) || "unicom".equals(carrier)
                        || "telecom".equals(carrier) || "unknown".equals(carrier))
                        && ("wifi".equals(network) || "cellular".equals(network) || "unknown".equals(network))) {
                    // Re-serializes the parsed object, so normalized JSON is stored under the
                    // current server's metrics key. apply() writes in the background.
                    activity.prefs.edit().putString(AppUtils.metricsKey(activity.serverUrl) + ":selection", context.toString()).apply();
                }
            } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public String shareText(String payload) {
        if (!activity.bridgeEnabled) return "{\"ok\":false,\"error\":\"需要有效配对\"}";
        SaveFileHelper helper = activity.saveHelper;
        Intent intent;
        String targetPackage;
        try {
            JSONObject request = new JSONObject(payload);
            String text = request.optString("text");
            // Caps the text at 60000 characters. A missing "text" field shares an empty string.
            if (text.length() > 60000) return SaveFileHelper.error("分享文字过长");
            intent = new Intent("android.intent.action.SEND").setType("text/plain")
                    .putExtra("android.intent.extra.TEXT", text)
                    .putExtra("android.intent.extra.SUBJECT", request.optString("title"));
            String target = request.optString("target");
            // Any target other than "wechat" or "douyin", including none, leaves the intent with
            // no package set.
            if ("wechat".equals(target)) {
                targetPackage = "com.tencent.mm";
            } else if ("douyin".equals(target)) {
                targetPackage = "com.ss.android.ugc.aweme";
            } else {
                targetPackage = null;
            }
        } catch (JSONException e) {
            return SaveFileHelper.error("分享参数无效");
        }
        MainActivity host = helper.activity;
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
            // Only a pinned package is checked, so an unusable target fails here with a message
            // instead of failing at launch.
            if (intent.resolveActivity(host.getPackageManager()) == null) {
                return SaveFileHelper.error("目标应用未安装或不支持文字分享，请复制链接后手动粘贴");
            }
        }
        // Returns ok once the launch is queued, so ok means the request was accepted, not that it
        // was shared.
        host.runOnUiThread(new IntentLaunchTask(helper, intent, 6));
        return "{\"ok\":true}";
    }

    @JavascriptInterface
    public String shareImages(String payload) {
        if (!activity.bridgeEnabled) return "{\"ok\":false,\"error\":\"需要有效配对\"}";
        SaveFileHelper helper = activity.saveHelper;
        try {
            // Caps the raw payload at 20971520 characters (20 MiB) before any JSON parsing.
            if (payload.length() > 20971520) return SaveFileHelper.error("图片总量过大，请减少所选消息");
            JSONObject request = new JSONObject(payload);
            JSONArray images = request.getJSONArray("images");
            if (images.length() < 1 || images.length() > 30) return SaveFileHelper.error("请选择1至30张图片");
            ArrayList<byte[]> decoded = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                String image = images.getString(i);
                // The prefix is exactly 22 characters, which is why the Base64 data starts at
                // substring(22).
                if (!image.startsWith("data:image/png;base64,")) return SaveFileHelper.error("图片格式无效");
                // Base64.decode throws IllegalArgumentException on bad input, and the catch below
                // turns that into an error result.
                byte[] bytes = Base64.decode(image.substring(22), Base64.DEFAULT);
                // 校验 PNG 文件头
                if (bytes.length < 8 || bytes[0] != -119 || bytes[1] != 80 || bytes[2] != 78 || bytes[3] != 71) {
                    return SaveFileHelper.error("图片内容无效");
                }
                decoded.add(bytes);
            }
            // optBoolean defaults to false when "save" is absent.
            boolean save = request.optBoolean("save");
            // All images are decoded and checked before anything is queued, so one bad image
            // rejects the whole batch.
            helper.activity.runOnUiThread(new ImageShareTask(helper, save, decoded));
            return "{\"ok\":true}";
        } catch (JSONException | IllegalArgumentException e) {
            return SaveFileHelper.error("图片参数无效");
        }
    }

    @JavascriptInterface
    public String getAppVersion() { return "1.2.129"; }

    @JavascriptInterface
    public String getUpdateReminderState() {
        // JSONObject.quote escapes the stored version. When none is stored, version is the empty
        // string.
        return "{\"nativeBanner\":true,\"version\":" + JSONObject.quote(activity.prefs.getString("update_available_version", "")) + "}";
    }

    @JavascriptInterface
    public void recentPhotos(String token) {
        if (activity.bridgeEnabled && token != null && token.matches("[a-zA-Z0-9-]{20,80}")) activity.runOnUiThread(new UiActionTask(this, token, 3));
    }

    @JavascriptInterface
    public void requestPhotoAccess(String token) {
        if (activity.bridgeEnabled && token != null && token.matches("[a-zA-Z0-9-]{20,80}")) activity.runOnUiThread(new UiActionTask(this, token, 4));
    }

    @JavascriptInterface
    public String cameraPermissionState() {
        // Three states: granted now; "denied" if the stored flag says a request was made before;
        // otherwise "not-requested".
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return "granted";
        return activity.prefs.getBoolean("camera_permission_requested", false) ? "denied" : "not-requested";
    }

    @JavascriptInterface
    public void openCameraSettings() {
        activity.runOnUiThread(new SystemSettingsTask(this, 2));
    }

    @JavascriptInterface
    public void openTaskBackgroundSettings() {
        if (activity.bridgeEnabled) activity.runOnUiThread(new SystemSettingsTask(this, 0));
    }

    @JavascriptInterface
    public void openConnectionSettings() {
        activity.runOnUiThread(new ActivityTask(activity, 5));
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("platform", "Android");
            // Each null Build field becomes "", because org.json's put with a null value removes
            // the key and the field would go missing.
            info.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            info.put("model", Build.MODEL == null ? "" : Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            info.put("appVersion", "1.2.129");
            String instanceId = activity.prefs.getString("phone_instance_id", null);
            // The instance ID is created on first use and saved with a synchronous commit. If the
            // save fails, "{}" is returned so an ID that was never stored, and would change on the
            // next call, is not handed out.
            if (instanceId == null) {
                instanceId = UUID.randomUUID().toString();
                if (!activity.prefs.edit().putString("phone_instance_id", instanceId).commit()) return "{}";
            }
            info.put("instanceId", instanceId);
            return info.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void releaseMedia() {
        if (activity.bridgeEnabled) activity.runOnUiThread(new SystemSettingsTask(this, 1));
    }

    @JavascriptInterface
    public void chooseMedia(String token, String type) {
        // type must be one of camera, album or file, and the token must pass the same format check
        // as the voice methods.
        if (activity.bridgeEnabled && token != null && token.matches("[a-zA-Z0-9-]{20,80}")
                && ("camera".equals(type) || "album".equals(type) || "file".equals(type))) activity.runOnUiThread(new MediaChooserTask(this, token, type, 4));
    }

    @JavascriptInterface
    public String speechState() {
        // When unpaired this reports a stopped state at offset 0 without reading the speech
        // service.
        if (!activity.bridgeEnabled) return "{\"status\":\"stopped\",\"offset\":0}";
        try {
            JSONObject state = new JSONObject();
            state.put("status", MessageSpeechService.playbackState);
            state.put("offset", MessageSpeechService.readOffset);
            // These values come from static fields on MessageSpeechService. A null title removes
            // the key, so JavaScript sees no title.
            state.put("title", MessageSpeechService.currentTitle);
            return state.toString();
        } catch (Exception e) {
            return "{\"status\":\"stopped\",\"offset\":0}";
        }
    }

    @JavascriptInterface
    public void speechControl(String payload) {
        // Accepts payloads of up to 260,000 characters and passes them whole with action code 0.
        if (activity.bridgeEnabled && payload != null && payload.length() <= 260_000) activity.runOnUiThread(new UiActionTask(this, payload, 0));
    }

    @JavascriptInterface
    public void startVoiceInput(String token) {
        if (activity.bridgeEnabled && token != null && token.matches("[a-zA-Z0-9-]{20,80}")) activity.runOnUiThread(new UiActionTask(this, token, 2));
    }

    @JavascriptInterface
    public void startQrScanner() {
        activity.runOnUiThread(new SystemSettingsTask(this, 4));
    }

    @JavascriptInterface
    public String getTaskNotificationSettings() {
        if (!activity.bridgeEnabled) return "{}";
        try {
            JSONObject settings = new JSONObject();
            // POST_NOTIFICATIONS exists only from Android 13, so older versions count the
            // permission as allowed.
            boolean permissionAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            settings.put("allowed", permissionAllowed && manager != null && manager.areNotificationsEnabled());
            settings.put("completed", activity.prefs.getBoolean("notify_completed", true));
            settings.put("attention", activity.prefs.getBoolean("notify_attention", true));
            // The per-channel fields below are JSON null when the manager or the "task_completed"
            // channel is missing, which lets JavaScript tell "unknown" from false.
            NotificationChannel channel = manager == null ? null : manager.getNotificationChannel("task_completed");
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Importance of HIGH or above is the level at which Android shows heads-up banners.
            settings.put("banner", channel == null ? JSONObject.NULL : channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH);
            settings.put("channelEnabled", channel == null ? JSONObject.NULL : channel.getImportance() > NotificationManager.IMPORTANCE_NONE);
            settings.put("sound", channel == null ? JSONObject.NULL : channel.getSound() != null);
            settings.put("vibration", channel == null ? JSONObject.NULL : channel.shouldVibrate());
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            settings.put("batteryUnrestricted", powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
            // These values come from a separate preferences file. Defaults of 0 and "" mean
            // nothing has been recorded yet.
            SharedPreferences alerts = activity.getSharedPreferences("agent_mobile_task_alerts", Context.MODE_PRIVATE);
            settings.put("lastPollAt", alerts.getLong("last_poll_at", 0));
            settings.put("monitorError", alerts.getString("last_error", ""));
            settings.put("lastNotificationAt", alerts.getLong("last_notification_at", 0));
            settings.put("eventMonitor", true);
            // Audible only in normal ringer mode with notification volume above zero; silent or
            // vibrate mode gives false.
            settings.put("ringerAudible", audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                    audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0);
            // Any interruption filter other than ALL, such as priority-only or none, counts as Do
            // Not Disturb.
            settings.put("doNotDisturb", manager != null && manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL);
            return settings.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void setTaskNotificationSetting(String key, boolean enabled) {
        // Only "completed" and "attention" are accepted. They map to notify_completed and
        // notify_attention, which getTaskNotificationSettings reads with a default of true.
        if (activity.bridgeEnabled && ("completed".equals(key) || "attention".equals(key))) activity.prefs.edit().putBoolean("notify_" + key, enabled).apply();
    }

    @JavascriptInterface
    public void openTaskNotificationSettings() {
        if (activity.bridgeEnabled) activity.runOnUiThread(new SystemSettingsTask(this, 5));
    }

    @JavascriptInterface
    public void sendTaskNotificationTest() {
        if (activity.bridgeEnabled) activity.runOnUiThread(new SystemSettingsTask(this, 3));
    }

    @JavascriptInterface
    public void enableTaskCompletionNotifications() {
        // Has no pairing check and runs ActivityTask with code 4.
        activity.runOnUiThread(new ActivityTask(activity, 4));
    }

    @JavascriptInterface
    public void notifyTaskCompleted(String title, String body) {
        if (activity.bridgeEnabled) {
            activity.runOnUiThread(new ActivityTask(activity, 6));
        }
    }

    @JavascriptInterface
    public void notifyTaskAttention(String title, String body) {
        if (activity.bridgeEnabled) {
            activity.runOnUiThread(new ActivityTask(activity, 6));
        }
    }
}
