package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pelsabex.autocheck.ui.helpers.NRMSimpleBarcodeScanner.NRMSimpleCameraScannerActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.ScanBarcodeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import app.dynamic.form.CameraPreview;

/**
 * The barcode scanners as BarcodeControl and DynamicTextControl (barcode and VIN controls) start
 * them: no extras, request code 99 (FragmentDynamicForm), the value back as "NewValue". ML Kit's
 * scanner reads the CameraX stand-in's frames; the old ZBar one (SystemSetting
 * TEMPUseOldBarcodeScanner) reads the old camera's NV21 preview frames, which the test gives.
 */
@RunWith(RobolectricTestRunner.class)
// The display gives SurfaceViews a Surface (the old camera's preview starts only on one).
@Config(shadows = ShadowSurfaceViewWithSurface.class)
public class BarcodeScanTest {
    private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
    private static final String VIN = "1HGCM82633A004352";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppDriver app = new AppDriver();

    @Test
    public void cameraScannerReturnsTheVinOrQrCodeInView() throws Exception {
        Object[][] cases = {{BarcodeFormat.CODE_39, VIN}, {BarcodeFormat.QR_CODE, "REGO ABC123"}};
        for (Object[] c : cases) {
            File empty = png(grey(null, null)), barcode = png(grey((BarcodeFormat) c[0], (String) c[1]));
            Activity scanner = openWithFrames(NRMSimpleCameraScannerActivity.class, empty, barcode);
            Intent result = result(scanner);
            assertEquals(c[1], result.getStringExtra("NewValue"));
            assertEquals("BARCODE", result.getStringExtra("capturemode"));
        }
    }

    @Test
    public void oldScannerReturnsTheCode128OrPdf417InAPreviewFrame() throws Exception {
        Object[][] cases = {{BarcodeFormat.CODE_128, "STOCK-004711"}, {BarcodeFormat.PDF_417, "LIC 12345678 EXP 2028-05-12"}};
        for (Object[] c : cases) {
            Activity scanner = app.open(new Intent(AppDriver.context(), ScanBarcodeActivity.class), 99);
            Camera camera = startPreview(scanner);
            shadowOf(camera).invokePreviewCallback(nv21(grey(null, null)));
            assertFalse(scanner.isFinishing());
            shadowOf(camera).invokePreviewCallback(nv21(grey((BarcodeFormat) c[0], (String) c[1])));
            assertEquals(c[1], result(scanner).getStringExtra("NewValue"));
        }
    }

    @Test
    public void leavingEitherScannerReturnsNoValue() throws Exception {
        Activity scanner = openWithFrames(NRMSimpleCameraScannerActivity.class, png(grey(null, null)));
        Thread.sleep(500);
        app.settle();
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.camera_cancel_button).performClick();
        app.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        scanner = app.open(new Intent(AppDriver.context(), ScanBarcodeActivity.class), 99);
        shadowOf(startPreview(scanner)).invokePreviewCallback(nv21(grey(null, null)));
        shadowOf(scanner).clickMenuItem(android.R.id.home);
        app.settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals(null, shadowOf(scanner).getResultIntent().getStringExtra("NewValue"));
    }

    /** Opens the scanner as the form does, with the stand-in camera showing these frames in turn. */
    private Activity openWithFrames(Class<? extends Activity> scanner, File... frames) {
        StringBuilder names = new StringBuilder();
        for (File frame : frames) names.append(names.length() == 0 ? "" : File.pathSeparator).append(frame.getPath());
        System.setProperty(ProcessCameraProvider.FRAMES_PROPERTY, names.toString());
        return app.open(new Intent(AppDriver.context(), scanner), 99);
    }

    private Intent result(Activity scanner) throws Exception {
        app.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    /** The display brings up the preview's surface; returns the camera the scanner opened. */
    private static Camera startPreview(Activity scanner) throws Exception {
        CameraPreview preview = (CameraPreview) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, FRAME_WIDTH, FRAME_HEIGHT);
        Field camera = ScanBarcodeActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(scanner);
    }

    /** A grey camera picture (one byte a pixel) of a white label with the barcode, if any, on it. */
    private static byte[] grey(BarcodeFormat format, String text) throws Exception {
        byte[] pixels = new byte[FRAME_WIDTH * FRAME_HEIGHT];
        Arrays.fill(pixels, (byte) 200);
        if (format == null) return pixels;
        boolean square = format == BarcodeFormat.QR_CODE;
        BitMatrix bars = new MultiFormatWriter().encode(text, format, square ? 300 : 560, square ? 300 : 160);
        int left = (FRAME_WIDTH - bars.getWidth()) / 2, top = (FRAME_HEIGHT - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                pixels[(top + y) * FRAME_WIDTH + left + x] = (byte) (bars.get(x, y) ? 20 : 250);
        return pixels;
    }

    /** The picture as the old camera's default preview format gives it: NV21, no colour. */
    private static byte[] nv21(byte[] grey) {
        byte[] frame = Arrays.copyOf(grey, grey.length * 3 / 2);
        Arrays.fill(frame, grey.length, frame.length, (byte) 128);
        return frame;
    }

    /** The picture as an image file for the CameraX stand-in. */
    private File png(byte[] grey) throws Exception {
        int[] argb = new int[grey.length];
        for (int i = 0; i < grey.length; i++) argb[i] = 0xff000000 | (grey[i] & 0xff) * 0x010101;
        Bitmap picture = Bitmap.createBitmap(argb, FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
