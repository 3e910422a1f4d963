/*
 * Static geometry and pixel helpers for camera frames: ratio checks, a centered crop rectangle
 * that fits a ratio inside a frame size, ratio swapping for 90 and 270 degree rotations,
 * corner-point arrays, and conversion of a three-plane ImageProxy into one NV21 byte array. No
 * state is kept between calls.
 */
package app.camera.util;

import android.graphics.Rect;
import android.util.Rational;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import v.r1_2;

public final class ImageUtil {
    /**
     * Largest viewRatio rectangle centered in dstSize, or null after logging for an invalid ratio.
     * For 1920x1080 and 4/3 the ratio is narrower than the frame, so width = round(1080/3*4) =
     * 1440, left = 240, giving (240,0,1680,1080).
     */
    public static Rect calculateCropRect(Size dstSize, Rational viewRatio) {
        if (!isValidRatio(viewRatio)) {
            r1_2.m("ImageUtil", "Invalid view ratio.");
            return null;
        }

        int veryBigLeft;
        int bigTop;
        int veryBigRight;
        int veryBigBottom;
        int veryBigWidth = dstSize.getWidth();
        int veryBigHeight = dstSize.getHeight();

        float bigSide1 = (float)veryBigWidth;
        float bigSide2 = (float)veryBigHeight;

        int numerator = viewRatio.getNumerator();
        int denominator = viewRatio.getDenominator();

        float bigRatio = viewRatio.floatValue();
        float veryBigRatio = (float)bigSide1 / bigSide2;

        // A ratio wider than the frame keeps full width and trims height: 1920x1080 with 2/1 gives
        // round(1920/2*1) = 960 high, top 60, so (0,60,1920,1020).
        if (bigRatio > veryBigRatio) {
            veryBigBottom = Math.round((float)bigSide1 / (float)numerator * (float)denominator);
            bigTop = (veryBigHeight - veryBigBottom) / 2;
            veryBigRight = veryBigWidth;
            veryBigLeft = 0;
        } else {
            veryBigRight = Math.round((float)bigSide2 / (float)denominator * (float)numerator);
            veryBigLeft = (veryBigWidth - veryBigRight) / 2;
            veryBigBottom = veryBigHeight;
            bigTop = 0;
        }
        // The branches computed width and height rather than edges, so right and bottom add the
        // left and top offsets.
        return new Rect(veryBigLeft, bigTop, veryBigRight + veryBigLeft, veryBigBottom + bigTop);
    }

    /**
     * aspectRatio must be non-null unless rotationDegrees is 90 or 270, where invertRatio passes
     * null through.
     */
    public static Rational getRotatedAspectRatio(int rotationDegrees, Rational aspectRatio) {
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            return invertRatio(aspectRatio);
        }
        return new Rational(aspectRatio.getNumerator(), aspectRatio.getDenominator());
    }

    private static Rational invertRatio(Rational ratio) {
        if (ratio == null) {
            return ratio;
        }
        return new Rational(ratio.getDenominator(), ratio.getNumerator());
    }

    public static boolean isValidRatio(Rational ratio) {
        return ratio != null && ratio.floatValue() > 0 && !ratio.isNaN();
    }

    /**
     * Also false when size already has the ratio, so there is nothing to crop: 1920x1080 with 16/9
     * is rejected, with 4/3 accepted.
     */
    public static boolean isValidCropRatio(Size size, Rational ratio) {
        return ratio != null && ratio.floatValue() > 0 && isSizeMismatched(size, ratio) && !ratio.isNaN();
    }

    private static boolean isSizeMismatched(Size size, Rational ratio) {
        int actualWidth = size.getWidth();
        int actualHeight = size.getHeight();

        int ratioNumerator = ratio.getNumerator();
        int ratioDenominator = ratio.getDenominator();

        // Each side is recomputed from the other through the ratio and rounded, so sizes within
        // rounding still match; 1920x1080 with 4/3 expects height 1440, a mismatch.
        int expectedHeight = Math.round(((float)actualWidth) / ((float)ratioNumerator) * ((float)ratioDenominator));
        int expectedWidth = Math.round(((float)actualHeight) / ((float)ratioDenominator) * ((float)ratioNumerator));

        return actualHeight != expectedHeight || actualWidth != expectedWidth;
    }

    /**
     * Output is every Y row from plane 0, then byte pairs with the plane 2 byte before the plane 1
     * byte, assuming chroma at half width and half height.
     */
    public static byte[] toNv21(ImageProxy image) {
        ImageProxy.PlaneProxy yplane = image.getPlanes()[0];
        ImageProxy.PlaneProxy uplane = image.getPlanes()[1];
        ImageProxy.PlaneProxy vplane = image.getPlanes()[2];

        ByteBuffer ybuffer = yplane.getBuffer();
        ByteBuffer ubuffer = uplane.getBuffer();
        ByteBuffer vbuffer = vplane.getBuffer();
        ((Buffer) ybuffer).rewind();
        ((Buffer) ubuffer).rewind();
        ((Buffer) vbuffer).rewind();

        // ySize includes any row padding, so the array may exceed width*height*3/2 and then ends
        // in a zero tail.
        int ySize = ybuffer.remaining();

        int position = 0;
        byte[] nv21 = new byte[ySize + (image.getWidth() * image.getHeight() / 2)];

        // Add the full y buffer to the array. If rowStride > 1, some padding may be skipped.
        for (int row = 0; row < image.getHeight(); row++) {
            ybuffer.get(nv21, position, image.getWidth());
            // Jump to the start of the next row: width 640 with stride 704 moves the position from
            // 640 to 704; the clamp keeps an unpadded last row within the buffer limit.
            position += image.getWidth();
            ((Buffer) ybuffer).position(Math.min(ySize, ybuffer.position() - image.getWidth() + yplane.getRowStride()));
        }

        int chromaHeight = image.getHeight() / 2;
        int chromaWidth = image.getWidth() / 2;
        int vRowStride = vplane.getRowStride();
        int uRowStride = uplane.getRowStride();
        int vPixelStride = vplane.getPixelStride();
        int uPixelStride = uplane.getPixelStride();

        // Interleave the v and u frames, filling up the rest of the buffer. Use two line buffers to
        // perform faster bulk gets from the byte buffers.
        byte[] vLineBuffer = new byte[vRowStride];
        byte[] uLineBuffer = new byte[uRowStride];
        for (int row = 0; row < chromaHeight; row++) {
            // Reads one stride per chroma row, less if the buffer ends first, then takes every
            // pixelStride-th byte, e.g. indexes 0, 2, 4 for stride 2.
            vbuffer.get(vLineBuffer, 0, Math.min(vRowStride, vbuffer.remaining()));
            ubuffer.get(uLineBuffer, 0, Math.min(uRowStride, ubuffer.remaining()));
            int vLineBufferPosition = 0;
            int uLineBufferPosition = 0;
            for (int col = 0; col < chromaWidth; col++) {
                nv21[position++] = vLineBuffer[vLineBufferPosition];
                nv21[position++] = uLineBuffer[uLineBufferPosition];
                vLineBufferPosition += vPixelStride;
                uLineBufferPosition += uPixelStride;
            }
        }

        return nv21;
    }

    public static float minOfFour(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * x,y pairs clockwise from top-left: (0,0), (w,0), (w,h), (0,h).
     */
    public static float[] getCornerPoints(Size size) {
        return new float[] { 0f /*x1*/, 0f /*y1*/, size.getWidth()/*x2*/, 0f /*y2*/,
                size.getWidth() /*x3*/, size.getHeight() /*y3*/, 0f /*x4*/, size.getHeight() /*y4*/ };
    }
}
