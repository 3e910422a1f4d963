/*
 * A section header row with one line of text on a light grey background and an empty key. getView2
 * ignores the passed view and inflates a fresh layout on each call.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

public class HeaderItem implements ListItem {
	private String key;
	public String text;
	public HeaderItem(String text) {
		this.text = text;
		key = "";
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getViewType() {
		return ListItemType.HEADER_ITEM.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View modalView) {
		View view = inflater.inflate(R.layout.header_list_item, null);
		
		// The grey is set in code on every new view.
		view.setBackgroundColor(Color.LTGRAY);
		TextView textView = (TextView)view.findViewById(R.id.header_list_item_text1);
		textView.setText(text);
		return view;
	}

}
