/*
 * Row type for the older segmented button layout: it carries no data, only a factory that inflates
 * a SegmentedButtonViewHolder and the SEGMENTEDBUTTON_ITEM view type.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;

public class SegmentedButtonListItem extends BaseItem {

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.segmentedbutton_list_item, viewGroup, false);
        SegmentedButtonViewHolder svh = new SegmentedButtonViewHolder(itemView);
        return svh;
    }

    protected SegmentedButtonListItem() {
        // All base values are null, as in AppointmentListItem.
        super(null, null, null);
    }

    @Override
    public int getViewType() { return ListItemType.SEGMENTEDBUTTON_ITEM.ordinal(); }
}
