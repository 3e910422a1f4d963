/*
 * Shows a labelled pick-list cell whose value is a primary key plus an optional secondary key,
 * chosen together in a dialog with two spinners. loadOptions fills primaryOptions from a lookup
 * category, an SQL query or the values list, and secondaryOptions from a second category or
 * values2, refilling each list only while it is still empty. refreshSummary maps the stored keys
 * back to labels for the summary text and, with defaultToFirstOption, stores the first option's
 * key when none is set. Ok in the dialog stores keys from the spinner positions, and Clear empties
 * them; both refresh the summary and call notifyValueChanged.
 */
package app.dynamic.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import database.AutoCheckDatabase;
import dialogs.LookupOption;
import session.AppSession;

import java.util.ArrayList;
import java.util.List;

public class LookupCell extends DynamicControl 
{
	public String value;
	
	private TextView 		summaryText;
	private TextView 		valueText;
	
	View cellView;
	private String name;
	
	/**
	 * Option lists in display order; spinner positions index straight into them, so they must not
	 * be reordered between building the dialog and reading its selection.
	 */
	final List<LookupOption> primaryOptions = new ArrayList<LookupOption>();
	final List<LookupOption> secondaryOptions = new ArrayList<LookupOption>();

	/**
	 * Primary key returned by getValue; null or empty means nothing is chosen.
	 */
	public String selectedKey;
	/**
	 * Secondary key returned by getSecondaryValue, set independently of the primary key.
	 */
	public String selectedSubKey;
	
	/**
	 * Empties both keys, then refreshes and notifies; with defaultToFirstOption set, the refresh
	 * immediately stores the first options again.
	 */
	private void clearSelection()
	{
		selectedKey = null;
		selectedSubKey = null;
		refreshSummary();
		notifyValueChanged();
	}
	
	private void loadOptions()
	{
		try
		{
			// A non-empty list is left untouched, so options load once per cell; a source that
			// yields nothing is queried again on the next call.
			if (primaryOptions.size() == 0)
			{
				if (lookupCategory != null && lookupCategory.length() > 0)
				{
					List<Lookup> categoryList = Lookup.getLookupsForCategory(lookupCategory);

					for (Lookup l : categoryList)
					{
						// The lookup ID becomes the key and the lookup value the label.
						primaryOptions.add(new LookupOption(l.getLookupValue(), String.valueOf(l.getLookupID().intValue())));
					}
				}
				else if (sqlQuery != null && sqlQuery.length() > 0)
				{
					// Each @InspectionGUID in the query is replaced by the current inspection id
					// inside single quotes.
					String sql = sqlQuery.replace("@InspectionGUID", String.format("'%s'", AppSession.getInstance().inspectionId.toString()));
					Cursor lookupCur = null;
					
					try
					{
						lookupCur = AutoCheckDatabase.rawQuery(sql);

						// Column 0 holds the key, column 1 the display text
						while (lookupCur.moveToNext())
						{
							primaryOptions.add(new LookupOption(lookupCur.getString(1), lookupCur.getString(0)));
						}
					}
					finally
					{
						// The cursor is closed in finally, even when a row read throws.
						if (lookupCur != null)
							lookupCur.close();
					}	
				}
				else
				{
					// Plain values act as both label and key.
					for (String s : values)
					{
						primaryOptions.add(new LookupOption(s, s));
					}
				}
			}

			// The secondary list has no SQL source; it comes from lookupCategory2 or from values2.
			if (secondaryOptions.size() == 0)
			{
				if (lookupCategory2 != null && lookupCategory2.length() > 0)
				{
					List<Lookup> categoryList = Lookup.getLookupsForCategory(lookupCategory2);

					for (Lookup l : categoryList)
					{
						secondaryOptions.add(new LookupOption(l.getLookupValue(), String.valueOf(l.getLookupID().intValue())));
					}
				}
				else
				{
					for (String s : values2)
					{
						secondaryOptions.add(new LookupOption(s, s));
					}
				}
			}
		} 
		catch (AppException ex)
		{
			// Only AppException is handled here; any other exception propagates to the caller,
			// such as onCellClicked, which reports it.
			ErrorNotifier.showError(ex);
		}	
	}
	
