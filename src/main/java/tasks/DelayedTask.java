package tasks;

import android.content.Intent;

import app.agent.AppWebViewClient;
import app.agent.VoiceSession;

import com.ralvilia.mobile.QrScannerActivity;

/**
 * Kind 7 asks for notifications after the first page load, 8 ends the scanner as failed, and any
 * other kind ends a voice request that ran out of time.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                ((AppWebViewClient) target).activity.requestNotificationPermission();
                return;
            case 8:
                QrScannerActivity scanner = (QrScannerActivity) target;
                // RESULT_CANCELED with the failure flag tells MainActivity the scanner could not run.
                scanner.setResult(QrScannerActivity.RESULT_CANCELED, new Intent().putExtra("agent_scanner_failure", true));
                scanner.finish();
                return;
            default:
                ((VoiceSession) target).finishRecognition("", "语音识别超时，原草稿已保留。");
        }
    }
}
