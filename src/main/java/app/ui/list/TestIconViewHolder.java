/*
 * Holds the image and label views of test_icon_bottom_label_recycler_item, looked up once at
 * creation. DashboardTestIconItem.bind uses them to set color, image and text.
 */
package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class TestIconViewHolder extends RecyclerView.ViewHolder
{

    public ImageView image;
    public TextView text;

    public TestIconViewHolder(View view)
    {
        super(view);

        this.image = (ImageView) view.findViewById(R.id.test_icon_bottom_label_recycler_item_imageView);
        this.text = (TextView) view.findViewById(R.id.test_icon_bottom_label_recycler_item_text1);
    }

}
