/*
 * Keeps the text and image views of single_value_left_image_wrapping_recycler_item. They are
 * looked up once at creation so DashboardLeftImageWrappingItem.bind can fill them on every rebind.
 */
package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class LeftImageWrappingViewHolder extends RecyclerView.ViewHolder
{
    public TextView text;
    public ImageView image;

    public LeftImageWrappingViewHolder(View view)
    {
        super(view);
        text = (TextView) view.findViewById(R.id.single_value_left_image_wrapping_recycler_item_text1);
        image = (ImageView) view.findViewById(R.id.single_value_left_image_wrapping_recycler_item_imageView);
    }
}
