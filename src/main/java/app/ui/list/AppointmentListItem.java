/*
 * Describes an appointment row type: a static factory inflates the appointment layout into an
 * AppointmentViewHolder, and getViewType reports the APPOINTMENT_ITEM ordinal so that view type
 * leads to this factory.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;

public class AppointmentListItem extends BaseItem {

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        // Passing the parent with attach set to false gives the row the parent's layout params
        // while leaving the RecyclerView to add it.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.appointment_recycler_item, viewGroup, false);
        AppointmentViewHolder lvh = new AppointmentViewHolder(itemView);
        return lvh;
    }

    /**
     * Takes no data; id, background color and listener all go to the base as null.
     */
    protected AppointmentListItem() {
        super(null, null, null);
    }

    @Override
    public int getViewType() { return ListItemType.APPOINTMENT_ITEM.ordinal(); }
}
