package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageAnalysis (not served here): the bound camera hands its frames to
 * the analyzer on the analyzer's executor, one at a time (a frame is sent once the previous one
 * was closed, as with STRATEGY_KEEP_ONLY_LATEST).
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the bound camera: runs the analyzer on its executor. */
    public void deliver(ImageProxy frame) {
        if (analyzer == null) {
            frame.close();
            return;
        }
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(frame));
    }

    public static final class Builder {
        /** The stand-in camera's frames keep the size of their image files. */
        public Builder setTargetResolution(Size size) {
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
