/*
 * Runs two self-rescheduling loops on the main handler. Kind 0 repeats an update check every five
 * minutes while the activity is in front. Any other kind polls DownloadManager once a second for
 * the tracked download until it succeeds, fails or tracking stops. Success hands the file to
 * verification, and failure clears the download state and shows a status message.
 */
package app.agent;

import android.app.DownloadManager;
import android.content.Context;

import com.ralvilia.mobile.MainActivity;

public final class DownloadPollTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DownloadPollTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (kind) {
        case 0: {
            // Returning without reposting ends this loop, so it has to be posted again to resume
            // checks.
            if (!activity.isForeground || !activity.hasResumed) return;
            activity.checkForUpdate(true);
            // Reposts this same instance after 300000 ms, which is five minutes.
            activity.mainHandler.postDelayed(this, 300000L);
            return;
        }
        default: {
            // A negative id means no download is tracked. Either that or updateBusy stops the
            // polling without reposting.
            if (activity.downloadId < 0 || activity.updateBusy) return;
            DownloadManager manager = (DownloadManager)
                    activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(activity.downloadId);
            // Keeps polling only while the download is still in progress or the query failed.
            try (android.database.Cursor cursor = manager.query(query)) {
                if (cursor == null || !cursor.moveToFirst()) return;
                int status = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Success stops polling and passes the id and expected SHA-256 to verifyDownload.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    MainActivity.verifyDownload(activity,
                            activity.downloadId, activity.updateSha256);
                    return;
                }
                if (status == DownloadManager.STATUS_FAILED) {
                    activity.resetDownloadState();
                    activity.showUpdateStatus("更新下载失败", "更新包下载失败，请重新检查版本更新");
                    return;
                }
            } catch (Exception ignored) {}
            // This line is reached for pending, running or paused statuses and after a caught
            // query error, so the check repeats in 1000 ms.
            activity.mainHandler.postDelayed(this, 1000L);
        }
        }
    }
}
