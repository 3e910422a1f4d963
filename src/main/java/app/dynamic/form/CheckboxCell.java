/*
 * Shows a labelled toggle in a form list and keeps a boolean state that is read and written as "1"
 * or "0". getView2 reuses a recycled view when one is passed in, finds the label and the toggle,
 * and makes a click on the whole row call toggle. It then lays out the label and syncs the
 * display. toggle flips the state, reports it to the listener and redraws, and it does nothing
 * when the session is read-only.
 */
package app.dynamic.form;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelsabex.autocheck.R;

import session.AppSession;
import app.util.StringUtils;

public class CheckboxCell extends DynamicControl
	{
	public CheckboxCell() 
		{
		}

	private String fieldName;
	public String displayText;
	public boolean checked;
	public boolean required2=false;
	public boolean disabled = false;
	public boolean hidden  = false;
	
	private TextView labelView;
	private ToggleButton toggleButton;
	View rootView;
	
	private void toggle ()
		{
		if ( AppSession.getInstance().readOnly == true)
			{
			return;
			}
		
		
		checked = ! checked;
		
		// The listener is notified before the view is redrawn, and getValue already returns the
		// flipped value at this point.
		listener.onValueChanged(this);
		
		refresh ();
		}

	private void refresh()
		{
		applyBackground(rootView);
		toggleButton.setChecked(checked);
		
		}

	@Override
	public void onValueSet(String valueToSet)
		{
		// Only the exact string "1" checks the box. Null, empty, "0" or anything else unchecks it.
		// getValue writes back the same "1"/"0" form.
		checked = (!StringUtils.isEmpty(valueToSet) && valueToSet.equals("1"));
		}

	public void layoutLabel()
		{
		setLabelText (labelText);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5);
		labelView.setLayoutParams(params);
		labelView.setGravity(Gravity.START);
		}

	public void setLabelText(String s)
		{
		// Null or empty text becomes "", so the span range from 0 to length stays valid. For
		// "Tyres" the black span covers 0 to 5.
		displayText = s;
		
		if (StringUtils.isEmpty(displayText))
			{
			displayText = "";
			}
		
		SpannableString spanString = new SpannableString(displayText);
		spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, displayText.length(), 0);

		
		labelView.setText(spanString,TextView.BufferType.SPANNABLE);
		}

	@Override
    public String getKey() {
      return fieldName;
    }

	@Override
    public boolean isDisplayOnly() {
      return true;
    }
	@Override
	public int getViewType() 
		{
		return ControlType.DYNAMIC_CHECKBOX.ordinal();
		}

	
	
	@Override
	public View getView2 (LayoutInflater inflater, View view)
		{
		// A non-null view is reused as it is, but the click listener, label and toggle state are
		// applied again each time, so a recycled view shows this cell's state.
		if (view == null)
			{
			rootView = inflater.inflate(R.layout.checkbox_list_item, null);
			}
		else
			{
			rootView = view;
			}
			
		
		labelView  = (TextView) rootView.findViewById(R.id.checkbox_list_item_text1);
		toggleButton = (ToggleButton)rootView.findViewById(R.id.checkbox_list_item_toggleButton1);
		
		rootView.setOnClickListener (new View.OnClickListener()
		{

		@Override
		public void onClick(View v)
			{
			toggle ();
			}
		});

		
		Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

		layoutLabel ();
		refresh();
		
		return rootView;
		}


	@Override
	public String getValue()
		{
		return checked ? "1" : "0";
		}
	}
