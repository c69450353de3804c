// Stand-in for the camera library's bound camera: it runs the analyzer on each delivered frame on
// the analysis executor and records the torch state that the app asks for.
package capture;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class FrameAnalyzer {
    private final Executor executor;
    private final Consumer<ImageFrame> analyzer;
    private final boolean flashUnit;
    private final Control control = new Control();

    public FrameAnalyzer(Executor executor, Consumer<ImageFrame> analyzer, boolean flashUnit) {
        this.executor = executor;
        this.analyzer = analyzer;
        this.flashUnit = flashUnit;
    }

    public boolean hasFlashUnit() {
        return flashUnit;
    }

    public Control cameraControl() {
        return control;
    }

    public void analyze(ImageFrame frame) {
        executor.execute(() -> analyzer.accept(frame));
    }

    public static final class Control {
        public volatile boolean torchOn;

        public void enableTorch(boolean on) {
            torchOn = on;
        }
    }
}
