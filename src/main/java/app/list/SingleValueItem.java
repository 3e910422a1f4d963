/*
 * A single-line text row with an optional background colour and a large-text layout option. The
 * String constructors chain down to the four-argument one; the CharSequence constructor sets only
 * the text and key. getView2 picks the layout from largeText and reuses a passed view only if its
 * tag names that same layout. It then sets the text and the background, and toString returns the
 * text.
 */
package app.list;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class SingleValueItem implements ListItem {
	public boolean highlighted = false;
	private String key;
	public String text;
	private boolean largeText = false;
	private Integer backgroundColor = null;
	private Integer accentColor = null;
	

	/**
	 * toString is called on the argument, so a null CharSequence throws here.
	 */
	public SingleValueItem(CharSequence charSequence, String key) {
		text = charSequence.toString();
		this.key = key;
	}
	
	public SingleValueItem(String text, String key) {
		this(text, key, null);
	}
	
	public SingleValueItem(String text, String key, Integer backgroundColor) {
		this(text, key, backgroundColor, false);
	}
	
	public SingleValueItem(String text, String key, Integer backgroundColor, boolean largeText){
		this.text = text;
		this.key = key;
		this.backgroundColor = backgroundColor;
		this.largeText = largeText;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public View getView2(LayoutInflater inflater, View convertView) {
		View itemView;
		
		// Set the view and the text displayed on the list item
		int layout = largeText ? R.layout.single_value_list_item_large_text : R.layout.single_value_list_item;
		// The tag key is the text view's id and its value is the boxed layout id. An untagged view
		// gives null, which never equals a layout id, so such a view is replaced.
		if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag(R.id.single_value_list_item_text1))) {

			// Both layouts report SINGLEVALUE_ITEM, so a supplied convertView is used only when it
			// was inflated from the layout that largeText picks.
			itemView = inflater.inflate(layout, null);
			// Records the layout so the check above can read it on later binds.
			itemView.setTag(R.id.single_value_list_item_text1, layout);
		} else {
			itemView = convertView;
		}
		TextView textview = (TextView) itemView.findViewById(R.id.single_value_list_item_text1);
		textview.setText(text);

		// Set background color based on being selected or not.
		textview.setTextColor(Color.BLACK);
		// A null colour clears any drawable a reused view still carries.
		if( backgroundColor != null ) {
			itemView.setBackground(new ColorDrawable(backgroundColor));
		} else {
			itemView.setBackground(null);
		}
		// This replaces the background set just above. A highlighted row takes the session colour;
		// otherwise the row takes the custom colour, or white if there is none. For example, a red
		// item that is not highlighted stays red.
		itemView.setBackgroundColor(highlighted ? 
				AppSession.getInstance().getHighlightColor() : backgroundColor == null ? Color.parseColor("#FFFFFF") : backgroundColor);
		return itemView;
	}

	@Override
	public int getViewType() {
		return ListItemType.SINGLEVALUE_ITEM.ordinal();
	}
	
	@Override
	public String toString() {
		return text;
	}
}
