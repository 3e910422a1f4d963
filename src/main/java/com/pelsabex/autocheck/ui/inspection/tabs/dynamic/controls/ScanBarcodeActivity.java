/*
 * Scans a barcode from the camera preview and returns its text to the caller. onResume opens the
 * camera, builds a zbar ImageScanner and attaches a CameraPreview with the frame and autofocus
 * callbacks. Each preview frame is wrapped as a zbar Image of the preview size and scanned. A
 * found symbol stops the preview, plays a shutter sound and finishes with the text under
 * "NewValue". Autofocus repeats every second while scanning is true. onPause releases the camera
 * and removes the preview, and the Up button cancels with RESULT_CANCELED.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;

import app.base.PermissionIdleActivity;
import app.dynamic.form.CameraPreview;

public class ScanBarcodeActivity extends PermissionIdleActivity {
    static {
        // Loaded once, when the class is initialised, before any scanner is created.
        System.loadLibrary("iconv");
    }
    private Camera camera;
    private CameraPreview cameraPreview;
    private Handler handler;
    ImageScanner scanner;
    TextView resultText;
    private String barcodeValue = null;
    private boolean hasResult = false;
    /**
     * Cleared when a barcode is found or the camera is released, which stops the autofocus loop.
     */
    private boolean scanning = true;
    private MediaActionSound sound;

    /**
     * Posted one second after each autofocus completes, so focusing repeats until scanning turns
     * false.
     */
    private Runnable autoFocusRetry = new Runnable() {
        @Override
        public void run() {
            // If scanning is still active
            if(scanning) {
                // Keep trying
                camera.autoFocus(autoFocusCallback);
            }
        }
    };
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Width and height come from the current preview size, so the frame bytes are read at
            // those dimensions.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // The preview callback is removed and the preview stopped before the results are read,
            // so no further frames are scanned.
            if (result != 0) {
                scanning = false;
                ScanBarcodeActivity.this.camera.setPreviewCallback(null);
                ScanBarcodeActivity.this.camera.stopPreview();

                for (Symbol sym : scanner.getResults()) {
                    barcodeValue = sym.getData();
                    resultText.setText("barcode result " + barcodeValue);
                    hasResult = true;

                    returnScannedValue(barcodeValue);
                }
            }
        }
    };
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(autoFocusRetry, 1000);
        }
    };

    /**
     * scanning is cleared first so a pending autofocusRetry does nothing, and the callback is
     * detached before the camera is released.
     */
    private void releaseCamera() {
        if (camera != null) {
            scanning = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void returnScannedValue(String newValue) {
        Intent i = new Intent();

        // The extra comes from the barcodeValue field set by the frame callback; when that field
        // is null the intent carries no NewValue.
        if(barcodeValue != null) {
            i.putExtra("NewValue", barcodeValue);
        }

        // Make the camera shutter noise
        if (sound == null) {
            sound = new MediaActionSound();
        }
        sound.play(MediaActionSound.SHUTTER_CLICK);

        if(this.getParent() == null) {
            setResult(Activity.RESULT_OK, i);
        }
        else {
            this.getParent().setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    private void cancelScan() {
        // Basically the same as returnScannedValue but with an absent result
        Intent i = new Intent();

        if(this.getParent() == null) {
            setResult(Activity.RESULT_CANCELED, i);
        }
        else {
            this.getParent().setResult(Activity.RESULT_CANCELED, i);
        }
        finish();
    }

    /**
     * Returns null instead of throwing when Camera.open fails, for example when the camera is busy
     * or absent; onResume then attaches no preview.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e) {

        }

        return c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanning);
        // Fixed to portrait so a rotation does not restart the activity and the camera during a
        // scan.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        handler = new Handler();

        resultText = (TextView) findViewById(R.id.scanText);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelScan();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause and reopened in onResume; the preview view is
        // removed so that onResume adds a fresh one rather than a second.
        releaseCamera();

        FrameLayout preview = findViewById(R.id.cameraPreview);
        preview.removeView(cameraPreview);
    }

    @Override
    public void onDestroy() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup the camera
        camera = openCamera();

        // Initialize the scanner (X and Y density)
        scanner = new ImageScanner();
        // A new scanner is built on each resume, so no state carries over from an earlier session.
        scanner.setConfig(0, 256, 3);
        scanner.setConfig(0, 257, 3);

        // Without a camera no preview is attached, and the user can only leave with the Up button.
        if(camera != null) {
            scanning = true;
            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            FrameLayout preview = findViewById(R.id.cameraPreview);
            preview.addView(cameraPreview);
        }
    }
}
