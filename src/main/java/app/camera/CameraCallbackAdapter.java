/*
 * Bridges completer-based and future-based async setup for the camera pipeline. attachCompleter()
 * starts a piece of work, hands it the completer that will finish the future, and returns a
 * descriptive string. apply() validates the list of surfaces gathered for a capture session, and
 * onAttach() forwards an attach event to a stored listener. owner and state carry the two objects
 * each variant needs; kind picks the variant in attachCompleter() and onAttach(), while apply()
 * ignores it.
 */
package app.camera;

import preview.CompleterCallback;
import preview.PreviewSurfaceHolder;
import preview.SaveFileHelper;

import android.os.SystemClock;
import android.view.Surface;

import com.ralvilia.mobile.QrScannerActivity;

import completer.Completer;
import completer.Resolver;

import concurrent.ListenableFuture;

import executors.ExecutorProvider;

import futures.AsyncFunction;
import futures.CallbackListener;
import futures.FutureChain;
import futures.FutureUtils;
import futures.ImmediateFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import session.FallbackTask;
import session.SyncCaptureSession;

import core.CameraRuntime;
import core.ReleasableImage;
import core.RenderConfig;
import core.SurfaceRequest;

import impl.AttachListener;
import impl.Attachable;
import impl.DeferredSurface;
import impl.SurfaceClosedException;

import util.CallbackExecutor;
import util.Logger;

import view.SurfaceProviderBinding;

import work.InitTask;

/**
 * Shared adapter for completer-based setup, capture-surface gathering and attach forwarding;
 * {@code kind} selects the variant.
 */
public final class CameraCallbackAdapter implements Resolver, AsyncFunction, AttachListener {
    /**
     * Variant selector: attachCompleter() has branches for 0, 1, 2 and 5, and onAttach() has one
     * for 6; in both methods every other value falls to the default branch.
     */
    public final int kind;
    public final Object owner;
    /**
     * Secondary input whose type depends on kind: a render config, a Surface, a runtime, an
     * AtomicReference, a surface list or a listener.
     */
    public final Object state;

    public CameraCallbackAdapter(Object obj, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.state = obj2;
    }

    @Override
    public final Object attachCompleter(Completer completer) {
        switch (this.kind) {
            case 0:
                SessionManager sessionManager = (SessionManager) this.owner;
                sessionManager.getClass();
                // Renderer setup runs through runSafely with a fallback task; ProcessorTask
                // receives the completer, and nothing in this branch completes it.
                sessionManager.runSafely(new ProcessorTask(sessionManager, (RenderConfig) this.state, completer, 1), new FallbackTask());
                return "Init GlRenderer";
            case 1:
                PreviewSurfaceHolder previewSurfaceHolder = (PreviewSurfaceHolder) this.owner;
                previewSurfaceHolder.getClass();
                Logger.debug("TextureViewImpl", "Surface set on Preview.");
                SurfaceRequest surfaceRequest = previewSurfaceHolder.surfaceRequest;
                CallbackExecutor mainExecutor = ExecutorProvider.mainThread();
                CompleterCallback completerCallback = new CompleterCallback(1, completer);
                Surface surface = (Surface) this.state;
                // The completer travels inside the callback given to provideSurface on the
                // main-thread executor; this branch does not complete it itself.
                surfaceRequest.provideSurface(surface, mainExecutor, completerCallback);
                return "provideSurface[request=" + previewSurfaceHolder.surfaceRequest + " surface=" + surface + "]";
            case 2:
                androidx.camera.lifecycle.ProcessCameraProvider cameraProvider = (androidx.camera.lifecycle.ProcessCameraProvider) this.owner;
                CameraRuntime cameraRuntime = (CameraRuntime) this.state;
                // Under the provider's lock, an already-completed null future is transformed by
                // FutureStep on the main thread, and the completion holder is attached as a
                // listener to the resulting chain.
                synchronized (cameraProvider.a) {
                    FutureChain emptyChain = FutureChain.from(ImmediateFuture.NULL_VALUE);
                    FutureStep futureStep = new FutureStep(4, cameraRuntime);
                    CallbackExecutor transformExecutor = ExecutorProvider.mainThread();
                    emptyChain.getClass();
                    FutureChain initChain = FutureUtils.transform(emptyChain, futureStep, transformExecutor);
                    SaveFileHelper completionHolder = new SaveFileHelper(completer, cameraRuntime, 2, false);
                    CallbackExecutor listenerExecutor = ExecutorProvider.mainThread();
                    initChain.addListener(new CallbackListener(initChain, completionHolder, 0), listenerExecutor);
                }
                return "ProcessCameraProvider-initializeCameraX";
            // Reached for any kind other than 0, 1, 2 and 5. The completer is only stored in the
            // AtomicReference, and the returned label includes the request's hash code so separate
            // requests can be told apart.
            default:
                SurfaceRequest surfaceRequest2 = (SurfaceRequest) this.owner;
                surfaceRequest2.getClass();
                ((AtomicReference) this.state).set(completer);
                return "SurfaceRequest-surface-recreation(" + surfaceRequest2.hashCode() + ")";
            // Although it is written after default, case 5 is still chosen when kind is 5. The
            // elapsed-realtime start is captured before initialization is scheduled on the
            // runtime's executor.
            case 5:
                CameraRuntime cameraRuntime2 = (CameraRuntime) this.owner;
                Executor executor = cameraRuntime2.executor;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                QrScannerActivity qrScannerActivity = (QrScannerActivity) this.state;
                executor.execute(new InitTask(cameraRuntime2, qrScannerActivity, executor, completer, elapsedRealtime, 1));
                return "CameraX initInternal";
        }
    }

    @Override
    public final ListenableFuture apply(Object obj) {
        ImmediateFuture result;
        List list = (List) obj;
        SyncCaptureSession captureSession = (SyncCaptureSession) this.owner;
        captureSession.getClass();
        Logger.debug("SyncCaptureSessionBase", "[" + captureSession + "] getSurface...done");
        // The checks run in order. A null entry is reported as a closed surface: indexOf(null)
        // finds the first one, and the DeferredSurface at the same position in state is named in
        // the exception, so for [s0, null, s2] the error names state.get(1). An empty list fails
        // next, and only a non-empty list with no nulls is passed through as the result.
        if (list.contains(null)) {
            result = new ImmediateFuture(1, new SurfaceClosedException("Surface closed", (DeferredSurface) ((ArrayList) this.state).get(list.indexOf(null))));
        } else if (list.isEmpty()) {
            result = new ImmediateFuture(1, new IllegalArgumentException("Unable to open capture session without surfaces"));
        } else {
            result = FutureUtils.immediateFuture(list);
        }
        return result;
    }

    @Override
    public final void onAttach(Attachable attachable) {
        switch (this.kind) {
            case 6:
                ReleasableImage releasableImage = (ReleasableImage) this.owner;
                releasableImage.getClass();
                ((AttachListener) this.state).onAttach(releasableImage);
                return;
            default:
                SurfaceProviderBinding binding = (SurfaceProviderBinding) this.owner;
                binding.getClass();
                ((AttachListener) this.state).onAttach(binding);
                return;
        }
    }
}
