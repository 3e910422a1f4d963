/*
 * Dashboard row showing one text and an optional image, built from the
 * single_value_left_image_wrapping layout. The image comes from the imageBinder in the inherited
 * getState(). BaseItem picks createViewHolder for the type that getViewType reports.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.DashboardItemType;
import app.list.ListItemType;

public class DashboardLeftImageWrappingItem extends DashboardListItem
{
    private String text;

    public DashboardLeftImageWrappingItem(DashboardItemType type, String text, String key, Integer backgroundColor, Listener listener)
    {
        super(type,key, backgroundColor, listener);
        this.text = text;
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_value_left_image_wrapping_recycler_item, parent, false);
        return new LeftImageWrappingViewHolder(view);
    }

    public int getViewType()
    {
        return ListItemType.DASHBOARD_SINGLEVALUE_LEFT_IMAGE_WRAPPING_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        // super.bind already returned early on null; this check stops the view writes below.
        LeftImageWrappingViewHolder holder = (LeftImageWrappingViewHolder) h;
        if (holder == null)
            return;

        holder.text.setText(this.text);

        // INVISIBLE keeps the image's space, so text placement stays the same with or without an
        // image. It also hides an image left on a recycled holder by another item.
        if(this.getState().imageBinder == null)
        {
            holder.image.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.image.setVisibility(View.VISIBLE);
            this.getState().imageBinder.applyInteriorImage(holder.image);
        }

    }
}
