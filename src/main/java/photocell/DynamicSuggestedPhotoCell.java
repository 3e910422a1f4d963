/*
 * Shows two images side by side in a form row. One is fetched from Images for the control's
 * segmentId; the other is the thumbnail of the inspection photo stored in photoGuid. As in the
 * single-photo cell, photoGuid is the cell's value, a tap opens ViewPhotoActivity with capture
 * settings, and onActivityResult stores the returned id. getView2 finds the views, so it must run
 * before the label and image methods. Unlike the single-photo cell, this one redraws and notifies
 * the form after every viewer result, not only OK.
 */
package photocell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Images;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol.ViewPhotoActivity;

import java.io.File;
import java.util.UUID;

import app.dynamic.form.DynamicControl;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

public class DynamicSuggestedPhotoCell extends DynamicControl {

    public String title;
    public String subtitle;
    public String photoGuid;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView photoView;
    /**
     * Holds the photo named by photoGuid; photoView holds the image from Images.
     */
    private ImageView suggestedView;
    /**
     * Kept so loadImage can reapply the background on later redraws.
     */
    View rootView;

    /**
     * Two separate try blocks, so a failure fetching the segment image still lets the photo half
     * run. The photo half uses the same thumbnail-first file lookup as the single-photo cell.
     */
    private void loadImage() {

        InspectionMedia m = null;

        try {
            applyBackground(rootView);


            Bitmap b = null;
            b = Images.getImageForId("Binary", this.segmentId);
            // A null result, e.g. no image for this segmentId, shows the missing-image drawable.
            if (b == null) {
                photoView.setImageResource(R.drawable.missingimage);
            } else {
                photoView.setImageBitmap(b);
            }

        }
        catch (Exception e) {
            ErrorNotifier.showError(e);
        }


        try {
            // An id that is not a UUID throws in UUID.fromString; the exception goes to
            // ErrorNotifier and suggestedView is left as it was.
            if (!StringUtils.isEmpty(this.photoGuid)) {
                m = InspectionMedia.getInspectionMedia(UUID.fromString(this.photoGuid));
                if (m != null) {
                    File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), m.getInspectionMediaGUID().toString() + ".jpg");
                    File tFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), m.getInspectionMediaGUID().toString() + ".thumb.jpg");
                    Bitmap b = null;
                    if (tFile.exists()) {
                        b = BitmapFactory.decodeFile(tFile.getPath());
                    } else {
                        if (file.exists()) {
                            b = BitmapFactory.decodeFile(file.getPath());
                        }
                    }
                    if (b == null) {
                        suggestedView.setImageResource(R.drawable.missingimage);
                    } else {
                        suggestedView.setImageBitmap(b);
                    }

                    return;
                }
            }

            // With no photo, the add-photo drawable appears only when neither this control nor the
            // session is read-only; otherwise suggestedView keeps whatever it showed before.
            if(this.readOnly == false && !AppSession.getInstance().readOnly) {
                suggestedView.setImageResource(R.drawable.nophotoadd);
            }

        }
        catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Only stores the id; nothing is redrawn until getView2 or onActivityResult calls loadImage.
     */
    @Override
    public void onValueSet(String value) {
        this.photoGuid = value;

    }

    @Override
    public boolean isOptional() {
        return super.isOptional();
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_ADDPHOTOSUGGESTED.ordinal();
    }

    /**
     * Does nothing in a read-only session. Sizing follows the same rule as the single-photo cell:
     * e.g. with the newer JPEG setting on and jpegQualityFactor 85, 85 is sent; with the setting
     * off, or a value of 0, the inspection's factor is sent.
     */
    public void openPhotoViewer() {
        if(AppSession.getInstance().readOnly)
            return;
        Intent intent = new Intent(AutoCheck.getAppContext(), ViewPhotoActivity.class);
        intent.putExtra("photoGuid", this.photoGuid);
        intent.putExtra("useCaption", this.labelText);
        intent.putExtra("Tag", this.tag);
        intent.putExtra("Ordinal", this.order);
        intent.putExtra("defaultphoto", this.defaultPhoto);


        boolean newJPeg = InspectionMedia.areWeUsingNewJpegQFactorForImageCompression();
        int maxImageDimension = this.maxImageDimension;
        if(!newJPeg || maxImageDimension <= 0) {
            maxImageDimension = InspectionMedia.getMaxImageDimensionForInspection(AppSession.getInstance().inspectionId);
        }

        int jpegQFactor = this.jpegQualityFactor;
        if(!newJPeg || jpegQFactor <= 0) {
            jpegQFactor = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false);
        }


        intent.putExtra("maximagedimension", maxImageDimension);
        intent.putExtra("jpegqfactor", jpegQFactor);

        ((FragmentDynamicForm) this.fragment).startActivity(this, intent);
    }

    /**
     * Title comes from labelText and subtitle from checkCaption; both need the text views that
     * getView2 sets.
     */
    public void refreshLabels() {
        this.setTitle(this.labelText);
        this.setSubtitle(this.checkCaption);
    }

    /**
     * Null or empty becomes "", so the black span from 0 to length stays valid, zero-length for
     * "".
     */
    public void setSubtitle(String value) {
        this.subtitle = value;
        if(StringUtils.isEmpty(value)) {
            this.subtitle = "";
        }

        SpannableString spanString = new SpannableString(this.subtitle);
        spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.subtitle.length(), 0);
        this.subtitleView.setText(spanString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Same normalisation as setSubtitle, applied to the title view.
     */
    public void setTitle(String value) {
        this.title = value;
        if(StringUtils.isEmpty(value)) {
            this.title = "";
        }

        SpannableString spanString = new SpannableString(this.title);
        spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.title.length(), 0);
        this.titleView.setText(spanString, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey() {
        // The control's tag, also sent to the viewer as "Tag", serves as the key.
        return tag;
    }

    /**
     * convertView is ignored. Each call inflates a fresh row and repoints all four view fields at
     * it.
     */
    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        View rootView = inflater.inflate(R.layout.dynamic_cell_photo_suggest_item, null);
        this.rootView = rootView;
        this.titleView = rootView.findViewById(R.id.dynamic_cell_photo_suggest_item_text1);
        this.subtitleView = rootView.findViewById(R.id.dynamic_cell_photo_suggest_item_text2);
        this.photoView = rootView.findViewById(R.id.dynamic_cell_photo_suggest_item_imageview1);
        this.suggestedView = rootView.findViewById(R.id.dynamic_cell_photo_suggest_item_imageview2);


        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoViewer();
            }
        });


        refreshLabels();
        loadImage();
        return rootView;
    }

    @Override
    public String getValue() {
        return this.photoGuid;
    }

    /**
     * A hidden cell is always display-only; a visible one is display-only only while photoGuid is
     * non-empty.
     */
    @Override
    public boolean isDisplayOnly() {
        if(!isVisible())
            return true;
        return this.photoGuid != null && this.photoGuid.length() != 0;
    }

    /**
     * On RESULT_OK, data must be non-null. The id is cleared and then replaced only if a PhotoGuid
     * extra is present, so an OK without it removes the photo. Any other result keeps photoGuid as
     * it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            this.photoGuid = null;
            if (data.hasExtra("PhotoGuid")) {
                this.photoGuid = data.getStringExtra("PhotoGuid");
            }
        }
        // Reload, notifyValueChanged() and refresh run for every result, including a cancel.
        loadImage();
        notifyValueChanged();
        listener.onValueCommitted(this);
    }
}
