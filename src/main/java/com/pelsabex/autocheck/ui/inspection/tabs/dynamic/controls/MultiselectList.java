/*
 * Shows the lookups of one category as checkbox rows and returns the lookup IDs the user chose.
 * The caller passes the category as "LookupCategory" and the initially chosen IDs as
 * "SelectedItems". selectedIds is the only selection state: every tap changes it and rebuilds all
 * rows from it. The Done menu item puts selectedIds back into the launching intent under
 * "SelectedItems" and finishes with RESULT_OK.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;

import app.base.PermissionIdleActivity;
import app.list.CheckBoxListItem;
import app.list.ListItem;
import app.list.ListItemAdapter;

import java.util.ArrayList;
import java.util.List;

import app.util.AppException;
import app.util.ErrorNotifier;

public class MultiselectList extends PermissionIdleActivity {
    ListView listView;
    ListItemAdapter adapter;
    List<ListItem> items = new ArrayList<>();
    String category = null;
    /**
     * Starts empty, so without the SelectedItems extra nothing is checked.
     */
    ArrayList<Integer> selectedIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiselect_list);

        this.listView = this.findViewById(R.id.activity_multiselect_listcontrol);

        Intent i = this.getIntent();

        if(i.hasExtra("LookupCategory")) {
            category = i.getStringExtra("LookupCategory");
        }

        if(i.hasExtra("SelectedItems")) {
            selectedIds = i.getIntegerArrayListExtra("SelectedItems");
        }

        // Create an adapter and bind it to the list
        adapter = new ListItemAdapter(AutoCheck.getAppContext(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get the associated ListItem
                ListItem selectedItem = (ListItem) parent.getItemAtPosition(position);

                toggleItem(selectedItem);
            }
        });

        // Runs after the adapter is set, because loadItems notifies it.
        loadItems();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_multiselect_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.multiselect_popup_done_button) {
            Intent i = getIntent();
            // The original intent is reused as the result, so its other extras, such as
            // LookupCategory, go back with it.
            i.putIntegerArrayListExtra("SelectedItems", selectedIds);

            // When the activity is hosted in a parent activity, the result is set on the parent
            // instead.
            if(this.getParent() == null) { this.setResult(Activity.RESULT_OK, i); }
            else { this.getParent().setResult(Activity.RESULT_OK, i); }

            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isSelected(Integer i) {
        return selectedIds.contains(i);
    }

    private void loadItems() {
        try {
            this.items.clear();

            for (Lookup code : Lookup.getLookupsForCategory(category)) {
                // The lookup ID is stored as the row key in text form, and toggleItem parses it
                // back; the checkbox state comes from selectedIds.
                CheckBoxListItem item = new CheckBoxListItem(code.getLookupValue(), isSelected(code.getLookupID()), String.valueOf(code.getLookupID()), false);
                this.items.add(item);
            }

            // Notify the adapter to refresh the list
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        }
        catch(AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    protected void toggleItem(ListItem selectedItem) {
        try {
            // Example: the row keyed "12" toggles lookup 12; the lookup is read again, its ID is
            // added if absent or removed if present, and then the rows are rebuilt so the checkbox
            // follows.
            int lookupID = Integer.parseInt(selectedItem.getKey());

            Lookup selectedValue = Lookup.getLookupValues(lookupID);

            if (this.isSelected(lookupID)) {
                this.selectedIds.remove(selectedValue.getLookupID());
            }
            else {
                this.selectedIds.add(selectedValue.getLookupID());
            }

            this.loadItems();
        }
        catch(AppException ex){
            ErrorNotifier.showError(ex);
        }
    }
}
