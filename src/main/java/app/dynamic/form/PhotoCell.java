/*
 * Shows a title and an image for one stored media record, with the record's GUID string as the
 * control's value. Tapping the cell opens SignatureDrawingActivity with the current GUID, and
 * onActivityResult stores the GUID it returns, redraws the image and tells listeners. getView2
 * must run before loadPhoto or setDisplayText, because both use the views it inflates into
 * rootView. The GUID comes in through onValueSet or an activity result, and only loadPhoto turns
 * it into a picture.
 */
package app.dynamic.form;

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
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.SignatureDrawingActivity;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

import java.io.File;
import java.util.UUID;

public class PhotoCell extends DynamicControl {

    private String key;
    View rootView;
    private TextView titleView;
    private ImageView photoView;

    public String photoGuid;
    public String displayText;

    /**
     * Builds two file names in the app's external files directory from the media record's GUID:
     * "<guid>.thumb.jpg" and "<guid>.jpg". An empty GUID, or neither file existing, leaves bmp
     * null, so setImageBitmap(null) clears the image. Any exception goes to ErrorNotifier and
     * leaves the current image unchanged.
     */
    private void loadPhoto()
    {
        try {
            Bitmap bmp = null;
            applyBackground(rootView);

            if (!StringUtils.isEmpty(photoGuid)) {
                // UUID.fromString throws IllegalArgumentException on a malformed string; the catch
                // below reports it.
                InspectionMedia media = InspectionMedia.getInspectionMedia(UUID.fromString(photoGuid));
                File file = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".jpg");
                File smallFile = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".thumb.jpg");

                // Prefer the thumbnail, fall back to the full image
                if (smallFile.exists())
                    bmp = BitmapFactory.decodeFile(smallFile.getPath());
                else if (file.exists())
                    bmp = BitmapFactory.decodeFile(file.getPath());
            }

            photoView.setImageBitmap(bmp);

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public void onValueSet(String value) {
        this.photoGuid = value;
    }

    /**
     * Does nothing in a read-only session. The GUID is sent under the key "photoGuid", while
     * onActivityResult reads the key "PhotoGuid" with a capital P.
     */
    public void openSignatureScreen()
    {
        if (AppSession.getInstance().readOnly)
            return;

        Intent intent = new Intent(AutoCheck.getAppContext(), SignatureDrawingActivity.class);

        intent.putExtra("photoGuid", photoGuid);

        getLauncher().startActivity(this, intent);
    }

    public void refreshDisplayText()
    {
        setDisplayText(this.labelText);
    }

    /**
     * A null or empty label becomes "", so the span's range 0..length is always valid. The whole
     * text gets a black foreground span.
     */
    public void setDisplayText(String labelText)
    {
        this.displayText = labelText;
        if (StringUtils.isEmpty(displayText))
            displayText = "";

        SpannableString spanString = new SpannableString(this.displayText);
        spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.displayText.length(), 0);
        titleView.setText(spanString, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_SIGNATURE.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View reuseview) {
        forceReadOnly = true;
        // reuseview is ignored and a new view is inflated on every call, so rootView and the child
        // view fields always point at the latest view.
        rootView = inflater.inflate(R.layout.dynamic_cell_photo_item, null);

        titleView = (TextView)rootView.findViewById(R.id.dynamic_cell_photo_item_text1);
        photoView = (ImageView)rootView.findViewById(R.id.dynamic_cell_photo_item_imageview);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignatureScreen();
            }
        });

        // These run only after both child views have been found, since both methods write into
        // them.
        refreshDisplayText();
        loadPhoto();

        return rootView;
    }

    @Override
    public String getValue() {
        return photoGuid;
    }

    /**
     * A hidden cell is always display-only. A visible cell is display-only only when a GUID is
     * set, so an empty cell returns false.
     */
    @Override
    public boolean isDisplayOnly() {
        if (!this.isVisible())
            return true;

        return !(this.photoGuid == null || this.photoGuid.length() == 0);
    }

    @Override
    public boolean isOptional() {return super.isOptional(); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK changes anything; a cancelled activity keeps the old GUID. If the result
        // has no "PhotoGuid" extra, the GUID is cleared to null.
        if (resultCode == Activity.RESULT_OK) {
            this.photoGuid = (!data.hasExtra("PhotoGuid") ? null : data.getStringExtra("PhotoGuid"));

            loadPhoto();

            // Listeners first get a value change, then a commit for this control.
            notifyValueChanged();
            this.listener.onValueCommitted(this);
        }
    }
}
