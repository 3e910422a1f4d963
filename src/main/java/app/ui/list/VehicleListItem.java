/*
 * Row describing one vehicle: make, body type, registration, status, stock number, VIN and an
 * optional stock-list note. Its key is the string form of the UUID, so items built with equal
 * UUIDs share a key. The fields are public, and changes reach the screen only when bind runs
 * again.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import java.util.UUID;

import app.list.ListItemType;
import app.util.StringUtils;

public class VehicleListItem extends BaseItem
{
    public UUID uuid;
    public String vehicleMake;
    public String bodyType;
    public String registration;
    public String status;
    public String stockNumber;
    public String vin;
    public String stockListInfo;

    public VehicleListItem(String vehicleMake,
                String bodyType,
                String registration,
                String status,
                String stockNumber,
                String vin,
                String stockListInfo,
                UUID uuid,
                Integer backgroundColor,
                Listener listener)
    {
        // uuid must be non-null; calling toString on null throws before any field is set.
        super(uuid.toString(), backgroundColor, listener);

        this.uuid = uuid;
        this.vehicleMake = vehicleMake;
        this.bodyType = bodyType;
        this.registration = registration;
        this.status = status;
        this.stockNumber = stockNumber;
        this.vin = vin;
        this.stockListInfo = stockListInfo;
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_search_list_item, parent, false);
        return new VehicleViewHolder(view);
    }

    public int getViewType()
    {
        return ListItemType.VEHICLE_LIST_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        VehicleViewHolder holder = (VehicleViewHolder) h;
        if (holder == null)
            return;


        // Each value is written on every bind, replacing whatever a recycled holder showed.
        holder.vehicleValue.setText(this.vehicleMake);
        holder.bodyValue.setText(this.bodyType);
        holder.regValue.setText(this.registration);
        holder.statusValue.setText(this.status);
        holder.stockValue.setText(this.stockNumber);
        holder.vinValue.setText(this.vin);

        // The note row is GONE when empty, so rows without a note take less height. It is set
        // VISIBLE again because a recycled holder may have hidden it. Example: "" hides the row;
        // "Reserved" shows it.
        if(StringUtils.isEmpty(this.stockListInfo))
        {
            holder.stockListInfoValue.setVisibility(View.GONE);
        }
        else
        {
            holder.stockListInfoValue.setVisibility(View.VISIBLE);
            holder.stockListInfoValue.setText(this.stockListInfo);
        }
    }
}
