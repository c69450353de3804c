/*
 * Acts on a dialog button according to its type, and the meaning of payload depends on that type.
 * For type 0 the payload is a server URL string that replaces serverUrl before the page reloads.
 * For type 1 it is a version string, used to post an update event marked available on the UI
 * thread. For any other type it is a package Uri handed to the system installer.
 */
package app.agent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralvilia.mobile.MainActivity;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	public final int type;
	public final MainActivity activity;
	public final Comparable payload;

	public UpdateDialogClickListener(MainActivity activity, Comparable payload, int type) {
		this.type = type;
		this.activity = activity;
		this.payload = payload;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(type) {
		case 0:
			activity.serverUrl = (String) payload;
			activity.loadServerPage();
			return;
		case 1:
			String version = (String) payload;
			activity.runOnUiThread(new UpdateEventRunnable(activity, "发现新版本 v".concat(version), "已稍后提醒，可在“我的→关于与更新”安装", true));
			return;
		default:
			Uri uri = (Uri) payload;
			// Without permission to install unknown apps, the permission dialog is shown and the
			// installer is not started.
			if(!activity.getPackageManager().canRequestPackageInstalls()) {
				activity.showInstallPermissionDialog();
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					// The clip data together with the read-grant flag let the installer read the
					// content Uri.
					intent.setClipData(ClipData.newRawUri("agent-suixing-update.apk", uri));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
					activity.startActivityForResult(intent, 5174);
					activity.showUpdateStatus("等待系统安装确认", "更新包已校验，请在系统页面确认安装");
				} catch (ActivityNotFoundException | SecurityException e) {
					// Clears updateBusy so the install can be retried. The dialog's positive
					// button uses DialogClickListener type 3, which opens the unknown-sources
					// settings for this package.
					activity.updateBusy = false;
					new AlertDialog.Builder(activity).setTitle("无法打开系统安装器").setMessage("请确认已允许“Agent 随行”安装未知应用，然后返回此处重新开始安装。").setNegativeButton("取消", null).setPositiveButton("前往设置", new DialogClickListener(activity, 3)).show();
				}
			}
			return;
		}
	}
}
