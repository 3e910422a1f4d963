/*
 * Shows a single row of equal-width buttons built from a label list and reports a click as that
 * label's index to an ItemActionListener. Empty labels become blank spacers that still take a slot
 * and an index; getView2 must run before buildButtons, because it sets itemView and container.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

public class RealButtonsListItem implements ListItem {
	public boolean highlighted = false;
	
	private ItemActionListener listener;
	LinearLayout container;
	View itemView;
	private String key;
	private List<String> labels;
	private LinearLayout currentRow;
	/**
	 * Optional background colour per button index; an index with no entry keeps the default button
	 * look.
	 */
	private HashMap<Integer, Integer> buttonColors;
	
	public RealButtonsListItem(List<String> buttonLabels, String k, ItemActionListener act) {
		key = k;
		listener = act;
		// A null label list becomes an empty list, so the row is built with no buttons.
		labels = buttonLabels == null ? new LinkedList<String>() : buttonLabels;
		buttonColors = new HashMap<Integer, Integer>();
	}
	
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
    public int getViewType() {
        return ListItemType.REAL_BUTTONS_ITEM.ordinal();
    }
	
	protected void onButtonClick(Object value) {
		// The value is the tag set in buildButtons. Indexes count spacers too: for labels "A", "",
		// "B", clicking B reports 2.
		int idx = (Integer)value;
	    if (listener != null) {
	    	listener.onItemAction(idx, this);
	    }
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View view) {
		
		if (view == null)
			itemView = inflater.inflate(R.layout.real_buttons_list_item, null);
		else
			itemView = view;

		container = (LinearLayout) itemView.findViewById(R.id.real_buttons_list_item_layout);
		buildButtons();
		itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
		return itemView;
	}

	public void buildButtons() {
		try {
			// Clearing first keeps a rebuild on a reused view from adding a second set of cells.
			container.removeAllViews();
			int buttonIndex = 0;
			// Width 0 with weight 1 gives every cell an equal share of the row; the height is a
			// fixed 150 pixels.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 150, 1);
			LinearLayout row = new LinearLayout(itemView.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			container.addView(row, layoutRow);
			currentRow = row;
			// All cells go into the single row, so many labels make narrower cells rather than new
			// rows.
			for (String label : labels) {
				if (StringUtils.isEmpty(label)) {
					TextView txt = new TextView(itemView.getContext());
					txt.setText("");
					txt.setLayoutParams(layoutParams);
					row.addView(txt);
				} else {
					Button btn = new Button(itemView.getContext());
					btn.setText(label);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View vw) {
							onButtonClick(vw.getTag());
						}
					});
					btn.setTag(buttonIndex);
					btn.setLayoutParams(layoutParams);
					if (buttonColors.containsKey(new Integer(buttonIndex)))
						btn.setBackgroundColor(new Integer(buttonColors.get(new Integer(buttonIndex))));
					row.addView(btn);
				}
				buttonIndex++;
			}
		} catch(Exception exc) {
			ErrorNotifier.showError(exc);
		}
	}
}
