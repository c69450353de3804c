/*
 * Packs one deferred action and its argument into a Runnable so it can be posted to an executor or
 * handler. The actions wire output and input surfaces into the GL renderer, deliver surface and
 * capture events, update callback and listener sets, finish scanner and update flows, and map
 * camera state changes to preview stream state. kind selects the branch in run(), target is the
 * object acted on, and argument is its second input; a mismatched combination fails with
 * ClassCastException only when run() executes. Several branches change state owned by other
 * objects, such as the session manager's output-surface map and the media session's use-case
 * attach table.
 */
package app.camera;

import preview.CallbackSet;
import preview.PreviewSurfaceHolder;
import preview.PreviewTask;
import preview.PreviewViewHost;
import preview.SaveFileHelper;
import preview.StreamState;
import preview.StreamStateFunction;
import preview.StreamStateObserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import app.agent.AsyncHelper;
import app.agent.DialogClickHandler;
import app.agent.UpdateDialogListener;

import callback.ValueConsumer;

import capture.CaptureFailure;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.QrScannerActivity;

import completer.Completer;

import executors.ExecutorProvider;

import functions.FunctionAdapter;

import futures.CallbackListener;
import futures.FutureChain;
import futures.FutureUtils;
import futures.ListFuture;
import futures.TransformFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import session.CameraControl;
import session.CaptureResultListener;
import session.MediaSession;
import session.ResultListenerSet;
import session.SessionUpdateResolver;

import core.CameraStateSource;
import core.ReleasableImage;
import core.SurfaceCloseEvent;
import core.SurfaceRequest;
import core.SurfaceRequestHandler;

import impl.AttachListener;
import impl.CameraCaptureResult;
import impl.CameraInfoSource;
import impl.CameraState;
import impl.CameraStateEvent;
import impl.CaptureCallback;
import impl.DeferredSurface;
import impl.StateObserverWrapper;
import impl.UseCaseAttachInfo;

import tasks.CompositeTask;

import usecase.RepeatingUseCase;

import util.CallbackExecutor;
import util.Logger;
import util.SerialExecutor;

import view.SurfaceProviderBinding;

/**
 * Runs one of several deferred camera and UI actions; {@code kind} selects which one.
 */
public final class InstallLauncher implements Runnable {
    /**
     * Branch selector for run(); values 0 through 22 have their own cases, and any other value is
     * treated as a camera state event for an observer wrapper.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Sets kind 2, with target holding the AtomicReference whose consumer receives the close event
     * and argument holding the closer, the reverse of this constructor's parameter order.
     */
    public InstallLauncher(SurfaceCloser surfaceCloser, AtomicReference atomicReference) {
        this.kind = 2;
        this.argument = surfaceCloser;
        this.target = atomicReference;
    }

