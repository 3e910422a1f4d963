/*
 * Shows a labelled date field in a dynamic form and lets the user pick, or sometimes clear, the
 * date through a date picker dialog. The date is kept in dateValue as a string that DateUtils
 * parses and reformats for display. onValueSet fills it without side effects, while onDateSelected
 * and the Clear button change it, refresh the text and call notifyValueChanged. getView2 builds
 * the row, shows the date, wires a click to showDatePicker and then sizes the label and date texts
 * in applyLayout.
 */
package app.dynamic.form;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateCell extends DynamicControl 
{
	/**
	 * Label text last shown in valueText; setTextValue turns a null or empty label into an empty
	 * string.
	 */
	public String value;
	/**
	 * Stored date string that getValue returns; onDateSelected writes it as year-month-day with
	 * month and day padded to two digits.
	 */
	public String dateValue;
	
	private TextView 		dateText;
	private TextView 		valueText;
	
	View cellView;
	private String name;
	
	/**
	 * Reapplies the background, then shows dateValue in the short date format. A string that fails
	 * to parse is swallowed and leaves the text blank. An empty value with defaultNow set stores
	 * the current date, notifies listeners and runs once more, and that second pass finds
	 * dateValue set as long as formatNow returns a non-empty string.
	 */
	private void refreshDateText()
	{
		applyBackground(cellView);
		
		if (dateValue != null && dateValue.length() > 0)
		{
			try
			{
		        DateFormat requestedDateFormat = DateUtils.shortDateFormat();
		        dateText.setText(requestedDateFormat.format(DateUtils.parseDate(dateValue)));
				return;
			}
			catch (ParseException e) { }
		}
		else if (defaultNow)
		{
			dateValue = DateUtils.formatNow();
			notifyValueChanged();
			refreshDateText();
			return;
		}
		
		dateText.setText("");
	}

	@Override
	public void onValueSet(String value)
	{
		this.dateValue = value;
	}

	public void onDateSelected(int year, int monthOfYear, int dayOfMonth)
	{
		// The picker's month is zero-based, hence the +1: year Y, month index 0 and day 9 become
		// Y-01-09.
		this.dateValue = String.format("%s-%s-%s", String.format("%d", year), String.format("%02d", monthOfYear + 1), String.format("%02d", dayOfMonth));

		// The text is refreshed before listeners are notified, so they see the cell already
		// updated.
		refreshDateText();
		notifyValueChanged();
	}
	
	public void showDatePicker()
	{
		try
		{
			// In a read-only session a click opens nothing.
			if (AppSession.getInstance().readOnly)
				return;
			
			// The picker starts on today unless a stored date parses; a stored value that fails to
			// parse falls back to today without any message.
			Date currentDate = new Date();
			
			if (dateValue != null && dateValue.length() > 0)
			{
				try
				{
					currentDate = DateUtils.parseDate(dateValue);
				}
				catch (Exception ex2) { }
			}
			
			DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() 
			{ 
	            @Override
	            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	            {
	    			onDateSelected(year, monthOfYear, dayOfMonth);
	            }
	        }; 
	          
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(currentDate);
	 
	        // Calendar.MONTH is zero-based, as the dialog expects, so it is passed through
	        // unchanged.
	        DatePickerDialog datePicker = new DatePickerDialog(getContext(), callBack, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	        
	        // The Clear button exists only when useNativeDate is set; otherwise a chosen date
	        // cannot be removed from this dialog.
	        if (useNativeDate)
	        {
	            datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() 
	            {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) 
	        		{
	        			// Clearing stores null, so getValue returns null and isDisplayOnly reports
	        			// false while the cell is visible.
	        			dateValue = null;
	        			refreshDateText();
	                    notifyValueChanged();
	        			dialog.dismiss();
	        		}
	        	});
	        }
	        
	        datePicker.show();
		}
		catch (Exception ex)
		{
			// Any exception while building the dialog is reported instead of escaping the click
			// handler.
			ErrorNotifier.showError(ex);
		}
	}
	
	public void applyLayout()
	{
		setTextValue(labelText);
		
		if (fullWidth)
		{
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			valueText.setLayoutParams(layoutParams1);
			dateText.setLayoutParams(layoutParams1);

			valueText.setGravity(Gravity.START);
			dateText.setGravity(Gravity.START);
		}
		else
		{
			// Label and date share the row; the date column defaults to half the width
			int percentageWidth = columnWidth != null ? columnWidth : 50;

			// Label and date split the row by weight: a columnWidth of 30 gives the label weight
			// 70 and the date weight 30, because the second expression reduces to percentageWidth.
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, ((100 - percentageWidth) * 1));
			valueText.setLayoutParams(layoutParams1);
			
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (100 - (100 - percentageWidth)) * 1);
			dateText.setLayoutParams(layoutParams2);
			
			valueText.setGravity(Gravity.START);
			dateText.setGravity(Gravity.END);
		}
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
		// Reports the DYNAMIC_COMBOBOX view type, the same value LookupCell returns.
		return ControlType.DYNAMIC_COMBOBOX.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View convertView)
	{
		// A new view is inflated on every call and convertView is ignored, because the layout
		// depends on fullWidth.
		int layoutId = fullWidth ? R.layout.dynamic_cell_name_value_dual : R.layout.dynamic_cell_name_value;
		cellView = inflater.inflate(layoutId, null);
		
		valueText = (TextView)cellView.findViewById(R.id.dynamic_cell_name_value_text1);
		dateText = (TextView)cellView.findViewById(R.id.dynamic_cell_name_value_text2);
		// The refresh runs while the view is being built and may store a default date and
		// call notifyValueChanged().
		refreshDateText();
		// The colour is set after the refresh, so the date is black whether or not a default was
		// stored.
		dateText.setTextColor(Color.BLACK);
		
		cellView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showDatePicker();
			}
		});

		applyLayout();
		return cellView;
	}

	@Override
	public String getValue()
	{
		return dateValue;
	}
	
	@Override
	public boolean isDisplayOnly()
	{
		// A hidden cell always counts as display-only; a visible one counts only once a date is
		// stored.
		if (!isVisible())
			return true;
		
		return (dateValue == null || dateValue.length() == 0) ? false : true;
	}
}
