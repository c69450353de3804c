// Stand-in for the camera library's provider future: the stand-in camera is ready at once, so each
// listener runs on the executor it is given.
package concurrency;

import androidx.camera.lifecycle.d_2;

import java.util.concurrent.Executor;

public final class ProviderFuture {
    private final d_2 provider;

    public ProviderFuture(d_2 provider) {
        this.provider = provider;
    }

    public void addListener(Runnable listener, Executor executor) {
        executor.execute(listener);
    }

    public d_2 get() {
        return provider;
    }
}
