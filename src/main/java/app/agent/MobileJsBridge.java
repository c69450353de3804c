/*
 * Exposes methods to WebView JavaScript for connection metrics, device details, pairing, image and
 * text sharing, notifications, voice input and speech control. WebView calls these off the UI
 * thread, so UI work is posted with activity.runOnUiThread while checks and JSON replies happen
 * inline. The metric, sharing, voice and speech methods refuse or do nothing unless
 * activity.voiceActive is set. Reading pending events and writing the measurement context both
 * synchronize on CameraUtil.class, and stored data is keyed by activity.serverUrl, which
 * rememberPairedComputer can replace.
 */
package app.agent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.MessageSpeechService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sharing.SaveFileHelper;

public final class MobileJsBridge {
    public final MainActivity activity;
    public MobileJsBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface public String getAppVersion() { return "1.2.115"; }

    @JavascriptInterface public String getConnectionNetwork() {
        // While inactive the real network type is withheld.
        return activity.voiceActive ? CameraUtil.getNetworkType(activity) : "unknown";
    }

    @JavascriptInterface public String pendingConnectionMetrics() {
        if (!activity.voiceActive) return "[]";
        // Copying prefs and serverUrl to locals fixes the store and key used for this read.
        SharedPreferences preferences = activity.prefs;
        String serverUrl = activity.serverUrl;
        // Serializes this read with other code locking CameraUtil.class, such as
        // setConnectionMeasurementContext.
        synchronized (CameraUtil.class) {
            return CameraUtil.loadEvents(preferences, serverUrl).toString();
        }
    }

    @JavascriptInterface public void acknowledgeConnectionMetrics(String id) { if (activity.voiceActive) CameraUtil.removeEventsById(activity.prefs, activity.serverUrl, id); }

