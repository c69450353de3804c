package tasks;

import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;

import camera.CameraPreviewView;
import capture.ImageFrame;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvilia.mobile.QrScannerActivity;

import java.util.concurrent.ExecutionException;

/**
 * Runs once the camera provider is ready: binds the preview and the frame analysis, and decodes
 * each frame until the first QR text is found.
 */
public final class CameraReadyListener implements Runnable {
    public final QrScannerActivity activity;
    public final ListenableFuture<ProcessCameraProvider> future;
    public final CameraPreviewView preview;

    public CameraReadyListener(QrScannerActivity activity, ListenableFuture<ProcessCameraProvider> future, CameraPreviewView preview, int kind) {
        this.activity = activity;
        this.future = future;
        this.preview = preview;
    }

    @Override
    public final void run() {
        if (activity.finished.get()) return;
        try {
            ProcessCameraProvider provider = future.get();
            activity.frameAnalyzer = provider.bindToLifecycle(activity, preview, activity.executor, this::analyze);
            // The torch button is offered only when the camera has a flash.
            if (activity.frameAnalyzer.hasFlashUnit()) activity.torchButton.setVisibility(View.VISIBLE);
        } catch (RuntimeException | ExecutionException | InterruptedException e) {
            activity.reportFailure();
        }
    }

    /** Runs on the analysis executor. A frame without a readable code leaves the scanner open. */
    public final void analyze(ImageFrame frame) {
        if (activity.finished.get()) return;
        try {
            byte[] luminance = QrScannerActivity.toLuminanceBytes(frame);
            Result result = activity.qrReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false))));
            String text = result.getText();
            // Only the first code read is returned; later frames find finished set.
            if (text != null && !text.isEmpty() && activity.finished.compareAndSet(false, true)) {
                activity.runOnUiThread(new IntentLaunchTask(activity, text, 7));
            }
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            activity.qrReader.reset();
        }
    }
}
