// Stand-in for the camera library's process camera provider, which no registry here serves. It
// stands for the phone's back camera: getInstance gives its future, bindToLifecycle binds the
// preview and the frame analysis, and the frames that a run hands to deliverFrame go to the bound
// analyzer on the analysis executor.
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import camera.CameraPreviewView;
import capture.FrameAnalyzer;
import capture.ImageFrame;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider DEVICE = new ProcessCameraProvider();
    /** Whether the stand-in camera has a flash unit. */
    public static volatile boolean flashUnit = true;
    private volatile FrameAnalyzer bound;

    /** The stand-in camera is ready at once, so listeners run as soon as they are added. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(DEVICE);
    }

    public FrameAnalyzer bindToLifecycle(Activity owner, CameraPreviewView preview, Executor analysisExecutor, Consumer<ImageFrame> analyzer) {
        bound = new FrameAnalyzer(analysisExecutor, analyzer, flashUnit);
        return bound;
    }

    /** Hands one camera frame to the bound analyzer; false when nothing is bound. */
    public static boolean deliverFrame(ImageFrame frame) {
        FrameAnalyzer camera = DEVICE.bound;
        if (camera == null) return false;
        camera.analyze(frame);
        return true;
    }
}
