/*
 * Section header for dashboard lists: it keeps one title string and writes it into a
 * HeaderViewHolder on each bind, with the DASHBOARD_HEADER_ITEM view type linking it to the header
 * layout factory.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.DashboardItemType;
import app.list.ListItemType;
import app.util.StringUtils;

public class HeaderListItem extends DashboardListItem {

    private String title;

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header_list_item, viewGroup, false);
        HeaderViewHolder hvh = new HeaderViewHolder(itemView);
        return hvh;
    }

    public HeaderListItem(DashboardItemType event, String title) {
        // Short form for plain headers: no id, no background color and no listener.
        this(event, title, null, null, null);
    }

    public HeaderListItem(DashboardItemType event, String title, String id, Integer backgroundColor, Listener listener) {
        super(event, id, backgroundColor, listener);
        // A null or empty title is stored as "", so bind never sets null text.
        this.title = (StringUtils.isEmpty(title)) ? "" : title;
    }

    @Override
    public int getViewType() { return ListItemType.DASHBOARD_HEADER_ITEM.ordinal(); }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        super.bind(holder);

        HeaderViewHolder svh = (HeaderViewHolder)holder;

        if (svh==null) return;

        svh.titleText.setText(title);
    }
}
