/*
 * Loads the JPEG stored for one inspection media record into a crop view and, on save, writes the
 * cropped bitmap back over that same file. The record GUID comes from the "InspectionMediaGuid"
 * intent extra, and onCreate and saveCroppedImage both build the file path from it in the same
 * way. The save action shows a progress dialog that cannot be cancelled and runs saveCroppedImage
 * on a background thread. When the save ends, dismissSavingDialog runs on the UI thread, closes
 * the dialog and finishes the activity, whether or not an error was reported.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.photos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.base.PermissionIdleActivity;
import app.util.AppException;
import app.util.ErrorNotifier;
import com.edmodo.cropper.CropImageView;
import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import session.AppSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageCropActivity extends PermissionIdleActivity {
    /**
     * Filled in onCreate; saveCroppedImage reads the cropped region from it.
     */
    CropImageView cropView;
    /**
     * Parsed with UUID.fromString in both onCreate and saveCroppedImage, so a malformed extra
     * makes those calls throw.
     */
    String inspectionMediaGuid;
    /**
     * Holds a dialog only from the save action until dismissSavingDialog sets it back to null.
     */
    ProgressDialog progressDialog;

    /**
     * Called only through runOnUiThread after the background save returns. It finishes the
     * activity, so the caller's onActivityResult runs next; InspectionPhotoList reloads its list
     * for the crop request code.
     */
    private void dismissSavingDialog() {
        progressDialog.hide();
        progressDialog.dismiss();
        this.progressDialog = null;
        finish();
    }

    /**
     * Order matters here: the sent-bytes index is reset and saved first, the new JPEG is written
     * and closed, and only then is the MD5 computed and saved, so the hash is taken from the
     * complete rewritten file.
     */
    private void saveCroppedImage() {
        Bitmap croppedImage = this.cropView.getCroppedImage();
        try {
            InspectionMedia inspectionMedia = InspectionMedia.getInspectionMedia(UUID.fromString(this.inspectionMediaGuid));
            inspectionMedia.setBytesIndexSentTo(0);
            inspectionMedia.Save();
            // This is the same path that onCreate decoded, so the cropped image replaces the
            // original file in place.
            File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), inspectionMedia.getInspectionMediaGUID().toString() + ".jpg");
            FileOutputStream fo = new FileOutputStream(file);
            // Uses the same call and arguments that InspectionPhotoList uses for picked and
            // captured photos, so a cropped photo is recompressed at the same quality.
            int jpegQFactorForInspection = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 50);
            croppedImage.compress(Bitmap.CompressFormat.JPEG, jpegQFactorForInspection, fo);
            fo.close();
            inspectionMedia.setMD5(inspectionMedia.calculateMD5HashOfFile());
            inspectionMedia.Save();
            // If no thumbnail can be built, any existing ".thumb.jpg" file is left as it was.
            Bitmap thumbnail = InspectionMedia.createThumbnailFromImage(file.getPath());
            if (thumbnail != null) {
                File thumbnailFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), inspectionMedia.getInspectionMediaGUID().toString() + ".thumb.jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
                try {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, jpegQFactorForInspection, fileOutputStream);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
            }
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        } catch (FileNotFoundException e2) {
            ErrorNotifier.showError(e2);
        } catch (IOException e3) {
            ErrorNotifier.showError(e3);
        }
    }

    /**
     * Does not call super, so the back key does nothing; the screen closes only through the clear
     * or save menu actions.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_crop);
        this.cropView = findViewById(R.id.CropImageView);
        Intent intent = getIntent();
        this.inspectionMediaGuid = intent.getStringExtra("InspectionMediaGuid");
        try {
            InspectionMedia inspectionMedia = InspectionMedia.getInspectionMedia(UUID.fromString(this.inspectionMediaGuid));
            File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), inspectionMedia.getInspectionMediaGUID().toString() + ".jpg");
            // A missing or undecodable file yields null, and the activity then closes at once
            // without showing anything.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                finish();
                return;
            }
            this.cropView.setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_crop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.imagecrop_action_clear) {
            finish();
            return true;
        } else if (itemId != R.id.imagecrop_action_save) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            // The dialog cannot be cancelled and back is disabled, so the user cannot leave while
            // the file is being rewritten.
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage("Saving...");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // Save off the UI thread, then close the dialog and the activity on the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageCropActivity.this.saveCroppedImage();
                    ImageCropActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageCropActivity.this.dismissSavingDialog();
                        }
                    });
                }
            }).start();
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
