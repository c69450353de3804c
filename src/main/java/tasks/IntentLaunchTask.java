/*
 * Runs one deferred UI action: run() picks it by kind and casts target and argument to the types
 * that kind needs, so a mismatched pair fails with ClassCastException only when run, not when
 * built. CameraReadyListener posts kind 7 through runOnUiThread with the first decoded QR text.
 */
package tasks;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.agent.DialogClickListener;
import app.agent.UpdateDialogClickListener;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.QrScannerActivity;

import sharing.SaveFileHelper;

/**
 * Kind 5 offers to install a verified update, 6 shows a share intent in the system chooser, and 7
 * returns a scanned QR text from the scanner.
 */
public final class IntentLaunchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order is target, argument, kind, which differs from the field order.
     */
    public IntentLaunchTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                MainActivity mainActivity = (MainActivity) target;
                // setCancelable(false) means the dialog closes only through one of its two
                // buttons; the Uri argument goes to the install button's listener.
                new AlertDialog.Builder(mainActivity).setTitle("更新包已下载").setMessage("更新包已完成安全校验。点击“开始安装”将打开 Android 系统安装确认页面。").setNegativeButton("稍后", new DialogClickListener(mainActivity, 2)).setPositiveButton("开始安装", new UpdateDialogClickListener(mainActivity, (Uri) argument, 2)).setCancelable(false).show();
                return;
            case 6:
                MainActivity activity = ((SaveFileHelper) target).activity;
                try {
                    activity.startActivity(Intent.createChooser((Intent) argument, "选择好友分享"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "无法打开分享，请复制链接", Toast.LENGTH_LONG).show();
                }
                return;
            // Every kind other than 5 and 6 lands here, so the target must be a QrScannerActivity
            // and the argument a String.
            default:
                QrScannerActivity scanner = (QrScannerActivity) target;
                scanner.setResult(QrScannerActivity.RESULT_OK, new Intent().putExtra("agent_scan_result", (String) argument));
                scanner.finish();
        }
    }
}
