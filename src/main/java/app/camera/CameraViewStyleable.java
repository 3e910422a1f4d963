/*
 * Holds a two-entry attribute array and each attribute's index within it.
 */
package app.camera;

public final class CameraViewStyleable {
  public static final int[] CameraBridgeViewBase = { 0x7f0300a4, 0x7f0302dd };

  public static final int CameraBridgeViewBase_camera_id = 0;

  public static final int CameraBridgeViewBase_show_fps = 1;
}
