/*
 * Section header row showing one text in a HeaderViewHolder2. The one-argument constructor leaves
 * key, color and listener null. The row is then painted white by BaseItem and clicks reach no
 * listener.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;
import app.util.StringUtils;

public class HeaderItem extends BaseItem
{
    private String text;

    public HeaderItem(String text)
    {
        this(text, null, null, null);
    }

    public HeaderItem(String text, String key, Integer backgroundColor, Listener listener)
    {
        super(key, backgroundColor, listener);

        // Text that StringUtils.isEmpty reports as empty is stored as "", so bind always receives
        // a non-null string.
        this.text = StringUtils.isEmpty(text) ? "" : text;
    }

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_list_item, parent, false);
        return new HeaderViewHolder2(view);
    }

    public int getViewType()
    {
        return ListItemType.HEADER_ITEM.ordinal();
    }

    public void bind(RecyclerView.ViewHolder h)
    {
        super.bind(h);
        HeaderViewHolder2 holder = (HeaderViewHolder2) h;
        if (holder == null)
            return;

        holder.text.setText(this.text);
    }

}
