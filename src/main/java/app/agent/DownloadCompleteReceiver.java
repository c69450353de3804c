package app.agent;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvilia.mobile.MainActivity;

/** Hands the tracked update download to verification when DownloadManager reports it done. */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public DownloadCompleteReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // Other downloads, such as files saved from the page, are not the update.
        if (id >= 0 && id == activity.downloadId) MainActivity.verifyDownload(activity, id, activity.updateSha256);
    }
}
