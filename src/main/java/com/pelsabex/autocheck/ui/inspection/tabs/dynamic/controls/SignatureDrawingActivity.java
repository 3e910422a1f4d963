/*
 * Captures a handwritten signature, stores it as an image file and an InspectionMedia record of
 * type "SIGNT" for the current inspection, and returns the record's GUID. An existing signature
 * GUID can be passed as "photoGuid"; refreshView then shows its saved image with the pad disabled,
 * and otherwise shows the blank pad. Save writes the pad only if it has been touched, creating the
 * image, the media record and a thumbnail in that order before returning "PhotoGuid". Clear
 * deactivates the current record, deletes its file and re-enables the pad.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.base.PermissionIdleActivity;

import session.AppSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class SignatureDrawingActivity extends PermissionIdleActivity {
    GestureOverlayView drawingPad;
    ImageView signatureImage;
    ImageView backgroundView;
    Uri imageUri;
    /**
     * GUID of the signature on screen, or null when none is saved. It names both files, GUID.jpg
     * and GUID.thumb.jpg, in the app's external files directory.
     */
    UUID mediaGuid = null;
    String caption = "";
    /**
     * Set on the first touch of the pad; Save with no touch returns the current GUID unchanged, or
     * no extra at all when that GUID is null.
     */
    boolean hasDrawn = false;

    private void returnMediaGuid(UUID photoGuid) {
        Intent i = new Intent();

        if(photoGuid != null) {
            i.putExtra("PhotoGuid", photoGuid.toString());
        }

        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void  saveMediaRecord() throws  AppException {
        // mediaGuid must already be set, since it becomes the record key before the MD5 is
        // computed; the inspection comes from the session, and saveSignature writes the image
        // before calling this.
        InspectionMedia record = new InspectionMedia(true);

        record.setInspectionMediaGUID(this.mediaGuid);
        record.setCaption(this.caption);
        record.setBytesIndexSentTo(0);
        record.setCreatedOn(new Date());
        record.setDisplayOnFirstPage(false);
        record.setExcludeFromReport(false);
        record.setFullFileName("");
        record.setInactive(false);
        record.setInspectionGUID(AppSession.getInstance().inspectionId);
        record.setInspectionResultId(null); // Not supported in this control
        record.setMediaType("SIGNT");
        record.setMD5(record.calculateMD5HashOfFile());
        record.Save();
    }

    private void clearSignature() {
        // The old record is kept but marked inactive before its photo is deleted; an error is
        // shown, yet the GUID is still dropped, so the pad resets either way.
        if(this.mediaGuid != null) {
            try {
                InspectionMedia media = InspectionMedia.getInspectionMedia(this.mediaGuid);
                media.setInactive(true);
                media.Save();
                media.deletePhoto();
            }
            catch(Exception ex) {
                ErrorNotifier.showError(ex);
            }

            this.mediaGuid = null;
        }

        // Removes the strokes at once, without the fade animation.
        this.drawingPad.clear(false);
        this.hasDrawn = false;
        refreshView();
    }

    private void refreshView() {
        try {
            Intent i = this.getIntent();

            if(this.mediaGuid != null) {
                // Load the photo and display it
                InspectionMedia media = InspectionMedia.getInspectionMedia(this.mediaGuid);
                File f = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".jpg");
                File thumbFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".thumb.jpg");
                Bitmap bitmap = null;

                // The thumbnail is preferred over the full image; if neither file exists, the view
                // gets a null bitmap and shows nothing.
                if(thumbFile.exists()) {
                    // Load the thumbnail, display that
                    bitmap = BitmapFactory.decodeFile(thumbFile.getPath());
                }
                else if(f.exists()) {
                    bitmap = BitmapFactory.decodeFile(f.getPath());
                }

                this.signatureImage.setImageBitmap(bitmap);
                this.drawingPad.setEnabled(false);
                this.backgroundView.setVisibility(View.INVISIBLE);
            }
            else {
                this.backgroundView.setVisibility(View.VISIBLE);
                this.signatureImage.setVisibility(View.INVISIBLE);
                this.drawingPad.setEnabled(true);
            }
        }
        catch(Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * A null thumbnail is ignored, and the stream is closed in finally even if compress fails.
     */
    private void saveThumbnail(Bitmap thumbnail) {
        if(thumbnail != null) {
            try {
                File f = new File(AutoCheck.getAppContext().getExternalFilesDir(null), this.mediaGuid.toString() + ".thumb.jpg");

                FileOutputStream fos = new FileOutputStream(f);
                try {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false), fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException ex) {
                ErrorNotifier.showError(ex);
            } catch (IOException ex) {
                ErrorNotifier.showError(ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_drawing);
        this.backgroundView = this.findViewById(R.id.signature_draw_imageback);
        this.signatureImage = this.findViewById(R.id.signature_draw_imageview);
        this.drawingPad = this.findViewById(R.id.signature_drawing_pad);

        Intent i = getIntent();

        // If an existing signature was passed in
        if(i.hasExtra("photoGuid") && !StringUtils.isEmpty(i.getStringExtra("photoGuid"))) {
            // An empty extra is treated as no signature.
            this.mediaGuid = UUID.fromString(i.getStringExtra("photoGuid"));
        }

        this.drawingPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the pad still receives the touch and draws; any touch, even one
                // that draws nothing, counts as drawn.
                hasDrawn = true;
                return false;
            }
        });

        refreshView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signature_drawing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_signature_delete) {
            // Only the positive button clears; any other choice leaves the signature as it is.
            AlertDialogs.showOkCancel("Clear Signature?", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            clearSignature();
                            break;
                    }
                }
            });
            return true;
        }

        if(id == R.id.action_signature_save) {
            if(this.hasDrawn) {
                saveSignature();
            }
            else {
                this.returnMediaGuid(this.mediaGuid);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void saveSignature() {
        try {
            // The background is made transparent before the drawing cache is captured, so the
            // copied bitmap has no background colour behind the strokes.
            this.drawingPad.setBackgroundColor(Color.TRANSPARENT);
            this.drawingPad.setDrawingCacheEnabled(true);
            Bitmap signatureBitmap = Bitmap.createBitmap(this.drawingPad.getDrawingCache());

            // Assign the filename
            this.mediaGuid = DateUtils.createTimeUuid();

            // Create the file
            this.imageUri = Uri.fromFile(new File(AutoCheck.getAppContext().getExternalFilesDir(null), this.mediaGuid.toString() + ".jpg"));
            // Each save gets a new time-based GUID, so redrawing creates a new file and a new
            // record rather than overwriting the old ones.
            File f = new File(this.imageUri.getPath());

            FileOutputStream fos = new FileOutputStream(f);
            try {
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            // Save the media record
            saveMediaRecord();
            // The order is image file, then media record, then thumbnail; an exception at any step
            // is shown and the activity stays open without returning a result.
            saveThumbnail(InspectionMedia.createThumbnailFromImage(this.imageUri.getPath()));

            // Return
            returnMediaGuid(this.mediaGuid);
        }
        catch(Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }
}
