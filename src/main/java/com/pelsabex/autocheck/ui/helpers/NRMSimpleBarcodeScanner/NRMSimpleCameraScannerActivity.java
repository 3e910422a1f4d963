/*
 * Runs a back-camera preview, decodes barcodes from the analysis frames with ML Kit, and returns
 * the first non-empty raw value to the calling activity. Frames reach BarcodeAnalyzer.analyze on
 * the main thread, and only one decode runs at a time, on a new thread; frames that arrive during
 * a decode are closed unread. Each decode ends in notifyResult, which closes the frame and calls
 * the ScanListener on the UI thread. The analyzer and the listener share the flags
 * cancelRequested, barcodeFound and closeAfterFrame. A decoded value sets the first two, the next
 * frame then sets closeAfterFrame, and the listener unbinds the camera and finishes.
 */
package com.pelsabex.autocheck.ui.helpers.NRMSimpleBarcodeScanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import app.base.PermissionIdleActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.pelsabex.autocheck.R;

import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class NRMSimpleCameraScannerActivity extends PermissionIdleActivity {

    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    Button cancelButton;

    ImageView previewImage;

    /**
     * cancelRequested makes the next analyzed frame end the scan; the cancel button sets it, and
     * so does a successful decode. barcodeFound decides whether that end delivers barcodeValue or
     * finishes without a result.
     */
    boolean cancelRequested;
    boolean barcodeFound;
    boolean finishWithoutResult;

    /**
     * Set only when a decode returns at least one barcode, so a frame with none leaves the
     * previous value in place; read by the scan listener and deliverResult.
     */
    String barcodeValue = null;
    /**
     * Copied from the launching intent's "tag" extra and passed back unchanged in the result.
     */
    String tag = null;

    Bitmap lastBitmap = null;
    /**
     * Set by analyze once cancelRequested is seen, telling the scan listener to unbind the camera
     * and close the activity instead of judging a decode.
     */
    boolean closeAfterFrame;

    private ScanListener scanListener;

    private BarcodeScanner barcodeScanner;

    /**
     * Called on the UI thread after each decode or cancel with the analyzer involved, so the
     * callee can re-arm it through resetDecoding.
     */
    public interface ScanListener {
        void onScanResult(BarcodeAnalyzer analyzer);
    }

    int frameCount = 0;

    /**
     * The analyzing flag stays true from the start of a decode until the listener calls
     * resetDecoding, so at most one frame is decoded at a time.
     */
    class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        private ScanListener listener;
        boolean analyzing = false;
        int frameCount = 0;
        int decodeCount = 0;

        public BarcodeAnalyzer(ScanListener listener) {
            this.listener = listener;
        }

        /**
         * Closes the frame before posting, because CameraX ImageAnalysis delivers no new frame
         * while the current one is still open.
         */
        final void notifyResult(boolean success, BarcodeAnalyzer analyzer, ImageProxy imageProxy) {
            if (imageProxy != null) {
                imageProxy.close();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScanResult(analyzer);
                    }
                }
            });
        }

        @Override
        public void analyze(ImageProxy imageProxy) {
            frameCount++;
            // Once the scan is to end, the frame goes straight to the listener with
            // closeAfterFrame set, so the end happens on the first frame after a barcode was found
            // or cancel pressed.
            if (cancelRequested) {
                closeAfterFrame = true;
                notifyResult(false, this, imageProxy);
                return;
            }
            // Only the first frame after a reset starts a decode; frames arriving while one is
            // running are closed at once so the camera keeps delivering.
            if (!analyzing) {
                analyzing = true;
                decodeCount++;
                Image mediaImage = imageProxy.getImage();
                if (mediaImage != null) {
                    // Passing the frame's rotation lets ML Kit decode the image upright whatever
                    // the sensor orientation.
                    InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                    // The frame stays open here; notifyResult closes it when the decode ends.
                    new Thread(new DecodeTask(image, this, imageProxy)).start();
                }
            } else {
                imageProxy.close();
            }
        }

        // Helper method to reset the analyzing flag
        public void resetDecoding() {
            analyzing = false;
        }

        /**
         * Keeps the frame with its decode input so whichever callback ends the decode can close
         * that frame.
         */
        class DecodeTask implements Runnable {

            final InputImage inputImage;
            final BarcodeAnalyzer analyzer;

            final ImageProxy image;

            DecodeTask(InputImage image, BarcodeAnalyzer analyzer, ImageProxy proxy) {
                this.inputImage = image;
                this.analyzer = analyzer;
                this.image = proxy;

            }

            @Override
            public void run() {
                // A throw from process is handled like a decode failure, so the frame is still
                // closed and the listener still runs.
                try {
                    barcodeScanner.process(inputImage).addOnSuccessListener(new DecodeSuccessListener())
                            .addOnFailureListener(new DecodeFailureListener());
                } catch (Exception e) {
                    notifyResult(false, analyzer, image);
                }
            }

            class DecodeSuccessListener implements OnSuccessListener<List<Barcode>> {

                @Override
                public void onSuccess(List<Barcode> barcodes) {

                    // An empty or null list leaves barcodeValue untouched and is reported as no
                    // result.
                    if (barcodes != null && !barcodes.isEmpty()) {
                        // Assuming you are interested in the first barcode found
                        Barcode barcode = barcodes.get(0);

                        // A null or empty raw value still overwrites barcodeValue but is routed to
                        // the no-result branch.
                        barcodeValue = barcode.getRawValue();
                        if (!StringUtils.isEmpty(barcodeValue)) {
                            notifyResult(true, analyzer, image);
                        } else {
                            notifyResult(false, analyzer, image);
                        }
                    } else {

                        notifyResult(false, analyzer, image);
                    }

                }
            }

            class DecodeFailureListener implements OnFailureListener {

                @Override
                public void onFailure(Exception e) {
                    notifyResult(false, analyzer, image);
                }
            }
        }

    }

    private void deliverBarcode(String barcode) {
        deliverResult(barcode);
    }


    private void startScanning() {
        startCamera();
    }

    /**
     * The result is RESULT_OK whether or not a barcode is given; a non-empty barcode goes under
     * both "barcode" and "NewValue", and empty values, like an empty tag, are left out.
     */
    private void deliverResult(String barcode) {

        Intent intent = new Intent();
        intent.putExtra("capturemode", "BARCODE");
        if (!StringUtils.isEmpty(barcode)) {
            intent.putExtra("barcode", barcode);
            intent.putExtra("NewValue", barcode);
        }
        if (!StringUtils.isEmpty(tag)) {
            intent.putExtra("tag", tag);
        }

        setResult(RESULT_OK, intent);

        finish();

    }

    /**
     * Finishes at once; cancelRequested also makes any frame still arriving end through the
     * listener rather than start a decode.
     */
    private void cancelScan() {
        cancelRequested = true;

        finish();
    }

    private void startCamera() {

// Create a ScanListener to handle scan results
        this.scanListener = new ScanListener() {
            @Override
            public void onScanResult(BarcodeAnalyzer analyzer) {
                // Unbinding before finishing stops any further frames from reaching the analyzer.
                if (closeAfterFrame) {
                    try {
                        ProcessCameraProvider provider = cameraProviderFuture.get();
                        provider.unbindAll();
                        if (barcodeFound) {
                            deliverResult(barcodeValue);
                        } else {
                            boolean isCancelled = finishWithoutResult;
                            finish();
                        }

                    } catch (Exception e) {
                        // With no setResult call on this path, the caller gets the activity's
                        // default canceled result.
                        finish(); // just close the camera
                    }
                    return;
                }

                // A decoded value does not finish here; it only flags the end, and the next
                // frame's analyze call sets closeAfterFrame so the listener delivers it. The
                // analyzer is not reset, so no new decode starts in between.
                if (!StringUtils.isEmpty(barcodeValue)) {
                    cancelRequested = true;
                    barcodeFound = true;
                } else {
                    if (barcodeFound) {
                        // Handle barcode found logic
                        deliverBarcode(barcodeValue);
                    } else if (finishWithoutResult) {
                        // Handle no barcode found and need to finish
                        finish();
                    } else {
                        // Reset decoding flag to allow for another decode attempt
                        analyzer.resetDecoding();
                    }
                }
            }
        };

        this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider provider = cameraProviderFuture.get();

                    // Preview
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());

                    CameraSelector cameraSelector = new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                            .build();


                    // Keep-only-latest drops frames that pile up while one is held open, so each
                    // decode starts from a recent frame.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                            .setTargetResolution(new Size(1280, 720)) // Adjust resolution as needed
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST) // Other strategies may apply
                            .build();

                    // Attach our analyzer to the image analysis use case
                    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(NRMSimpleCameraScannerActivity.this), new BarcodeAnalyzer(scanListener));

                    // Unbind any bound use cases before rebinding
                    provider.unbindAll();

                    // Bind use cases to camera
                    provider.bindToLifecycle(NRMSimpleCameraScannerActivity.this, cameraSelector, imageAnalysis, preview);

                } catch (ExecutionException | InterruptedException e) {
                    // A failed provider lookup is only reported; the activity stays open with no
                    // camera bound.
                    ErrorNotifier.showError(e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrm__simple_camera_scanner);

        this.previewView = findViewById(R.id.nrmscannercamera_preview_view);

        this.cancelButton = findViewById(R.id.camera_cancel_button);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });

        this.previewImage = findViewById(R.id.card_preview_view);
        this.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        this.tag = getIntent().getStringExtra("tag");

        this.barcodeScanner = BarcodeScanning.getClient();

        startScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ML Kit scanner client created in onCreate.
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }
}
