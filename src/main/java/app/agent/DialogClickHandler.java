package app.agent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralvilia.mobile.MainActivity;

/**
 * Choice 1 only reports that the update package is ready. Choices 0 and any other value open the
 * system screen for allowing this package to install unknown apps.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.which) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.showUpdateStatus("更新包已准备好", "更新包已下载，可随时再次检查更新安装");
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity3.getPackageName())));
                return;
        }
    }

    public DialogClickHandler(MainActivity mainActivity, int which) {
        this.which = which;
        this.activity = mainActivity;
    }
}
