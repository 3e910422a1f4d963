/*
 * Shows a single row with a left and a right text column, reusing a passed view or inflating one,
 * and tints the background from AppSession when highlighted.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class DualColumnListItem implements ListItem {
	public boolean highlighted = false;
	public String leftText;
	public String rightText;
	private String key;
	
	public DualColumnListItem(String leftColumn, String rightColumn, String k) {
		leftText = leftColumn;
		rightText = rightColumn;
		key = k;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
    public int getViewType() {
        return ListItemType.DUAL_COLUMN_ITEM.ordinal();
    }

	@Override
	public View getView2(LayoutInflater inflater, View view) {

		// A reused view is assumed to be this same layout, since the text views are looked up by
		// its ids.
		if (view == null)
			view = inflater.inflate(R.layout.single_line_dual_column_list_item, null);
		TextView leftTextView = (TextView) view.findViewById(R.id.single_line_dual_column_list_item_text1);
		TextView rightTextView = (TextView) view.findViewById(R.id.single_line_dual_column_list_item_text2);
		leftTextView.setText(leftText);
		rightTextView.setText(rightText);
		leftTextView.setTextColor(Color.BLACK);
		rightTextView.setTextColor(Color.BLACK);
		view.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return view;
	}

}
