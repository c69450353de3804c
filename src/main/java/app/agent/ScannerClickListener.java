package app.agent;

import android.app.AlertDialog;
import android.view.View;

import com.ralvilia.mobile.QrScannerActivity;

import capture.FrameAnalyzer;

/**
 * One listener class serves three buttons. Action 0 closes the scanner, action 1 shows help, and
 * any other action toggles the torch.
 */
public final class ScannerClickListener implements View.OnClickListener {

        public final int action;

        public final QrScannerActivity activity;

        public ScannerClickListener(QrScannerActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            switch (action) {
                case 0:
                    activity.finish();
                    return;
                case 1:
                    new AlertDialog.Builder(activity)
                            .setTitle("找到电脑二维码")
                            .setMessage(
                                    "在 Windows 电脑打开 Agent 随行连接端，保持电脑在线。将连接页中的二维码完整放入相机画面，避免反光；扫码后仍需在电脑上允许连接。")
                            .setPositiveButton("继续扫码", new DismissClickListener())
                            .setNegativeButton(
                                    "返回连接页",
                                    new DialogClickListener(activity, 4))
                            .show();
                    return;
                default:
                    // Toggles the torch and updates the button label.
                    FrameAnalyzer analyzer = activity.frameAnalyzer;
                    // With no analyzer the click does nothing, and the flag and label stay as they
                    // are.
                    if (analyzer != null) {
                        // Flipped first so the torch request and the label read the same value.
                        activity.torchOn = !activity.torchOn;
                        analyzer.cameraControl()
                                .enableTorch(activity.torchOn);
                        activity.torchButton.setText(
                                activity.torchOn ? "关闭补光" : "打开补光");
                    }

            }
        }
    }
