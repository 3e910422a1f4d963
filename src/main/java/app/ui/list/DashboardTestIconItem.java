/*
 * Selectable dashboard tile pairing an image with a text label, inflated into a
 * TestIconViewHolder. The item color tints the image as well as the row. The image content comes
 * from the exterior image of the inherited state's imageBinder.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.DashboardItemType;
import app.list.ListItemType;

public class DashboardTestIconItem extends DashboardListItem
{
    private String text;


    public DashboardTestIconItem(DashboardItemType type, String text,String key, Integer backgroundColor, Item.Listener listener)
    {
        super(type,key, backgroundColor, listener);
        this.text = text;
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_icon_bottom_label_recycler_item, parent, false);
        return new TestIconViewHolder(view);
    }

    public int getViewType()
    {
        return ListItemType.DASHBOARD_TEST_ICON.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        TestIconViewHolder holder = (TestIconViewHolder) h;
        if (holder == null)
            return;

        holder.text.setText(this.text);

        // With a null color the image keeps its current background, which on a recycled holder may
        // have been set by another item.
        if(backgroundColor != null)
        {
            holder.image.setBackgroundColor(backgroundColor);
        }

        // The image is filled only when a binder exists; otherwise the image view is left
        // unchanged.
        if (this.getState().imageBinder != null)
            this.getState().imageBinder.applyExteriorImage(holder.image);

    }

    /**
     * Overrides the BaseItem default of false, so this tile reports itself as selectable.
     */
    public boolean isSelectable()
    {
        return true;
    }

}
