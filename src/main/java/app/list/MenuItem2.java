/*
 * A menu row showing a title and a checkbox whose state is fixed when the item is built. getView2
 * reuses a recycled row, sets the text and the box, and returns the row.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

public class MenuItem2 implements ListItem {
	private String key;
	private boolean checked;
	public String text;
	public MenuItem2(String title, String key, boolean checked) {
		this.text = title;
		this.key = key;
		this.checked = checked;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getViewType() {
		return ListItemType.MENU_ITEM.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View convertView) {
		if (convertView == null) {
			// Inflate the custom container for the list item 
			convertView = inflater.inflate(R.layout.inspection_menu_list_item, null);
		} 
		
		TextView textView = (TextView)convertView.findViewById(R.id.inspection_menu_list_item_text1);
		textView.setText(text);
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.inspection_menu_list_item_checkBox1);
		// getView2 attaches no listener, so tapping the box changes the widget but not the checked
		// field.
		checkBox.setChecked(checked);
		
		return convertView;
	}
}
