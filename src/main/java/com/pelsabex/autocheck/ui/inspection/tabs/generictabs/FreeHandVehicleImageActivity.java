/*
 * Shows a vehicle image for the current inspection and lets the user draw on it in a separate
 * activity or reset it to the plain exterior image. The inspection's form data maps formKey to a
 * media GUID. With no GUID the stock exterior image is shown; otherwise the saved JPEG named after
 * the GUID is loaded. On the first edit the displayed bitmap is written to disk, a media record is
 * created and the GUID is stored in the form data, and only then is the drawing activity started.
 * When that activity returns, the saved image is reloaded.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Images;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDrawingActivityActivity;

import app.forms.InspectionFormFragment;

import session.AppSession;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;

public class FreeHandVehicleImageActivity extends InspectionFormFragment {

    View      rootView        = null;
    ImageView vehicleImageView;
    Bitmap    exteriorImage   = null;
    int imageId;
    float imageWidth;
    float imageHeight;
    /**
     * GUID of the media record as a string; it also names the JPEG and thumbnail files.
     */
    String mediaGuid = null;
    String formKey;
    /**
     * True once a media record and file exist for this form, so later edits reuse mediaGuid.
     */
    boolean editing = false;

    /**
     * Builds and saves a new photo media record for mediaGuid, linked to the current inspection.
     * The edit action calls it only after saveImageFile has written the JPEG for that GUID, and
     * the MD5 is taken from media.calculateMD5HashOfFile.
     */
    private void createMedia() throws AppException
    {
        InspectionMedia media = new InspectionMedia(true);
        media.setInspectionMediaGUID(UUID.fromString(mediaGuid));
        media.setCaption("PHOTO");
        media.setBytesIndexSentTo(0);
        media.setCreatedOn(new Date());
        media.setDisplayOnFirstPage(false);
        media.setExcludeFromReport(false);
        media.setFullFileName("");
        media.setInactive(false);
        media.setInspectionGUID(AppSession.getInstance().inspectionId);
        media.setInspectionResultId(null);
        media.setMediaType("PHOTO");
        media.setMD5(media.calculateMD5HashOfFile());
        media.Save();
    }

    private void loadExteriorImage()
    {
        try
        {
            // Looks up the inspection's image id, then the exterior bitmap for it, and keeps its
            // size.
            imageId = Images.getImageIdForInspection(AppSession.getInstance().inspectionId);
            exteriorImage = Images.getExteriorImageForId(imageId);
            imageWidth = exteriorImage.getWidth();
            imageHeight = exteriorImage.getHeight();
            vehicleImageView.setImageBitmap(exteriorImage);
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    private void loadSavedImage()
    {
        try
        {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            FormData formData = new FormData(inspection.getFormData());
            // formKey is formName without its first 21 characters and names the form data entry
            // that holds the media GUID.
            formKey = formName.substring(21);
            mediaGuid = formData.getValueForKey(formKey);

            // With no stored GUID the stock exterior image is shown and editing stays false.
            if (StringUtils.isEmpty(mediaGuid))
            {
                loadExteriorImage();
            }
            else
            {
                editing = true;
                InspectionMedia media = InspectionMedia.getInspectionMedia(UUID.fromString(mediaGuid));
                // Reads <guid>.jpg from the app's external files directory, the same path
                // saveImageFile writes.
                File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".jpg");
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                vehicleImageView.setImageBitmap(bitmap);
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Writes the displayed bitmap as <mediaGuid>.jpg at the inspection's JPEG quality, then
     * decodes a sampled copy at size 400 from that file and writes it as <mediaGuid>.thumb.jpg. It
     * does nothing in read-only sessions.
     */
    private void saveImageFile()
    {
        if (AppSession.getInstance().readOnly)
        {
            return;
        }

        try
        {
            Bitmap bitmap = ((BitmapDrawable) vehicleImageView.getDrawable()).getBitmap();
            File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), mediaGuid + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            int quality = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 50);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.close();

            Bitmap thumb = InspectionMedia.decodeSampledBitmap(file, 400);
            // The thumbnail file is written only when the sampled decode returned a bitmap.
            if (thumb != null)
            {
                file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), mediaGuid + ".thumb.jpg");
                fos = new FileOutputStream(file);
                try {
                    thumb.compress(Bitmap.CompressFormat.PNG, quality, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public void reset()
    {
        // This tab never blocks acceptance.
        notifyAccepted();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reloads for every result code, including cancel, so whatever file is on disk for the
        // GUID is shown.
        if (requestCode == ACTIVITY_ID)
        {
            loadSavedImage();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_free_hand_vehicle_image, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_free_hand_vehicle_image, container, false);
        vehicleImageView = (ImageView) rootView.findViewById(R.id.tab_free_hand_vehicle_image_touchimage);
        // Needed for this fragment's menu callbacks to be used.
        setHasOptionsMenu(true);

        loadSavedImage();

        return rootView;
    }

    /**
     * Request code for the drawing activity, matched in onActivityResult.
     */
    public static final int ACTIVITY_ID = 8992;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_free_hand_vehicle_edit)
        {
            // First edit only: a time-based GUID is created, the current image is saved under it,
            // and the media record and form data entry are created before drawing starts.
            if (!editing)
            {
                editing = true;
                mediaGuid = DateUtils.createTimeUuid().toString();
                saveImageFile();

                try
                {
                    createMedia();
                    Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    FormData formData = new FormData(inspection.getFormData());
                    formData.setValueForKey(formKey, mediaGuid);
                    inspection.setFormData(formData.getXML());
                    inspection.Save();
                }
                catch (Exception e)
                {
                    ErrorNotifier.showError(e);
                    // On failure editing is cleared so the next tap starts over with a fresh GUID,
                    // and the drawing activity is not started.
                    editing = false;
                    return true;
                }
            }

            Intent intent = PhotoDrawingActivityActivity.createIntent(UUID.fromString(mediaGuid), this.rootView.getContext());
            startActivityForResult(intent, ACTIVITY_ID);

            return true;
        }
        else if (id == R.id.action_free_hand_vehicle_reset)
        {
            // Before the first edit there is no drawing to reset.
            if (editing && AlertDialogs.askYesNo(getString(R.string.free_hand_vehicle_image_rest_confirm), rootView.getContext()))
            {
                // Reset only runs after an edit and after the user agrees; it shows the exterior
                // image again, overwrites the same GUID's files, and updates the media MD5 from
                // the new file.
                loadExteriorImage();
                saveImageFile();

                try
                {
                    InspectionMedia media = InspectionMedia.getInspectionMedia(UUID.fromString(mediaGuid));
                    if (media != null)
                    {
                        media.setMD5(media.calculateMD5HashOfFile());
                        media.Save();
                    }
                }
                catch (Exception e)
                {
                    ErrorNotifier.showError(e);
                }
            }
        }

        // The reset action, like any unhandled item, falls through to the base class result.
        return super.onOptionsItemSelected(item);
    }
}
