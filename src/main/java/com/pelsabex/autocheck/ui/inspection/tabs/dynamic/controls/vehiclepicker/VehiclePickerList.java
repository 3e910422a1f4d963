/*
 * Lets the user pick a vehicle by drilling down through make, model and year, then hands the
 * choice to a results activity. The result code it gets back is returned to the caller. Clicking a
 * row stores that level's code and moves down a level. On the year level it opens the results
 * instead, and the back menu item moves up a level and clears the code. A free-text search result
 * also opens the results, keyed by the entered text. Codes passed in the starting Intent can skip
 * levels, or go straight to results when all three are given.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.vehiclepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.VehicleDescription;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.util.ArrayList;
import java.util.List;

import app.base.PermissionIdleActivity;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;
import dialogs.LookupOption;
import app.util.StringUtils;

public class VehiclePickerList extends PermissionIdleActivity {

    EditText searchField;
    /**
     * Each code equals the constant's position, so values()[code ± 1] steps to the next or
     * previous level.
     */
    public enum SearchLevel {
        MAKE(0), MODEL(1), YEAR(2);
        private int code;
        SearchLevel(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }
    SearchLevel searchLevel = SearchLevel.MAKE;

    /**
     * Null means not yet chosen at that level. Which codes are set must match searchLevel: MODEL
     * needs makeCode, and YEAR needs makeCode and modelCode.
     */
    Integer makeCode = null, modelCode = null, yearCode = null;
    String currentRedbookCode = null;

    ListView listView;
    List<ListItem> items;
    ListItemAdapter adapter;

    /**
     * Unboxes all three codes, so it may only run once make, model and year are all set. Both
     * callers ensure this.
     */
    private void openResultsList() {
        Intent intent = new Intent(this, VehiclePickerResultsList.class);

        intent.putExtra("MakeCode", makeCode.intValue());
        intent.putExtra("ModelCode", modelCode.intValue());
        intent.putExtra("YearCode", yearCode.intValue());
        if (currentRedbookCode != null) {
            intent.putExtra("CurrentRedbookCode", currentRedbookCode);
        }

        startActivityForResult(intent, 8985);
    }

    private void reloadList() {
        // Refills the rows from the lookup for the current level, using the codes chosen above it.
        adapter.clear();
        List<LookupOption> elements;
        if (searchLevel == SearchLevel.MAKE) {
            elements = VehicleDescription.getAllMakes();
        } else if (searchLevel == SearchLevel.MODEL) {
            elements = VehicleDescription.getAllModelsForMake(makeCode.intValue());
        } else if (searchLevel == SearchLevel.YEAR) {
            elements = VehicleDescription.getAllYearsForMakeAndModel(
                    makeCode.intValue(), modelCode.intValue());
        } else {
            elements = null;
        }
        for (LookupOption option : elements) {
            SingleValueItem item = new SingleValueItem(option.getLabel(), option.getValue());
            items.add(item);
        }
        adapter.invalidateCache();
        adapter.notifyDataSetChanged();
        // Clears the filter text so the new level's rows are not filtered by the previous query.
        searchField.setText("");
        // Rebuilds the menu so onPrepareOptionsMenu can update the second item's enabled state for
        // the new level.
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A results reply with an empty RedbookCode is ignored, and the user stays on the
            // current level.
            if (requestCode == 8985) {
                String redbookCode = data.getStringExtra("RedbookCode");
                if (!StringUtils.isEmpty(redbookCode)) {
                    Intent result = new Intent();
                    result.putExtra("RedbookCode", redbookCode);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            } else if (resultCode == Activity.RESULT_OK) {
                String newValue = data.getStringExtra("NewValue");
                Intent intent = new Intent(this, VehiclePickerResultsList.class);
                intent.putExtra("SearchCode", newValue);
                if (currentRedbookCode != null) {
                    intent.putExtra("CurrentRedbookCode", currentRedbookCode);
                }
                startActivityForResult(intent, 8985);
            }
        }
        // A cancel from a child ends this picker too, unless the child set "BackButton" to true,
        // which means "go back to picking".
        if (resultCode == Activity.RESULT_CANCELED) {
            if (data == null || !data.getBooleanExtra("BackButton", false)) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_picker_list);

        searchField = (EditText) findViewById(R.id.vehicle_picker_search);
        listView = (ListView) findViewById(R.id.vehicle_pickerlist_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each level parses the clicked row's key as an integer code; a non-numeric key
                // would throw here.
                if (searchLevel == SearchLevel.MAKE) {
                    makeCode = Integer.parseInt(((SingleValueItem) items.get(position)).getKey());
                } else if (searchLevel == SearchLevel.MODEL) {
                    modelCode = Integer.parseInt(((SingleValueItem) items.get(position)).getKey());
                } else if (searchLevel == SearchLevel.YEAR) {
                    yearCode = Integer.parseInt(((SingleValueItem) items.get(position)).getKey());
                    openResultsList();
                    // Returning here means the level never advances past YEAR, so values()[code +
                    // 1] stays in range.
                    return;
                }
                searchLevel = SearchLevel.values()[searchLevel.getCode() + 1];
                reloadList();
            }
        });
        Intent intent = getIntent();

        try {
            // A missing extra reads as -1 and is then turned into null. Any negative value passed
            // in also means "not chosen".
            makeCode = intent.getIntExtra("MakeCode", -1);
            modelCode = intent.getIntExtra("ModelCode", -1);
            yearCode = intent.getIntExtra("YearCode", -1);
            currentRedbookCode = intent.hasExtra("CurrentRedbookCode")
                    ? intent.getStringExtra("CurrentRedbookCode") : null;
            makeCode = makeCode < 0 ? null : makeCode ;
            modelCode = modelCode < 0 ? null : modelCode ;
            yearCode = yearCode < 0 ? null : yearCode ;
        } catch (Exception ex) {
            searchLevel = SearchLevel.MAKE;
            makeCode = null;
            modelCode = null;
            yearCode = null;
            currentRedbookCode = null;
        }

        // Levels are skipped only in order: a model code without a make code is ignored, and the
        // picker starts at MAKE. With all three codes set, results open at once.
        if (makeCode != null) {
            searchLevel = SearchLevel.MODEL;
            if (modelCode != null) {
                searchLevel = SearchLevel.YEAR;
                if (yearCode != null) {
                    openResultsList();
                }
            }
        }

        items = new ArrayList<ListItem>();
        adapter = new ListItemAdapter(this, items);
        listView.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the adapter's rows as the user types; reloadList resets this by clearing
                // the text.
                adapter.getFilter().filter(s);
            }
        });
        reloadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vehicle_picker_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_vehicle_picker_back) {
            // At the top level there is nothing to go back to; the item is consumed with no
            // change.
            if (searchLevel == SearchLevel.MAKE) {
                return true;
            } else {
                if (searchLevel == SearchLevel.MODEL) {
                    // Clears the code of the level being left upward, so re-entering that level
                    // asks for it again. Example: from YEAR, modelCode is cleared and the model
                    // list is reloaded for the same make.
                    makeCode = null;
                } else if (searchLevel == SearchLevel.YEAR) {
                    modelCode = null;
                }
                searchLevel = SearchLevel.values()[searchLevel.getCode() - 1];
            }
            reloadList();
            return true;
        }
        if (id == R.id.action_vehicle_picker_search) {
            // Opens a free-text popup with an empty start value and 25 as a size argument. Its
            // result comes back through onActivityResult under request 8991.
            Intent popup = FreeTextPopup.createTextIntent(
                    "", false, 25, null, null, null, this);
            startActivityForResult(popup, 8991);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the second menu entry by position, so the menu layout's order must keep it there.
        MenuItem searchItem = menu.getItem(1);
        searchItem.setEnabled(searchLevel != SearchLevel.MAKE);
        return super.onPrepareOptionsMenu(menu);
    }
}
