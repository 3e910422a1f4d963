package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * Stand-in for CameraX's Preview (not served here): hands each camera frame to the surface
 * provider (a PreviewView), which shows it.
 */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** Called by the bound camera for each frame. */
    public void show(Bitmap frame) {
        if (surfaceProvider != null) surfaceProvider.onFrame(frame);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
