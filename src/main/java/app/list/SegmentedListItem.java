/*
 * Shows a title above a segmented group of selectable options, where selectedIndex is the chosen
 * option or -1 for none. Each option button gets the id 1000 plus its index, and a click maps the
 * id back to the index, updates the checked states and reports the new index, or -1 when a
 * selection is cleared, to the ItemActionListener. getView2 rebuilds all option buttons from
 * options and selectedIndex on every call.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.pelsabex.autocheck.ui.segmented.DeselectableRadioButton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

public class SegmentedListItem implements ListItem {
	public boolean highlighted = false;
	private String title;
	private ItemActionListener listener;
	private List<String> options;
	LinearLayout container;
	private List<RadioButton> buttons;
	private int selectedIndex;
	private TextView titleView;
	View itemView;
	SegmentedGroup segmentedGroup;
	private String key;

	
	/**
	 * A selected value at or past the end becomes -1; a negative value is kept as given, so no
	 * button starts checked.
	 */
	public SegmentedListItem(String t, List<String> radioButtonLabels, int selected, String k, ItemActionListener act) {
		key = k;
		listener = act;
		title = t;
		if (radioButtonLabels == null) {
			options = new LinkedList<String>();
			selectedIndex = -1;
		} else {
			options = radioButtonLabels;
			if (selected < radioButtonLabels.size()) {
				selectedIndex = selected;
			} else {
				selectedIndex = -1;
			}
		}
		buttons = new ArrayList<RadioButton>();
	}
	
	/**
	 * Empty labels are shown as "unknown"; buildOptions passes "" for empty labels, so those end
	 * up here.
	 */
	private void addOption(LayoutInflater inflater, SegmentedGroup layout, String button, int buttonId, boolean isChecked) {
		DeselectableRadioButton buttonView = (DeselectableRadioButton) inflater.inflate(R.layout.deselect_radio_button_item, null);
		buttonView.setText(StringUtils.isEmpty(button) ? "unknown" : button);
		buttonView.setId(buttonId);
		buttonView.setChecked(isChecked);
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				try {
					RadioButton btn = (RadioButton) vw;
					// Subtracts the 1000 base added in buildOptions to recover the index; any
					// exception is ignored, so a bad click changes nothing.
					selectOption(btn.getId() - 1000);
				}
				catch (Exception exc) {
				}
			}
		});
		layout.addView(buttonView);
		buttons.add(buttonView);
	}
	
	// clicking the selected option again clears the selection
	private void selectOption(int buttonIndex) {
		// Example: with option 2 selected, clicking 2 unchecks every button and sets -1; clicking
		// 1 instead checks only button 1 and sets 1.
		if (selectedIndex >= 0 && selectedIndex == buttonIndex) {
			for(int i = 0; i < buttons.size(); i++) {
				buttons.get(i).setChecked(false);
			}
			selectedIndex = -1;
		} else {
			for(int i = 0; i < buttons.size(); i++) {
				buttons.get(i).setChecked(i == buttonIndex);
			}
			selectedIndex = buttonIndex;
		}
		// The listener is told in both cases, so it receives -1 when the user clears the
		// selection.
		notifySelection();
	}

	private void notifySelection() {
		if (listener != null) {
			listener.onItemAction(selectedIndex, this);
		}
	}


	@Override
	public String getKey() {
		return key;
	}
	

	@Override
	public int getViewType() {
		return ListItemType.SEGMENTEDBUTTON_AND_TITLE_ITEM.ordinal();
	}

	@Override
	public View getView2(LayoutInflater inflater, View view) {

		if (view == null)
			itemView = inflater.inflate(R.layout.segmentedbutton_title_list_item, null);
		else
			itemView = view;
		
		container = (LinearLayout) itemView.findViewById(R.id.segmented_button_title_list_item_layout);
		segmentedGroup = (SegmentedGroup) itemView.findViewById(R.id.segmented_button_title_segmentedgroup);
		titleView = (TextView) itemView.findViewById(R.id.segmented_button_title_list_item_text1);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		buildOptions(inflater);
		itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return itemView;
	}

	public void buildOptions(LayoutInflater inflater) {
		try {
			// The old views and the buttons list are both reset, so selectOption only touches
			// buttons from this build.
			segmentedGroup.removeAllViews();
			buttons = new ArrayList<RadioButton>();
			int buttonIndex = 0;
			for (String optionLabel: options) {
				int buttonId = 1000 + buttonIndex;
				addOption(inflater, segmentedGroup, StringUtils.isEmpty(optionLabel) ? "" : optionLabel, buttonId, selectedIndex == buttonIndex);
				buttonIndex++;
			}
			// Called once every button has been added to the group.
			segmentedGroup.updateBackground();
		} catch (Exception exc) {
			ErrorNotifier.showError(exc);
		}
	}
}
