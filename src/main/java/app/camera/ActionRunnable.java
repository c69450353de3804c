/*
 * Dispatches one deferred action on a single stored target when run, so callers can post camera
 * teardown, session notifications, image-queue draining, permission checks and scanner results to
 * an executor as a plain Runnable. The kind fixed at construction picks the branch of run() and
 * therefore the type that target is cast to; a mismatched pair fails with ClassCastException only
 * when run() executes. The instance holds no other state, so run() repeats the same action each
 * time it is called.
 */
package app.camera;

import android.content.Intent;

import app.agent.ActivityRefresher;
import app.agent.AsyncHelper;
import app.agent.CameraPermissionPrompt;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.QrScannerActivity;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashSet;

import session.CameraErrorTask;
import session.CaptureSessionOpener;
import session.CloseTimeoutTask;
import session.ReopenTask;
import session.SyncCaptureSession;

import work.ResourceCloser;
import work.ResourceHolder;

import core.CaptureTask;
import core.ImageQueue;
import core.QueuedImage;
import core.ReleasableImage;
import core.UseCaseController;

import futures.ListFuture;

import impl.CaptureCallback;
import impl.DeferredSurface;
import impl.ObserverEntry;
import impl.ObserverToken;

import preview.PreviewTask;

import tasks.CompositeTask;

import tracking.StateTracker;

import util.Logger;

/**
 * Runs one of several single-target actions; {@code kind} selects which one.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Branch selector for run(): values 0 through 22 have their own branches, and any other value
     * falls to the default, which treats target as a ListFuture and cancels it.
     */
    public final int kind;
    /**
     * Object the selected branch casts and acts on; its required type depends entirely on kind.
     */
    public final Object target;

    public ActionRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Fixes kind at 11 so that run() calls update() on the entry; the token argument is not
     * stored.
     */
    public ActionRunnable(ObserverEntry observerEntry, ObserverToken observerToken) {
        this.kind = 11;
        this.target = observerEntry;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((SurfaceCloser) this.target).close();
                return;
            case 1:
                SessionManager sessionManager = (SessionManager) this.target;
                // The flag is set before releaseIfIdle() is called, so that call already sees the
                // release as requested.
                sessionManager.releaseRequested = true;
                sessionManager.releaseIfIdle();
                return;
            case 2:
                ((CaptureTask) this.target).execute();
                return;
            case 3:
                ((ProcessingNode) this.target).release();
                return;
            case 4:
                ((DeferredSurface) this.target).release();
                return;
            case 5:
                AbstractMap edgeMap = (OutputEdgeMap) ((CompositeTask) this.target).edges;
                // A null edge map means there is nothing to close.
                if (edgeMap != null) {
                    for (OutputEdge outputEdge : (Collection<OutputEdge>) edgeMap.values()) {
                        outputEdge.getClass();
                        // Each edge is closed only after the main-thread check, and its closed
                        // flag is set right after close() returns.
                        Logger.checkMainThread();
                        outputEdge.close();
                        outputEdge.closed = true;
                    }
                    return;
                }
                return;
            case 6:
                ((PreviewTask) this.target).cancel();
                return;
            case 7:
                MainActivity mainActivity = ((CameraPermissionPrompt) this.target).activity;
                // Clears the pending-scan flag first, then asks for the camera permission if it is
                // missing; checkSelfPermission returns 0 for PERMISSION_GRANTED, and only then is
                // the scanner opened directly.
                mainActivity.scanPending = false;
                if (mainActivity.checkSelfPermission("android.permission.CAMERA") != 0) {
                    // The answer comes back through the activity's permission-result callback
                    // under this request code; this branch does not open the scanner itself in
                    // that case.
                    mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 5176);
                    return;
                } else {
                    mainActivity.openQrScanner();
                    return;
                }
            case 8:
                ActivityRefresher refresher = (ActivityRefresher) this.target;
                refresher.getClass();
                int requestCode = MainActivity.REQUEST_CODE;
                refresher.host.refresh(true);
                return;
            case 9:
                int scannerRequestCode = QrScannerActivity.REQUEST_CODE;
                QrScannerActivity qrScannerActivity = (QrScannerActivity) this.target;
                qrScannerActivity.getClass();
                Intent intent = new Intent();
                intent.putExtra("agent_scanner_failure", true);
                // Result code 0 is RESULT_CANCELED; the boolean extra marks the outcome as a
                // scanner failure before the activity finishes.
                qrScannerActivity.setResult(0, intent);
                qrScannerActivity.finish();
                return;
            case 10:
                ((CaptureCallback) this.target).onCaptureCancelled();
                return;
            case 11:
                ((ObserverEntry) this.target).update();
                return;
            case 12:
                ReopenTask reopenTask = (ReopenTask) this.target;
                // A cancelled reopen task does nothing. Otherwise checkState asserts the camera
                // state equals 7 before choosing between scheduling a reopen and closing the
                // camera.
                if (!reopenTask.cancelled) {
                    AsyncHelper.checkState(null, reopenTask.stateCallback.camera.state == 7);
                    if (reopenTask.stateCallback.shouldReopen()) {
                        reopenTask.stateCallback.camera.scheduleReopen(true);
                        return;
                    } else {
                        reopenTask.stateCallback.camera.closeCamera(true);
                        return;
                    }
                } else {
                    return;
                }
            case 13:
                // Here target is a set of sessions; each is told it has closed, in the set's
                // insertion order.
                for (SyncCaptureSession session : (LinkedHashSet<SyncCaptureSession>) this.target) {
                    session.getClass();
                    session.notifyClosed(session);
                }
                return;
            case 14:
                SyncCaptureSession captureSession = (SyncCaptureSession) this.target;
                // The session passes itself as the argument to its own notification.
                captureSession.notifySessionFinished(captureSession);
                return;
            case 15:
                CaptureSessionOpener.release((CaptureSessionOpener) this.target);
                return;
            case 16:
                ((ReleasableImage) this.target).release();
                return;
            case 17:
                ResourceCloser.close(((ResourceHolder) this.target).resource);
                return;
            case 18:
                ImageQueue imageQueue = (ImageQueue) this.target;
                // Under the queue lock, the pending-task slot is cleared first, and any stashed
                // image is taken out of its slot before processing, so it is handled once.
                synchronized (imageQueue.lock) {
                    imageQueue.pendingTask = null;
                    QueuedImage queuedImage = imageQueue.pendingImage;
                    if (queuedImage != null) {
                        imageQueue.pendingImage = null;
                        imageQueue.process(queuedImage);
                    }
                }
                return;
            case 19:
                ((UseCaseController) this.target).notifyReset();
                return;
            case 20:
                ((StateTracker) this.target).reset();
                return;
            case 21:
                CloseTimeoutTask closeTimeoutTask = (CloseTimeoutTask) this.target;
                // Closes the camera only if it is still in state 2 when this runs; in any other
                // state the task does nothing.
                if (closeTimeoutTask.camera.state == 2) {
                    closeTimeoutTask.camera.closeCamera(false);
                    return;
                }
                return;
            case 22:
                CameraErrorTask errorTask = (CameraErrorTask) this.target;
                // Finishes closing only while the camera is in state 4; otherwise this is a no-op.
                if (errorTask.camera.state == 4) {
                    errorTask.camera.finishClose();
                    return;
                }
                return;
            default:
                ((ListFuture) this.target).cancel(true);
                return;
        }
    }
}
