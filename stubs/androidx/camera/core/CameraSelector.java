package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector (not served here): the stand-in camera is a back one.
 */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        /** The stand-in has one camera, the back one. */
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
