package com.pelsabex.autocheck.ui.inspection.damageentry;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.list.DualLineItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.TextListItem;

import app.base.PermissionIdleActivity;
import app.util.StringUtils;

/**
 * Damage entry could have related actions. 
 * Display and edit actions.
 *
 */
public class ActionEditActivity extends PermissionIdleActivity {
	public Integer actionId;
	public String actionName;
	public String rate;
	public String fixedCost;
	public String hours;

	ListItemAdapter adapter;
	

	ListView actionListView;
	List<ListItem> rows = new ArrayList<ListItem>();

	// How do we differentiate between the intent results for the name, labour hours and the fixed cost?
	// we seem to be using integer tags here, so lets extend them :-
	final int ACTIONEDIT_NAME = 0;
	/**
	 * Each edit constant equals the list position of its row: Description is row 0, Hours row 2
	 * and Fixed Cost row 4. Reordering rows in buildRows must keep these in step.
	 */
	final int ACTIONEDIT_LABOURHOURS = 2;
	final int ACTIONEDIT_FIXEDCOST = 4;
	
	private int editTarget = -1;	// which row has the user tapped?
/**
 * for a free text entry popup.
 * @param target the tapped row position
 */
	private void startEditor(int target ) {
		Intent intent = null;
		if ((target == ACTIONEDIT_NAME))
		{
			editTarget = ACTIONEDIT_NAME;
			String currentValue = actionName;
			intent = FreeTextPopup.createTextIntent(currentValue, false, 50, null,  null, null, this);
		}
		if ((target == ACTIONEDIT_LABOURHOURS) || (target == ACTIONEDIT_FIXEDCOST))
		{
			String currentValue;
			if (target == ACTIONEDIT_LABOURHOURS)
			{
				editTarget = ACTIONEDIT_LABOURHOURS;
				currentValue = hours;
			}
			else
			{
				editTarget = ACTIONEDIT_FIXEDCOST;
				currentValue = fixedCost;
			}
			intent = FreeTextPopup.createNumericIntent(currentValue, true, 8, null,  null, null, this);
		}
		if (intent != null)
		{
			// All three editors share this request code, and editTarget records which field the
			// result belongs to.
			this.startActivityForResult(intent, 8962);
		}
	}

	
	private void buildRows() {
		try {
			rows.clear();
	        BigDecimal rateVal;
	        BigDecimal hourVal;
	        BigDecimal fixedCostVal;
	        BigDecimal totalLabour;
	        BigDecimal totalCost;
	    	
	    	// A missing or empty value counts as zero. A non-numeric string makes the BigDecimal
	    	// constructor throw, and the catch below reports it.
	    	if (StringUtils.isEmpty(rate))
	    		rateVal = new BigDecimal(0.0);
	    	else
	    		rateVal = new BigDecimal(rate);
	    	if (StringUtils.isEmpty(hours))
	    		hourVal = new BigDecimal(0.0);
	    	else
	    		hourVal = new BigDecimal(hours);
	    	// For example, rate "40" and hours "1.5" give a labour total of 60. Adding a fixed
	    	// cost of "25" gives a total cost of 85.
	    	totalLabour = rateVal.multiply(hourVal);
	    	if (StringUtils.isEmpty(fixedCost))
	    		fixedCostVal = new BigDecimal(0.0);
	    	else
	    		fixedCostVal = new BigDecimal(fixedCost);
	    	totalCost = totalLabour.add(fixedCostVal);
	    	
	    	// row 1 uses dual text; its subtext is empty
	    	rows.add(new DualLineItem("Description", "", "0", actionName));
	    	
	   	 	
	    	rows.add(new TextListItem("Rate", NumberFormat.getCurrencyInstance().format(rateVal), "1"));
	    	rows.add(new TextListItem("Hours", NumberFormat.getNumberInstance().format(hourVal), "2"));
	    	rows.add(new TextListItem("Total Labour", NumberFormat.getCurrencyInstance().format(totalLabour), "3"));
	    	rows.add(new TextListItem("Fixed Cost", NumberFormat.getCurrencyInstance().format(fixedCostVal), "4"));
	    	rows.add(new TextListItem("Total Cost", NumberFormat.getCurrencyInstance().format(totalCost), "5"));
	    	
	    	
			// The adapter shares this rows list, so the list is refilled in place rather than
			// replaced.
			adapter.invalidateCache();
			adapter.notifyDataSetChanged();			
		} catch (Exception e) {
			app.util.ErrorNotifier.showError(e);
		}
	}


	/**
	 * Handle the result from a popup
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 8962) && (resultCode == RESULT_OK)) {
			if (editTarget == ACTIONEDIT_NAME)
				actionName = data.getStringExtra("NewValue");
			if (editTarget == ACTIONEDIT_LABOURHOURS)
				hours = data.getStringExtra("NewValue");
			if (editTarget == ACTIONEDIT_FIXEDCOST)
				fixedCost = data.getStringExtra("NewValue");
		}
		// This is reset even when the popup is cancelled, so a stale target cannot apply to a
		// later result.
		editTarget = -1;
		buildRows();	// rebuild to populate changes
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_edit);
		editTarget = -1;	// initialise so that we know it's valid when we get it.
		try {
			getIntent();
			actionId = getIntent().getIntExtra("ActionId", -1);	// get all here, so we can pass them back
			actionName = getIntent().getStringExtra("ActionName");
			rate = getIntent().getStringExtra("Rate");
			fixedCost = getIntent().getStringExtra("FixedCost");
			hours = getIntent().getStringExtra("Hours");
			
			
			actionListView = (ListView) findViewById(R.id.action_edit_listview);
			
			// add a listener to each line - this is what we want to edit here
			actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					startEditor(position);
				}
			});
			// The adapter must exist before buildRows, which calls it.
			adapter = new ListItemAdapter(this, rows);
			actionListView.setAdapter(adapter);
			buildRows();
			
			
		} catch (Exception e) {
			app.util.ErrorNotifier.showError(e);	// don't reraise this error since we are in oncreate
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_action_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.actionedit_action_save) {
			// This reuses the launching intent, so extras not set here, such as Rate, go back
			// unchanged.
			Intent result = getIntent();
			// sync the actionEntry fields here.
	        result.putExtra("CloseMode", "Save"); 
	        result.putExtra("ActionId", actionId);	// return all here
			result.putExtra("ActionName", actionName);
			result.putExtra("Hours", hours);
			result.putExtra("FixedCost", fixedCost);

			// An activity hosted inside a parent activity must set the result on the parent.
			if (getParent() == null) {
		        setResult(RESULT_OK, result);
			}
			else {			
		        getParent().setResult(RESULT_OK, result);
			}
	        finish();
	        return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
