/*
 * Dashboard row for an appointment: the item keeps its texts, highlight flag and placeholder image
 * as fields and copies them into an AppointmentViewHolder on each bind. The constructor sets
 * title, subtitle, two extra texts, footer and badge and hands event, id, color and listener to
 * DashboardListItem; other fields are public or set through setters. The status image comes from
 * the image binder in the inherited state when one is present, else from placeholderResource.
 */
package app.ui.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.DashboardItemType;
import app.list.ListItemType;
import app.util.StringUtils;

import java.util.UUID;

public class DashboardAppointmentListItem extends DashboardListItem {

    public String titleText;
    public String subtitleText;
    public String extraText1;
    public String extraText2;
    public String extraText3;
    public String footerText;
    public Integer badge;
    public Boolean highlighted = false;
    public boolean selected = false;
    public UUID appointmentId;
    public UUID referenceId;
    /**
     * Drawable resource id shown in the status image while no image binder is set; it stays 0
     * until setPlaceholderResource is called.
     */
    public int placeholderResource;

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_appointment_recycler_item, viewGroup, false);
        AppointmentViewHolder lvh = new AppointmentViewHolder(itemView);
        return lvh;
    }

    public DashboardAppointmentListItem(DashboardItemType event, String title, String subTitle, String extraText1, String extraText2, String footerText, Integer badge, String id, Integer backgroundColor, Listener listener) {
        super(event, id, backgroundColor, listener);

        this.titleText = title;
        this.subtitleText = subTitle;
        this.extraText1 = extraText1;
        this.extraText2 = extraText2;
        this.footerText = footerText;
        this.badge = badge;
    }

    @Override
    public int getViewType() { return ListItemType.DASHBOARD_APPOINTMENT_ITEM.ordinal(); }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        super.bind(holder);

        AppointmentViewHolder avh = (AppointmentViewHolder)holder;

        if (avh==null) return;

        avh.titleText.setText(titleText);
        avh.subtitleText.setText(subtitleText);
        avh.footerText.setText(footerText);

        // Each extra text is shown only when non-empty and hidden with GONE otherwise; both
        // branches set visibility because a recycled holder may still carry the state of another
        // item.
        if (StringUtils.isEmpty(extraText1)) {
            avh.extraText1.setVisibility(View.GONE);
        }
        else {
            avh.extraText1.setVisibility(View.VISIBLE);
            avh.extraText1.setText(extraText1);
        }

        if (StringUtils.isEmpty(extraText2)) {
            avh.extraText2.setVisibility(View.GONE);
        }
        else {
            avh.extraText2.setVisibility(View.VISIBLE);
            avh.extraText2.setText(extraText2);
        }

        if (StringUtils.isEmpty(extraText3)) {
            avh.extraText3.setVisibility(View.GONE);
        }
        else {
            avh.extraText3.setVisibility(View.VISIBLE);
            avh.extraText3.setText(extraText3);
        }

        // highlighted is unboxed here; true gives the fixed tint #F3C0C0, otherwise the row is
        // reset to white.
        avh.itemView.setBackgroundColor(Color.parseColor((highlighted) ? "#F3C0C0": "#FFFFFF"));

        // The placeholder is used only when the state holds no image binder; once setImageLoader
        // supplies one, it draws into the status image instead.
        if (getState().imageBinder==null) {
            avh.statusImage.setImageResource(placeholderResource);
        }
        else {
            getState().imageBinder.applyInteriorImage(avh.statusImage);
        }
    }

    public void setPlaceholderResource(int placeholderResource) {
        this.placeholderResource = placeholderResource;
    }

    public void setReferenceId(UUID referenceId) {
        this.referenceId = referenceId;
    }
}
