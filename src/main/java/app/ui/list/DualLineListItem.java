/*
 * Dashboard row showing two lines of text: the constructor keeps both strings and passes event,
 * id, color and listener up, and bind copies them into a DualLineViewHolder after the base binding
 * runs.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.DashboardItemType;
import app.list.ListItemType;

public class DualLineListItem extends DashboardListItem {
    private String firstText;
    private String secondText;

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dual_line_recycler_item, viewGroup, false);
        DualLineViewHolder lvh = new DualLineViewHolder(itemView);
        return lvh;
    }

    public DualLineListItem(DashboardItemType event, String text1, String text2, String id, Integer backgroundColor, Listener listener) {
        super(event, id, backgroundColor, listener);

        firstText = text1;
        secondText = text2;
    }

    @Override
    public int getViewType() { return ListItemType.DASHBOARD_DUAL_LINE_ITEM.ordinal(); }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        super.bind(holder);

        DualLineViewHolder dlvh = (DualLineViewHolder)holder;

        // A null holder stops here, after the base class has already been given it.
        if (dlvh==null) return;

        // Null strings are passed through as they are, unlike HeaderListItem, which maps them to
        // an empty title.
        dlvh.firstText.setText(firstText);
        dlvh.secondText.setText(secondText);
    }
}
