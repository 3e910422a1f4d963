/*
 * Runs a back-camera preview, feeds frames to OCR text parsing, optionally cropping a detected
 * card first, and returns the parsed fields to its caller. onCreate reads intent extras and
 * resolves a ScanConfig; startCameraAnalysis binds the camera, and FrameAnalyzer.analyze hands one
 * frame at a time to a worker thread running FrameTask. When a frame finishes, finishFrame closes
 * it and calls the FrameListener on the UI thread, which updates status views, keeps the best
 * image, and lets the next frame in or stops. The flags stopRequested, analysisStopped,
 * finishWithResult and captureRequested coordinate that shutdown.
 */
package com.pelsabex.autocheck.ui.helpers.NRMBarcodeScanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import app.base.PermissionIdleActivity;
import app.textparse.TextParser;

import auth.DocumentRules;
import auth.ScanConfig;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import scan.document.DetectorConfig;
import scan.document.DocumentDetector;
import scan.document.DocumentResultTracker;
import scan.document.ReferentialLookup;

import app.util.ErrorNotifier;
import app.util.StringUtils;

public class NRMCameraScannerActivity extends PermissionIdleActivity {

    ImageView cardPreview;
    private DocumentResultTracker  scanner;
    private  FrameListener frameListener;
    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    TextView totalFramesText;
    TextView processedFramesText;
    TextView cardDetectedText;
    TextView documentNameText;
    TextView fieldsFoundText;
    Button   captureButton;
    Button   cancelButton;
    /**
     * Set by cancel, requestCapture or a complete scan; the next analyze call turns it into
     * analysisStopped.
     */
    boolean stopRequested;
    /**
     * Set only in analyze once stopRequested is seen; tells the listener to unbind the camera and
     * finish, with results if finishWithResult is set.
     */
    boolean analysisStopped;
    boolean finishWithResult;
    boolean closeRequested;
    /**
     * True while the capture button is shown; requestCapture does nothing unless it is set.
     */
    boolean captureRequested;

    String savePath;
    boolean saveImage;
    Bitmap capturedBitmap;
    boolean hasCapturedImage;
    String configCode;
    String tag;
    int maxScans;
    ScanConfig config;
    /**
     * Page count of the frame whose card image was last kept; starts at 0 so any count qualifies
     * at first.
     */
    int bestFieldCount;

