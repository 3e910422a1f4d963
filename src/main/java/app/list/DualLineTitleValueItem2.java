/*
 * Renders a row showing a title and a value in the dual-line layout, reusing a recycled view when
 * the adapter supplies one and inflating the layout otherwise. Text is drawn in black, and the
 * background switches to the session highlight colour when highlighted is set.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class DualLineTitleValueItem2 implements ListItem {

    public String title;
    public String value;
    public boolean highlighted = false;
    private String key;

    public DualLineTitleValueItem2( String title, String value, String key )
    {
        super();
        this.title = title;
        this.value = value;
        this.key = key;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getViewType() {
        return ListItemType.DUAL_LINE_TITLE_VALUE_ITEM.ordinal();
    }


    @Override
    public View getView2( LayoutInflater inflater, View v) {
        if ( v == null ) {
            v = inflater.inflate(R.layout.nui_dual_title_value_list_item, null);
        }

        TextView t1 = (TextView) v.findViewById(R.id.dual_line_list_item_text1);
        TextView t2 = (TextView) v.findViewById(R.id.dual_line_list_item_text2);

        t1.setText(title);

        t2.setText(value);
        t2.setTextColor(Color.BLACK);
        t1.setTextColor(Color.BLACK);
        // The background is set on every bind, so a recycled view that was highlighted for another
        // item is reset.
        v.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
        return v;
    }
}
