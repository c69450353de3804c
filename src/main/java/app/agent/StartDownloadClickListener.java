/*
 * Carries one offered release's download URL, file name, SHA-256 digest and version from the
 * update reminder to MainActivity.startUpdateDownload when the button is pressed; the dialog and
 * the which argument are ignored, so it acts the same whichever button it is attached to.
 */
package app.agent;

import android.content.DialogInterface;

import com.ralvilia.mobile.MainActivity;

/** The update reminder's "update now" button: starts downloading the offered release. */
public final class StartDownloadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final String file;
    public final String sha256;
    public final String version;

    public StartDownloadClickListener(MainActivity activity, String url, String file, String sha256, String version) {
        this.activity = activity;
        this.url = url;
        this.file = file;
        this.sha256 = sha256;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startUpdateDownload(url, file, sha256, version);
    }
}
