/*
 * Runnable that finishes an app update after a DownloadManager download. It checks that the
 * download reached status 8 (STATUS_SUCCESSFUL), then hashes the downloaded file with SHA-256 and
 * compares it with the expected hash, ignoring case. On a match with a newer version it posts
 * InstallLauncher to the UI thread; otherwise it clears the download state and reports through
 * showStatus.
 */
package app.agent;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import com.ralvilia.mobile.MainActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdateInstaller implements Runnable {
    public final MainActivity activity;
    public final long downloadId;
    public final String expectedSha256;

    public UpdateInstaller(MainActivity mainActivity, long downloadId, String expectedSha256) {
        this.activity = mainActivity;
        this.downloadId = downloadId;
        this.expectedSha256 = expectedSha256;
    }

    @Override
    public final void run() {
        int flags = MainActivity.NO_FLAGS;
        MainActivity mainActivity = this.activity;
        DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService("download");
        try {
            Cursor query = downloadManager.query(new DownloadManager.Query().setFilterById(this.downloadId));
            try {
                // A missing row or any status other than successful goes to the catch below, which
                // reports the failure and returns before the file is touched.
                if (query == null || !query.moveToFirst() || query.getInt(query.getColumnIndexOrThrow("status")) != 8) {
                    throw new IllegalStateException("更新包下载未完成");
                }
            } catch (Throwable th) {
                // Closes the cursor before rethrowing, and keeps a close failure as a suppressed
                // exception.
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            query.close();
        } catch (Exception e) {
            mainActivity.showStatus("更新下载失败", "更新下载失败：".concat(MainActivity.errorMessage(e)), false);
            return;
        }
        Uri uriForDownloadedFile = downloadManager.getUriForDownloadedFile(this.downloadId);
        if (uriForDownloadedFile != null) {
            String actualSha256;
            try {
                try (InputStream inputStream = new BufferedInputStream(mainActivity.getContentResolver().openInputStream(uriForDownloadedFile))) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        digest.update(buffer, 0, read);
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte value : digest.digest()) {
                        // Masking with 255 keeps bytes positive, so -1 prints as "ff". The 32
                        // digest bytes give 64 lowercase hex characters.
                        hex.append(String.format(Locale.ROOT, "%02x", new Object[]{Integer.valueOf(value & 255)}));
                    }
                    actualSha256 = hex.toString();
                }
            } catch (Exception e) {
                actualSha256 = "";
            }
            if (this.expectedSha256.equalsIgnoreCase(actualSha256)) {
                String updateVersion = mainActivity.updateVersion;
                // When compareVersion returns zero or less for the pending version, the file is
                // discarded and the up-to-date status is shown instead of installing.
                if (updateVersion != null && MainActivity.compareVersion(updateVersion) <= 0) {
                    mainActivity.clearDownloadState();
                    mainActivity.showStatus("已是最新版本 · 1.2.115", (String) null, false);
                    return;
                }
                mainActivity.runOnUiThread(new install.InstallLauncher(mainActivity, uriForDownloadedFile, 5));
                return;
            }
        }
        // Reached on a hash mismatch or when no Uri exists for the download.
        mainActivity.clearDownloadState();
        mainActivity.showStatus("更新包校验失败", "更新包校验失败，未安装", false);
    }
}