    /**
     * Finishes at once; stopRequested also makes any later analyze call stop processing.
     */
    private void cancel() {
        stopRequested = true;
        finish();
    }
    /**
     * Only arms a result finish when the button is showing; the in-flight frame's listener, or the
     * next analyze call, then unbinds the camera and returns results.
     */
    private void requestCapture() {
        if(captureRequested) {
            stopRequested = true;
            finishWithResult = true;
        }
    }
    private void showCaptureButton() {
        captureButton.setVisibility(View.VISIBLE);
        captureRequested = true;
    }
    private void hideCaptureButton() {
        captureButton.setVisibility(View.INVISIBLE);
        captureRequested = false;
    }
    private void onCardReady() {

    }
    private void startCameraAnalysis(ScanConfig config) {
        scanner = new DocumentResultTracker();
        // Runs on the UI thread after every finished frame, whether parsed, skipped or failed.
        frameListener = new FrameListener() {
            @Override
            public void onFrame(FrameAnalyzer frame) {
                // Reached after analyze saw stopRequested: unbind the camera, then return results
                // if a capture or complete scan asked for them, otherwise just finish; an error
                // still finishes.
                if(analysisStopped) {
                    try{
                        ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                        cameraProvider.unbindAll();
                        if(finishWithResult) {
                            returnResults(scanner);
                        }
                        else{
                            if(closeRequested) {
                            }
                            finish();
                        }
                    }
                    catch(Exception ex) {
                        finish();
                    }
                    return;
                }

                int total = frame.getReceivedFrames();
                int processed = frame.getProcessedFrames();

                totalFramesText.setText(String.format("T = %d", frame.getReceivedFrames()));
                processedFramesText.setText(String.format("P = %d", frame.getProcessedFrames()));

                if(scanner.hasDocument()) {

                    if(config.getOcrConfig().isShowDocumentName()) {
                        documentNameText.setText(scanner.getDocument().getName());
                    }
                    if(config.getOcrConfig().isShowProgressCounts()) {
                        fieldsFoundText.setText(String.format("Found %d of %d",scanner.countValid(), scanner.countRequired()));
                    }
                    // A configured field key overrides the document name text with that field's
                    // current value, or blank if it has none yet.
                    if(!StringUtils.isEmpty(config.getOcrConfig().getShowFieldKey())) {
                        String show =  scanner.getFields().get(config.getOcrConfig().getShowFieldKey());
                        documentNameText.setText(StringUtils.isEmpty(show)?"":show);
                    }
                }
                else{
                    documentNameText.setText("No document identified");
                    fieldsFoundText.setText("");
                }

                if(config.hasCardConfig()) {

                    if(frame.isCardDetected()) {
                        cardDetectedText.setText("Card Detected");
                        cardPreview.setImageBitmap(frame.getCardBitmap());
                    }
                    else{
                        cardDetectedText.setText("Card NOT Detected");
                    }
                }
                else{
                    cardDetectedText.setText("not detecting cards");
                }

                // Keeps the card image from the frame with the highest page count so far; ties
                // replace the earlier image. Example: counts 2, 3, 1 keep the image from the
                // count-3 frame. Without a card image, the full frame is kept only until a card
                // image has been saved.
                if(saveImage && scanner.getPageCount()>=bestFieldCount) {
                    Bitmap img = frame.getCardBitmap();
                    if(img!=null) {
                        hasCapturedImage = true;
                        capturedBitmap = img;
                        bestFieldCount = scanner.getPageCount();
                    }
                    else {
                        if(saveImage && !hasCapturedImage) {
                            img = frame.getFullBitmap();
                            if(img!=null) {
                                capturedBitmap = img;
                            }
                        }
                    }
                }

                // With mayConfirm the user may accept as soon as a document is identified, even if
                // required fields are missing.
                if(scanner.hasDocument() && config.getOcrConfig().isMayConfirm()) {
                    showCaptureButton();
                }

                // Without userConfirm a complete scan stops on its own; returning skips
                // clearProcessing, so processing stays true and the next analyze call, seeing
                // stopRequested, triggers the stopped branch that returns results.
                if(scanner.isComplete()) {
                    if(config.getOcrConfig().isUserConfirm()) {
                        showCaptureButton();
                    }
                    else {
                        stopRequested = true;
                        finishWithResult = true;
                        return;
                    }
                }

                // Example: with maxScans 5 the button appears once the sixth frame has been
                // processed; 0 disables this.
                if(maxScans>0) {
                    if(processed > maxScans) {
                        showCaptureButton();
                    }
                }

                // Set by requestCapture while this frame was in flight, so results are returned
                // now.
                if(finishWithResult) {
                    try {
                        cameraProviderFuture.get().unbindAll();
                    }
                    catch(Exception ex) {
                        ErrorNotifier.showError(ex);
                    }
                    completeScan(scanner);
                }
                else {
                    if (closeRequested) {
                        finish();
                    } else {
                        // Releases the one-frame-in-flight lock; until this runs, analyze closes
                        // every new frame unprocessed.
                        frame.clearProcessing();
                    }
                }
            }
        };

        // The provider arrives asynchronously; the listener below runs on the main thread once it
        // is ready.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    Preview preview = new Preview.Builder()
                            .build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());

                    CameraSelector cameraSelector =
                            new CameraSelector.Builder()
                                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                                    .build();
                    // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so
                    // analyze only ever sees the newest.
                    ImageAnalysis imageAnalysis =
                            new ImageAnalysis.Builder()
                                    .setTargetResolution(new Size(1280, 720))
                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .build();

