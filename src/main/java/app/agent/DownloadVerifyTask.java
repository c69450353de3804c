/*
 * Checks that a finished update download is what was announced before it is installed. It queries
 * DownloadManager again for a successful status, hashes the stored file with SHA-256 through the
 * content resolver and compares the hex digest with the expected one. It also rejects the package
 * if the recorded update version is not newer. Only when every check passes is the install intent
 * launched through IntentLaunchTask on the UI thread.
 */
package app.agent;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.ralvilia.mobile.MainActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import tasks.IntentLaunchTask;

public final class DownloadVerifyTask implements Runnable {
    public final MainActivity activity;
    public final long downloadId;
    public final String expectedSha256;

    public DownloadVerifyTask(MainActivity activity, long downloadId, String expectedSha256) {
        this.activity = activity;
        this.downloadId = downloadId;
        this.expectedSha256 = expectedSha256;
    }

    @Override
    public final void run() {
        DownloadManager manager = (DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        try {
            try (android.database.Cursor cursor = manager.query(query)) {
                // A missing row or any status other than success becomes an exception, so it
                // shares the failure message with query errors.
                if (cursor == null || !cursor.moveToFirst()
                        || cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        != DownloadManager.STATUS_SUCCESSFUL) {
                    throw new IllegalStateException("更新包下载未完成");
                }
            }
        } catch (Exception e) {
            activity.showUpdateStatus("更新下载失败", "更新下载失败：" + MainActivity.errorMessage(e));
            return;
        }
        Uri uri = manager.getUriForDownloadedFile(downloadId);
        String actualSha256 = "";
        if (uri != null) {
            try (InputStream stream = new BufferedInputStream(
                    activity.getContentResolver().openInputStream(uri))) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int read;
                // Streams the file in 8192-byte chunks so the whole package never has to sit in
                // memory.
                while ((read = stream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                StringBuilder hex = new StringBuilder();
                for (byte value : digest.digest()) {
                    // Masking turns the signed byte into 0 to 255 before formatting, so byte -1
                    // gives "ff" and not a negative number. The 32 digest bytes give 64 lowercase
                    // hex characters.
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                actualSha256 = hex.toString();
            } catch (Exception e) {
                actualSha256 = "";
            }
        }
        // The comparison ignores case, so an expected value in upper-case hex still matches. A
        // missing URI or a differing digest clears the download state, and nothing is installed.
        if (uri == null || !expectedSha256.equalsIgnoreCase(actualSha256)) {
            activity.resetDownloadState();
            activity.showUpdateStatus("更新包校验失败", "更新包校验失败，未安装");
            return;
        }
        String latestVersion = activity.updateVersion;
        // Uses the same compareVersion test that UpdateCheckTask applies. A result of zero or less
        // means the downloaded version is not newer, so the install is skipped.
        if (latestVersion != null && MainActivity.compareVersion(latestVersion) <= 0) {
            activity.resetDownloadState();
            activity.showUpdateStatus(
                "已是最新版本 · 1.2.129", null);
            return;
        }
        // Kind 5 of IntentLaunchTask receives the file URI, and the launch is posted to the UI
        // thread.
        activity.runOnUiThread(new IntentLaunchTask(activity, uri, 5));
    }
}
