package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's BarcodeScanner (its scanner runs only on Android): finds the barcodes of
 * all formats in the upright image with ZXing on a background thread; none found is an empty list.
 * Listeners run on the main thread, as with ML Kit.
 */
public class BarcodeScanner {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "barcode-scanning");
        thread.setDaemon(true);
        return thread;
    });

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(WORKER, () -> scan(upright(luminance(image), image.getRotationDegrees())));
    }

    /** ZXing holds nothing native, so there is nothing to release. */
    public void close() {
    }

    private static List<Barcode> scan(LuminanceSource source) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            for (Result result : results) barcodes.add(new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // no barcode in the image
        }
        return barcodes;
    }

    /** The image as it arrived: a bitmap's colours, or a camera image's luminance (Y) plane. */
    private static LuminanceSource luminance(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            return new RGBLuminanceSource(w, h, argb);
        }
        Image media = image.getMediaImage();
        Image.Plane plane = media.getPlanes()[0];
        ByteBuffer y = plane.getBuffer().duplicate();
        int w = media.getWidth(), h = media.getHeight();
        byte[] grey = new byte[w * h];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) grey[r * w + c] = y.get(r * plane.getRowStride() + c * plane.getPixelStride());
        return new PlanarYUVLuminanceSource(grey, w, h, 0, 0, w, h, false);
    }

    /** Turned clockwise by the rotation (0, 90, 180 or 270 degrees). */
    private static LuminanceSource upright(LuminanceSource source, int rotationDegrees) {
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        if (turns == 0) return source;
        int w = source.getWidth(), h = source.getHeight();
        byte[] grey = source.getMatrix();
        boolean sideways = turns % 2 == 1;
        int tw = sideways ? h : w, th = sideways ? w : h;
        byte[] turned = new byte[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int tr, tc;
                if (turns == 1) { tr = c; tc = h - 1 - r; }
                else if (turns == 2) { tr = h - 1 - r; tc = w - 1 - c; }
                else { tr = w - 1 - c; tc = r; }
                turned[tr * tw + tc] = grey[r * w + c];
            }
        }
        return new PlanarYUVLuminanceSource(turned, tw, th, 0, 0, tw, th, false);
    }
}
