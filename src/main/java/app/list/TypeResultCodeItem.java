/*
 * Binds a list of result codes to up to five toggle buttons in one row and tracks the selected
 * code by its id. getView2 ties the row's buttons to this item, shows one button per code and
 * checks the one matching selectedId; updating is set during this, so binding neither moves
 * previousId nor tells any listener. A user's check goes through select, which clears the other
 * buttons, tints the chosen one, keeps the prior id in previousId and notifies each
 * ResultCodeListener. restoreSelection reverts to previousId and uses the button fields, so
 * getView2 must have run before it.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.TypeResultCode;

import app.util.AppException;
import app.util.ErrorNotifier;
import session.AppSession;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class TypeResultCodeItem implements ListItem {

	/**
	 * Only the first five entries get a button, and an entry's position picks its button.
	 */
	public List<TypeResultCode> codes;
	public boolean highlighted = false;
	/**
	 * Null means no selection; the id is matched by int value against each code's id.
	 */
	public Integer selectedId;
	/**
	 * The selection before the latest user choice, used by restoreSelection.
	 */
	public Integer previousId;
	View itemView;
	/**
	 * The buttons of the view this item last bound; they are null until getView2 runs.
	 */
	ToggleButton firstButton;
	ToggleButton secondButton;
	ToggleButton thirdButton;
	ToggleButton fourthButton;
	ToggleButton fifthButton;
	private String key;

	/**
	 * True during getView2, so select records the id without moving previousId or notifying
	 * listeners.
	 */
	boolean updating = false;

	public interface ResultCodeListener {
		void onSelectionChanged(ResultCodeSelection evt);
	}

	/**
	 * Its source is always the item that fired the event. The constructor casts the source, so any
	 * other source throws ClassCastException.
	 */
	public class ResultCodeSelection extends EventObject {
		public TypeResultCodeItem item;

		public ResultCodeSelection(Object source) {
			super(source);
			item = (TypeResultCodeItem) source;
		}
	}

	/**
	 * Listeners are only ever added, and a listener added twice is told twice.
	 */
	ArrayList<ResultCodeListener> listeners = new ArrayList<ResultCodeListener>();

	/**
	 * Constructor used to create TypeResultCodeItem list item
	 * 
	 * @param codes
	 * @param selectedId
	 * @param key
	 */
	public TypeResultCodeItem(List<TypeResultCode> codes, Integer selectedId,
			String key) {
		this.key = key;
		this.codes = codes;
		this.selectedId = selectedId;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void restoreSelection() throws AppException {
		// Example: the selection went 12 then 15, so previousId is 12. This line sets selectedId
		// to 12; select then also sets previousId to 12 and notifies listeners, so a second
		// restore stays on 12.
		this.selectedId = previousId;
		
		if(this.selectedId == null){
			// With no earlier selection, all five buttons are cleared and no listener is told.
			resetButton(firstButton);
			resetButton(secondButton);
			resetButton(thirdButton);
			resetButton(fourthButton);
			resetButton(fifthButton);
		}
		else{
			int buttonIndex = 0;

			// A linear search by id; if no code matches, buttonIndex ends at codes.size().
			while(buttonIndex < codes.size() && codes.get(buttonIndex).getTypeResultCodeId().intValue() != selectedId.intValue())
				buttonIndex++;
				
			
			// Indexes 0 to 4 map to the five buttons. An index of 5 or more, including no match,
			// returns without touching the buttons, though selectedId already holds the restored
			// id.
			TypeResultCode resultCode = null;
			ToggleButton selectedButton = null;
			 // Set push state to selected
			if (buttonIndex == 0) 
			{
				resultCode = codes.get(0);
				selectedButton = firstButton;
			}
			else if (buttonIndex == 1) 
			{
				resultCode = codes.get(1);
				selectedButton = secondButton;
			}
			else if (buttonIndex == 2) 
			{
				resultCode = codes.get(2);
				selectedButton = thirdButton;
			} 
			else if (buttonIndex == 3) 
			{
				resultCode = codes.get(3);
				selectedButton = fourthButton;
			} 
			else if (buttonIndex == 4) 
			{
				resultCode = codes.get(4);
				selectedButton = fifthButton;
			} 
			else 
				return;
			
			select(resultCode, buttonIndex, selectedButton);
		}
	}
	
    /**
     * Any exception raised here, including one thrown by a listener, is caught and shown through
     * ErrorNotifier rather than reaching the caller.
     */
    private void select(TypeResultCode resultCode, int buttonIndex, ToggleButton selectedButton) {
      	try {
	        // Reset all the other buttons
	        if (buttonIndex != 0) 
	            resetButton(firstButton);
	        
	        if (buttonIndex != 1) 
	            resetButton(secondButton);
	
	        if (buttonIndex != 2) 
	            resetButton(thirdButton);
	
	        if (buttonIndex != 3) 
	            resetButton(fourthButton);
	        
	        if (buttonIndex != 4) 
	            resetButton(fifthButton);
	
	        // This colour marks the chosen button; resetButton returns the others to white.
	        selectedButton.setBackgroundColor(Color.parseColor("#7AC8EF"));
	        // previousId moves only on user choices and restores, so rebinding a row keeps the
	        // value that restoreSelection returns to.
	        if (!updating)
	        	previousId = selectedId;
	        selectedId = resultCode.getTypeResultCodeId();
	
	
	        if (updating)
	        	return;
	
	        // Notify any listeners...
	        for(ResultCodeListener listener : listeners)
	        	listener.onSelectionChanged(new ResultCodeSelection(this));
      	} catch(Exception e) {
    		ErrorNotifier.showError(e);
      	}
    }

	/**
	 * setChecked(false) fires the shared listener with isChecked false, which the listener
	 * ignores.
	 */
	private void resetButton(ToggleButton button){
		// Set push state to unselected initially
		button.setChecked(false);
		button.setBackgroundColor(Color.parseColor("#FFFFFF"));
	}
	
	@Override
	public int getViewType() {
		return ListItemType.TYPERESULTCODE_ITEM.ordinal();
	}
 
	@Override
	public View getView2(LayoutInflater inflater, View convertView) {
		try {
			// Set flag so that checking buttons while binding doesn't notify listeners
			updating = true;
			if (convertView == null) {

				itemView = inflater.inflate(R.layout.type_result_code_list_item,
						null);
			} else {
				itemView = convertView;
			}

			// Buttons are looked up and wired again whenever the view was last bound to another
			// item (or never bound).
			if (itemView.getTag(R.id.typeresult_listitem_button1) != this) {
				// Storing this item as the tag lets the next bind by the same item skip the lookup
				// and rewiring below.
				itemView.setTag(R.id.typeresult_listitem_button1, this);

				firstButton = (ToggleButton) itemView
						.findViewById(R.id.typeresult_listitem_button1);
				secondButton = (ToggleButton) itemView
						.findViewById(R.id.typeresult_listitem_button2);
				thirdButton = (ToggleButton) itemView
						.findViewById(R.id.typeresult_listitem_button3);
				fourthButton = (ToggleButton) itemView
						.findViewById(R.id.typeresult_listitem_button4);
				fifthButton = (ToggleButton) itemView
						.findViewById(R.id.typeresult_listitem_button5);
				// Clears the checks and colours left by whichever item bound this view before.
				resetButton(firstButton);
				resetButton(secondButton);
				resetButton(thirdButton);
				resetButton(fourthButton);
				resetButton(fifthButton);

				// Add listeners
				CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only a check counts. The button is matched against this item's button
						// fields to find its code and index.
						if(isChecked) {
							TypeResultCode resultCode = null;
							ToggleButton selectedButton = null;
							int buttonIndex;
							TypeResultCodeItem item;
							
							if (buttonView.equals(firstButton))
							{
								item = TypeResultCodeItem.this;
								buttonIndex = 0;
								resultCode = item.codes.get(0);
								selectedButton = (ToggleButton) buttonView;
							} else if (buttonView.equals(secondButton))
							{
								item = TypeResultCodeItem.this;
								buttonIndex = 1;
								resultCode = item.codes.get(1);
								selectedButton = (ToggleButton) buttonView;
							} else if (buttonView.equals(thirdButton))
							{
								item = TypeResultCodeItem.this;
								buttonIndex = 2;
								resultCode = item.codes.get(2);
								selectedButton = (ToggleButton) buttonView;
							} else if (buttonView.equals(fourthButton))
							{
								item = TypeResultCodeItem.this;
								buttonIndex = 3;
								resultCode = item.codes.get(3);
								selectedButton = (ToggleButton) buttonView;
							} else if (buttonView.equals(fifthButton))
							{
								item = TypeResultCodeItem.this;
								buttonIndex = 4;
								resultCode = item.codes.get(4);
								selectedButton = (ToggleButton) buttonView;
							}
							else
								return;		
								
								// During a bind updating is true, so select only updates the state
								// and the colours.
								item.select(resultCode, buttonIndex, selectedButton);
						}
					}
				};
				
				// Each call replaces the button's earlier listener, so a rewired view answers only
				// to this item.
				firstButton.setOnCheckedChangeListener(buttonListener);
				secondButton.setOnCheckedChangeListener(buttonListener);
				thirdButton.setOnCheckedChangeListener(buttonListener);
				fourthButton.setOnCheckedChangeListener(buttonListener);
				fifthButton.setOnCheckedChangeListener(buttonListener);
			}

			// hide buttons in case they are not being used
			firstButton.setVisibility(View.GONE);
			secondButton.setVisibility(View.GONE);
			thirdButton.setVisibility(View.GONE);
			fourthButton.setVisibility(View.GONE);
			fifthButton.setVisibility(View.GONE);

			// The label is used as both the on and off text, so it doesn't change when the button
			// is checked.
			if (codes.size() >= 1) {
				firstButton.setVisibility(View.VISIBLE);
				TypeResultCode code = codes.get(0);
				firstButton.setTextOn(code.getButtonLabel());
				firstButton.setTextOff(code
						.getButtonLabel());
				firstButton.setChecked(false); //Required to trigger the OnCheckedChangeListener when reselecting after having deselected
				firstButton.requestLayout();

				// Select the button if it matches the current selection
				if (selectedId != null) {
					if (selectedId.intValue() == code
							.getTypeResultCodeId().intValue()) {
						// This fires the listener. For example, ids 3, 7 and 9 with selectedId 7
						// show three buttons and check the second; select then tints the second
						// and whitens the others without notifying anyone.
						firstButton.setChecked(true);
					} 
				}
			}
			if (codes.size() >= 2) {
				secondButton.setVisibility(View.VISIBLE);
				TypeResultCode code = codes.get(1);
				secondButton.setTextOn(code.getButtonLabel());
				secondButton.setTextOff(code
						.getButtonLabel());
				secondButton.setChecked(false);
				secondButton.requestLayout();

				if (selectedId != null) {
					if (this.selectedId.intValue() == code
							.getTypeResultCodeId().intValue()) {
						secondButton.setChecked(true);
					} 
				}
			}
			if (codes.size() >= 3) {
				thirdButton.setVisibility(View.VISIBLE);
				TypeResultCode code = codes.get(2);
				thirdButton.setTextOn(code.getButtonLabel());
				thirdButton.setTextOff(code.getButtonLabel());
				thirdButton.setChecked(false);
				thirdButton.requestLayout();
				if (selectedId != null) {
					if (this.selectedId.intValue() == code
							.getTypeResultCodeId().intValue()) {
						thirdButton.setChecked(true);
					} 
				}
			}
			if (codes.size() >= 4) {
				fourthButton.setVisibility(View.VISIBLE);
				TypeResultCode code = codes.get(3);
				fourthButton.setTextOn(code.getButtonLabel());
				fourthButton.setTextOff(code.getButtonLabel());
				fourthButton.setChecked(false);
				fourthButton.requestLayout();
				if (selectedId != null) {
					if (this.selectedId.intValue() == code
							.getTypeResultCodeId().intValue()) {
						fourthButton.setChecked(true);
					} 
				}
			}
			if (codes.size() >= 5) {
				fifthButton.setVisibility(View.VISIBLE);
				TypeResultCode code = codes.get(4);
				fifthButton.setTextOn(code.getButtonLabel());
				fifthButton.setTextOff(code.getButtonLabel());
				fifthButton.setChecked(false);
				fifthButton.requestLayout();
				if (selectedId != null) {
					if (this.selectedId.intValue() == code
							.getTypeResultCodeId().intValue()) {
						fifthButton.setChecked(true);
					} 
				}
			}
			// Paints the highlight colour or white behind the whole row.
			itemView.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
			updating = false;
			return itemView;
		} catch (AppException e) {
			ErrorNotifier.showError(e);
			return null;
		}
	}
	
	/**
	 * Listeners hear of user choices and restores, never of the selections made while binding.
	 */
	public void addListener(ResultCodeListener listener) {
		listeners.add(listener);
	}
}
