/*
 * Caches the title text view and the image view of a photo-and-title row; both fields are
 * package-private, so only classes in this package set or read them.
 */
package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class SinglePhotoAndTitleViewHolder extends RecyclerView.ViewHolder {
    TextView titleText;
    ImageView photoView;

    public SinglePhotoAndTitleViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView)itemView.findViewById(R.id.single_photo_and_title_recycler_item_text1);
        photoView = (ImageView)itemView.findViewById(R.id.single_photo_and_title_recycler_item_imageView);
    }
}
