/*
 * Renders a single row of buttons in a form list, built from the cell's label text. getView2
 * inflates the layout and calls buildButtons. buildButtons stores the label through setLabelValue,
 * turns it into the option list with buildOptions and adds one equal-weight view per option to a
 * new horizontal row. A button click calls notifyDone unless the session is read-only. getValue
 * returns whatever onValueSet last stored.
 */
package app.dynamic.form;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import java.util.ArrayList;
import java.util.List;

import dialogs.ColorHelper;
import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class ButtonGroupCell extends DynamicControl
	{
	public boolean required3=false;
	public boolean disabled = false;
	public boolean hidden = false;
	
	private List<String> options;
    private String fieldName;

	public String value;
	public String selectedValue;

	
	
	@Override
	public void onValueSet(String value) 
		{
		selectedValue = value;
		}
	
		
	public 	ButtonGroupCell ()
		{
		super ();
		}
	
	View rootView;
	LinearLayout buttonContainer;
	
	/**
	 * Builds exactly one option, the current label value. Because setLabelValue turns null into
	 * "", that option is never null but may be empty, and buildButtons then draws it as a blank
	 * spacer.
	 */
	private void buildOptions ()
		{

		List<String> options = new ArrayList<String> ();
		
		options.add(value);
		
		this.options = options;
		}

	
	public void buildButtons ()
		{
		
		
		setLabelValue (labelText);
		
		buildOptions ();

		try {
			

			// Clearing first stops repeated calls from stacking extra rows in the container.
			buttonContainer.removeAllViews();
			
			int idx=0;
			
			// Width 0 with weight 1 splits the row equally among the options, and the height is a
			// fixed 150 pixels.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams (0, 150, 1);
			
			LinearLayout row = new LinearLayout(rootView.getContext());
			row.setOrientation (LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) ;
			buttonContainer.addView(row);

			for(String option : options)
				{
				if ( StringUtils.isEmpty(option))
					{
					TextView dummy = new TextView(rootView.getContext());
					dummy.setText("");
					dummy.setLayoutParams(p);
					
					row.addView(dummy);
					}
				else
					{
					
					Button b = new Button(rootView.getContext());
					
					if (buttonColour != null)
						{
						b.setBackgroundColor(ColorHelper.parseColor(buttonColour, Color.DKGRAY));
						}
					
					if (buttonTextColour != null)
						{
						b.setTextColor (ColorHelper.parseColor (buttonTextColour, Color.WHITE));
						}
					
					b.setText(option);
					
					b.setOnClickListener (new View.OnClickListener ()
					{
					@Override
					public void onClick(View v)
						{
						onOptionClicked ();
						}
					});
					// The tag is the option's position in the list. Empty options still advance
					// idx, so tags always match list positions.
					b.setTag (idx);
					b.setLayoutParams(p);
					row.addView(b);
					}
				
				idx ++;
				}
			

			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			}

		}

	
	

	public void onOptionClicked ()
		{
		if ( AppSession.getInstance().readOnly == true)
			{
			return;
			}
		
		this.notifyDone();
		}
	
	
	

	
	
	
	public void setLabelValue(String s)
		{
		value = s;
		
		if (StringUtils.isEmpty(value))
			{
			value = "";
			}
		}

	@Override
    public boolean isOptional() {
      return true;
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
		return ControlType.DYNAMIC_TEXTCONTROL.ordinal();
		}

	
	
	@Override
	public View getView2 (LayoutInflater inflater, View view)
		{
		rootView = inflater.inflate(R.layout.real_buttons_list_item, null);
		
		buttonContainer = (LinearLayout)rootView.findViewById(R.id.real_buttons_list_item_layout);
				
		buildButtons();
		
		return rootView;
		}


	@Override
	public String getValue()
		{
		return selectedValue;
		}
	}
