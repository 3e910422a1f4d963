/*
 * Drives the inspection photo screens end to end under Robolectric: each test logs in, opens an
 * appointment's inspection, reaches a photo screen and then plays the device's camera or gallery
 * by answering the start-for-result request that screen made. The helpers here write the answering
 * JPEG, add an EXIF orientation when asked, and deliver the result to the screen that should
 * receive it. Checks then read back the InspectionMedia rows of the session's current inspection
 * and decode their files, so each test relies on the openInspection step having set that
 * inspection. The Gallery provider's static picture must be set before the provider is registered
 * and queried.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol.ViewPhotoActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.ImageCropActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.InspectionPhotoList;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDetailsActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDrawingActivityActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.VideoPlayer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.list.DualPhotoListItem;
import app.list.ListItem;
import photo.PhotoFragment;
import session.AppSession;

/**
 * Native graphics mode makes Bitmap drawing, JPEG compression and decoding real, which the width,
 * height and pixel-colour assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends ServerSession {
    /**
     * Keys are matched against list rows ignoring case; the tests use the pending one for adding
     * photos and the completed one for a photo that already exists on the server.
     */
    static final String PENDING_APPOINTMENT = "a2000000-0000-4000-8000-000000000001";
    static final String COMPLETED_APPOINTMENT = "a2000000-0000-4000-8000-000000000003";

    /**
     * Runs before every test, so the photo screens always find the camera permission already held.
     */
    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // ---- the way in: main list → inspection → its photo list ----

    private Inspection_main openInspection(String appointment) throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        ListView list = main.findViewById(R.id.main_appointment_list);
        // There is no break, so each row whose key matches is clicked; if none matches, nothing is
        // selected before the menu pick.
        for (int i = 0; i < list.getCount(); i++)
            if (((ListItem) list.getItemAtPosition(i)).getKey().equalsIgnoreCase(appointment))
                shadowOf(list).performItemClick(i);
        // Chooses the open-inspection entry from the choices the row click brings up, using the
        // shared helper from MainActivityTest.
        MainActivityTest.pickItem(main.getString(R.string.main_open_inspection));
        // Blocks until the inspection screen is on top and returns it, so callers can cast safely.
        return (Inspection_main) app.waitFor(() -> app.top() instanceof Inspection_main);
    }

    private InspectionPhotoList openPhotoList(String appointment) throws Exception {
        // The camera action in the inspection menu opens the photo list, which settle returns as
        // the new top screen.
        shadowOf(openInspection(appointment)).clickMenuItem(R.id.action_camera);
        return (InspectionPhotoList) app.settle();
    }

    // ---- the device's other apps, played by the test ----

    static Bitmap picture(int width, int height, int color) {
        // A solid fill gives a known colour at every pixel; for example, the blue 400 by 300
        // picture lets the drawing test tell a green stroke from the background.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }

    /** The camera app: writes the picture (with that EXIF orientation) to the output the app named and answers OK. */
    private Activity answerCamera(Activity screen, Bitmap picture, int orientation) throws Exception {
        // Used when the screen that asked for the photo is also the one that gets the answer.
        return answerCamera(screen, screen, picture, orientation);
    }

    /** The same, answering the screen as it is now (made anew while the camera was open). */
    private Activity answerCamera(Activity screen, Activity now, Bitmap picture, int orientation) throws Exception {
        // Takes the oldest pending start-for-result recorded for the screen; the action assert
        // fails at once if the screen launched something other than the camera.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver sends the bytes to whatever provider backs the
        // output Uri the app supplied.
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // For a normal orientation no EXIF tag is written; otherwise the file is found by the
        // Uri's last segment under the app's external files directory, because ExifInterface here
        // needs a file path rather than a Uri.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(new File(screen.getExternalFilesDir(null), output.getLastPathSegment()).getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // The result goes to the current instance, which may differ from the one that made the
        // request if the screen was recreated while the camera was open.
        shadowOf(now).receiveResult(request.intent, Activity.RESULT_OK, null);
        return app.settle();
    }

    /** The gallery: one picture, whose file path MediaStore gives as _data. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Activity answerGallery(Activity screen, Bitmap bitmap) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The file is written before the provider is registered, so the first query already finds
        // a decodable JPEG at the path it reports.
        Gallery.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM_0001.jpg");
        try (OutputStream out = Files.newOutputStream(Gallery.picture.toPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registering under MediaStore's authority sends the app's resolver queries for the picked
        // Uri to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return app.settle();
    }

    // ---- what the screens saved ----

    static List<InspectionMedia> media() throws Exception {
        // Reads the rows of whichever inspection the session opened last.
        return InspectionMedia.getInspectionMediaForInspection(AppSession.getInstance().inspectionId);
    }

    static Bitmap stored(InspectionMedia media) {
        // Returns null when the file is missing or cannot be decoded, so a failed save shows up as
        // a null pointer in the width checks.
        return BitmapFactory.decodeFile(media.getFileForMedia().getPath());
    }

    /** (Under Robolectric, decoding a missing file leaves an empty one: so the thumbnail is decoded, not looked for.) */
    static Bitmap thumbnail(InspectionMedia media) {
        return BitmapFactory.decodeFile(media.getFileForThumbnailImage().getPath());
    }

    /** A row of the photo list, bound by the list's adapter. */
    static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.activity_inspection_photo_listview);
        // A fresh view is bound with no view to reuse and is not attached to the list; it exists
        // only so its buttons can be clicked.
        return list.getAdapter().getView(position, null, list);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, and the meta state is zero.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private InspectionPhotoList listWithOnePhoto() throws Exception {
        InspectionPhotoList list = openPhotoList(PENDING_APPOINTMENT);
        shadowOf(list).clickMenuItem(R.id.action_takephoto);
        // A 400 by 300 blue photo with normal orientation, small enough to be kept as taken, is
        // the starting point for the details, drawing, crop and delete tests.
        answerCamera(list, picture(400, 300, Color.BLUE), ExifInterface.ORIENTATION_NORMAL);
        return list;
    }

    // ---- the jobs ----

    @Test
    public void takenPhotoIsShrunkToTheProductsSizeWithAThumbnail() throws Exception {
        InspectionPhotoList list = openPhotoList(PENDING_APPOINTMENT);
        SystemSettingsStore.setSetting("80", "JpegQFactor");   // sizes then follow the product's maximagedimension (1600)
        shadowOf(list).clickMenuItem(R.id.action_takephoto);
        // At 3200 wide, the stored copy is expected at exactly 1600 wide, half the original, with
        // the height scaled to match.
        answerCamera(list, picture(3200, 2400, Color.BLUE), ExifInterface.ORIENTATION_NORMAL);

        InspectionMedia photo = media().get(0);
        assertEquals("PHOTO", photo.getMediaType());
        assertEquals(1600, stored(photo).getWidth());
        assertNotNull(thumbnail(photo));
        // The stored hash must match the file on disk after shrinking, not the picture as taken.
        assertEquals(photo.calculateMD5HashOfFile(), photo.getMD5());
        assertEquals(1, ((ListView) list.findViewById(R.id.activity_inspection_photo_listview)).getCount());
    }

    @Test
    public void photoTakenWhileTheScreenIsMadeAnewIsKept() throws Exception {
        InspectionPhotoList list = openPhotoList(PENDING_APPOINTMENT);
        shadowOf(list).clickMenuItem(R.id.action_takephoto);
        // The list is recreated while the camera is open, and the answer is given to the recreated
        // screen only.
        Activity turned = app.turn(list);
        answerCamera(list, turned, picture(800, 600, Color.BLUE), ExifInterface.ORIENTATION_NORMAL);

        assertEquals(1, media().size());
        assertEquals(1, ((ListView) turned.findViewById(R.id.activity_inspection_photo_listview)).getCount());
    }

    @Test
    public void videoIsOfferedOnlyWhenEnabledAndPlaysFromItsRow() throws Exception {
        InspectionPhotoList list = openPhotoList(PENDING_APPOINTMENT);
        assertNotNull(videoMenuItem(list));   // the server's seed enables video
        shadowOf(list).clickMenuItem(R.id.action_dynamictakevideo);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = list.getContentResolver().openOutputStream(output)) {
            // Only a file needs to exist at the output; its content is never played.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        app.settle();

        InspectionMedia video = media().get(0);
        assertEquals("VIDEO", video.getMediaType());
        assertTrue(video.getFileForMedia().exists());
        shadowOf((ListView) list.findViewById(R.id.activity_inspection_photo_listview)).performItemClick(0);
        Activity player = app.settle();
        assertTrue(player instanceof VideoPlayer);
        // Tapping the video row opens the player with the media file's absolute path as its extra.
        assertEquals(video.getFileForMedia().getAbsolutePath(), player.getIntent().getStringExtra("videoPath"));

        // After video is disabled, the rebuilt menu must no longer contain the item.
        SystemSettingsStore.setSetting("0", "EnableVideo");
        assertNull(videoMenuItem(list));
    }

    /**
     * Builds a new menu through both create and prepare, so the current EnableVideo setting is
     * applied; findItem returns null when the item was left out or removed.
     */
    private static android.view.MenuItem videoMenuItem(InspectionPhotoList list) {
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_dynamictakevideo);
    }

    @Test
    public void pickedPhotoIsCopiedWithAThumbnail() throws Exception {
        InspectionPhotoList list = openPhotoList(PENDING_APPOINTMENT);
        shadowOf(list).clickMenuItem(R.id.action_selectphoto);
        answerGallery(list, picture(640, 480, Color.GREEN));

        InspectionMedia photo = media().get(0);
        // A 640-wide picture is below the maximum size and is kept at its width.
        assertEquals(640, stored(photo).getWidth());
        assertNotNull(thumbnail(photo));
        // The gallery's own file still exists, so the photo was copied rather than moved.
        assertTrue(Gallery.picture.exists());
    }

    @Test
    public void detailsCaptionAndMarkThePhotoDefaultAndExcluded() throws Exception {
        InspectionPhotoList list = listWithOnePhoto();
        row(list, 0).findViewById(R.id.photo_list_item_details_button).performClick();
        PhotoDetailsActivity details = (PhotoDetailsActivity) app.settle();

        // Row 0 opens the caption popup; rows 1 and 2 turn on first-page display and report
        // exclusion, as the asserts below show.
        shadowOf(details.detailsListView).performItemClick(0);
        Activity popup = app.settle();
        assertTrue(popup instanceof FreeTextPopup);
        type(popup, R.id.free_text_popup_text, "Front left");
        popup.findViewById(R.id.free_text_popup_done).performClick();
        app.settle();
        shadowOf(details.detailsListView).performItemClick(1);
        shadowOf(details.detailsListView).performItemClick(2);

        InspectionMedia photo = media().get(0);
        assertEquals("Front left", photo.getCaption());
        assertTrue(photo.getDisplayOnFirstPage());
        assertTrue(photo.getExcludeFromReport());
    }

    @Test
    public void drawingOnThePhotoIsSavedIntoIt() throws Exception {
        InspectionPhotoList list = listWithOnePhoto();
        String md5 = media().get(0).getMD5();
        row(list, 0).findViewById(R.id.photo_list_item_draw_button).performClick();
        PhotoDrawingActivityActivity drawing = (PhotoDrawingActivityActivity) app.settle();

        shadowOf(drawing).clickMenuItem(7);   // Draw mode
        // "Change colour...": green is two thirds round the wheel (at 240°); a tap on the centre takes it.
        shadowOf(drawing).clickMenuItem(1);
        // The colour wheel is the first child of the dialog's content view.
        View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        touch(wheel, MotionEvent.ACTION_DOWN, 58, 27);
        touch(wheel, MotionEvent.ACTION_UP, 58, 27);
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wheel, MotionEvent.ACTION_UP, 100, 100);

        // One stroke runs from x 20 to x 380 along y 150, so it passes through the point (200,
        // 150) whose pixel is checked after saving.
        View canvas = ((ViewGroup) drawing.findViewById(android.R.id.content)).getChildAt(0);
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 150);
        touch(canvas, MotionEvent.ACTION_MOVE, 200, 150);
        touch(canvas, MotionEvent.ACTION_MOVE, 380, 150);
        touch(canvas, MotionEvent.ACTION_UP, 380, 150);
        shadowOf(drawing).clickMenuItem(R.id.photodrawing_action_save);
        // Saving closes the drawing screen, and the wait ends when the photo list is back on top.
        app.waitFor(() -> app.top() == list);

        InspectionMedia photo = media().get(0);
        int pixel = stored(photo).getPixel(200, 150);
        assertTrue(Color.green(pixel) > 200 && Color.blue(pixel) < 60);   // the green stroke over the blue photo
        // Drawing rewrites the file, so the stored hash changes, and the record's sent-bytes index
        // reads 0 after the save.
        assertNotEquals(md5, photo.getMD5());
        assertEquals(0, (int) photo.getBytesIndexSentTo());
    }

    @Test
    public void croppedPhotoReplacesTheFile() throws Exception {
        InspectionPhotoList list = listWithOnePhoto();
        row(list, 0).findViewById(R.id.photo_list_item_crop_button).performClick();
        ImageCropActivity crop = (ImageCropActivity) app.settle();
        // Saves the default crop area without touching it, which gives a picture smaller than 400
        // by 300 on both sides.
        shadowOf(crop).clickMenuItem(R.id.imagecrop_action_save);
        app.waitFor(() -> app.top() == list);

        Bitmap cropped = stored(media().get(0));
        assertTrue(cropped.getWidth() < 400 && cropped.getHeight() < 300);
        // The hash is refreshed to match the cropped file.
        assertEquals(media().get(0).calculateMD5HashOfFile(), media().get(0).getMD5());
    }

    @Test
    public void deletedPhotoLeavesTheListAndItsFiles() throws Exception {
        InspectionPhotoList list = listWithOnePhoto();
        InspectionMedia photo = media().get(0);
        row(list, 0).findViewById(R.id.photo_list_item_delete_button).performClick();
        // Confirms the delete prompt.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.settle();

        assertTrue(media().isEmpty());
        // The row still exists but is marked inactive, while media() no longer returns it; both
        // the photo file and the thumbnail file are removed.
        assertTrue(InspectionMedia.getInspectionMedia(photo.getInspectionMediaGUID()).getInactive());
        assertFalse(photo.getFileForMedia().exists());
        assertFalse(photo.getFileForThumbnailImage().exists());
        assertEquals(0, ((ListView) list.findViewById(R.id.activity_inspection_photo_listview)).getCount());
    }

    @Test
    public void photosOfACompletedInspectionComeDownAndCannotBeAddedTo() throws Exception {
        // The server holds the photo's file from its start (stubs/server/media).
        InspectionPhotoList list = openPhotoList(COMPLETED_APPOINTMENT);
        InspectionMedia photo = media().get(0);
        // The thumbnail is decoded, and the stored file checked, only once the downloaded
        // thumbnail file has content.
        app.waitFor(() -> photo.getFileForThumbnailImage().length() > 0);
        assertEquals(320, stored(photo).getWidth());

        shadowOf(list).clickMenuItem(R.id.action_takephoto);
        // For a completed inspection, the take-photo action starts no camera request.
        assertNull(shadowOf(list).peekNextStartedActivityForResult());
    }

    @Test
    public void photoTabAddsACameraPhotoTurnedUprightAndDeletesIt() throws Exception {
        Inspection_main inspection = openInspection(PENDING_APPOINTMENT);
        ListView tabs = inspection.findViewById(R.id.fragment_inspection_detail_listview);
        // The photo tab is found by its row key rather than by its position.
        for (int i = 0; i < tabs.getCount(); i++)
            if (((ListItem) tabs.getItemAtPosition(i)).getKey().equals("PhotoForm"))
                shadowOf(tabs).performItemClick(i);
        // Runs pending main-looper work so the tab's fragment is attached before it is looked up.
        AppDriver.idle();
        PhotoFragment tab = (PhotoFragment) inspection.getFragmentManager().findFragmentById(R.id.fragment_inspection_main_rightContainer);
        ListView grid = tab.getView().findViewById(R.id.fragment_photo_listview);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.constrintlayour_photo1).performClick();   // the add tile
        // The add tile opens ViewPhotoActivity, which itself makes the camera request answered
        // below.
        ViewPhotoActivity camera = (ViewPhotoActivity) app.settle();

        // The camera app took it sideways: 400 wide, EXIF "rotate 90".
        answerCamera(camera, picture(400, 300, Color.BLUE), ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(inspection, app.top());
        InspectionMedia photo = media().get(0);
        // With rotate 90 applied, the 400 by 300 picture is stored as 300 wide by 400 high, so it
        // is saved upright.
        assertEquals(300, stored(photo).getWidth());
        assertEquals(400, stored(photo).getHeight());
        DualPhotoListItem row = (DualPhotoListItem) grid.getAdapter().getItem(0);
        // The grid's first cell holds the new media's GUID as its value.
        assertEquals(photo.getInspectionMediaGUID().toString(), row.getValue());

        // Tapping the filled tile opens the photo screen, whose delete action removes the photo
        // and returns to the inspection.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.constrintlayour_photo2).performClick();
        shadowOf(app.settle()).clickMenuItem(R.id.action_dynamicdeletephoto);
        assertEquals(inspection, app.settle());
        assertTrue(media().isEmpty());
        // After the delete, the first cell's value is cleared to null.
        assertNull(((DualPhotoListItem) grid.getAdapter().getItem(0)).getValue());
    }
}
