package androidx.camera.core;

/**
 * Stand-in for CameraX's UseCase (androidx.camera:camera-core, not served here): what a camera
 * binding feeds (Preview, ImageAnalysis).
 */
public abstract class UseCase {
}
