/*
 * Renders a row with a column of names on the left and a column of values on the right, one
 * TextView per array entry. A fresh view is inflated on every bind and the passed-in view is
 * ignored, so the columns start empty each time rather than gaining duplicate entries on reuse.
 */
package app.list;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

/**
 * Looks like this
 * Item    Item
 * Item    Item
 */
public class NameValueArrayListItem implements ListItem {

    public String[] names;
    public String[] values;
    public boolean highlighted = false;
    private String key;

    public NameValueArrayListItem( String[] names, String[] values, String key)
    {
        super();
        this.names = names;
        this.values = values;
        this.key = key;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getViewType() {
        return ListItemType.NAME_VALUE_ARRAY_ITEM.ordinal();
    }


    @Override
    public View getView2( LayoutInflater inflater, View v) {
        v = inflater.inflate(R.layout.name_value_array_list_item, null);

        LinearLayout nameLayout = (LinearLayout) (v.findViewById(R.id.name_value_array_list_name));
        LinearLayout valueLayout = (LinearLayout) (v.findViewById(R.id.name_value_array_list_value));

        // Names and values are laid out independently, so arrays of different lengths give columns
        // of different heights, and a null array throws here.
        for( String name : names ) {
            TextView t = new TextView(v.getContext());
            t.setText(name);
            t.setTextColor(Color.BLACK);
            nameLayout.addView(t);
        }
        for (String value : values) {
            TextView t = new TextView(v.getContext());
            t.setText(value);
            t.setTextColor(Color.BLACK);
            // Values are right-aligned within their column.
            t.setGravity( Gravity.RIGHT );
            valueLayout.addView(t);
        }

        v.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
        return v;
    }
}
