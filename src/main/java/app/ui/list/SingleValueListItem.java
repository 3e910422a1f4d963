/*
 * Row showing one text value: the value is kept non-null, bind writes it in black into a
 * SingleValueViewHolder, and setValue updates both the stored value and, when a holder is present,
 * the visible text without rebinding.
 */
package app.ui.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;
import app.util.StringUtils;

public class SingleValueListItem extends BaseItem {
    private String value;

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_value_recycler_item, viewGroup, false);
        SingleValueViewHolder lvh = new SingleValueViewHolder(itemView);
        return lvh;
    }

    public SingleValueListItem(String tinyMessage, String id) {
        // Short form with no background color and no listener.
        this(tinyMessage, id, null, null);
    }

    public SingleValueListItem(String tinyMessage, String id, Integer backgroundColor, Listener listener) {
        super(id, backgroundColor, listener);
        value = (StringUtils.isEmpty(tinyMessage)) ? "" : tinyMessage;
    }

    @Override
    public int getViewType() { return ListItemType.SINGLEVALUE_ITEM.ordinal(); }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        super.bind(holder);

        SingleValueViewHolder svh = (SingleValueViewHolder)holder;

        if (svh==null) return;

        svh.valueText.setText(value);
        svh.valueText.setTextColor(Color.parseColor("#000000"));
    }

    public void setValue(String value) {
        // A null or empty value is stored as "", matching the constructor.
        if (StringUtils.isEmpty(value)) value = "";
        this.value = value;

        SingleValueViewHolder svh = (SingleValueViewHolder)this.holder;

        // Also checks the text view, since the id lookup can leave it null.
        if (svh != null && svh.valueText != null) {
            svh.valueText.setText(value);
        }
    }
}