	private void onOptionsSelected(int primaryIndex, int secondaryIndex)
	{
		// A negative index, as a spinner reports when it has nothing selected, gives a null key
		// instead of an out-of-range lookup.
		LookupOption primarySelected = primaryIndex >= 0 ? primaryOptions.get(primaryIndex) : null;
		LookupOption secondarySelected = secondaryIndex >= 0 ? secondaryOptions.get(secondaryIndex) : null;
		
		selectedKey = primarySelected == null ? null : primarySelected.getValue();
		selectedSubKey = secondarySelected == null ? null : secondarySelected.getValue();

		refreshSummary();
		notifyValueChanged();
	}
	
	private void showSelectionDialog()
	{
		// Options are loaded first so the label lists, and therefore the spinner positions, line
		// up with primaryOptions and secondaryOptions.
		loadOptions();
		
		List<CharSequence> primaryValues = new ArrayList<CharSequence>();
		
		for (LookupOption o : primaryOptions)
			primaryValues.add(o.getLabel());

		List<CharSequence> secondaryValues = new ArrayList<CharSequence>();
		
		for (LookupOption o : secondaryOptions)
			secondaryValues.add(o.getLabel());
		
		// The host's context is used for the dialog and both adapters.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    TextView tv = new TextView(getContext());

	    tv.setText("Select");
	    tv.setPadding(10, 10, 10, 10);
	    tv.setGravity(Gravity.CENTER);
	    tv.setTextColor(Color.rgb(0, 153, 204));
	    tv.setTextSize(23F);
	    builder.setCustomTitle(tv);
	    
	    // The dialog body is inflated through the application context's inflater, while the
	    // adapters use the host's context.
	    LayoutInflater inflater = (LayoutInflater)AutoCheck.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dual_spinner_dialog, null);
		
