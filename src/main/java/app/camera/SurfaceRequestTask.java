package app.camera;

import core.SurfaceRequest;

/**
 * Either declines the surface request or cancels its pending future, depending on {@code kind}.
 */
public final class SurfaceRequestTask implements Runnable {
    public final int kind;
    public final SurfaceRequest request;

    public SurfaceRequestTask(SurfaceRequest surfaceRequest, int i) {
        this.kind = i;
        this.request = surfaceRequest;
    }

    @Override
    public final void run() {
        // Kind 0 declines to provide a surface. Any other kind cancels the request's cancellation
        // future, allowing interruption.
        switch (this.kind) {
            case 0:
                this.request.willNotProvideSurface();
                return;
            default:
                this.request.cancellationFuture.cancel(true);
                return;
        }
    }
}
