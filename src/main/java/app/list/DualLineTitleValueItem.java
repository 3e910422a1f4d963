/*
 * Shows a title and a value as two lines of a list row, and also carries a pair of integers that
 * callers set together with setValues and read back through the two getters. getView2 draws only
 * the title and the value, reusing a recycled row and painting its background from the highlighted
 * flag.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

public class DualLineTitleValueItem implements ListItem
{
  public String title;
  public String value;
  /**
   * Both integers stay zero until setValues is called.
   */
  private int primaryValue;
  private int secondaryValue;
  public boolean highlighted = false;
  private String key;
  
  public DualLineTitleValueItem(String title, String value, String key) {

    this.title = title;
    this.value= value;
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public View getView2(LayoutInflater inflater, View ov) {

    // Set the view and the text displayed on the list item
    if (ov == null)
    {
      // Inflated only when no row is passed; a reused row gets both texts and their colours set
      // again.
      ov = inflater.inflate(R.layout.dual_line_title_value_list_item, null);
    }
    TextView textview1 = (TextView) ov.findViewById(R.id.dual_line_list_item_text1);
    TextView textview2 = (TextView) ov.findViewById(R.id.dual_line_list_item_text2);
    textview1.setText(title);
    textview2.setText(value);
    
    // Set background color based on being selected or not.
    textview2.setTextColor(Color.BLACK);
    textview1.setTextColor(Color.BLACK);
    ov.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF")); 
    return ov;
  }

  @Override
  public int getViewType() {
    return ListItemType.DUAL_LINE_TITLE_VALUE_ITEM.ordinal();
  }
  
  public int getSecondaryValue() {
	  return secondaryValue;
  }

  public int getPrimaryValue() {
	  return primaryValue;
  }
  
	/**
	 * This is the only way to change the pair, and both values are replaced at once.
	 */
	public void setValues(int primary, int secondary) {
		primaryValue = primary;
		secondaryValue = secondary;
	}
  
}
