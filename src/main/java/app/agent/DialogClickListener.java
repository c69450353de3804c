package app.agent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ralvilia.mobile.MainActivity;

/**
 * Types 1 and 2 need a MainActivity. Every other type past 3 is the scanner's and just finishes
 * it.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int type;
	public final Activity activity;

	public DialogClickListener(Activity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(type) {
		// Types 0 and 3 both open this package's unknown-sources setting.
		case 0:
			activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
			return;
		// Leaves the stored pairing and opens the pairing page to connect another computer.
		case 1:
			((MainActivity) activity).serverUrl = MainActivity.normalizeServerUrl("https://relay.example");
			((MainActivity) activity).loadServerPage();
			return;
		case 2:
			((MainActivity) activity).showUpdateStatus("更新包已准备好", "更新包已下载，可随时再次检查更新安装");
			return;
		case 3:
			activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
			return;
		default:
			activity.finish();
			return;
		}
	}
}
