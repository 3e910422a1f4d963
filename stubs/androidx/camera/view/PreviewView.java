package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.camera.core.Preview;

/**
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view, not served here): shows the
 * camera's latest frame.
 */
public class PreviewView extends ImageView {
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return (Bitmap frame) -> post(() -> setImageBitmap(frame));
    }
}
