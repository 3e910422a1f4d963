package androidx.camera.core;

import android.media.Image;

/**
 * Stand-in for CameraX's ImageProxy (not served here): one camera frame; the camera sends the
 * next frame only after this one is closed.
 */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
