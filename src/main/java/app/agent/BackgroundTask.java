package app.agent;

import android.widget.Toast;

import com.ralvilia.mobile.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

import media.CameraSource;
import callbacks.CameraCallback;
import torch.TorchController;
import camera.CameraControlException;

/**
 * Two jobs chosen by kind, which the constructor sets. Kind 0 adds or removes items on a
 * CameraSource. Any other kind sets the torch.
 */
public final class BackgroundTask implements Runnable {

        public final int kind;

        public final Object target;

        public final boolean flag;

        public final Object payload;

        public BackgroundTask(CameraSource target, boolean flag, ArrayList payload) {
            this.kind = 0;
            this.target = target;
            this.flag = flag;
            this.payload = payload;
        }

        public BackgroundTask(TorchController target, CameraCallback payload, boolean flag) {
            this.kind = 1;
            this.target = target;
            this.payload = payload;
            this.flag = flag;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0:
                    CameraSource source = (CameraSource) target;
                    ArrayList items = (ArrayList) payload;
                    boolean flag = this.flag;
                    try {
                        if (flag) {
                            source.addItems(items);
                        } else {
                            source.removeItems(items);
                        }
                        return;
                    } catch (IOException | RuntimeException e) {
                        // Failures are shown as a toast and swallowed, so the runnable never
                        // throws.
                        Toast.makeText(
                                        (MainActivity) source.activity,
                                        "图片操作失败，请重试",
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                default:
                    TorchController controller = (TorchController) target;
                    CameraCallback callback = (CameraCallback) payload;
                    int enabled = this.flag ? 1 : 0;
                    // With no flash unit, only the callback hears about it; no torch state
                    // changes.
                    if (!controller.hasFlash) {
                        if (callback != null) {
                            callback.onError(new IllegalStateException("No flash unit"));
                        }
                        return;
                    }

                    boolean active = controller.isActive;
                    androidx.lifecycle.TorchStateHolder torchState = controller.torchState;
                    if (!active) {
                        // An inactive camera posts state 0, the same value an off request posts,
                        // before failing the callback.
                        TorchController.postState(torchState, 0);
                        if (callback != null) {
                            callback.onError(new CameraControlException("Camera is not active."));
                        }
                        return;
                    }

                    // The field, the camera control and the posted state are all updated before
                    // the old pending callback is failed.
                    controller.torchEnabled = enabled != 0;
                    controller.cameraControl.enableTorch(enabled != 0);
                    TorchController.postState(torchState, enabled);
                    // A newer request replaces the pending one, which is failed.
                    CameraCallback pendingCallback = controller.pendingCallback;
                    if (pendingCallback != null) {
                        pendingCallback.onError(
                                new CameraControlException(
                                        "There is a new enableTorch being set"));
                    }
                    // Held as pending until a newer request fails it.
                    controller.pendingCallback = callback;

            }
        }
    }
