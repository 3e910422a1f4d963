/*
 * Renders one list row with a leading checkbox, a left label and a right value, and keeps the
 * checkbox in step with the checked field. getView2 inflates a row view or reuses the one it is
 * given. It tags that view with this item and fills in text, column widths, colours and check
 * state. setChecked later updates the field and pushes the new state to the checkbox, but only
 * while the remembered view is still tagged with this item.
 */
package app.list;

import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import app.util.StringUtils;
import session.AppSession;

/**
 * Looks like this
 * [x] Item    value
 */
public class CheckboxListItem implements ListItem {

    public String text;
    public String value;
    public boolean checked;
    public boolean highlighted = false;
    private String key;
    /**
     * Last row view this item filled. A recycled view may since have been tagged by another item,
     * which the tag check in setChecked guards against.
     */
    View itemView;
    /**
     * Share of the row width given to the value column, from 0 to 100; null means 50.
     */
    public Integer percentage;
    public SpannableString spannableText;

    public CheckboxListItem(String text, String value, boolean checked, String key, Integer percentage ) {
        this.text = text;
        this.value = value;
        this.checked = checked;
        this.key = key;
        this.percentage = percentage;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM_LEADING_CHECKBOX.ordinal();
    }


    public void setChecked(boolean checked) {
        this.checked = checked;
        // Skips the widget update when the view has been recycled for a different item, so another
        // row's checkbox is not changed.
        if ( itemView != null && itemView.getTag(R.id.name_value_list_item_toggleButton) == this ) {
            CheckBox cb = (CheckBox) this.itemView.findViewById(R.id.name_value_list_item_toggleButton);
            if ( cb != null ) cb.setChecked(checked);
        }
    }

    @Override
    public View getView2( LayoutInflater inflater, View c) {
        if ( c == null ) {
            itemView = inflater.inflate(R.layout.name_value_checkbox_list_item, null);
        } else {
            itemView = c;
        }

        // The tag marks this item as the view's current owner and is read back by setChecked.
        itemView.setTag(R.id.name_value_list_item_toggleButton, this);
        TextView t1 = (TextView) itemView.findViewById(R.id.name_value_list_item_text1);
        TextView t2 = (TextView) itemView.findViewById(R.id.name_value_list_item_text2);
        CheckBox toggleButton = (CheckBox) itemView.findViewById(R.id.name_value_list_item_toggleButton);

        // The weights split the row. For example, percentage 30 gives the label weight 70 and the
        // value weight 30; because both widths are 0, the widths come from the weights alone.
        int myPercentage = 50;
        if (percentage != null) {
            myPercentage = percentage.intValue();
        }
        t1.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (1.0f * (100 - myPercentage))));
        t2.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (1.0f * (myPercentage))));
        t1.setGravity(Gravity.START);
        t2.setGravity(Gravity.END);
        // The spannable text is shown only when the plain text is empty; any non-empty text wins.
        if (StringUtils.isEmpty(this.text) && this.spannableText!=null) {
            t1.setText(this.spannableText, TextView.BufferType.SPANNABLE);
        } else {
            t1.setText(text);
        }

        t2.setText(value);
        t2.setTextColor(Color.BLACK);
        t1.setTextColor(Color.BLACK);

        toggleButton.setChecked( checked );
        itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
        return itemView;
    }

}
