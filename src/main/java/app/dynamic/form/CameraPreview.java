/*
 * Shows a live camera preview on a surface view and connects a frame callback and an autofocus
 * callback to a camera supplied by the caller. The constructor registers the view as its own
 * surface callback. Android then calls surfaceCreated, which binds the display, and
 * surfaceChanged, which restarts the preview in portrait orientation with both callbacks attached.
 * Nothing here opens, stops or releases the camera, so that stays with the caller.
 */
package app.dynamic.form;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback focusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback focusCallback) {
        super(context);

        this.camera = camera;
        this.previewCallback = previewCallback;
        this.focusCallback = focusCallback;

        holder = getHolder();
        holder.addCallback(this);

        // Push buffers are needed for camera preview on older Android versions; newer versions set
        // the surface type automatically and ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A null surface means the view is not ready yet, so no preview is started.
        if (this.holder.getSurface() == null)
            return;

        // The preview is stopped before its settings change. Calling stopPreview when no preview
        // is running may throw, and that exception is ignored.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // DO NOTHING
        }

        try {
            // A 90 degree rotation makes the preview appear upright when the device is held in
            // portrait.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Autofocus needs a running preview, so it is requested after startPreview and only
            // once per surface change. Any failure in this block is swallowed, and the view then
            // shows no preview.
            camera.autoFocus(focusCallback);
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException exception) {

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // DO NOTHING
    }
}
