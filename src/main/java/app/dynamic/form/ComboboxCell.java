/*
 * Shows a label and a selected value as a tappable cell, and lets the user pick the value from a
 * dialog of options. Options come from one of three sources: a lookup category, a SQL query, or
 * the fixed values2 list. They are loaded once into options and kept for the cell's lifetime.
 * value holds an option's value, such as a lookup id, and the text shown is the matching option's
 * label. A selection first passes through canChangeValue, which subclasses override to veto a
 * change, and then the display is refreshed and listeners are notified.
 */
package app.dynamic.form;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;

import java.util.ArrayList;
import java.util.List;

import database.AutoCheckDatabase;
import dialogs.DialogUtils;
import dialogs.LookupOption;
import session.AppSession;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class ComboboxCell extends DynamicControl
	{


	private String fieldName;
	public String value;
	public String displayText;
    View rootView;
	
	
	private TextView labelView;
	private TextView valueView;
	
	/**
	 * Filled once by loadOptions. refreshDisplay and the dialog click handler both read from it,
	 * so a dialog position maps straight to an entry here.
	 */
	final List<LookupOption> options = new ArrayList<LookupOption> ();
	
	private void loadOptions  ()
		{

	    
		try {
			// Any existing option means the list is already built, so later calls reuse it, and
			// changes to the source after the first load are not picked up.
			if (options.size() > 0)
				{
				return;
				}
			
			// When allowBlank is set, a blank option comes first, and picking it sets value to "".
			if (this.allowBlank)
				{
				options.add(new LookupOption ("",""));
				}
			
			if (lookupCategory != null && lookupCategory.length() > 0)
				{
				List<Lookup> lookups = Lookup.getLookupsForCategory(lookupCategory);
				
				for (Lookup l2 : lookups)
					{
					// The lookup's id becomes the option value and its text the label; for
					// example, id 12 with text "Sedan" gives label "Sedan" and value "12".
					options.add(new LookupOption (l2.getLookupValue(), String.valueOf(l2.getLookupID().intValue())));
					}
				
				}
			else if (sqlQuery != null && sqlQuery.length() > 0)
				{

				String sql = this.sqlQuery;
				
				// The @InspectionGUID placeholder is replaced with the current inspection id
				// wrapped in single quotes.
				sql = sql.replace("@InspectionGUID",String.format("'%s'", AppSession.getInstance().inspectionId.toString()));
				
				Cursor c = null;
				
				try {
				c = AutoCheckDatabase.rawQuery(sql);
					
			    while (c.moveToNext()) 
			    	{
			    	// Column 1 gives the label and column 0 the value. A null in either becomes
			    	// "", so later equals calls on the value do not fail.
			    	String optionName = c.getString(1);
			    	String optionValue = c.getString(0);

			    	if (StringUtils.isEmpty(optionName))
			    		{
			    		optionName = "";
			    		}
			    	
			    	if (StringUtils.isEmpty(optionValue))
			    		{
			    		optionValue = "";
			    		}			    	
			    	
			    	options.add(new LookupOption (optionName, optionValue));
			    	}
				}
			finally
				{
			    // Stop using cursor
			    if (c != null) { c.close(); }
				}
				}
			else
				{
				// Fixed values use the same string for both the label and the value.
				for (String s2: this.values2)
					{
					options.add(new LookupOption (s2,s2));
					}
				}
		} catch (AppException e) {
			ErrorNotifier.showError(e);
		}
		}
	
	
	
	private void refreshDisplay  ()
		{
		applyBackground (rootView);
		
		
		loadOptions ();
		
		// Each option whose value matches is applied in turn, so with duplicates the last match's
		// label is shown. With no match the text view is left unchanged.
		if (value != null && value.length() > 0)
			{
			// populate the value based on the id
			for (LookupOption option : options)
				{
				if (option.getValue().equals(value))
					{
					valueView.setText(option.getLabel());
					}
				}
			}
		else
			{
			// With no value and defaultToFirstOption set, the first option becomes the value and
			// notifyValueChanged() is called.
			if (this.defaultToFirstOption)
				{
				if (options.size() > 0)
					{
					LookupOption option = options.get(0);
					value = option.getValue();
					valueView.setText(option.getLabel());
					
					notifyValueChanged ();
					}
				}
			else
				{
				valueView.setText("");
				}
			}
	
		}

	private void selectOption (LookupOption option)
		{
		// Subclasses may refuse the change here, and a refused choice leaves both value and the
		// display untouched.
		if (!canChangeValue (value, option.getValue()))
			{
			return;
			}
		
		value = option.getValue();
		
		refreshDisplay  ();
		
		this.notifyValueChanged();
		}
	
	
	
	@Override
	public void onValueSet(String value) 
		{
		this.value = value;
	
		}

	
	protected boolean canChangeValue (String oldValue, String newValue)
		{
		return true;
		}


	public 	ComboboxCell ()
		{
		super ();
		}
	
	
	
	
	
	public void showOptionsDialog ()
		{
		// The session-wide read-only flag and the cell's own readOnly flag each block the dialog.
		if ( AppSession.getInstance().readOnly == true)
			{
			return;
			}
		
		if (this.readOnly)
			{
			return;
			}
		
		
		try {
			
			loadOptions ();
			
			List<CharSequence> labels = new ArrayList<CharSequence> ();
			
			for(LookupOption item : options)
				{
				labels.add(item.getLabel());
				}

			
			DialogUtils.showStringItemDialog(
					labelText, 
					this.getContext(), 
					labels.toArray(new CharSequence[labels.size()]), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the position in the labels array, and that array was built
							// in the same order as options.
							LookupOption option = options.get (which);
							

							selectOption(option);
							
		                }
		            });
			

			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			}

		}
	
	
	
	

	
	
	public void layoutColumns()
		{
		setLabelText (labelText);
		
		if (this.fullWidth)
			{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			labelView.setLayoutParams(params);
			valueView.setLayoutParams(params);
			labelView.setGravity(Gravity.START);
			valueView.setGravity(Gravity.START);
			
			return;
			}
		
    	// half width labels
		int columnWidth = 50;
		
		if (this.columnWidth != null)
			{
			columnWidth = this.columnWidth;
			}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (100-columnWidth) * 1);
		labelView.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, columnWidth * 1);
		valueView.setLayoutParams(params);
		labelView.setGravity(Gravity.START);
		valueView.setGravity(Gravity.END);
		}

	
	public void setLabelText(String s)
		{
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
	public int getViewType() 
		{
		return ControlType.DYNAMIC_COMBOBOX.ordinal();
		}

	
	
	@Override
	public View getView2 (LayoutInflater inflater, View view)
		{

		int layoutToUse = R.layout.dynamic_cell_name_value;
		
		// fullWidth selects the dual layout, and layoutColumns then gives both views full width
		// instead of splitting the row by weights.
		if (fullWidth) layoutToUse = R.layout.dynamic_cell_name_value_dual;

		   
			rootView = inflater.inflate(layoutToUse, null);
			
			
		
		
		labelView  = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text1);
		valueView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text2);


		// refreshDisplay may set value from the first option and notify listeners while the view
		// is still being built.
		refreshDisplay ();

		valueView.setTextColor(Color.BLACK);
		
		
		rootView.setOnClickListener (new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			showOptionsDialog ();
			}
		});

		
		layoutColumns ();
		
		return rootView;
		}


	@Override
	public String getValue()
		{
		return value;
		}
	


	@Override
    public boolean isDisplayOnly() {
		
	    // Returns false only when the cell is visible and value is null or empty; in every other
	    // case it returns true.
	    if (! this.isVisible ()) return true;
	    
	    if (value == null || value.length() == 0) return false;
	    
	    return true;
      
    }


	}