    public InstallLauncher(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        // Passed as the kind to the callbacks built in cases 0 and 5.
        int i = 0;
        switch (this.kind) {
            case 0:
                SessionManager sessionManager = (SessionManager) this.target;
                SurfaceCloser surfaceCloser = (SurfaceCloser) this.argument;
                SerialExecutor glExecutor = sessionManager.glExecutor;
                // Kind 0 makes this callback close the closer and unregister its surface from the
                // renderer when the close event arrives.
                SurfaceTextureCallback surfaceTextureCallback = new SurfaceTextureCallback(sessionManager, surfaceCloser, i);
                boolean closeRequested;
                // The listener and its executor are installed under the closer's lock while the
                // close-requested flag is read, so a close requested before registration is not
                // lost: it is dispatched right after the lock is released.
                synchronized (surfaceCloser.lock) {
                    surfaceCloser.listenerExecutor = glExecutor;
                    surfaceCloser.closeListener = surfaceTextureCallback;
                    closeRequested = surfaceCloser.closeRequested;
                }
                if (closeRequested) {
                    surfaceCloser.dispatchClose();
                }
                Surface outputSurface = surfaceCloser.surface;
                GlTextureManager glTextureManager = sessionManager.renderer;
                // The renderer's initialization and GL-thread checks run before its surface map is
                // touched.
                glTextureManager.checkInitialized(true);
                glTextureManager.checkGlThread();
                HashMap hashMap = glTextureManager.surfaceMap;
                // A surface that is already registered keeps its entry; a new one gets the
                // NO_OUTPUT_SURFACE placeholder.
                if (!hashMap.containsKey(outputSurface)) {
                    hashMap.put(outputSurface, GlTextureManager.NO_OUTPUT_SURFACE);
                }
                // Recording the closer-to-surface pair is what lets the close callback later find
                // this surface and unregister it.
                sessionManager.outputSurfaces.put(surfaceCloser, outputSurface);
                return;
            case 1:
                SessionManager sessionManager2 = (SessionManager) this.target;
                sessionManager2.inputSurfaceCount++;
                GlTextureManager glTextureManager2 = sessionManager2.renderer;
                glTextureManager2.checkInitialized(true);
                glTextureManager2.checkGlThread();
                int textureId = glTextureManager2.textureId;
                // Frames arrive through a SurfaceTexture bound to the renderer's texture id and
                // sized to the requested resolution; for example, a 1920x1080 request sets a
                // 1920x1080 default buffer.
                SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.argument;
                Size size = surfaceRequest.resolution;
                surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface surface = new Surface(surfaceTexture);
                InputSurfaceCallback inputSurfaceCallback = new InputSurfaceCallback(sessionManager2, surfaceTexture, surface);
                // The input callback runs on the GL executor and is built with the texture and
                // surface, while frame-available events go to the session manager on the GL
                // handler.
                surfaceRequest.provideSurface(surface, sessionManager2.glExecutor, inputSurfaceCallback);
                surfaceTexture.setOnFrameAvailableListener(sessionManager2, sessionManager2.glHandler);
                return;
            case 2:
                SurfaceCloser surfaceCloser2 = (SurfaceCloser) this.argument;
                surfaceCloser2.getClass();
                ((ValueConsumer) ((AtomicReference) this.target).get()).accept(new SurfaceCloseEvent(surfaceCloser2));
                return;
            case 3:
                ((PreviewViewHost) ((SurfaceProviderBinding) this.target).host).surfaceProvider.onSurfaceRequested((SurfaceRequest) this.argument);
                return;
            case 4:
                PreviewSurfaceHolder previewSurfaceHolder = (PreviewSurfaceHolder) this.target;
                SurfaceRequest surfaceRequest2 = previewSurfaceHolder.surfaceRequest;
                // The holder's request and surface are cleared only when the finished request is
                // still the current one, so a newer request stays intact; any pending task is
                // cancelled either way.
                if (surfaceRequest2 != null && surfaceRequest2 == ((SurfaceRequest) this.argument)) {
                    previewSurfaceHolder.surfaceRequest = null;
                    previewSurfaceHolder.pendingSurface = null;
                }
                PreviewTask pendingTask = previewSurfaceHolder.pendingTask;
                if (pendingTask != null) {
                    pendingTask.cancel();
                    previewSurfaceHolder.pendingTask = null;
                    return;
                }
                return;
            case 5:
                int requestCode = MainActivity.REQUEST_CODE;
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.getClass();
                // The dialog cannot be dismissed by cancelling, so one of its two buttons must be
                // chosen; only the positive button's listener receives the package Uri.
                new AlertDialog.Builder(mainActivity).setTitle("更新包已下载").setMessage("更新包已完成安全校验。点击“开始安装”将打开 Android 系统安装确认页面。").setNegativeButton("稍后", new DialogClickHandler(mainActivity, 1)).setPositiveButton("开始安装", new UpdateDialogListener(mainActivity, (Uri) this.argument, i)).setCancelable(false).show();
                return;
            case 6:
                Intent intent = (Intent) this.argument;
                Activity activity = (MainActivity) ((SaveFileHelper) this.target).target;
                try {
                    // If no app can handle the chooser intent, a long toast is shown and the
                    // ActivityNotFoundException does not propagate.
                    activity.startActivity(Intent.createChooser(intent, "选择好友分享"));
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "无法打开分享，请复制链接", 1).show();
                    return;
                }
            case 7:
                int scannerRequestCode = QrScannerActivity.REQUEST_CODE;
                QrScannerActivity qrScannerActivity = (QrScannerActivity) this.target;
                qrScannerActivity.getClass();
                Intent intent2 = new Intent();
                intent2.putExtra("agent_scan_result", (String) this.argument);
                // Result code -1 is RESULT_OK, and the scanned text travels in the result extra.
                qrScannerActivity.setResult(-1, intent2);
                qrScannerActivity.finish();
                return;
            case 8:
                CallbackSet callbackSet = ((CameraControl) this.target).captureCallbacks;
                CaptureCallback captureCallback = (CaptureCallback) this.argument;
                ((HashSet) callbackSet.callbacks).remove(captureCallback);
                ((ArrayMap) callbackSet.executors).remove(captureCallback);
                return;
            case 9:
                CameraControl cameraControl = (CameraControl) this.target;
                // The id returned by the config update goes to the resolver, whose future is
                // propagated into the completer on the main thread.
                long sessionUpdateId = cameraControl.updateSessionConfig();
                FutureUtils.propagate(true, AsyncHelper.getFuture(new SessionUpdateResolver(cameraControl, sessionUpdateId)), (Completer) this.argument, ExecutorProvider.mainThread());
                return;
            case 10:
                CameraCaptureResult captureResult = (CameraCaptureResult) this.argument;
                ((CaptureCallback) this.target).onCaptureCompleted(captureResult);
                return;
            case 11:
                CaptureFailure captureFailure = (CaptureFailure) this.argument;
                ((CaptureCallback) this.target).onCaptureFailed(captureFailure);
                return;
            case 12:
                ResultListenerSet resultListenerSet = (ResultListenerSet) this.target;
                resultListenerSet.getClass();
                // Listeners that return true are collected and removed after the loop; removing
                // them through the set during iteration would throw
                // ConcurrentModificationException. With listeners A, B and C where only B returns
                // true, A and C stay for the next result.
                HashSet hashSet = new HashSet();
                TotalCaptureResult totalCaptureResult = (TotalCaptureResult) this.argument;
                HashSet hashSet2 = (HashSet) resultListenerSet.listeners;
                Iterator it = hashSet2.iterator();
                while (it.hasNext()) {
                    CaptureResultListener resultListener = (CaptureResultListener) it.next();
                    if (resultListener.onCaptureResult(totalCaptureResult)) {
                        hashSet.add(resultListener);
                    }
                }
                if (!hashSet.isEmpty()) {
                    hashSet2.removeAll(hashSet);
                    return;
                }
                return;
            case 13:
                MediaSession mediaSession = (MediaSession) this.target;
                RepeatingUseCase repeatingUseCase = mediaSession.repeatingUseCase;
                Completer completer = (Completer) this.argument;
                // With no repeating use case the answer is false; otherwise it is whether that use
                // case's id is attached in the tracker.
                if (repeatingUseCase == null) {
                    completer.set(Boolean.FALSE);
                    return;
                }
                completer.set(mediaSession.useCaseTracker.isUseCaseAttached(MediaSession.useCaseId(repeatingUseCase)));
                return;
            case 14:
                ((Surface) this.target).release();
                ((SurfaceTexture) this.argument).release();
                return;
            case 15:
                MediaSession mediaSession2 = (MediaSession) this.target;
                mediaSession2.getClass();
                String str = (String) this.argument;
                mediaSession2.debugLog("Use case " + str + " INACTIVE", null);
                LinkedHashMap linkedHashMap = (LinkedHashMap) mediaSession2.useCaseTracker.attachInfoMap;
                // Marks a known use case inactive and drops its entry only if it is also not
                // attached; an unknown id still leads to the session update below.
                if (linkedHashMap.containsKey(str)) {
                    UseCaseAttachInfo attachInfo = (UseCaseAttachInfo) linkedHashMap.get(str);
                    attachInfo.active = false;
                    if (!attachInfo.attached) {
                        linkedHashMap.remove(str);
                    }
                }
                // The capture session is updated after every inactive notice, whether or not the
                // table changed.
                mediaSession2.updateCaptureSession();
                return;
            case 16:
                androidx.savedstate.b_2 savedStateEntry = (androidx.savedstate.b_2) this.target;
                savedStateEntry.getClass();
                ((AttachListener) this.argument).onAttach(savedStateEntry);
                return;
            case 17:
                ((ReleasableImage) this.target).release();
                // The first image is released unconditionally; the second is optional and released
                // only when non-null.
                ReleasableImage secondImage = (ReleasableImage) this.argument;
                if (secondImage != null) {
                    secondImage.release();
                    return;
                }
                return;
            case 18:
                CameraStateSource stateSource = (CameraStateSource) this.target;
                stateSource.getClass();
                ((AttachListener) this.argument).onAttach(stateSource);
                return;
            case 19:
                ((SurfaceRequestHandler) this.target).onSurfaceRequested((SurfaceRequest) this.argument);
                return;
            case 20:
                DeferredSurface deferredSurface = (DeferredSurface) this.target;
                String str2 = (String) this.argument;
                deferredSurface.getClass();
                try {
                    // get() blocks until the termination future completes. A normal completion
                    // decrements the live count and logs both counters. Any failure is logged with
                    // the captured stack trace, then rethrown as IllegalArgumentException whose
                    // message reads the closed flag and use count under the surface's lock.
                    deferredSurface.terminationFuture.get();
                    deferredSurface.logCounts(DeferredSurface.activeCount.decrementAndGet(), DeferredSurface.totalCount.get(), "Surface terminated");
                    return;
                } catch (Exception e) {
                    Logger.warn("DeferrableSurface", "Unexpected surface termination for " + deferredSurface + "\nStack Trace:\n" + str2);
                    synchronized (deferredSurface.lock) {
                        throw new IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", deferredSurface, deferredSurface.closed, deferredSurface.useCount), e);
                    }
                }
            case 21:
                ListFuture listFuture = (ListFuture) this.target;
                // Acts as a timeout check: if the combined list is still unfinished, the completer
                // fails with a TimeoutException and the list future is cancelled with
                // interruption; if it is already done, nothing happens.
                if (!listFuture.combined.isDone()) {
                    TimeoutException timeoutException = new TimeoutException("Cannot complete surfaceList within 5000");
                    ((Completer) this.argument).setException(timeoutException);
                    listFuture.cancel(true);
                    return;
                }
                return;
            case 22:
                ((androidx.lifecycle.s_2) ((SaveFileHelper) this.target).target).h((StateObserverWrapper) this.argument);
                return;
            default:
                StateObserverWrapper observerWrapper = (StateObserverWrapper) this.target;
                // Events are ignored once the wrapper is no longer active.
                if (observerWrapper.active.get()) {
                    CameraStateEvent stateEvent = (CameraStateEvent) this.argument;
                    stateEvent.getClass();
                    StreamStateObserver streamStateObserver = observerWrapper.observer;
                    streamStateObserver.getClass();
                    CameraState cameraState = stateEvent.state;
                    CameraState closingState = CameraState.CLOSING;
                    StreamState idleState = StreamState.IDLE;
                    // Closing, closed, releasing and released states all reset the stream to IDLE;
                    // if a stream start was in progress, its flow future is cancelled without
                    // interruption and cleared.
                    if (cameraState == closingState || cameraState == CameraState.CLOSED || cameraState == CameraState.RELEASING || cameraState == CameraState.RELEASED) {
                        streamStateObserver.updateState(idleState);
                        if (streamStateObserver.awaitingStream) {
                            streamStateObserver.awaitingStream = false;
                            Future flowFuture = (FutureChain) streamStateObserver.flowFuture;
                            if (flowFuture != null) {
                                flowFuture.cancel(false);
                                streamStateObserver.flowFuture = null;
                                return;
                            }
                            return;
                        }
                        return;
                    } else if ((cameraState == CameraState.OPENING || cameraState == CameraState.OPEN || cameraState == CameraState.PENDING_OPEN) && !streamStateObserver.awaitingStream) {
                        streamStateObserver.updateState(idleState);
                        ArrayList combinerList = new ArrayList();
                        CameraInfoSource cameraInfo = (CameraInfoSource) streamStateObserver.cameraInfo;
                        FutureChain startChain = FutureChain.from(AsyncHelper.getFuture(new PreviewTask(streamStateObserver, cameraInfo, combinerList, 0)));
                        StreamStateFunction stateFunction = new StreamStateFunction(streamStateObserver);
                        CallbackExecutor executor1 = ExecutorProvider.mainThread();
                        startChain.getClass();
                        TransformFuture transformFuture = FutureUtils.transform(startChain, stateFunction, executor1);
                        StreamStateFunction stateFunction2 = new StreamStateFunction(streamStateObserver);
                        CallbackExecutor executor2 = ExecutorProvider.mainThread();
                        FutureChain flowChain = FutureUtils.transform(transformFuture, new FunctionAdapter(2, stateFunction2), executor2);
                        streamStateObserver.flowFuture = flowChain;
                        // The completion task shares the same combiner list that was passed to
                        // PreviewTask.
                        CompositeTask completionTask = new CompositeTask(streamStateObserver, combinerList, cameraInfo, 2);
                        CallbackExecutor executor3 = ExecutorProvider.mainThread();
                        flowChain.addListener(new CallbackListener(flowChain, completionTask, 0), executor3);
                        // Set last, this flag marks a start in progress and blocks further starts
                        // until it is cleared.
                        streamStateObserver.awaitingStream = true;
                        return;
                    } else {
                        return;
                    }
                }
                return;
        }
    }
}
