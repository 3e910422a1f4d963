/*
 * Row with three text values written into a DualLineViewHolder2 from dual_line_list_item. The
 * public fields can be changed after construction, but changes reach the screen only on the next
 * bind.
 */
package app.ui.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;

public class DualLineItem extends  BaseItem
{
    public String firstText;
    public String secondText;
    public String thirdText;

    /**
     * Argument order matters: key sits between secondText and thirdText.
     */
    public DualLineItem(String firstText, String secondText, String key, String thirdText, Integer backgroundColor, Listener listener)
    {
        super(key, backgroundColor, listener);

        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dual_line_list_item, parent, false);
        return new DualLineViewHolder2(view);
    }

    public int getViewType()
    {
        return ListItemType.DUAL_LINE_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        DualLineViewHolder2 holder = (DualLineViewHolder2) h;
        if (holder == null)
            return;

        holder.firstText.setText(this.firstText);
        holder.secondText.setText(this.secondText);
        holder.thirdText.setText(this.thirdText);
        // Text is set to black on every bind, so a recycled holder never keeps colors from earlier
        // use.
        holder.firstText.setTextColor(Color.BLACK);
        holder.secondText.setTextColor(Color.BLACK);
        holder.thirdText.setTextColor(Color.BLACK);
    }
}
