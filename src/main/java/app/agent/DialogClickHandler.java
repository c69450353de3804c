/*
 * A dialog button listener whose behaviour depends on the choice code. Code 1 shows the "update
 * package ready" status on MainActivity. Any other code opens the system screen that lets the user
 * allow installs from unknown sources for this app's package.
 */
package app.agent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralvilia.mobile.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int choice;
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored; only the code given at construction decides.
        switch (choice) {
            case 0:
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                return;
            case 1:
                activity.showUpdateStatus("更新包已准备好", "更新包已下载，可随时再次检查更新安装");
                return;
            default:
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                return;
        }
    }

    public DialogClickHandler(MainActivity activity, int choice) {
        this.choice = choice;
        this.activity = activity;
    }
}
