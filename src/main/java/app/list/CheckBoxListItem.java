/*
 * Shows a read-only row with a label and a toggle that reflects the checked field. getView2 reuses
 * a passed view or inflates a single-line or multiline layout, then sets the label, toggle state
 * and background; the user cannot change the toggle from this row.
 */
package app.list;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class CheckBoxListItem implements ListItem {
	public boolean highlighted = false;
	public String label;
	public boolean required = false;
	public boolean checked;
	public boolean multiline = false;
	/**
	 * These hold the widgets of the most recent getView2 call and are replaced on each call.
	 */
	View itemView;
	ToggleButton toggle;
	TextView labelView;
	private String key;
	
	public CheckBoxListItem(CharSequence fldLabel, boolean isChecked, String k, boolean requireCheck) {
		// Converts the label to a String at once, so a null fldLabel throws here.
		label = fldLabel.toString();
		checked = isChecked;
		key = k;
		required = requireCheck;
	}
	
	public CheckBoxListItem(String fldLabel, boolean isChecked, String k, boolean requireCheck) {
		label = fldLabel;
		checked = isChecked;
		key = k;
		required = requireCheck;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	

	@Override
	public int getViewType() {
		return ListItemType.CHECKBOX_ITEM.ordinal();
	}

	@Override
	public View getView2(LayoutInflater inflater, View view) {

		// A reused view keeps whichever layout it was inflated with, so changing multiline only
		// takes effect when a new view is inflated.
		if (view == null)
			itemView = inflater.inflate(multiline ? R.layout.checkbox_multiline_list_item : R.layout.checkbox_list_item, null);
		else
			itemView = view;
		
		labelView = (TextView) itemView.findViewById(R.id.checkbox_list_item_text1);
		toggle = (ToggleButton) itemView.findViewById(R.id.checkbox_list_item_toggleButton1);
		labelView.setText(label);
		toggle.setChecked(checked);
		// Disabled, so the toggle only displays checked and never changes it.
		toggle.setEnabled(false);
		labelView.setTextColor(Color.BLACK);
		
		int androidBtnCheckHoloLight = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
		
		// The highlight colour comes from the shared AppSession; unhighlighted rows are white.
		itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		
		itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return itemView;
	}
}
