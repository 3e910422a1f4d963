/*
 * A one-line footer row with an empty key. getView2 ignores the passed view and inflates a new
 * footer layout on every call, so a footer row is never reused.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

public class FooterItem implements ListItem {
	private String key;
	public String text;
	public FooterItem(String text) {
		this.text = text;
		key = "";
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getViewType() {
		return ListItemType.FOOTER_ITEM.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View modalView) {
		View view = inflater.inflate(R.layout.footer_list_item, null);
		
		TextView textView = (TextView)view.findViewById(R.id.footer_list_item_text1);
		textView.setText(text);
		return view;
	}

}
