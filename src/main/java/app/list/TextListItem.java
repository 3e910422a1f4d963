/*
 * Renders a name/value row whose two columns share the row width by percentage, reusing a recycled
 * view when given one. The label shows the plain text, or the spannable text when the plain text
 * is empty. Colours are fixed to black, and the background reflects highlighted on each bind.
 */
package app.list;

import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import app.util.StringUtils;
import session.AppSession;

/**
 * Looks like this
 * Item    value
 */
public class TextListItem implements ListItem {

    public String text;
    public String value;
    public boolean highlighted = false;
    private String key;
    public Integer percentage;
    public SpannableString spannableText;

    /**
     * Leaves text null, so getView2 shows the spannable text.
     */
    public TextListItem( SpannableString st, String value, String key) {
      super();
      this.spannableText = st;
      this.value = value;
      this.key = key;
    }

    /**
     * Stores the text as a plain string, so any styling is dropped; a null text throws.
     */
    public TextListItem(CharSequence text, String value, String key) {
            super();
            this.text = text.toString();
            this.value = value;
            this.key = key;
        }

    public TextListItem(String text, String value, String key) {
      // Passes a null percentage, which gives an even 50/50 split.
      this(text, value, key, null);
    }

    public TextListItem(String text, String value, String key, Integer percentage )
    {
        super();
        this.text = text;
        this.value = value;
        this.key = key;
        this.percentage = percentage;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }


    @Override
    public View getView2( LayoutInflater inflater, View c) {
        if ( c == null ) {
            c = inflater.inflate(R.layout.name_value_list_item, null);
        }

        TextView t1 = (TextView) c.findViewById(R.id.name_value_list_item_text1);
        TextView t2 = (TextView) c.findViewById(R.id.name_value_list_item_text2);
        // With percentage 25, the label gets weight 75 and the value weight 25; a value outside 0
        // to 100 gives one column a negative weight.
        int myPercentage = 50;
        if (percentage != null) {
            myPercentage = percentage.intValue();
        }
        t1.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, (1.0f * (100 - myPercentage))));
        t2.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, (1.0f * (myPercentage))));
        t1.setGravity(Gravity.START);
        t2.setGravity(Gravity.END);
        // Same rule as the checkbox row: non-empty plain text always wins over the spannable text.
        if (StringUtils.isEmpty(this.text) && this.spannableText!=null) {
            t1.setText(this.spannableText, TextView.BufferType.SPANNABLE);
        } else {
            t1.setText(text);
        }
        t2.setText(value);
        t2.setTextColor(Color.BLACK);
        t1.setTextColor(Color.BLACK);
        c.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
        return c;
    }

}
