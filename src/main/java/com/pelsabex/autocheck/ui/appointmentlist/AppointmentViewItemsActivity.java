package com.pelsabex.autocheck.ui.appointmentlist;

import dialogs.DialogUtils;
import dialogs.SingleValueListAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.DynamicListView;

import collection.KeyValueMap;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.base.PermissionIdleActivity;

import session.AppSettings;

/**
 * Edits the saved list of appointment list lines
 *
 */
public class AppointmentViewItemsActivity extends PermissionIdleActivity
{
	DynamicListView itemListView;
	SingleValueListAdapter itemAdapter;
	/**
	 * Lines in their saved order; the same list backs both the adapter and the reorderable list
	 * view.
	 */
	ArrayList<String> items = new ArrayList<String>();
	KeyValueMap<String, String> lineOptions;
	
	/**
	 * After a yes, removes the line at position, rewrites the stored set from what remains and
	 * rebuilds the list.
	 */
	private void removeItem(int position)
	{
		if (!AlertDialogs.askYesNo("Remove this item?", this))
		{
			return;
		}
		
		// need to re-populate persistence
		LinkedHashSet<String> newItems = new LinkedHashSet<String>();
		
		// Removed before copying, so the stored set no longer has it; the LinkedHashSet keeps
		// display order and holds each line once.
		items.remove(position);
		for (String item : items)
		{
			newItems.add(item);
		}
		
		// need to save persistence
		AppSettings.setAppointmentItems(newItems);

		// reload
		this.loadItems();
	}
	
	private void loadItems()
	{
		// read the saved list from persistence
		AbstractCollection<String> savedItems = AppSettings.getAppointmentItems();
		// With no stored set the current list and adapter are left as they are.
		if (savedItems == null)
		{
			return;
		}
		
		this.items = new ArrayList<String>();
		
    	for (String line : savedItems)
		{
    		this.items.add(line);
		}

		itemAdapter = new SingleValueListAdapter(AppointmentViewItemsActivity.this, R.layout.text_view, this.items);
		itemListView = (DynamicListView) findViewById(R.id.appointmentviewactivity_listview);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				removeItem(position);
			}
		});
		
		// The list view gets the same list as the adapter, so reordering edits items directly and
		// onBackPressed saves that order.
		itemListView.setItems(items);
		itemListView.setAdapter(itemAdapter);
		itemListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
    /**
     * Writes the list back on leaving so a reordering made in the list view is kept; duplicate
     * lines collapse to their first position.
     */
    @Override
    public void onBackPressed()
    {
		// need to save persistent list bwfore exit
    	LinkedHashSet<String> listItems = new LinkedHashSet<String>();
    	
    	for (String line : this.items)
		{
			listItems.add(line);
		}
    		
		AppSettings.setAppointmentItems(listItems);
		
		super.onBackPressed();
    }
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_view_items);
		
		// get list of possible options for new lines
		this.lineOptions = SystemSettingsStore.getSectionSettings("AppointmentListlines");
		
		this.loadItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.appointment_view_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		switch (item.getItemId())
		{
		case R.id.action_appointment_view_add:
			
			// build string array
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < this.lineOptions.size(); i++)
			{
				// Values are built in index order, so the dialog's which maps straight back
				// through valueAt(which).
				values.add(this.lineOptions.valueAt(i));
			}
			
			// show selection of options
			DialogUtils.showStringItemDialog(
									"Line", this, 
									values.toArray(new CharSequence[values.size()]), 
									new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, final int which)
											{
												// need to retrieve current items in persistence, then add new item below
												LinkedHashSet<String> currItems = AppSettings.getAppointmentItems();
												LinkedHashSet<String> newList = new LinkedHashSet<String>();
												
												// A LinkedHashSet keeps existing order, and choosing
												// a line already present leaves the list unchanged.
												newList.addAll(currItems);
												newList.add(lineOptions.valueAt(which));
												
												// save new list in persistent array string
												AppSettings.setAppointmentItems(newList);
													
												// refresh
												loadItems();
												itemAdapter.notifyDataSetChanged();
										}
									});					
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
