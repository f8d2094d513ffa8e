// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). The analysis use case: the camera hands frames to its analyzer on the analyzer's executor.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the camera for each frame; false when no analyzer is set. */
    public boolean deliver(ImageProxy frame) {
        Executor target = executor;
        Analyzer current = analyzer;
        if (target == null || current == null) return false;
        target.execute(() -> current.analyze(frame));
        return true;
    }

    /**
     * Both setters ignore their argument, unlike CameraX, which applies them to the built use
     * case.
     */
    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector selector) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
