/*
 * A header row like the plain header, using a right-aligned layout with the same grey background
 * and an empty key; getView2 inflates a fresh view on each call.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

public class HeaderRightAlignItem implements ListItem {
	private String key;
	public String text;
	public HeaderRightAlignItem(String text) {
		this.text = text;
		key = "";
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getViewType() {
		// Shares HEADER_ITEM with HeaderItem; since neither reuses the passed view, sharing the
		// type does not mix the two layouts.
		return ListItemType.HEADER_ITEM.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View modalView) {
		View view = inflater.inflate(R.layout.header_right_align_list_item, null);
		
		view.setBackgroundColor(Color.LTGRAY);
		TextView textView = (TextView)view.findViewById(R.id.header_list_item_text1);
		textView.setText(text);
		return view;
	}

}
