/*
 * Shows three lines of text in one row and paints its background in the session's highlight colour
 * or white, depending on the highlighted flag. getView2 inflates only when no row is recycled,
 * then sets all three texts and their colours on every bind.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class DualLineItem implements ListItem {
	public String line1;
	public String line2;
	public String line3;
	public boolean highlighted = false;
	private String key;
	
	public DualLineItem(CharSequence charSequence, String line2, String key, String line3) {
		// toString is called on the first argument, so a null CharSequence throws here; the String
		// constructor stores null as it is.
		line1 = charSequence.toString();
		this.line2 = line2;
		this.line3 = line3;
		this.key = key;
	}
	
	public DualLineItem(String text1, String text2, String key, String line3) {
		line1 = text1;
		line2 = text2;
		this.line3 = line3;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public View getView2(LayoutInflater inflater, View convertView) {
		
		// Set the view and the text displayed on the list item
		if (convertView == null) {
			// Inflated with no parent; a reused row keeps its old texts until the lines below
			// overwrite them.
			convertView = inflater.inflate(R.layout.dual_line_list_item, null);
		}
		TextView textview1 = (TextView) convertView.findViewById(R.id.dual_line_list_item_text1);
		TextView textview2 = (TextView) convertView.findViewById(R.id.dual_line_list_item_text2);
		TextView textview3 = (TextView) convertView.findViewById(R.id.dual_line_list_item_text3);
		textview1.setText(line1);
		textview2.setText(line2);
		textview3.setText(line3);

		// Set background color based on being selected or not.
		textview2.setTextColor(Color.BLACK);
		textview1.setTextColor(Color.BLACK);
		textview3.setTextColor(Color.BLACK);
		convertView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return convertView;
	}
	
	@Override
	public int getViewType() {
		// The ordinal of its ListItemType constant is used as the view-type number.
		return ListItemType.DUAL_LINE_ITEM.ordinal();
	}
}
