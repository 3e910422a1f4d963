package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.sun.jna.Library;
import com.sun.jna.Native;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

/**
 * Stand-in for ML Kit's TextRecognizer (its recogniser runs only on Android): reads the image's
 * text lines with Tesseract (Debian's libtesseract and English model, through tess4j) on a
 * background thread; the lines come back as one block. Listeners run on the main thread, as with
 * ML Kit.
 */
public class TextRecognizer implements Closeable {
    /** Debian's tesseract-ocr-eng puts the English model here. */
    public static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "text-recognition");
        thread.setDaemon(true);
        return thread;
    });

    static {
        // Tesseract's OpenMP threads spin for cores; on a busy machine one thread reads far faster.
        // Set before libtesseract (and its libgomp) is loaded; a value already set wins.
        Native.load("c", CLibrary.class).setenv("OMP_THREAD_LIMIT", "1", 0);
    }

    private interface CLibrary extends Library {
        int setenv(String name, String value, int overwrite);
    }

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> recognize(upright(pixels(image), image.getRotationDegrees())));
    }

    @Override
    public void close() {
    }

    private static Text recognize(BufferedImage picture) {
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(TESSDATA);
        tesseract.setLanguage("eng");
        tesseract.setVariable("user_defined_dpi", "300");
        List<Word> lines = tesseract.getWords(Collections.singletonList(picture), ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
        Text.TextBlock block = new Text.TextBlock();
        for (Word line : lines) {
            String text = line.getText().trim();
            java.awt.Rectangle box = line.getBoundingBox();
            if (!text.isEmpty()) {
                block.getLines().add(new Text.Line(text, new Rect(box.x, box.y, box.x + box.width, box.y + box.height)));
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        if (!block.getLines().isEmpty()) blocks.add(block);
        return new Text(blocks);
    }

    /** The image as it arrived: a bitmap's colours, or a camera image's luminance (Y) plane. */
    private static BufferedImage pixels(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            picture.setRGB(0, 0, w, h, argb, 0, w);
            return picture;
        }
        Image media = image.getMediaImage();
        Image.Plane luminance = media.getPlanes()[0];
        ByteBuffer y = luminance.getBuffer().duplicate();
        int w = media.getWidth(), h = media.getHeight();
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] row = new byte[w];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) row[c] = y.get(r * luminance.getRowStride() + c * luminance.getPixelStride());
            picture.getRaster().setDataElements(0, r, w, 1, row);
        }
        return picture;
    }

    /** Turned clockwise by the rotation (0, 90, 180 or 270 degrees). */
    private static BufferedImage upright(BufferedImage picture, int rotationDegrees) {
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        for (int t = 0; t < turns; t++) {
            int w = picture.getWidth(), h = picture.getHeight();
            BufferedImage turned = new BufferedImage(h, w, picture.getType());
            for (int r = 0; r < h; r++)
                for (int c = 0; c < w; c++) turned.setRGB(h - 1 - r, c, picture.getRGB(c, r));
            picture = turned;
        }
        return picture;
    }
}
