/*
 * Consumes a surface-related event and releases the matching resources, with kind choosing the
 * path. Kind 0 closes the closer and removes its surface from the session manager's map and from
 * the renderer. Any other kind releases the stored Surface and then its SurfaceTexture.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import callback.ValueConsumer;

import core.SurfaceCloseEvent;
import core.SurfaceResult;

/**
 * Releases an output surface from the renderer, or releases an input surface and its texture,
 * depending on {@code kind}.
 */
public final class SurfaceTextureCallback implements ValueConsumer {
    public final int kind;
    public final Object first;
    public final Object second;

    public SurfaceTextureCallback(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                SurfaceCloseEvent closeEvent = (SurfaceCloseEvent) obj;
                SessionManager sessionManager = (SessionManager) this.first;
                SurfaceCloser surfaceCloser = (SurfaceCloser) this.second;
                // The closer is closed even when no surface was recorded for it; only a recorded
                // surface is unregistered, after the renderer's checks.
                surfaceCloser.close();
                Surface surface = (Surface) sessionManager.outputSurfaces.remove(surfaceCloser);
                if (surface != null) {
                    GlTextureManager glTextureManager = sessionManager.renderer;
                    glTextureManager.checkInitialized(true);
                    glTextureManager.checkGlThread();
                    glTextureManager.unregisterOutputSurface(surface, true);
                    return;
                }
                return;
            default:
                // The result value is not inspected, so the release happens for any outcome.
                SurfaceResult surfaceResult = (SurfaceResult) obj;
                ((Surface) this.first).release();
                ((SurfaceTexture) this.second).release();
                return;
        }
    }
}
