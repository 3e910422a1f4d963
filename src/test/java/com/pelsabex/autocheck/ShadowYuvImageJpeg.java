package com.pelsabex.autocheck;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric does
 * not provide (it returns false): an NV21 image is turned into colours (BT.601, full range, as in
 * JPEG) and compressed as a Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int width = real.getWidth(), height = real.getHeight();
        int w = rectangle.width(), h = rectangle.height();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int x = rectangle.left + col, y = rectangle.top + row;
                int luma = data[y * width + x] & 0xff;
                int at = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (data[at] & 0xff) - 128, u = (data[at + 1] & 0xff) - 128;
                argb[row * w + col] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344136 * u - 0.714136 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
