package app.agent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.QrScannerActivity;

/**
 * Types 0 to 3 need a MainActivity. Every other type casts to QrScannerActivity and just finishes
 * it.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int type;
	public final Activity activity;

	public DialogClickListener(Activity activity, int i) {
		type = i;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Activity a = activity;
		switch(type) {
		// Types 0 and 3 both open this package's unknown-sources setting.
		case 0:
			((MainActivity)a).startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ((MainActivity)a).getPackageName())));
			return;
		// Leaves the stored pairing and opens the pairing page to connect another computer.
		case 1:
			((MainActivity)a).serverUrl = MainActivity.normalizeServerUrl("https://relay.example");
			((MainActivity)a).loadServerPage();
			return;
		case 2:
			((MainActivity)a).showUpdateStatus("更新包已准备好", "更新包已下载，可随时再次检查更新安装");
			return;
		case 3:
			((MainActivity)a).startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ((MainActivity)a).getPackageName())));
			return;
		default:
			((QrScannerActivity)a).finish();
			return;
		}
	}
}
