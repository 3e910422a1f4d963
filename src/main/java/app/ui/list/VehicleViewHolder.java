/*
 * Holds the seven TextViews of vehicle_search_list_item, one per vehicle field. They are found
 * once at creation, so VehicleListItem.bind only sets text and visibility. Each field matches the
 * view id with the same suffix, for example regValue and the regvalue id.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class VehicleViewHolder extends RecyclerView.ViewHolder
{

    public TextView vehicleValue;
    public TextView bodyValue;
    public TextView regValue;
    public TextView statusValue;
    public TextView stockValue;
    public TextView vinValue;
    /**
     * VehicleListItem changes the visibility of this view only; the other six only receive text.
     */
    public TextView stockListInfoValue;

    public VehicleViewHolder(View view)
    {
        super(view);

        this.vehicleValue = view.findViewById(R.id.vehicle_search_listview_vehiclevalue);
        this.bodyValue = view.findViewById(R.id.vehicle_search_listview_bodyvalue);
        this.regValue = view.findViewById(R.id.vehicle_search_listview_regvalue);
        this.statusValue = view.findViewById(R.id.vehicle_search_listview_statusvalue);
        this.stockValue = view.findViewById(R.id.vehicle_search_listview_stockvalue);
        this.vinValue = view.findViewById(R.id.vehicle_search_listview_vinvalue);
        this.stockListInfoValue = view.findViewById(R.id.vehicle_search_listview_stocklistinfovalue);


    }

}
