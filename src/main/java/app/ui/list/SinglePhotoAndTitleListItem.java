/*
 * Row pairing a title with one image, which can come from a drawable resource or a bitmap; a
 * resource, when set, wins over a bitmap. bind draws the current state into a
 * SinglePhotoAndTitleViewHolder, and the two setters also push a change straight into the holder
 * the item already has, so a visible row updates without a new bind.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;
import app.util.StringUtils;

public class SinglePhotoAndTitleListItem extends BaseItem {
    private String title;
    private Integer imageResource = null;
    private Bitmap imageBitmap = null;

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_photo_and_title_recycler_item, viewGroup, false);
        SinglePhotoAndTitleViewHolder lvh = new SinglePhotoAndTitleViewHolder(itemView);
        return lvh;
    }

    public SinglePhotoAndTitleListItem(String title, String id, Integer backgroundColor, Listener listener) {
        super(id, backgroundColor, listener);

        this.title = (StringUtils.isEmpty(title)) ? "" : title;
    }

    private void applyImageResource(Integer imageResource) {
        SinglePhotoAndTitleViewHolder svh = (SinglePhotoAndTitleViewHolder)holder;

        if (svh!=null) {
            // A null resource falls back to a held bitmap, then to no image at all.
            if (imageResource != null) svh.photoView.setImageResource(imageResource);
            else if (imageBitmap != null) svh.photoView.setImageBitmap(imageBitmap);
            else svh.photoView.setImageDrawable(null);
        }
    }

    @Override
    public int getViewType() { return ListItemType.SINGLEPHOTO_AND_TITLE_ITEM.ordinal(); }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        super.bind(holder);

        SinglePhotoAndTitleViewHolder svh = (SinglePhotoAndTitleViewHolder)holder;

        if (svh==null) return;

        float divisor = (float)svh.itemView.getWidth();

        svh.titleText.setText(title);
        svh.titleText.setTextColor(Color.parseColor("#000000"));

        if (imageResource != null) {
            svh.photoView.setImageResource(imageResource);
        }
        else if (imageBitmap != null) {
            svh.photoView.setImageBitmap(imageBitmap);
            // Only bitmaps are sized: the image gets a third of the row width as both its maximum
            // and minimum, so a 900 px row gives 300 px.
            svh.photoView.setMaxWidth(svh.itemView.getWidth() / 3);
            svh.photoView.setMinimumWidth(svh.photoView.getMaxWidth());
        }
        else svh.photoView.setImageDrawable(null);
    }

    public void setImageResource(Integer resource) {
        imageResource = resource;
        applyImageResource(resource);
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        // Clearing the resource lets the bitmap take effect here and on later binds; a null bitmap
        // clears the image.
        imageResource = null;
        this.imageBitmap = imageBitmap;

        SinglePhotoAndTitleViewHolder svh = (SinglePhotoAndTitleViewHolder)holder;
        if (svh!=null) {
            if (imageBitmap != null) svh.photoView.setImageBitmap(imageBitmap);
            else svh.photoView.setImageDrawable(null);
        }
    }
}
