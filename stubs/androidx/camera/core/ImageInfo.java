package androidx.camera.core;

/**
 * Stand-in for CameraX's ImageInfo (not served here).
 */
public interface ImageInfo {
    int getRotationDegrees();
}
