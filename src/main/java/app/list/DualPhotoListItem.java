/*
 * Shows two bitmaps side by side in a row and reports a tap on either photo area to an optional
 * listener, passing 1 or 2 as the action code along with this item. getView2 fills both image
 * views and attaches fresh click handlers to the photo containers each time it binds. A recycled
 * view therefore calls back to whichever item bound it last.
 */
package app.list;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelsabex.autocheck.R;

/**
 * Two photos side by side; tapping either notifies the listener with the photo number.
 */
public class DualPhotoListItem implements ListItem {

    Bitmap photo1;
    Bitmap photo2;
    /**
     * Containers found in the last bound view; click handlers are attached to these.
     */
    ConstraintLayout photo1Layout;
    ConstraintLayout photo2Layout;
    private ListItem.ItemActionListener listener;
    private String key;
    /**
     * Extra string carried for the listener and returned by getValue; it is not shown in the row.
     */
    private String value;

    public DualPhotoListItem(Bitmap photo1, Bitmap photo2, String key, String value, ItemActionListener listener) {
      super();
      this.photo1 = photo1;
      this.photo2 = photo2;
      this.key = key;
      this.value = value;
      this.listener = listener;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getViewType() {
        return ListItemType.NUI_DUAL_PHOTO_LINE_ITEM.ordinal();
    }


    /**
     * Does nothing when no listener was given.
     */
    protected void notifyPhotoClicked(int photoNo) {
        if (listener != null) {
            listener.onItemAction(photoNo, this);
        }
    }

    @Override
    public View getView2(LayoutInflater inflater, View view) {
        if (view == null) {
            view = inflater.inflate(R.layout.nui_dual_photo_list_item, null);
        }

        ImageView imageView;
        imageView = view.findViewById(R.id.dynamic_cell_photo1_imageview);
        // Each lookup is null-checked, so a layout lacking an image view or container is skipped
        // rather than failing.
        if (imageView != null) {
            imageView.setImageBitmap(photo1);
        }
        imageView = view.findViewById(R.id.dynamic_cell_photo2_imageview);
        if (imageView != null) {
            imageView.setImageBitmap(photo2);
        }
        photo1Layout = view.findViewById(R.id.constrintlayour_photo1);
        photo2Layout = view.findViewById(R.id.constrintlayour_photo2);

        if (photo1Layout != null) {
            photo1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyPhotoClicked(1);
                }
            });
        }

        if (photo2Layout != null) {
            photo2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyPhotoClicked(2);
                }
            });
        }
        return view;
    }

    public String getValue() {
        return value;
    }
}
