/*
 * Fetches the release descriptor over HTTPS synchronously and turns it into an update decision for
 * MainActivity. The response is read in full, parsed as JSON and checked field by field, and any
 * failed check throws and ends in an error status. If the remote version is not newer, the
 * remembered update is cleared and a status is posted. Otherwise a download URL is built and
 * UpdateNoticeTask is posted to the UI thread. The finally block disconnects any opened connection
 * and posts ActivityTask kind 0.
 */
package app.agent;

import com.ralvilia.mobile.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Runs one of several small background tasks, selected by {@code kind}. */
public final class UpdateCheckTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean notifyUser;

    /**
     * target is cast to MainActivity in kind 0, the only kind handled, and notifyUser is passed on
     * unchanged to UpdateNoticeTask.
     */
    public UpdateCheckTask(Object target, boolean notifyUser, int kind) {
        this.kind = kind;
        this.target = target;
        this.notifyUser = notifyUser;
    }

    @Override public final void run() {
        switch (kind) {
        case 0: {
            MainActivity activity = (MainActivity) target;
            // A one-element holder lets the finally block reach a connection created inside the
            // try, so it can disconnect it even when a later step throws.
            HttpURLConnection[] connectionRef = new HttpURLConnection[1];
            try {
                URL url = new URL("https://updates.example/release.json");
                // The scheme and host are checked before any connection is opened.
                if (!"https".equalsIgnoreCase(url.getProtocol())
                        || !"updates.example".equalsIgnoreCase(url.getHost())) {
                    throw new IllegalStateException("更新地址校验失败");
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connectionRef[0] = connection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // Any status other than 200 aborts the check and leads to the error status.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("更新服务暂时不可用");
                }
                java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        response.write(buffer, 0, length);
                    }
                }
                // The body is collected completely and decoded as UTF-8 before parsing.
                JSONObject remote = new JSONObject(response.toString("UTF-8"));
                JSONObject android = remote.optJSONObject("android");
                if (android == null) throw new IllegalStateException("更新信息不完整");
                // The version is read from the top level, and the package details from the nested
                // android object. Missing fields default to empty and then fail the pattern checks
                // below.
                String latestVersion = remote.optString("version", "");
                String expectedPackage = android.optString("packageId", "");
                String file = android.optString("file", "");
                // Lower-casing first lets an upper-case hash pass the [0-9a-f]{64} check, and it
                // means the value handed on is always lower case.
                String sha256 = android.optString("sha256", "").toLowerCase(java.util.Locale.ROOT);
                // All four must hold: this app's package id, a three-part numeric version such as
                // 1.2.130, a file name of the fixed pattern carrying such a version, and a
                // 64-character hex SHA-256.
                if (!activity.getPackageName().equals(expectedPackage)
                        || !latestVersion.matches("\\d+\\.\\d+\\.\\d+")
                        || !file.matches("Example-App-Android-\\d+\\.\\d+\\.\\d+\\.apk")
                        || !sha256.matches("[0-9a-f]{64}")) {
                    throw new IllegalStateException("更新包信息校验失败");
                }
                // Zero or less means the remote version is not newer, so any remembered update is
                // dropped and the up-to-date status is shown.
                if (MainActivity.compareVersion(latestVersion) <= 0) {
                    activity.clearAvailableUpdate();
                    activity.runOnUiThread(new UpdateEventRunnable(
                        activity,
                        "已是最新版本 · 1.2.129",
                        "已是最新版本",
                        false
                    ));
                    return;
                }
                URL downloadUrl = new URL(url, "downloads/" + file);
                // The resolved URL is checked again for https and the same host before it is
                // handed on.
                if (!"https".equalsIgnoreCase(downloadUrl.getProtocol())
                        || !"updates.example".equalsIgnoreCase(downloadUrl.getHost())) {
                    throw new IllegalStateException("更新包地址校验失败");
                }
                // Posted to the UI thread because UpdateNoticeTask may build and show a dialog.
                activity.runOnUiThread(new UpdateNoticeTask(
                    activity,
                    latestVersion,
                    downloadUrl,
                    file,
                    sha256,
                    notifyUser
                ));
                return;
            } catch (Exception e) {
                activity.showUpdateStatus("暂时无法检查更新", "检查更新失败：" + MainActivity.errorMessage(e));
            } finally {
                HttpURLConnection connection = connectionRef[0];
                if (connection != null) connection.disconnect();
                // This runs on every path, including the early returns, so updateChecking is
                // always cleared on the UI thread.
                activity.runOnUiThread(new ActivityTask(activity, 0));
            }
            return;
        }
        }
    }
}