    @JavascriptInterface public void setConnectionMeasurementContext(String json) {
        if (!activity.voiceActive) return;
        SharedPreferences preferences = activity.prefs;
        String serverUrl = activity.serverUrl;
        synchronized (CameraUtil.class) {
            try {
                // Null input or input over 256 characters is ignored silently.
                if (json != null && json.length() <= 256) {
                    JSONObject context = new JSONObject(json);
                    // optString returns an empty string for a missing key, which fails both
                    // allow-lists, so both fields are required.
                    String carrier = context.optString("carrier");
                    String network = context.optString("network");
                    // Example: {"carrier":"unicom","network":"wifi"} is stored;
                    // {"carrier":"unicom","network":"5g"} is dropped.
                    if (("mobile".equals(carrier) || "unicom".equals(carrier) || "telecom".equals(carrier) || "unknown".equals(carrier))
                            && ("wifi".equals(network) || "cellular".equals(network) || "unknown".equals(network))) {
                        // Stores the re-serialized object, not the raw input, under the
                        // server-specific key plus ":selection"; apply() writes asynchronously.
                        preferences.edit().putString(CameraUtil.prefsKey(serverUrl) + ":selection", context.toString()).apply();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Null Build fields become empty strings; any JSON error yields "{}".
     */
    @JavascriptInterface public String getDeviceInfo() {
        try {
            JSONObject d = new JSONObject();
            d.put("platform", "Android");
            d.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
            d.put("model", Build.MODEL != null ? Build.MODEL : "");
            d.put("osVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
            // Same literal as getAppVersion; the two must change together.
            d.put("appVersion", "1.2.115");
            return d.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Posted actions like this one run after the bridge call has already returned.
     */
    @JavascriptInterface public void openConnectionSettings() { activity.runOnUiThread(activity::showConnectionSettingsScreen); }

    @JavascriptInterface public void enableTaskCompletionNotifications() { activity.runOnUiThread(activity::enableTaskCompletionNotifications); }

    @JavascriptInterface public void checkForAppUpdate() { activity.runOnUiThread(activity::manualUpdateCheck); }

    @JavascriptInterface public void startQrScanner() { activity.runOnUiThread(activity::openQrScanner); }

    /**
     * The URL is forwarded as given; this method checks nothing.
     */
    @JavascriptInterface public void completePairing(String url) {
        activity.runOnUiThread(() -> activity.completePairing(url));
    }

    @JavascriptInterface public boolean rememberPairedComputer(String url) {
        String normalized = MainActivity.normalizeServerUrl(url);
        Uri parsed = normalized == null
                ? null
                : Uri.parse(normalized);
        // matches() covers the whole path, so only "/d/" plus exactly 24 hex digits passes, e.g.
        // "/d/0123456789abcdef01234567"; a trailing slash or extra segment fails.
        if (parsed == null || parsed.getPath() == null || !parsed.getPath().matches("/d/[a-fA-F0-9]{24}")) return false;
        // commit() writes synchronously and reports failure, so serverUrl changes only after the
        // URL and team_connection_migration value are on disk.
        if (!activity.prefs.edit()
                .putString("server_url", normalized)
                .putInt("team_connection_migration", 6)
                .commit()) return false;
        activity.serverUrl = normalized;
        // Pushes pending cookie changes to persistent storage.
        CookieManager.getInstance().flush();
        return true;
    }

    /**
     * Validates every entry before posting anything; {"ok":true} means only that the task was
     * queued, so later save or share failures surface as a toast.
     */
    @JavascriptInterface public String shareImages(String json) {
        if (!activity.voiceActive) return "{\"ok\":false,\"error\":\"需要有效配对\"}";
        SaveFileHelper helper = activity.saveHelper;
        try {
            // Checked on the raw string before parsing; 20971520 is 20 × 1024 × 1024 characters.
            if (json.length() > 20971520) {
                return SaveFileHelper.errorJson("\u56fe\u7247\u603b\u91cf\u8fc7\u5927\uff0c\u8bf7\u51cf\u5c11\u6240\u9009\u6d88\u606f");
            }
            JSONObject object = new JSONObject(json);
            JSONArray images = object.getJSONArray("images");
            // Both an empty list and more than 30 entries are rejected.
            if (images.length() < 1 || images.length() > 30) {
                return SaveFileHelper.errorJson("\u8bf7\u9009\u62e91\u81f330\u5f20\u56fe\u7247");
            }
            ArrayList<byte[]> list = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                String image = images.getString(i);
                // The first invalid entry aborts the whole batch and nothing is queued.
                if (!image.startsWith("data:image/png;base64,")) {
                    return SaveFileHelper.errorJson("\u56fe\u7247\u683c\u5f0f\u65e0\u6548");
                }
                // 22 is the length of "data:image/png;base64,"; flag 0 is Base64.DEFAULT, and
                // malformed Base64 throws IllegalArgumentException, caught below.
                byte[] bytes = Base64.decode(image.substring(22), 0);
                // Must start with the PNG signature
                if (bytes.length < 8 || bytes[0] != -119 || bytes[1] != 80 || bytes[2] != 78 || bytes[3] != 71) {
                    return SaveFileHelper.errorJson("\u56fe\u7247\u5185\u5bb9\u65e0\u6548");
                }
                list.add(bytes);
            }
            // A missing "save" defaults to false, meaning share.
            boolean save = object.optBoolean("save");
            ((MainActivity) helper.activity).runOnUiThread(new ImageShareTask(helper, save, list));
            return "{\"ok\":true}";
        } catch (JSONException | IllegalArgumentException e) {
            return SaveFileHelper.errorJson("\u56fe\u7247\u53c2\u6570\u65e0\u6548");
        }
    }

    /**
     * Builds a text/plain ACTION_SEND intent from the JSON text, title and target; the reply is
     * synchronous, while the launch happens later on the UI thread.
     */
    @JavascriptInterface public String shareText(String json) {
        if (!activity.voiceActive) return "{\"ok\":false,\"error\":\"需要有效配对\"}";
        SaveFileHelper helper = activity.saveHelper;
        Intent intent;
        String targetPackage;
        try {
            JSONObject object = new JSONObject(json);
            String text = object.optString("text");
            // Text over 60000 characters is rejected before any intent is built.
            if (text.length() > 60000) {
                return SaveFileHelper.errorJson("\u5206\u4eab\u6587\u5b57\u8fc7\u957f");
            }
            intent = new Intent("android.intent.action.SEND").setType("text/plain")
                    .putExtra("android.intent.extra.TEXT", text)
                    .putExtra("android.intent.extra.SUBJECT", object.optString("title"));
            // Only "wechat" and "douyin" pin a package; any other or missing target leaves the
            // intent without one.
            String target = object.optString("target");
            if ("wechat".equals(target)) {
                targetPackage = "com.tencent.mm";
            } else if ("douyin".equals(target)) {
                targetPackage = "com.ss.android.ugc.aweme";
            } else {
                targetPackage = null;
            }
        } catch (JSONException e) {
            return SaveFileHelper.errorJson("\u5206\u4eab\u53c2\u6570\u65e0\u6548");
        }
        MainActivity shareActivity = (MainActivity) helper.activity;
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
            // For a pinned package, resolveActivity confirms an installed activity accepts this
            // intent, so the error returns synchronously instead of at launch.
            if (intent.resolveActivity(shareActivity.getPackageManager()) == null) {
                return SaveFileHelper.errorJson("\u76ee\u6807\u5e94\u7528\u672a\u5b89\u88c5\u6216\u4e0d\u652f\u6301\u6587\u5b57\u5206\u4eab\uff0c\u8bf7\u590d\u5236\u94fe\u63a5\u540e\u624b\u52a8\u7c98\u8d34");
            }
        }
        shareActivity.runOnUiThread(() -> helper.launchShareIntent(intent));
        return "{\"ok\":true}";
    }

    @JavascriptInterface public void notifyTaskAttention(String title, String detail) {
        activity.runOnUiThread(() -> activity.notifyTaskAttentionNow(title, detail));
    }

    @JavascriptInterface public void notifyTaskCompleted(String title, String detail) {
        activity.runOnUiThread(() -> activity.notifyTaskCompletedNow(title, detail));
    }

    @JavascriptInterface public void startVoiceInput(String requestId) {
        // Only ids of 20 to 80 letters, digits or hyphens pass; anything else is ignored with no
        // reply.
        if (activity.voiceActive && requestId != null && requestId.matches("[a-zA-Z0-9-]{20,80}")) {
            activity.runOnUiThread(() -> activity.startSystemVoiceInput(requestId));
        }    }

    /**
     * Snapshots MessageSpeechService's static fields; inactive or failing cases report stopped at
     * offset 0 without a title.
     */
    @JavascriptInterface public String speechState() {
        if (!activity.voiceActive) return "{\"status\":\"stopped\",\"offset\":0}";
        try {
            JSONObject s = new JSONObject();
            s.put("status", MessageSpeechService.currentStatus);
            s.put("offset", MessageSpeechService.currentOffset);
            s.put("title", MessageSpeechService.currentTitle);
            return s.toString();
        } catch (Exception e) {
            return "{\"status\":\"stopped\",\"offset\":0}";
        }
    }

    @JavascriptInterface public void speechControl(String json) {
        // Only the length is checked here; the activity parses the JSON on the UI thread.
        if (activity.voiceActive && json != null && json.length() <= 260000) {
            activity.runOnUiThread(() -> activity.controlSpeechOnUiThread(json));
        }
    }
}
