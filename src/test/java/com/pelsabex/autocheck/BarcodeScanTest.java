package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.helpers.NRMSimpleBarcodeScanner.NRMSimpleCameraScannerActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.ScanBarcodeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import app.dynamic.form.CameraPreview;
import app.dynamic.form.DynamicTextControl;

/**
 * The barcode scanners as the Vehicle Details form starts them: the barcode button of its "Key tag
 * barcode" text field and its "Stock barcode" control, request code 99, the value back as
 * "NewValue" into the field. ML Kit's scanner reads the CameraX stand-in's frames; the old ZBar one
 * (SystemSetting TEMPUseOldBarcodeScanner, switched on the server as stubs/server/README.md says)
 * reads the old camera's NV21 preview frames, which the test gives.
 */
@RunWith(RobolectricTestRunner.class)
// The display gives SurfaceViews a Surface (the old camera's preview starts only on one).
@Config(shadows = ShadowSurfaceViewWithSurface.class)
public class BarcodeScanTest extends InspectionSession {
    private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
    private static final String VIN = "1HGCM82633A004352";
    private static final String PENDING_APPOINTMENT = "a2000000-0000-4000-8000-000000000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FragmentDynamicForm form;

    @Test
    public void cameraScannerReturnsTheVinOrQrCodeInView() throws Exception {
        openForm();
        Object[][] cases = {{BarcodeFormat.CODE_39, VIN}, {BarcodeFormat.QR_CODE, "REGO ABC123"}};
        for (Object[] c : cases) {
            File empty = png(grey(null, null)), barcode = png(grey((BarcodeFormat) c[0], (String) c[1]));
            Activity scanner = openWithFrames(empty, barcode);
            Intent result = result(scanner);
            assertEquals(c[1], result.getStringExtra("NewValue"));
            assertEquals("BARCODE", result.getStringExtra("capturemode"));
            assertEquals(c[1], value("Key tag barcode"));
        }

        // Leaving it returns no value.
        Activity scanner = openWithFrames(png(grey(null, null)));
        Thread.sleep(500);
        app.settle();
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.camera_cancel_button).performClick();
        app.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals("REGO ABC123", value("Key tag barcode"));
    }

    @Test
    public void oldScannerReturnsTheCode128OrPdf417InAPreviewFrame() throws Exception {
        server.setValue("SystemSettings", "Value", "1", "20");
        openForm();
        Object[][] cases = {{BarcodeFormat.CODE_128, "STOCK-004711"}, {BarcodeFormat.PDF_417, "LIC 12345678 EXP 2028-05-12"}};
        for (Object[] c : cases) {
            Activity scanner = openOldScanner();
            Camera camera = startPreview(scanner);
            shadowOf(camera).invokePreviewCallback(nv21(grey(null, null)));
            assertFalse(scanner.isFinishing());
            shadowOf(camera).invokePreviewCallback(nv21(grey((BarcodeFormat) c[0], (String) c[1])));
            assertEquals(c[1], result(scanner).getStringExtra("NewValue"));
            assertEquals(c[1], value("Stock barcode"));
        }

        // Leaving it returns no value.
        Activity scanner = openOldScanner();
        shadowOf(startPreview(scanner)).invokePreviewCallback(nv21(grey(null, null)));
        shadowOf(scanner).clickMenuItem(android.R.id.home);
        app.settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent().getStringExtra("NewValue"));
        assertEquals("LIC 12345678 EXP 2028-05-12", value("Stock barcode"));
    }

    /** Logs in and opens the pending appointment's inspection on its first tab, the Vehicle Details form. */
    private void openForm() throws Exception {
        form = (FragmentDynamicForm) currentTab(openAppointment(PENDING_APPOINTMENT));
    }

    private DynamicTextControl control(String label) {
        ListView list = form.getView().findViewById(R.id.tab_dynamic_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DynamicTextControl && label.equals(((DynamicTextControl) item).labelText))
                return (DynamicTextControl) item;
        }
        throw new AssertionError("no field " + label);
    }

    /** The field's row as the list draws it. */
    private View row(String label) {
        return control(label).getView2(form.getActivity().getLayoutInflater(), null);
    }

    /** The value the field took. */
    private String value(String label) {
        return control(label).value;
    }

    private Activity openOldScanner() {
        row("Stock barcode").performClick();
        Activity scanner = app.settle();
        assertEquals(ScanBarcodeActivity.class, scanner.getClass());
        return scanner;
    }

    /** Presses the field's barcode button, with the stand-in camera showing these frames in turn. */
    private Activity openWithFrames(File... frames) {
        StringBuilder names = new StringBuilder();
        for (File frame : frames) names.append(names.length() == 0 ? "" : File.pathSeparator).append(frame.getPath());
        System.setProperty(ProcessCameraProvider.FRAMES_PROPERTY, names.toString());
        row("Key tag barcode").findViewById(R.id.dynamic_cell_name_right_icon_imageView).performClick();
        Activity scanner = app.settle();
        assertEquals(NRMSimpleCameraScannerActivity.class, scanner.getClass());
        return scanner;
    }

    /** The scanner's result, once the form has taken it (100 ms after it comes back). */
    private Intent result(Activity scanner) throws Exception {
        app.waitFor(scanner::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        app.settle();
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