		final Spinner primarySpinner = (Spinner)view.findViewById(R.id.dual_spinner_dialog_spinner1); 
		final Spinner secondarySpinner = (Spinner)view.findViewById(R.id.dual_spinner_dialog_spinner2); 
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
    		@Override
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			// Any button other than Ok clears both keys. The only other button is Clear, which
    			// is added only when allowBlank is set.
    			if (which == DialogInterface.BUTTON_POSITIVE)
    				onOptionsSelected(primarySpinner.getSelectedItemPosition(), secondarySpinner.getSelectedItemPosition());
    			else
    				clearSelection();
    		}
    	};

    	builder.setView(view);
		// Cancelling with back or an outside tap calls neither listener, so the stored keys stay
		// as they were.
		builder.setCancelable(true);
    	
    	if (allowBlank)
			builder.setNeutralButton("Clear", listener);

		builder.setPositiveButton("Ok", listener);

		// The drop-down rows are forced to black text; the closed spinner keeps the default item
		// style.
		ArrayAdapter<CharSequence> primaryAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, primaryValues.toArray(new CharSequence[primaryValues.size()])) 
		{
			@Override
			public View getDropDownView (int position, View convertView, ViewGroup parent)
			{
		        View v = super.getDropDownView(position, convertView, parent);
		        
		        TextView tv = (TextView) v.findViewById(android.R.id.text1);
		        tv.setTextColor(Color.BLACK);
				
		        return v;
			}
		};
        
		primaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		primarySpinner.setAdapter(primaryAdapter);
		
		if (!StringUtils.isEmpty(selectedKey))
		{
			// The stored key is matched against the option keys to restore the selection.
			for (int i = 0; i < primaryOptions.size(); i++)
				if (selectedKey.equals(primaryOptions.get(i).getValue()))
					primarySpinner.setSelection(i, true);
		}
		
		ArrayAdapter<CharSequence> secondaryAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, secondaryValues.toArray(new CharSequence[secondaryValues.size()])) 
		{
			@Override
			public View getDropDownView (int position, View convertView, ViewGroup parent)
			{
		        View v = super.getDropDownView(position, convertView, parent);
		        
		        TextView tv = (TextView) v.findViewById(android.R.id.text1);
		        tv.setTextColor(Color.BLACK);
				
		        return v;
			}
		};
        
		secondaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		secondarySpinner.setAdapter(secondaryAdapter);
		
		if (!StringUtils.isEmpty(selectedSubKey))
		{
			// Same restore for the secondary key; when several options share a key, the last
			// matching position wins.
			for (int i = 0; i < secondaryOptions.size(); i++)
				if (selectedSubKey.equals(secondaryOptions.get(i).getValue()))
					secondarySpinner.setSelection(i, true);
		}
		
		builder.show();
	}
	
	/**
	 * Builds the summary from the labels of the stored keys. A key with no matching option
	 * contributes nothing, and the keys themselves are kept. dataViewSource, when set, is the
	 * delimiter and otherwise a backslash is used: labels A and B give A\B, while A alone gives A.
	 */
	private void refreshSummary()
	{
		applyBackground(cellView);
		
		// Options are loaded here too, because the summary can be built from getView2 before any
		// dialog has opened.
		loadOptions();
		
		String delimiter = StringUtils.isEmpty(dataViewSource) ? "\\" : dataViewSource;
		String primaryValueText = null;
		String secondaryValueText = null;

		if (selectedKey != null && selectedKey.length() > 0)
		{
			for (LookupOption o : primaryOptions)
			{
				if (o.getValue().equals(selectedKey))
					primaryValueText = o.getLabel();
			}
		}
		else if (defaultToFirstOption && primaryOptions.size() > 0)
		{
			LookupOption firstItem = primaryOptions.get(0);
	
			selectedKey = firstItem.getValue();
			primaryValueText = firstItem.getLabel();
			
			notifyValueChanged();
		}
		
		if (selectedSubKey != null && selectedSubKey.length() > 0)
		{
			for (LookupOption o : secondaryOptions)
			{
				if (o.getValue().equals(selectedSubKey))
					secondaryValueText = o.getLabel();
			}
		}
		else if (defaultToFirstOption && secondaryOptions.size() > 0)
		{
			LookupOption firstItem = secondaryOptions.get(0);
	
			selectedSubKey = firstItem.getValue();
			secondaryValueText = firstItem.getLabel();
			
			notifyValueChanged();
		}
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(StringUtils.isEmpty(primaryValueText) ? "" : primaryValueText);
		// The delimiter appears only when both labels are present, so a lone label has no stray
		// separator.
		builder.append(StringUtils.isEmpty(primaryValueText) || StringUtils.isEmpty(secondaryValueText) ? "" : delimiter);
		builder.append(StringUtils.isEmpty(secondaryValueText) ? "" : secondaryValueText);

		summaryText.setText(builder.toString());
	}
	
	@Override
	public void onValueSet(String value)
	{
		// onValueSet stores the primary key and onSecondaryValueSet the secondary one. getValue and
		// getSecondaryValue return them in the same order.
		this.selectedKey = value;
	}

	@Override
	public void onSecondaryValueSet(String value)
	{
		this.selectedSubKey = value;
	}
	
	public void onCellClicked()
	{
		// Read-only sessions ignore clicks.
		if (AppSession.getInstance().readOnly)
			return;
		
		try
		{
			showSelectionDialog();
		}
		catch (Exception ex)
		{
			ErrorNotifier.showError(ex);
		}
	}
	
	/**
	 * Sets only the label; the row uses the layout's own widths.
	 */
	public void applyLayout()
	{
		setTextValue(labelText);
	}
	
	public void setTextValue(String value)
	{
		this.value = value;
		
		if (StringUtils.isEmpty(value))
			this.value = "";

		Spannable wordtoSpan = new SpannableString(this.value);        
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.value.length(), 0);
		valueText.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
	}

	@Override
	public String getKey()
	{
		return name;
	}

	@Override
	public int getViewType()
	{
		return ControlType.DYNAMIC_COMBOBOX.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View convertView)
	{
		// A new view is inflated on every call and convertView is ignored.
		cellView = inflater.inflate(R.layout.dynamic_cell_name_value, null);
		
		valueText = (TextView)cellView.findViewById(R.id.dynamic_cell_name_value_text1);
		summaryText = (TextView)cellView.findViewById(R.id.dynamic_cell_name_value_text2);
		// Building the view can already store default keys and call notifyValueChanged() when defaultToFirstOption is
		// set.
		refreshSummary();
		summaryText.setTextColor(Color.BLACK);
		
		cellView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onCellClicked();
			}
		});

		applyLayout();
		return cellView;
	}

	@Override
	public String getValue()
	{
		return selectedKey;
	}
	
	@Override
	public String getSecondaryValue()
	{
		return selectedSubKey;
	}
	
	@Override
	public boolean isDisplayOnly()
	{
		// Hidden cells count as display-only; visible ones only once a primary key is stored,
		// whatever the secondary key holds.
		if (!isVisible())
			return true;
		
		return (selectedKey == null || selectedKey.length() == 0) ? false : true;
	}
}
