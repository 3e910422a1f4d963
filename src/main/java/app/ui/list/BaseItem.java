/*
 * Base for list row models that a RecyclerView adapter binds to recycled view holders. It turns a
 * view-type integer back into a ListItemType to build the matching holder. On bind it remembers
 * the holder, paints the row background and sends row clicks to the listener. Selection is stored
 * on the item and repainted on the remembered holder, so setSelected only shows on screen after
 * bind has run. Subclasses call super.bind and cast the holder to their own type before filling
 * their views.
 */
package app.ui.list;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.list.ListItemType;
import session.AppSession;

public abstract class BaseItem implements Item
{
    /**
     * Key given at construction; subclasses choose it, for example a label or a UUID string.
     */
    private String key;
    protected Integer backgroundColor;
    protected Listener listener;
    /**
     * Holder from the latest successful bind, null before that. setSelected and subclass setters
     * use it to update a visible row in place.
     */
    protected RecyclerView.ViewHolder holder;
    private boolean textField = false;
    /**
     * Public and writable directly, but a direct write skips the repaint that setSelected
     * performs.
     */
    public boolean selected = false;

    public BaseItem(String key, Integer backgroundColor, Listener listener)
    {
        this.key = key;

        this.listener = listener;
        this.backgroundColor = backgroundColor;
    }

    private void notifyClicked()
    {
        if(this.listener != null)
        {
            this.listener.onItemClicked(this);
        }
    }

    public static RecyclerView.ViewHolder createViewHolderForType(ViewGroup parent, int viewType)
    {
        // viewType is the ordinal returned by an item's getViewType, so indexing VALUES gives back
        // the same constant. An out-of-range value throws ArrayIndexOutOfBoundsException.
        ListItemType type = ListItemType.VALUES[viewType];

        switch (type)
        {
            case APPOINTMENT_ITEM:
                return AppointmentListItem.createViewHolder(parent);
            case LIST_ITEM:
                return NameValueItem.createViewHolder(parent);
            case HEADER_ITEM:
                return HeaderItem.createViewHolder(parent);
            case SINGLEVALUE_ITEM:
                return SingleValueListItem.createViewHolder(parent);
            case SINGLEPHOTO_AND_TITLE_ITEM:
                return SinglePhotoAndTitleListItem.createViewHolder(parent);
            case SEGMENTEDBUTTON_ITEM:
                return SegmentedButtonListItem.createViewHolder(parent);
            case SEGMENTEDBUTTONV2_ITEM:
                return SegmentedButtonV2ListItem.createViewHolder(parent);
            case REAL_BUTTONS_ITEM:
                return RealButtonsItem.createViewHolder(parent);
            case SINGLE_TEXTFIELD_AND_LABEL_ITEM:
                return SingleTextFieldListItem.createViewHolder(parent);
            case DUAL_LINE_ITEM:
                return DualLineItem.createViewHolder(parent);
            case VEHICLE_LIST_ITEM:
                return VehicleListItem.createViewHolder(parent);
            case DASHBOARD_HEADER_ITEM:
                return HeaderListItem.createViewHolder(parent);
            case DASHBOARD_APPOINTMENT_ITEM:
                return DashboardAppointmentListItem.createViewHolder(parent);
            case DASHBOARD_DUAL_LINE_ITEM:
                return DualLineListItem.createViewHolder(parent);
            case DASHBOARD_SINGLEVALUE_ITEM:
                return DashboardSingleValueItem.createViewHolder(parent);
            case DASHBOARD_SINGLEVALUE_LEFT_IMAGE_WRAPPING_ITEM:
                return DashboardLeftImageWrappingItem.createViewHolder(parent);
            case DASHBOARD_TEST_ICON:
                return DashboardTestIconItem.createViewHolder(parent);
            default:
                return null;
        }
    }

    private void applyBackground(RecyclerView.ViewHolder holder)
    {
        if (holder == null)
            return;

        ColorDrawable background = null;
        if (this.backgroundColor != null)
        {
            background = new ColorDrawable(this.backgroundColor);
        }

        holder.itemView.setBackground(background);

        // Selection wins over the item color. Example: with backgroundColor null, an unselected
        // row is painted #FFFFFF and a selected row gets the session selection color.
        int targetColor;

        if(selected)
        {
            targetColor = AppSession.getInstance().getSelectionColor();
        }
        else
        {
            targetColor = this.backgroundColor == null ? Color.parseColor("#FFFFFF") : this.backgroundColor;
        }

        holder.itemView.setBackgroundColor(targetColor);
    }

    public String getKey()
    {
        return this.key;
    }

    public View getView()
    {
        if(this.holder != null)
        {
            return this.holder.itemView;
        }

        return null;
    }

    public void unbind()
    {
    }

    public void bind(RecyclerView.ViewHolder holder)
    {
        // A null holder leaves the previously remembered holder and its click listener as they
        // were.
        if(holder == null)
            return;

        this.holder = holder;

        this.applyBackground(holder);

        // The click listener is replaced on every bind, so a recycled view reports clicks to
        // whichever item bound it last.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BaseItem.this.notifyClicked();
            }
        });
    }

    public void markAsTextField()
    {
        this.textField = true;
    }

    public String getLabel()
    {
        return null;
    }

    public void setSelected(boolean selected)
    {
        // Repaints only on a real change and only while bound; otherwise the state is applied at
        // the next bind.
        boolean isChanged = this.selected != selected;

        this.selected = selected;

        if(isChanged && this.holder != null)
        {
            this.applyBackground(this.holder);
        }
    }

    /**
     * Default for all items; DashboardTestIconItem overrides it to return true.
     */
    public boolean isSelectable()
    {
        return false;
    }

    public boolean isTextField()
    {
        return textField;
    }

}
