/*
 * Row pairing a main text with a secondary text, whose key is the label. The main text may be a
 * plain string or a SpannableString; a non-empty plain string takes priority. setSecondaryText
 * updates the stored value and, if the row is bound, the visible view.
 */
package app.ui.list;

import android.graphics.Color;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;
import app.util.StringUtils;

public class NameValueItem extends BaseItem
{
    public boolean highlighted = false;
    private String text;
    private String secondaryText;
    private String label;
    private SpannableString spannableText;

    public NameValueItem(String text, SpannableString spannableText, String secondaryText, String label, Integer backgroundColor, Listener listener)
    {
        // The label is passed to BaseItem as the key, so getKey returns it; getLabel is not
        // overridden here and returns BaseItem's null.
        super(label, backgroundColor, listener);

        this.text = text;
        this.spannableText = spannableText;
        this.secondaryText = secondaryText;

        this.label = label;
    }

    public NameValueItem(String text, String secondaryText, String label, Listener listener)
    {
        this(text, null, secondaryText, label, null, listener);
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_value_recycler_item, parent, false);
        return new NameValueViewHolder(view);
    }

    public int getViewType()
    {
        return ListItemType.LIST_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        NameValueViewHolder holder = (NameValueViewHolder) h;
        if (holder == null)
            return;

        // Example: text "" with a spannable set shows the spannable with its styling. Text "A"
        // shows "A" even when a spannable exists.
        if (StringUtils.isEmpty(text) && spannableText != null)
        {
            holder.text.setText(spannableText, TextView.BufferType.SPANNABLE);
        }
        else
        {
            holder.text.setText(this.text);
        }

        holder.secondaryText.setText(this.secondaryText);
        // Colors are reset to black on each bind so recycled holders carry no earlier coloring.
        holder.text.setTextColor(Color.BLACK);
        holder.secondaryText.setTextColor(Color.BLACK);
    }

    public void setSecondaryText(String secondaryText)
    {
        this.secondaryText = secondaryText;
        // The cast assumes the last bound holder came from this item's own bind, which always
        // receives a NameValueViewHolder.
        NameValueViewHolder holder = (NameValueViewHolder) this.holder;
        if (holder == null)
            return;

        // Writes straight to the view so a visible row updates without a rebind; the field keeps
        // the value for later binds.
        holder.secondaryText.setText(secondaryText);
    }
}
