/*
 * Shows a full-width conditional label whose text and colours depend on isConditionMet(condition).
 * onShow resolves value to yesText or noText, and updateView, reached through getView2 and
 * applyLayout, paints the text and background from the yes or no colour settings, falling back to
 * black text on white. An empty value blanks the text and, with hideBlank, collapses the row. The
 * cell reports itself as display-only.
 */
package app.dynamic.form;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import dialogs.ColorHelper;

public class NameCell extends DynamicControl 
{
	/**
	 * Text shown in the cell; onValueSet stores it as given and onShow overwrites it with the
	 * resolved yes or no text.
	 */
	public String value;
	
	private TextView 		nameText;
	private LinearLayout 	layout;
	View cellView;
	private String name;
	
	private String resolveValue()
	{
		return isConditionMet(condition) ? yesText : noText;
	}
	
	private void updateView()
	{
		nameText.setVisibility(View.VISIBLE);
		
		// The condition is evaluated again here, so the colours follow the condition at paint
		// time, which may differ from the one that chose the text in onShow.
		if (value != null && value.length() > 0)
		{
			nameText.setText(value);
			
			if (isConditionMet(condition))
			{
				nameText.setTextColor(ColorHelper.parseColor(yesTextColour, Color.BLACK));
				cellView.setBackgroundColor(ColorHelper.parseColor(yesBackColour, Color.WHITE));
			}
			else
			{
				nameText.setTextColor(ColorHelper.parseColor(noTextColour, Color.BLACK));
				cellView.setBackgroundColor(ColorHelper.parseColor(noBackColour, Color.WHITE));
			}
		}
		else
		{
			nameText.setText("");
			
			if (hideBlank)
			{
				// Blank cells collapse to a strip in the "no" background colour
				cellView.setBackgroundColor(ColorHelper.parseColor(noBackColour, Color.YELLOW));
				// Together with hiding the text, a zero minimum height lets the row shrink to its
				// padding.
				layout.setMinimumHeight(0);
				
				nameText.setVisibility(View.GONE);
			}
			else
			{
				cellView.setBackgroundColor(ColorHelper.parseColor(noBackColour, Color.WHITE));
			}
		}

	}
	
	@Override
	public void onValueSet(String value)
	{
		this.value = value;
	}
	
	/**
	 * Stretches the cell to the parent's width and repaints it; getView2 calls it after finding
	 * the text and layout views, which updateView needs.
	 */
	public void applyLayout()
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cellView.setLayoutParams(layoutParams);
		
		updateView();
	}

	@Override
	public String getKey()
	{
		return name;
	}

	@Override
	public int getViewType()
	{
		return ControlType.DYNAMIC_CONDITIONAL_LABEL.ordinal();
	}
	
	@Override
	public View getView2(LayoutInflater inflater, View convertView)
	{
		// Unlike the other cells, a passed-in view is reused, so updateView must reset visibility,
		// text and colour on every call, as it does.
		if (convertView == null)
			cellView = inflater.inflate(R.layout.dynamic_cell_name, null);
		else
			cellView = convertView;
		
		layout = (LinearLayout)cellView.findViewById(R.id.dynamic_cell_name_layout);
		
		nameText = (TextView)cellView.findViewById(R.id.dynamic_cell_name_text1);
		nameText.setTextColor(Color.BLACK);
		
		applyLayout();
		return cellView;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public boolean isDisplayOnly()
	{
		// Always display-only, whatever the value or visibility.
		return true;
	}
	@Override
	public boolean isOptional() 
	{
		return super.isOptional();
	}
	@Override
	public void onShow()
	{
		// The value is recomputed each time the cell is shown, replacing anything onValueSet
		// stored.
		value = resolveValue();
	}
	@Override
	public void onHide()
	{
		super.onHide();
	}
}