                    // analyze runs on the main executor, so it reads the flags on the same thread
                    // as the button handlers; the heavy work moves to a worker thread inside it.
                    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(NRMCameraScannerActivity.this), new FrameAnalyzer(config, scanner, frameListener));

                    // Unbind use cases before rebinding
                    cameraProvider.unbindAll();

                    // Bind use cases to camera
                    cameraProvider.bindToLifecycle((LifecycleOwner) NRMCameraScannerActivity.this, cameraSelector, imageAnalysis, preview);

                } catch (ExecutionException | InterruptedException e) {
                    ErrorNotifier.showError(e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }
    private void completeScan(DocumentResultTracker scanner) {
        returnResults(scanner);
    }
    /**
     * Writes a full-quality JPEG to the file InspectionMedia builds for savePath, then a
     * thumbnail; a null bitmap or empty path writes nothing, and failures are reported rather than
     * thrown.
     */
    private void saveCapturedImage(Bitmap bitmap, String savePath) {
        try {
            if(bitmap==null || StringUtils.isEmpty(savePath)) {
                return;
            }
            File f = InspectionMedia.buildFileForImage(savePath);
            String path = f.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Bitmap thumb = InspectionMedia.createThumbnailFromImage(f.getPath());
            InspectionMedia.writeThumbNail(thumb, savePath);
        }
        catch (Exception en){
            ErrorNotifier.showError(en);
        }
    }

    private void startScanning() {
        // When confirmation is configured the button starts hidden and disarmed until the listener
        // shows it.
        if(config.getOcrConfig().isMayConfirm() || config.getOcrConfig().isUserConfirm()) {
            captureButton.setVisibility(View.VISIBLE);
            hideCaptureButton();
        }
        if(!StringUtils.isEmpty(config.getOcrConfig().getNoMatchLabel())) {
            documentNameText.setText(config.getOcrConfig().getNoMatchLabel());
        }
        if(config.hasCardConfig() && config.getCardConfig().isEnabled()) {
            onCardReady();
        }
        startCameraAnalysis(config);
    }
    /**
     * Saves the kept image first, then returns the parsed fields with capturemode OCR and the tag,
     * if any, as RESULT_OK.
     */
    private void returnResults(DocumentResultTracker scanner) {
        if (saveImage && capturedBitmap != null) {
            saveCapturedImage(capturedBitmap, savePath);
        }
        Intent intent = new Intent();
        intent.putExtra("capturemode", "OCR");
        intent.putExtra("ocrresults", scanner.getFields());
        if (!StringUtils.isEmpty(tag)) {
            intent.putExtra("tag", tag);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrm_camera_scanner);
        previewView = findViewById(R.id.nrmscannercamera_preview_view);
        totalFramesText = findViewById(R.id.total_frames_textview);
        processedFramesText = findViewById(R.id.processed_frames_textview);
        cardDetectedText = findViewById(R.id.card_detected_textview);
        documentNameText = findViewById(R.id.document_name_textview);
        fieldsFoundText  = findViewById(R.id.fieldsfoundcount_textview);
        captureButton    = findViewById(R.id.camera_capture_button);
        cancelButton     = findViewById(R.id.camera_cancel_button);

        cancelButton.setBackground(getDrawable(R.drawable.red_roundedcorners_rad_50));
        captureButton.setText("\u2713");
        captureButton.setBackground(getDrawable(R.drawable.green_roundedcorners_rad_50));
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCapture();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        cardPreview = findViewById(R.id.card_preview_view);
        cardPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Extras: savescannedphotoas (an empty value disables saving), configcode, tag, and
        // allowexitafterxscans (0 when absent).
        Intent intent = getIntent();
        savePath = intent.getStringExtra("savescannedphotoas");
        configCode = intent.getStringExtra("configcode");
        tag = intent.getStringExtra("tag");
        maxScans = intent.getIntExtra("allowexitafterxscans", 0);

        config = ReferentialLookup.resolveModel(this, configCode);
        saveImage = !StringUtils.isEmpty(savePath);
        // Without a resolved config, or with neither OCR nor barcode enabled, the activity closes
        // without setting a result.
        if(config==null) {
            cancel();
        }
        else {
            if(config.hasOcrConfig() || config.isAllowBarcode()) {
                startScanning();
            }
            else {
                cancel();
            }
        }
    }
    /**
     * Counts received and processed frames and holds the current frame's card and full images for
     * the listener to read.
     */
    class FrameAnalyzer implements ImageAnalysis.Analyzer{
        int receivedFrames;
        int processedFrames;
        boolean processing;
        boolean cardDetected;
        Bitmap cardBitmap;
        Bitmap fullBitmap;
        ScanConfig config;
        DocumentRules detector;
        DocumentResultTracker scanner;
        private FrameListener listener;
        public FrameAnalyzer(ScanConfig config, DocumentResultTracker scanner, FrameListener listener) {
            this.config = config;
            // A null config gives a null detector, and analyze then closes every frame
            // unprocessed.
            detector = config!=null?config.getOcrConfig():null;
            this.scanner = scanner;
            this.listener = listener;
        }

        /**
         * Processes one frame on a worker thread, ending through finishFrame directly on skip or
         * error, or via FrameTaskCallback once parsing completes.
         */
        class FrameTask implements Runnable {
            final Image image;
            final FrameAnalyzer owner;
            final ImageProxy imageProxy;
            final FrameAnalyzer analyzer;

            FrameTask(FrameAnalyzer analyzer, Image image, ImageProxy imageProxy, FrameAnalyzer owner) {
                this.analyzer = analyzer;
                this.image = image;
                this.imageProxy = imageProxy;
                this.owner = owner;
            }

            class FrameTaskCallback implements TextParser.ParseCallback {
                final FrameTask task;
                FrameTaskCallback(FrameTask task) {
                    this.task = task;
                }

                @Override
                public void onComplete(TextParser parser)
                {
                    Log.d("Analyser", String.format("THREAD - SUCCESS - Completed processing frame %d", task.analyzer.processedFrames));
                    task.analyzer.finishFrame(true, task.owner, task.imageProxy);
                }
            }

            @Override
            public void run() {
                try {

                    Log.d("Analyser", String.format("THREAD = starting to process raw frame# %d", analyzer.receivedFrames));
                    analyzer.processing = true;
                    // Resets the tracker's page count before this frame is parsed, so the
                    // listener's save-image check sees this frame's count.
                    analyzer.scanner.setPageCount(0);
                    InputImage inputImage = null;

                    if (config.hasCardConfig()) {

                        Bitmap bitmap = toBitmap(image);
                        // The bitmap is turned upright here, which is why the cropped card is
                        // later given to InputImage with rotation 0.
                        if (imageProxy.getImageInfo().getRotationDegrees()!=0) {

                            Matrix matrix = new Matrix();
                            matrix.postRotate(imageProxy.getImageInfo().getRotationDegrees());
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                        }
                        if(bitmap==null) {
                            Log.d("Analyser", String.format("THREAD - ERROR No bitmap for Card detect - Completed processing frame %d", processedFrames));
                            finishFrame(false, this.owner, imageProxy);
                            return;
                        }

                        DocumentDetector detector = new DocumentDetector(config.getCardConfig());
                        // The whole rotated frame is kept as a fallback for when no card image has
                        // been saved.
                        if(saveImage) {
                            fullBitmap = bitmap;
                        }
                        Bitmap cardBitmap = detector.detectDocument(bitmap, new DetectorConfig(bitmap.getWidth(), bitmap.getHeight()));
                        if (cardBitmap == null) {
                            Log.d("Analyser", String.format("THREAD - SKIP Card not detected - Completed processing frame %d", processedFrames));
                            finishFrame(false, this.owner, imageProxy);
                            return;
                        }
                        setCardBitmap(cardBitmap);
                        inputImage = InputImage.fromBitmap(cardBitmap, 0);
                    }
                    else if(image!=null) {
                        // Without card detection the camera image goes straight to InputImage with
                        // its own rotation.
                        inputImage = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
                    }

                    if(inputImage==null) {
                        Log.d("Analyser", String.format("THREAD - ERROR - NoImage - Completed processing frame %d", processedFrames));
                        finishFrame(false, this.owner, imageProxy);
                        return;
                    }

                    TextParser parser = new TextParser(detector, scanner);
                    parser.parse(inputImage, new FrameTaskCallback(this));
                }
                catch(Exception ex) {
                    Log.d("Analyser", String.format("THREADEXCEPTION = %s", ex.getLocalizedMessage()));
                    finishFrame(false, this.owner, imageProxy);
                }
            }
        }

        @Override
        public void analyze(ImageProxy imageProxy) {
            receivedFrames++;
            // After a stop the frame is closed and the listener told, which lets it unbind and
            // finish.
            if(stopRequested) {
                analysisStopped = true;
                finishFrame(false, FrameAnalyzer.this, imageProxy);
                return;
            }
            // processing stays true until the listener calls clearProcessing, so only one frame is
            // parsed at a time.
            if (!processing && detector!=null && config!=null) {
                cardDetected = false;
                cardBitmap = null;
                processedFrames++;
                processing = true;
                Log.d("Analyser", String.format("MAIN = starting to process frame# %d", receivedFrames));
                Image image = imageProxy.getImage();
                Thread thread = new Thread(new FrameTask(FrameAnalyzer.this, image, imageProxy, FrameAnalyzer.this));
                thread.start(); // Start the thread
            } else {
                // Every frame must be closed, or the camera stops delivering new ones.
                imageProxy.close();
                Log.d("Analyser", "MAIN - Skipping frame");
            }
        }
        /**
         * Closes the frame so the camera can deliver the next, then posts the listener to the UI
         * thread, since callers run on the worker thread and the listener touches views.
         */
        final void finishFrame(boolean success, FrameAnalyzer owner, ImageProxy imageProxy) {

            if(imageProxy!=null) {
                imageProxy.close();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener!=null) {
                        listener.onFrame(owner);
                    }
                }
            });
        }
        public void clearProcessing() {
            processing = false;
        }
        /**
         * Copies the Y, V and U planes in that order into an NV21 array, encodes it as JPEG at
         * quality 75 and decodes that back to a Bitmap; any failure returns null.
         */
        public Bitmap toBitmap(Image image) {
            try {
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer yBuffer = planes[0].getBuffer();
                ByteBuffer uBuffer = planes[1].getBuffer();
                ByteBuffer vBuffer = planes[2].getBuffer();

                int ySize = yBuffer.remaining();
                int uSize = uBuffer.remaining();
                int vSize = vBuffer.remaining();

                // NV21 is the Y plane followed by the V and U chroma data
                byte[] nv21 = new byte[ySize + uSize + vSize];
                // Example: with ySize 100 and vSize 49, Y fills indexes 0 to 99, V 100 to 148, and
                // U starts at 149.
                yBuffer.get(nv21, 0, ySize);
                vBuffer.get(nv21, ySize, vSize);
                uBuffer.get(nv21, ySize + vSize, uSize);

                YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()), 75, out); // convert to Jpeg (with quality 75)
                byte[] imageBytes = out.toByteArray();

                // convert byteArray to Bitmap
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }
            catch(Exception ex) {
                Log.d("Analyser", String.format("THREADEXCEPTION = %s", ex.getLocalizedMessage()));
                return null;
            }
        }
        public Bitmap getCardBitmap() {
            return cardBitmap;
        }
        public boolean isCardDetected() {
            return cardDetected;
        }
        public int getProcessedFrames() {
            return processedFrames;
        }
        public int getReceivedFrames() {
            return receivedFrames;
        }
        public Bitmap getFullBitmap() {
            return fullBitmap;
        }
        /**
         * A non-null bitmap also marks the card as detected.
         */
        public void setCardBitmap(Bitmap bitmap) {
            cardDetected = bitmap!=null;
            this.cardBitmap = bitmap;
        }
    }

    /**
     * Receives the analyzer after each finished frame, on the UI thread.
     */
    public interface FrameListener {
        void onFrame(FrameAnalyzer frame);

    }
}
