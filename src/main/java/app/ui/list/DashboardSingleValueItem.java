/*
 * Dashboard row holding one line of text, inflated from dashboard_single_value_recycler_item into
 * a SingleValueViewHolder2. The other constructor arguments go to DashboardListItem. bind lets
 * BaseItem set the background and click handling before writing the text.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.DashboardItemType;
import app.list.ListItemType;

public class DashboardSingleValueItem extends DashboardListItem
{

    private String text;

    public DashboardSingleValueItem(DashboardItemType type, String text, String key, Integer backgroundColor, Listener listener)
    {
        super(type,key, backgroundColor, listener);
        this.text = text;
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_single_value_recycler_item, parent, false);
        return new SingleValueViewHolder2(view);
    }

    public int getViewType()
    {
        return ListItemType.DASHBOARD_SINGLEVALUE_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        // The cast matches the holder BaseItem builds for DASHBOARD_SINGLEVALUE_ITEM, the type
        // getViewType returns.
        SingleValueViewHolder2 holder = (SingleValueViewHolder2) h;
        if (holder == null)
            return;

        holder.text.setText(this.text);
    }

}
