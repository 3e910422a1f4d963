/*
 * Lets the user draw freehand strokes over an inspection photo loaded from the app's external
 * files directory, then either discard the result or write it back over the same JPEG. onCreate
 * decodes the image into a mutable bitmap and hands it to the inner DrawingView, which adopts it
 * in onSizeChanged and wraps it in a Canvas so each finished stroke is painted into that bitmap.
 * The shared drawMode flag, switched by the Draw and Move menu items, decides whether touches draw
 * or pan and pinch-zoom. The activity-level Paint styles both the live stroke and committed
 * strokes, so colour and effect changes apply from the next stroke on. Saving runs on a worker
 * thread that rewrites the JPEG, its MD5 and a thumbnail, after which the UI thread closes the
 * screen.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.photos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;

import app.base.PermissionIdleActivity;
import dialogs.ColorPickerDialog;
import session.AppSession;
import app.util.AppException;
import app.util.ErrorNotifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class PhotoDrawingActivityActivity extends PermissionIdleActivity implements ColorPickerDialog.OnColorSelectedListener{
	
	private Paint       paint;
    private MaskFilter  embossFilter;
    private MaskFilter  blurFilter;
    private DrawingView canvasView;
    private Menu optionsMenu;
    
    /**
     * GUID string from the launching intent; saveImageToFile parses it again to find the same
     * record and file.
     */
    String mediaGuid = null;
    
    /**
     * True sends touches to drawing, false to panning and zooming; the screen starts in Move mode.
     */
    private Boolean drawMode = false;
    /**
     * Non-null only while a save is running; dismissSaveDialog clears it.
     */
    ProgressDialog progressDialog = null;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        canvasView = new DrawingView(this);
        setContentView(canvasView);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        
        paint.setColor(0xFFFF0000);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(12);
        
        // Both filters are built once so the menu toggles can compare the paint's current filter
        // against them by reference.
        embossFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                                            0.4f, 6, 3.5f);
        
        blurFilter = new BlurMaskFilter(8,
                                        BlurMaskFilter.Blur.NORMAL);

        // Key matches the one written by createIntent.
        mediaGuid = getIntent().getStringExtra("InspectionMediaGuid");

        try {
            InspectionMedia media = InspectionMedia.getInspectionMedia(UUID.fromString(mediaGuid));

            // The image lives at <external files dir>/<GUID>.jpg, the same path saveImageToFile
            // overwrites.
            File imageFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString()+".jpg");

            Bitmap decoded = BitmapFactory.decodeFile(imageFile.getPath());
            // A missing or unreadable file closes the screen instead of leaving a view with
            // nothing to draw on.
            if (decoded == null) {
                finish();
                return;
            }
            // decodeFile returns an immutable bitmap by default, and a Canvas can only draw into a
            // mutable one, so a mutable ARGB_8888 copy is made.
            Bitmap main = decoded.copy(Bitmap.Config.ARGB_8888, true);

            // initialize the canvas view with bitmap from inspection media
            canvasView.sourceBitmap = main;
        } catch (AppException e1) {
            ErrorNotifier.showError(e1);
            finish();
        }
    }
    

    /**
     * Shows the photo at the current zoom with the in-progress stroke on top; the stroke stays in
     * a Path in bitmap coordinates until the finger lifts, then is drawn into the bitmap.
     */
    public class DrawingView extends View {
    	private ScaleGestureDetector scaleDetector;
        private Bitmap  bitmap;
        /**
         * Must be set before the first onSizeChanged; onCreate does this before layout runs.
         */
        public Bitmap sourceBitmap;
        private Canvas  bitmapCanvas;
        /**
         * Plain dither paint used only to draw the bitmap; stroke styling comes from the
         * activity's paint.
         */
        private Paint   paint;
        /**
         * Zoom factor applied in onDraw and used to map touches back to bitmap coordinates; kept
         * between 0.1 and 5.
         */
        private float scale = 1;
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private Path path;
        private float lastX;
        private float lastY;
    
        public DrawingView(Context context) {
            super(context);
            
            path = new Path();
            paint = new Paint(Paint.DITHER_FLAG);
            
            scaleDetector = new ScaleGestureDetector(super.getContext(), new ScaleListener());
        }
        
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor compounds: scale 2 with a gesture factor of 1.1 becomes 2.2, and a
                // value such as 6 is clamped to 5.
                scale *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                scale = Math.max(0.1f, Math.min(scale, 5.0f));

                invalidate();
                return true;
            }
        }
        
        /**
         * Smooths the stroke by using the previous point as the control point and ending at the
         * midpoint; last (0,0) and new (10,2) give quadTo(0,0,5,1).
         */
        private void    addQuadSegment(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            
            // Moves under 4 px on both axes are skipped and lastX/lastY stay put, so jitter does
            // not add segments.
            if (dx >= 4 || dy >= 4) {
                path.quadTo(lastX, lastY, (x + lastX)/2,
                            (y + lastY)/2);
                lastX = x;
                lastY = y;
            }
        }
        
        private void    startPath(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }
        
        private void    finishPath() {
            // Closes the gap between the last midpoint and the last recorded point.
            path.lineTo(lastX, lastY);
            // Committing into bitmapCanvas makes the stroke permanent, using whatever colour and
            // effects the paint has when the finger lifts.
            bitmapCanvas.drawPath(path, PhotoDrawingActivityActivity.this.paint);
            path.reset();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Scaling first makes the bitmap and path share one coordinate space, which is why
            // touch coordinates are divided by scale.
            canvas.scale(scale, scale);
            canvas.drawColor(0xFFAAAAAA);
            canvas.drawBitmap(bitmap, 0, 0, this.paint);
            canvas.drawPath(path, PhotoDrawingActivityActivity.this.paint);
            canvas.restore();
        }
        
        @Override
        protected void onSizeChanged(int w, int h,
                                     int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // No copy is made: strokes write straight into sourceBitmap, and later size changes
            // wrap that same bitmap, so earlier strokes are kept.
            bitmap = sourceBitmap;
            bitmapCanvas = new Canvas(bitmap);
        }
        
        float lastPanX;
        float lastPanY;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(drawMode) {
                float x = event.getX();
                float y = event.getY();

                // we need to make it so x and y applies to the unscaled image
                x = x * (1/scale);
                y = y * (1/scale);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startPath(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        addQuadSegment(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        finishPath();
                        break;
                    // Other actions are consumed without a redraw.
                    default:
                        return true;
                }
                invalidate();
            }
            else
			{
				final int action = event.getAction();
	            switch (action) {
	                case MotionEvent.ACTION_DOWN: {
	                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
	                    final float x = MotionEventCompat.getX(event, pointerIndex);
	                    final float y = MotionEventCompat.getY(event, pointerIndex);

	                    // Remember where we started (for dragging)
	                    lastPanX = x;
	                    lastPanY = y;
	                    // Save the ID of this pointer (for dragging)
	                    activePointerId = MotionEventCompat.getPointerId(event, 0);
	                    break;
	                }

	                case MotionEvent.ACTION_MOVE: {
	                    // Find the index of the active pointer and fetch its position
	                    if(event.getPointerCount() == 1) {
	                        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);

	                        try {
	                            final float x = MotionEventCompat.getX(event, pointerIndex);
	                            final float y = MotionEventCompat.getY(event, pointerIndex);

	                            // Calculate the distance moved
	                            final float dx = x - lastPanX;
	                            final float dy = y - lastPanY;

								// The offset is capped at zero, so the view can only shift left or
								// up: left 0 with dx +30 stays 0, left -50 with dx +30 becomes
								// -20.
								setLeft((int) Math.min(0f, getLeft() + dx));
								setTop((int) Math.min(0f, getTop() + dy));
	                                
	                            invalidate();
	                            
	                            // Remember this touch position for the next move event
	                            lastPanX = x;
	                            lastPanY = y;
	                        } catch(Exception ex) {
	                            // ignore moves whose pointer can't be resolved
	                        }
	                    } else {
	                        // Let the ScaleGestureDetector inspect all events.
	                        scaleDetector.onTouchEvent(event);
	                    }
	                    break;
	                }

	                case MotionEvent.ACTION_UP: {
	                    // Clears the tracked pointer so the next drag starts fresh.
	                    activePointerId = MotionEvent.INVALID_POINTER_ID;
	                    break;
	                }
	            }
			}
            return true;
        }

    }

    @Override
    public void onColorSelected(int color) {
        // Only later strokes use the new colour; committed strokes keep theirs.
        paint.setColor(color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.pelsabex.autocheck.R.menu.menu_photo_drawing, menu);
    	this.optionsMenu = menu;
        super.onCreateOptionsMenu(menu);
        
        // IDs 7 and 6 are the ones onOptionsItemSelected and onPrepareOptionsMenu look up, so they
        // must stay in step.
        MenuItem drawItem = menu.add(0, 7, 0, "Draw")
        .setShortcut('4', 's');

        MenuItem panItem = menu.add(0, 6, 0, "Move")
                .setShortcut('5', 'z');

        menu.add(0, 1, 0, "Change colour...")
                 .setShortcut('3', 'c');
        drawItem.setCheckable(true);
        panItem.setCheckable(true);

        // reflect the current mode
        drawItem.setChecked(drawMode);
        panItem.setChecked(!drawMode);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Erase and highlight settings are reset on every menu choice, so they last only until the
        // next selection.
        paint.setXfermode(null);
        paint.setAlpha(0xFF);

        switch (item.getItemId())
		{
            case com.pelsabex.autocheck.R.id.photodrawing_action_clear:

                // discard the changes
                finish();
                return true;
            case com.pelsabex.autocheck.R.id.photodrawing_action_save:
                // save the image
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Saving...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Compression and file I/O run off the UI thread while the non-cancelable dialog
                // blocks input; dismissal hops back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveImageToFile();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissSaveDialog();
                            }
                        });
                    }
                }).start();
                // Falls through to the superclass handler after starting the save.
                break;
            case 1:
                new ColorPickerDialog(this, this, paint.getColor()).show();
                return true;
            case 2: {
                MaskFilter f = paint.getMaskFilter();
                if (f != embossFilter) {
                    paint.setMaskFilter(embossFilter);
                } else {
                    paint.setMaskFilter(null);
                }
                return true;
            }
            case 3: {
                MaskFilter f = paint.getMaskFilter();
                if (f != blurFilter) {
                    paint.setMaskFilter(blurFilter);
                } else {
                    paint.setMaskFilter(null);
                }
                return true;
            }
            case 4:
                // Strokes drawn in this mode clear the pixels they cover.
                paint.setXfermode(new PorterDuffXfermode(
                                                        PorterDuff.Mode.CLEAR));
                return true;
            case 5:
                // Strokes are drawn at half alpha and only over pixels already present, giving a
                // translucent overlay.
                paint.setXfermode(new PorterDuffXfermode(
                                                        PorterDuff.Mode.SRC_ATOP));
                paint.setAlpha(0x80);
                return true;
            case 6:
                drawMode = false;
                item.setChecked(!drawMode);
                // Re-syncs both check marks, since only the tapped item was changed directly.
                onPrepareOptionsMenu(optionsMenu);
                break;
            case 7:
                drawMode = true;
                item.setChecked(drawMode);
                onPrepareOptionsMenu(optionsMenu);
                break;
		}

        return super.onOptionsItemSelected(item);
    }

    private void dismissSaveDialog()
    {
        progressDialog.hide();
        progressDialog.dismiss();
        progressDialog = null;

        // Runs after every save attempt, since saveImageToFile handles its own errors.
        finish();
    }
    private void saveImageToFile()
    {
        // The bitmap holding committed strokes; a stroke still in progress is not included.
        Bitmap source = canvasView.bitmap;
        try {

            InspectionMedia saveMedia = InspectionMedia.getInspectionMedia(UUID.fromString(mediaGuid));
            // The record is stored with BytesIndexSentTo at 0 before the file is rewritten.
            saveMedia.setBytesIndexSentTo(0);
            saveMedia.Save();
            File imageFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), saveMedia.getInspectionMediaGUID().toString() + ".jpg");

            FileOutputStream fOut = new FileOutputStream(imageFile);
            // Quality comes from the current inspection's setting, with 100 passed as the last
            // argument.
            int quality = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 100);
            source.compress(Bitmap.CompressFormat.JPEG, quality, fOut);

            fOut.close();

            // The hash is taken after the stream is closed so it covers the complete written file.
            saveMedia.setMD5(saveMedia.calculateMD5HashOfFile());
            saveMedia.Save();

            Bitmap thumbnail = InspectionMedia.createThumbnailFromImage(imageFile.getPath());
            if(thumbnail != null)
            {
                File thumbnailFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), saveMedia.getInspectionMediaGUID().toString() + ".thumb.jpg");

                FileOutputStream thumbOut = new FileOutputStream(thumbnailFile);
                try {
                    // PNG ignores the quality value, and the ".thumb.jpg" file receives PNG data.
                    thumbnail.compress(Bitmap.CompressFormat.PNG, quality, thumbOut);
                    thumbOut.flush();
                } finally {
                    thumbOut.close();
                }
            }

        }catch (AppException e)
        {
            ErrorNotifier.showError(e);

        } catch (FileNotFoundException e) {
            ErrorNotifier.showError(e);
        } catch (IOException e) {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Expects the items with IDs 7 and 6 added in onCreateOptionsMenu to be present.
        menu.findItem(7).setChecked(drawMode);
        menu.findItem(6).setChecked(!drawMode);
        return true;
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /**
     * Builds the launch intent; the GUID is passed as a string under the key onCreate reads.
     */
    public static Intent createIntent(UUID mediaGuid, Context context)
    {
        Intent intent = new Intent(context, PhotoDrawingActivityActivity.class);

        intent.putExtra("InspectionMediaGuid", mediaGuid.toString());

        return intent;
    }
}
