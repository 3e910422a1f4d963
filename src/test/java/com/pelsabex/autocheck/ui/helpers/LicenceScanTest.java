/*
 * Runs NRMCameraScannerActivity on camera frames drawn in the test. Each frame is saved as a PNG,
 * and its path is put in the ProcessCameraProvider.FRAMES_PROPERTY system property so the camera
 * shows it. The scanner is then started with the same extras a licence scan uses. Native graphics
 * mode gives real drawing and PNG encoding, and ShadowYuvImageJpeg provides the JPEG encoding for
 * camera images. Results are read from the finished activity as an ocrresults map. A front scan's
 * _docnextcode names the config for the back, so the two scans can be chained.
 */
package com.pelsabex.autocheck.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.pelsabex.autocheck.AppDriver;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ShadowYuvImageJpeg;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.helpers.NRMBarcodeScanner.NRMCameraScannerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The licence scan as LeadSearchCreateEditActivity starts it (startLicenceScan's extras), with
 * the stand-in camera showing card images drawn here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class LicenceScanTest {
    /**
     * TemporaryFolder gives each test fresh files for its frames and deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * AppDriver is used here only for waitFor, which runs the app until a condition holds.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void frontThenBackOfALicenceAreReadFromTheCamera() throws Exception {
        // NSWLICFRONT picks the config for the front of the licence. LASTLICFRONT is the name the
        // captured photo is saved under, which buildFileForImage checks below.
        Intent front = scan("NSWLICFRONT", "LASTLICFRONT", "OCRFront",
                card("NEW SOUTH WALES DRIVER LICENCE", "JANE MARIE", "CITIZEN", "Licence No 12345678", "Expiry 12/05/2028"));
        assertEquals("OCR", front.getStringExtra("capturemode"));
        assertEquals("OCRFront", front.getStringExtra("tag"));
        HashMap<?, ?> read = (HashMap<?, ?>) front.getSerializableExtra("ocrresults");
        assertEquals("front", read.get("_doctype"));
        assertEquals("GENLICBACK", read.get("_docnextcode"));
        assertEquals("JANE MARIE", read.get("firstname"));
        assertEquals("CITIZEN", read.get("lastname"));
        assertEquals("12345678", read.get("licnum"));
        // The expiry printed as 12/05/2028 comes back as 2028-05-12, read day first.
        assertEquals("2028-05-12", read.get("licenceexpiry"));
        assertTrue(InspectionMedia.buildFileForImage("LASTLICFRONT").exists());

        // The back is scanned with the code the front returned, GENLICBACK, chaining the two scans
        // as a caller would.
        Intent back = scan((String) read.get("_docnextcode"), "LASTLICBACK", "OCRBack",
                card("ADDRESS", "", "UNIT 4", "12 EXAMPLE STREET", "RICHMOND VIC 3121"));
        read = (HashMap<?, ?>) back.getSerializableExtra("ocrresults");
        assertEquals("back", read.get("_doctype"));
        assertEquals("UNIT 4", read.get("address1"));
        assertEquals("12 EXAMPLE STREET", read.get("address2"));
        // The last row, RICHMOND VIC 3121, is split into suburb, state and postcode. UNIT 4 and
        // the street become address1 and address2, and the ADDRESS heading and the empty row do
        // not appear in any field.
        assertEquals("RICHMOND", read.get("address3"));
        assertEquals("VIC", read.get("state"));
        assertEquals("3121", read.get("postcode"));
    }

    @Test
    public void confirmButtonReturnsWhatWasReadSoFar() throws Exception {
        // The licence number row is left empty, so the scan does not finish on its own and the
        // confirm button has to be used.
        NRMCameraScannerActivity scanner = start("NSWLICFRONT", "LASTLICFRONT", "OCRFront",
                card("NEW SOUTH WALES DRIVER LICENCE", "JANE MARIE", "CITIZEN", "", "Expiry 12/05/2028"));
        Button confirm = scanner.findViewById(R.id.camera_capture_button);
        // The capture button becomes visible once a card is detected. Waiting for it keeps the
        // label checks from running before the frame has been analysed.
        app.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
        assertEquals("NSW Driver Licence", ((TextView) scanner.findViewById(R.id.document_name_textview)).getText().toString());
        assertEquals("Card Detected", ((TextView) scanner.findViewById(R.id.card_detected_textview)).getText().toString());
        confirm.performClick();
        HashMap<?, ?> read = (HashMap<?, ?>) result(scanner).getSerializableExtra("ocrresults");
        assertEquals("front", read.get("_doctype"));
        assertEquals("CITIZEN", read.get("lastname"));
        // licnum is absent because its row was blank, which shows that a confirm returns the
        // fields read so far.
        assertNull(read.get("licnum"));
    }

    @Test
    public void noCardOrAnUnknownConfigEndWithoutResult() throws Exception {
        // frame(false) draws only the dark background, with no card and no text.
        NRMCameraScannerActivity scanner = start("NSWLICFRONT", "LASTLICFRONT", "OCRFront", frame(false));
        TextView card = scanner.findViewById(R.id.card_detected_textview);
        app.waitFor(() -> "Card NOT Detected".contentEquals(card.getText()));
        scanner.findViewById(R.id.camera_cancel_button).performClick();
        app.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        // An unknown config code makes the activity finish during setup, with RESULT_CANCELED,
        // before any frame is analysed.
        scanner = start("NOSUCHCONFIG", "LASTLICFRONT", "OCRFront", frame(false));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    /** Starts the scanner with the camera showing the frame; returns its result. */
    private Intent scan(String configCode, String photo, String tag, File frame) throws Exception {
        return result(start(configCode, photo, tag, frame));
    }

    /** Starts the scanner as LeadSearchCreateEditActivity.startLicenceScan does. */
    private NRMCameraScannerActivity start(String configCode, String photo, String tag, File frame) {
        // The frame path is set before the activity is built and started, so the camera shows this
        // frame from the start.
        System.setProperty(ProcessCameraProvider.FRAMES_PROPERTY, frame.getPath());
        Intent intent = new Intent(AppDriver.context(), NRMCameraScannerActivity.class)
                .putExtra("savescannedphotoas", photo)
                .putExtra("configcode", configCode)
                .putExtra("allowexitafterxscans", 10)
                .putExtra("tag", tag);
        return Robolectric.buildActivity(NRMCameraScannerActivity.class, intent).setup().get();
    }

    private Intent result(Activity scanner) throws Exception {
        // The result code and intent are read only after the activity is finishing, since the scan
        // ends asynchronously once frames have been analysed.
        app.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    /** A camera frame: a white card with rows of text on a dark table, saved as a PNG. */
    private File card(String... rows) throws Exception {
        return frame(true, rows);
    }

    private File frame(boolean withCard, String... rows) throws Exception {
        return drawFrame(folder.newFile(), withCard, rows);
    }

    /** Draws the camera frame into the file. */
    public static File drawFrame(File file, boolean withCard, String... rows) throws Exception {
        // The card rectangle 210 to 1070 by 89 to 631 is 860 by 542 and sits centred in the frame:
        // 210 + 860 + 210 = 1280 and 89 + 542 + 89 = 720.
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(60, 60, 70));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Rotating by 4 degrees about the centre (640, 360) tilts both the card and its text, so
        // detection is tried on a card that is not square to the frame.
        canvas.rotate(4, 640, 360);
        paint.setColor(Color.WHITE);
        // Without a card, any text rows would sit on the dark background, but frame(false) passes
        // none.
        if (withCard) canvas.drawRect(210, 89, 1070, 631, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        for (int i = 0; i < rows.length; i++) {
            // The first baseline is at 159, 70 below the card's top edge, and each later row is 80
            // lower, so five rows end at 479, well inside the card's bottom at 631.
            canvas.drawText(rows[i], 250, 89 + 70 + i * 80, paint);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the drawn text reaches the scanner without compression
            // artefacts.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
