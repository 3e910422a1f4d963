/*
 * Lists the photos and videos of the current session inspection and adds new ones taken with the
 * camera, recorded as video or picked from the gallery. Each add goes through the same stages: a
 * permission request, an external activity started with a request code, then onActivityResult.
 * That handler writes or rescales the file, saves an InspectionMedia record under
 * pendingMediaGuid, writes a thumbnail and calls reloadPhotos. pendingMediaGuid and
 * pendingCaptureUri carry state from the launch to the result, and they are kept in the instance
 * state so they survive recreation of the activity. Row actions open the drawing, details and crop
 * screens or delete a photo, and each of those screens triggers a reload when it returns.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.photos;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.base.PermissionIdleActivity;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.PhotoListItem;
import app.sync.SyncResult;
import app.sync.SyncTask;
import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import session.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class InspectionPhotoList extends PermissionIdleActivity implements PhotoListItem.PhotoActionListener {
    /**
     * These request codes are the only routing that onActivityResult uses; the sketch, crop and
     * details codes only cause a reload.
     */
    private static final int ACTION_CAPTURE_PHOTO = 8986;
    private static final int ACTION_CAPTURE_VIDEO = 8969;
    private static final int ACTION_CROP_PHOTO = 8978;
    private static final int ACTION_PICK_PHOTO = 8987;
    private static final int ACTION_SHOW_PHOTO_DETAILS = 8976;
    private static final int ACTION_SHOW_PHOTO_SKETCH = 8992;
    /**
     * A file: URI for the file the camera or video app writes. It is set at launch and turned back
     * into a path in onActivityResult.
     */
    Uri pendingCaptureUri;
    private ListView photoListView;
    ListItemAdapter photoAdapter;
    List<ListItem> photoItems;
    /**
     * Chosen when a capture is launched, or when a pick result arrives. It names the media file
     * and becomes the record GUID, so it must keep the same value from launch until the record is
     * saved.
     */
    UUID pendingMediaGuid = null;

    /**
     * Rebuilds every row from the stored records. A video gets the movie icon. A photo uses its
     * thumbnail file if that exists, otherwise its full file downsampled with 250, and falls back
     * to the missing-image placeholder when neither can be decoded.
     */
    private void reloadPhotos() {
        try {
            this.photoItems.clear();
            Iterator<InspectionMedia> it = InspectionMedia.getInspectionMediaForInspection(AppSession.getInstance().inspectionId).iterator();
            while (it.hasNext()) {
                InspectionMedia next = it.next();
                PhotoListItem photoListItem = next.isVideo() ? new PhotoListItem(BitmapFactory.decodeResource(getResources(), R.drawable.movie), next.getInspectionMediaGUID().toString(), true) : null;
                if (photoListItem == null) {
                    File fileForMedia = next.getFileForMedia();
                    File fileForThumbnailImage = next.getFileForThumbnailImage();
                    // For example, a photo whose thumbnail file was removed but whose main file is
                    // present is decoded from the main file; if neither file exists, bitmap stays
                    // null and the placeholder is used below.
                    Bitmap bitmap = (fileForThumbnailImage == null || !fileForThumbnailImage.exists()) ? (fileForMedia == null || !fileForMedia.exists()) ? null : InspectionMedia.decodeSampledBitmap(fileForMedia, 250) : InspectionMedia.decodeSampledBitmap(fileForThumbnailImage, 250);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.missingimage);
                    }
                    photoListItem = new PhotoListItem(bitmap, next.getInspectionMediaGUID().toString());
                }
                photoListItem.addListener(this);
                this.photoItems.add(photoListItem);
            }
            // The adapter cache is cleared before the change notice, which is the same order
            // PhotoDetailsActivity follows when it rebuilds its rows.
            this.photoAdapter.invalidateCache();
            this.photoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * No extra permission is added for picking. A denial still shows the camera and storage
     * message, as the two camera requests do.
     */
    private void requestPickPhoto() {
        requestPermissionsFromList(buildPermissionList(null), 1, new PermissionIdleActivity.PermissionCallback() {
            @Override
            public void onPermissionsGranted(int i) {
                InspectionPhotoList.this.launchGalleryPicker();
            }

            @Override
            public void onPermissionsDenied(int i) {
                InspectionPhotoList.this.showCameraPermissionDenied();
            }
        });
    }

    private void requestCameraPhoto() {
        // CAMERA is added to the base list; all three requests pass request code 1, and each tells
        // its result apart by its own callback object.
        requestPermissionsFromList(buildPermissionList(new String[]{"android.permission.CAMERA"}), 1, new PermissionIdleActivity.PermissionCallback() {
            @Override
            public void onPermissionsGranted(int i) {
                InspectionPhotoList.this.launchCameraCapture();
            }

            @Override
            public void onPermissionsDenied(int i) {
                InspectionPhotoList.this.showCameraPermissionDenied();
            }
        });
    }

    private void requestCameraVideo() {
        requestPermissionsFromList(buildPermissionList(new String[]{"android.permission.CAMERA"}), 1, new PermissionIdleActivity.PermissionCallback() {
            @Override
            public void onPermissionsGranted(int i) {
                InspectionPhotoList.this.launchVideoCapture();
            }

            @Override
            public void onPermissionsDenied(int i) {
                InspectionPhotoList.this.showCameraPermissionDenied();
            }
        });
    }

    /**
     * Unlike the camera paths, no GUID is chosen here; the pick result handler creates one.
     */
    private void launchGalleryPicker() {
        startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ACTION_PICK_PHOTO);
    }

    private void launchCameraCapture() {
        // A new time-based UUID is stored in pendingMediaGuid and names the file the camera will
        // write.
        File imageFile = InspectionMedia.buildFileForImage(this.pendingMediaGuid = DateUtils.createTimeUuid());
        this.pendingCaptureUri = Uri.fromFile(imageFile);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera app receives a FileProvider content URI. pendingCaptureUri keeps the file
        // form so the result handler can open the path directly.
        intent.putExtra("output", FileProvider.getUriForFile(this, "com.pelsabex.autocheck.fileprovider", imageFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, ACTION_CAPTURE_PHOTO);
    }

    private void launchVideoCapture() {
        File buildFileForVideo = InspectionMedia.buildFileForVideo(this.pendingMediaGuid = DateUtils.createTimeUuid());
        this.pendingCaptureUri = Uri.fromFile(buildFileForVideo);
        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        intent.putExtra("output", FileProvider.getUriForFile(this, "com.pelsabex.autocheck.fileprovider", buildFileForVideo));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Passes 1 when the "RecordVideoInHighQuality" setting is on and 0 otherwise.
        intent.putExtra("android.intent.extra.videoQuality", SystemSettingsStore.getBooleanSetting("RecordVideoInHighQuality", false) ? 1 : 0);
        startActivityForResult(intent, ACTION_CAPTURE_VIDEO);
    }

    private void showCameraPermissionDenied() {
        Toast.makeText(this, "No permission to access camera or external storage", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every caller writes the image file before calling this. The GUID is set before
     * calculateMD5HashOfFile runs, and the record is saved with caption and type "PHOTO", a
     * sent-bytes index of 0 and a link to the session inspection.
     */
    private void saveNewPhotoRecord() throws AppException {
        InspectionMedia inspectionMedia = new InspectionMedia(true);
        inspectionMedia.setInspectionMediaGUID(this.pendingMediaGuid);
        inspectionMedia.setCaption("PHOTO");
        inspectionMedia.setBytesIndexSentTo(0);
        inspectionMedia.setCreatedOn(new Date());
        inspectionMedia.setDisplayOnFirstPage(Boolean.FALSE);
        inspectionMedia.setExcludeFromReport(Boolean.FALSE);
        inspectionMedia.setFullFileName("");
        inspectionMedia.setInactive(Boolean.FALSE);
        inspectionMedia.setInspectionGUID(AppSession.getInstance().inspectionId);
        inspectionMedia.setInspectionResultId(null);
        inspectionMedia.setMediaType("PHOTO");
        inspectionMedia.setMD5(inspectionMedia.calculateMD5HashOfFile());
        inspectionMedia.Save();
    }

    /**
     * Mirrors saveNewPhotoRecord with "VIDEO" as caption and type; it is called after the video
     * app has returned its result.
     */
    private void saveNewVideoRecord() throws AppException {
        InspectionMedia inspectionMedia = new InspectionMedia(true);
        inspectionMedia.setInspectionMediaGUID(this.pendingMediaGuid);
        inspectionMedia.setCaption("VIDEO");
        inspectionMedia.setBytesIndexSentTo(0);
        inspectionMedia.setCreatedOn(new Date());
        inspectionMedia.setDisplayOnFirstPage(Boolean.FALSE);
        inspectionMedia.setExcludeFromReport(Boolean.FALSE);
        inspectionMedia.setFullFileName("");
        inspectionMedia.setInactive(Boolean.FALSE);
        inspectionMedia.setInspectionGUID(AppSession.getInstance().inspectionId);
        inspectionMedia.setInspectionResultId(null);
        inspectionMedia.setMediaType("VIDEO");
        inspectionMedia.setMD5(inspectionMedia.calculateMD5HashOfFile());
        inspectionMedia.Save();
    }

    /**
     * Acts only when the session is not read-only and the record is a video whose file exists.
     * Tapping a photo row does nothing here; photos are handled through their row actions.
     */
    protected void openMedia(ListItem listItem) {
        File fileForMedia;
        try {
            if (!AppSession.getInstance().readOnly) {
                InspectionMedia inspectionMedia = InspectionMedia.getInspectionMedia(UUID.fromString(listItem.getKey()));
                if (inspectionMedia != null && inspectionMedia.isVideo() && (fileForMedia = inspectionMedia.getFileForMedia()).exists()) {
                    Intent intent = new Intent(this, VideoPlayer.class);
                    intent.putExtra("videoPath", fileForMedia.getAbsolutePath());
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Branches that succeed return early. The pick, photo-capture and video branches store any
     * AppException or IOException in e, and it is reported once at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Exception e;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_SHOW_PHOTO_SKETCH || requestCode == ACTION_CROP_PHOTO || requestCode == ACTION_SHOW_PHOTO_DETAILS) {
            reloadPhotos();
            return;
        } else if (requestCode == ACTION_PICK_PHOTO) {
            // A cancelled pick or a pick with no data is ignored.
            if (resultCode != RESULT_OK || data == null) {
                return;
            }
            // The returned content URI is turned into a file path; a null path is reported with a
            // toast and nothing is saved.
            String imagePath = InspectionMedia.getPickedImagePath(getContentResolver(), data.getData());
            if (imagePath == null) {
                Toast.makeText(this, "Unable to read the selected image", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                this.pendingMediaGuid = DateUtils.createTimeUuid();
                File file = new File(imagePath);
                File imageFile = InspectionMedia.buildFileForImage(this.pendingMediaGuid);
                int jpegQFactorForInspection = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 50);
                // The picked image is decoded downsampled to the inspection's maximum dimension
                // and re-encoded as JPEG into the app's own file for the new GUID, so the gallery
                // original is not changed.
                Bitmap decodeSampledBitmap = InspectionMedia.decodeSampledBitmap(file, InspectionMedia.getMaxImageDimensionForInspection(AppSession.getInstance().inspectionId));
                if (decodeSampledBitmap == null) {
                    Toast.makeText(this, "Unable to read the selected image", Toast.LENGTH_SHORT).show();
                    return;
                }
                FileOutputStream openOutputStream = new FileOutputStream(imageFile);
                decodeSampledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQFactorForInspection, openOutputStream);
                openOutputStream.close();
                // The record is saved after the JPEG stream is closed, and the thumbnail is then
                // built from that saved copy.
                saveNewPhotoRecord();
                InspectionMedia.writeThumbNail(InspectionMedia.createThumbnailFromImage(imageFile.getAbsolutePath()), this.pendingMediaGuid);
                reloadPhotos();
                return;
            } catch (AppException e2) {
                e = e2;
            } catch (IOException e3) {
                e = e3;
            }
        } else if (requestCode == ACTION_CAPTURE_PHOTO) {
            if (resultCode == RESULT_OK) {
                try {
                    if (this.pendingCaptureUri != null) {
                        // The path of the file: URI is the file that the camera wrote through the
                        // FileProvider URI.
                        File capturedFile = new File(this.pendingCaptureUri.getPath());
                        // The orientation is read from the camera's file before that file is
                        // overwritten with the rescaled copy below.
                        int resolveBitmapOrientation = InspectionMedia.resolveBitmapOrientation(capturedFile);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(capturedFile.getAbsolutePath(), options);
                        Bitmap scaledBitmap = InspectionMedia.decodeSampledBitmap(capturedFile, InspectionMedia.getMaxImageDimensionForInspection(AppSession.getInstance().inspectionId));
                        if (scaledBitmap != null) {
                            // Orientation 1 means the image is already upright
                            if (resolveBitmapOrientation != 1) {
                                scaledBitmap = InspectionMedia.applyOrientation(scaledBitmap, resolveBitmapOrientation);
                            }
                            // Overwrites the captured file in place with the downsampled and
                            // rotated JPEG.
                            FileOutputStream outputStream = new FileOutputStream(capturedFile.getAbsolutePath());
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 50), outputStream);
                            outputStream.close();
                            saveNewPhotoRecord();
                            if (this.pendingCaptureUri != null) {
                                String path = this.pendingCaptureUri.getPath();
                                // A bitmap returned in the "data" extra is used as the thumbnail
                                // when present; otherwise the thumbnail is built from the saved
                                // file.
                                InspectionMedia.writeThumbNail((data == null || !data.hasExtra("data")) ? InspectionMedia.createThumbnailFromImage(path) : (Bitmap) data.getParcelableExtra("data"), this.pendingMediaGuid);
                            }
                        }
                    }
                    // Runs even when the bitmap could not be decoded; in that case no record was
                    // saved, so the capture does not appear in the list.
                    reloadPhotos();
                    return;
                } catch (AppException e5) {
                    e = e5;
                } catch (IOException e6) {
                    e = e6;
                }
            } else {
                return;
            }
        } else if (requestCode != ACTION_CAPTURE_VIDEO || resultCode != RESULT_OK) {
            return;
        } else {
            try {
                // The video file is kept as the recorder wrote it, with no re-encoding, and only
                // the record is saved.
                if (this.pendingCaptureUri != null) {
                    new File(this.pendingCaptureUri.getPath()).getAbsolutePath();
                    saveNewVideoRecord();
                }
                reloadPhotos();
                return;
            } catch (AppException e7) {
                e = e7;
            }
        }
        ErrorNotifier.showError(e);
    }

    /**
     * Keeps the pending URI and GUID so that a result arriving after the activity is recreated can
     * still find its file and record GUID.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("pendingCaptureUri", this.pendingCaptureUri);
        bundle.putSerializable("pendingMediaGuid", this.pendingMediaGuid);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restored before the layout is set up, so a result delivered after recreation sees the
        // values from the launch.
        if (bundle != null) {
            this.pendingCaptureUri = bundle.getParcelable("pendingCaptureUri");
            this.pendingMediaGuid = (UUID) bundle.getSerializable("pendingMediaGuid");
        }
        try {
            setContentView(R.layout.activity_inspection_photo_list);
            this.photoListView = findViewById(R.id.activity_inspection_photo_listview);
            this.photoItems = new ArrayList();
            this.photoAdapter = new ListItemAdapter(this, this.photoItems);
            this.photoListView.setAdapter(this.photoAdapter);
            this.photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    InspectionPhotoList.this.openMedia((ListItem) adapterView.getItemAtPosition(i));
                }
            });
            reloadPhotos();
            // Photos of an inspection synced from elsewhere (a completed one) have records but no
            // files here; they come down from the server, then the list is shown again.
            for (InspectionMedia media : InspectionMedia.getInspectionMediaForInspection(AppSession.getInstance().inspectionId)) {
                if (!media.isVideo() && !media.doesFileExistOnDevice()) {
                    // The loop breaks after starting one task, so one missing photo file is enough
                    // to start a single download for the whole inspection.
                    new ImagesDownTask().execute("ImagesDown");
                    break;
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Reloads the list after the download whether or not it failed; a failure also shows the sync
     * error message.
     */
    private class ImagesDownTask extends SyncTask {
        @Override
        protected void onPostExecute(SyncResult result) {
            super.onPostExecute(result);
            if (result.error) {
                Toast.makeText(getApplicationContext(), result.errorMessage, Toast.LENGTH_LONG).show();
            }
            reloadPhotos();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inspection_photo_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // In read-only mode every menu item is consumed and does nothing, including items that
        // super would otherwise handle.
        if (AppSession.getInstance().readOnly) {
            return true;
        }
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_takephoto) {
            requestCameraPhoto();
            return true;
        } else if (itemId == R.id.action_selectphoto) {
            requestPickPhoto();
            return true;
        } else if (itemId != R.id.action_dynamictakevideo) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            requestCameraVideo();
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the video item appears only while the
        // "EnableVideo" setting is true.
        if (!SystemSettingsStore.getBooleanSetting("EnableVideo", false)) {
            menu.removeItem(R.id.action_dynamictakevideo);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The "Draw" test stands apart from the else-if chain that follows; a "Draw" event matches
     * none of those later strings and so does nothing more.
     */
    @Override
    public void onAction(PhotoListItem.PhotoActionEvent photoActionEvent) {
        if (photoActionEvent.action.equals("Draw")) {
            startActivityForResult(PhotoDrawingActivityActivity.createIntent(UUID.fromString(photoActionEvent.source.getKey()), this), ACTION_SHOW_PHOTO_SKETCH);
        }
        if (photoActionEvent.action.equals("Details")) {
            startActivityForResult(PhotoDetailsActivity.createIntent(photoActionEvent.source.getKey(), this), ACTION_SHOW_PHOTO_DETAILS);
        } else if (photoActionEvent.action.equals("Crop")) {
            try {
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("InspectionMediaGuid", photoActionEvent.source.getKey());
                startActivityForResult(intent, ACTION_CROP_PHOTO);
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        } else if (photoActionEvent.action.equals("Delete")) {
            // Copied into a final local so the dialog listener can still use the key after this
            // method returns.
            final String key = photoActionEvent.source.getKey();
            AlertDialogs.showMessage(getText(R.string.delete_photo_confirmation), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The record is marked inactive and saved before its files are removed.
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            InspectionMedia inspectionMedia = InspectionMedia.getInspectionMedia(UUID.fromString(key));
                            inspectionMedia.setInactive(Boolean.TRUE);
                            inspectionMedia.Save();
                            inspectionMedia.deletePhoto();
                            InspectionPhotoList.this.reloadPhotos();
                        } catch (Exception e) {
                            ErrorNotifier.showError(e);
                        }
                    }
                }
            });
        }
    }
}
