/*
 * Shows one checklist entry with three texts and either a checkbox or a fail marker. All content
 * fields are private and set once by the constructor, so only highlighted can change afterwards;
 * getView2 reuses a passed view or inflates one and fills it from those fields.
 */
package app.list;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class CheckListItem2 implements ListItem {
	public boolean highlighted = false;
	private boolean checked;
	private String primaryText;
	private String secondaryText;
	private String tertiaryText;
	private String key;
	private boolean failed;
	
	/**
	 * Argument order differs from field order: the key is third and the tertiary text is fourth.
	 */
	public CheckListItem2(String primaryTxt, String secondaryTxt, String k, String tertiaryTxt, boolean isChecked, boolean isFailed) {
		primaryText = primaryTxt;
		secondaryText = secondaryTxt;
		tertiaryText = tertiaryTxt;
		checked = isChecked;
		failed = isFailed;
		key = k;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
    public int getViewType() {
        return ListItemType.CHECK_LIST_LIST_ITEM.ordinal();
    }

	@Override
	public View getView2(LayoutInflater inflater, View view) {

		if (view == null)
			view = inflater.inflate(R.layout.check_list_list_item, null);
		TextView primaryTextView = (TextView) view.findViewById(R.id.check_list_list_item_text1);
		// Secondary and tertiary texts go into the views with ids ending text3 and text4.
		TextView secondaryTextView = (TextView) view.findViewById(R.id.check_list_list_item_text3);
		TextView tertiaryTextView = (TextView) view.findViewById(R.id.check_list_list_item_text4);
		TextView failTextView = (TextView) view.findViewById(R.id.check_list_list_item_fail);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_list_list_item_checkBox1);
		// Resolves a framework drawable by name at run time rather than through a compile-time
		// constant.
		int androidBtnCheckHoloLight = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
		checkBox.setChecked(checked);
		checkBox.setButtonDrawable(androidBtnCheckHoloLight);
		primaryTextView.setText(primaryText);
		secondaryTextView.setText(secondaryText);
		tertiaryTextView.setText(tertiaryText);

		primaryTextView.setTextColor(Color.BLACK);
		secondaryTextView.setTextColor(Color.BLACK);
		tertiaryTextView.setTextColor(Color.BLACK);
		
		// Both views are set in each branch because a reused view may still show the other state;
		// INVISIBLE keeps the hidden view's space so the row does not shift.
		if (failed) {
			checkBox.setVisibility(View.INVISIBLE);
			failTextView.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.VISIBLE);
			failTextView.setVisibility(View.INVISIBLE);
		}
		view.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return view;
	}
}
