/*
 * Searches vehicles as the user types and returns the picked one to the calling screen. Each text
 * change rebuilds the whole row list through reloadRows: an optional department row, an optional
 * filtered/all toggle, the matching vehicles, and an optional "Start without vehicle" row. Intent
 * extras read in onCreate set the status filter, button labels, empty-text searching and sort
 * codes. The chosen department is saved per user and restored on the next open. Clicking a result
 * puts its key into the launching intent and finishes with RESULT_OK.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import dialogs.DialogUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.PermissionIdleActivity;
import app.ui.list.Item;
import app.ui.list.ItemAdapter;
import app.ui.list.SegmentedButtonV2ListItem;
import app.ui.list.SingleValueListItem;
import app.ui.list.VehicleListItem;
import dialogs.ColorHelper;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.DbSettings;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Vehicle;
import session.AppSettings;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VehicleSearchActivity extends PermissionIdleActivity implements Item.Listener {

    /**
     * Shared with rowAdapter: reloadRows clears and refills this same list and then notifies the
     * adapter, so it must not be replaced with a new list.
     */
    List<Item> rows = new ArrayList<Item>();
    ItemAdapter rowAdapter;
    EditText searchField;
    RecyclerView recyclerView;
    /**
     * Status code supplied by the caller; when null, no filter toggle is shown and searches are
     * never status-filtered.
     */
    String statusCodeFilter = null;
    String filterButtonLabel = null;
    String searchAllLabel = null;
    /**
     * Chooses the status-filtered query; toggle segment 0 sets it and segment 1 clears it.
     */
    boolean isStatusFiltered = false;
    boolean searchWithEmptyText = false;
    boolean startWithAll = false;
    List<Lookup> departmentLookups;
    Lookup selectedDepartment;

    /**
     * Tint for non-available vehicles in unfiltered results, parsed from a system setting with
     * white as the fallback.
     */
    int unavailableColour;
    boolean startWithoutVehicleAllowed = false;
    /**
     * Upper limit on results passed to both vehicle queries.
     */
    int maxResults = 250;
    String sortCodes;

    /**
     * Dialog choice 0 is "All Departments", and choice n maps to departmentLookups[n-1]. For
     * example, with two departments, which=2 selects the second lookup and which=0 clears the
     * selection. The choice is saved as the lookup ID, or an empty string for all, under the
     * user's name, and then the rows reload. Exceptions are swallowed, so a failed save skips the
     * reload.
     */
    private void showDepartmentPicker() {
        List<CharSequence> itemChoices = new ArrayList<CharSequence>();
        try {
            // The picker is reached only from the department row, which exists only when this list
            // is non-empty.
            if (departmentLookups != null && departmentLookups.size() > 0) {
                itemChoices.add("All Departments");
                for(Lookup item : departmentLookups)
                    itemChoices.add(item.getLookupValue());
            }

            DialogUtils.showStringItemDialog("View", this, itemChoices.toArray(new CharSequence[itemChoices.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (which > 0 && which <= departmentLookups.size()) {
                            selectedDepartment = departmentLookups.get(which - 1);
                        } else {
                            selectedDepartment = null;
                        }
                        DbSettings.saveSetting("StockSearchDepartmentFilter", selectedDepartment == null ? "" : selectedDepartment.getLookupID().toString(), AppSettings.getUserName());
                        reloadRows();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Carries no extras, so every option takes the defaults applied in onCreate.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VehicleSearchActivity.class);
        return intent;
    }

    private void reloadRows() {
        try {
            rows.clear();

            if (departmentLookups != null && departmentLookups.size() > 0) {
                // The label reflects the current selection, for example "View: All Departments"
                // when none is chosen; its key, ViewDepartment, opens the picker.
                String departmentText = String.format("View: %s", selectedDepartment == null ? "All Departments" : selectedDepartment.getLookupValue());

                rows.add(new SingleValueListItem(departmentText, "ViewDepartment", null, this));

            }

            if (statusCodeFilter != null) {
                List<String> segmentLabels = new LinkedList<String>();
                segmentLabels.add(filterButtonLabel);
                if (!segmentLabels.isEmpty()) {
                    segmentLabels.add(searchAllLabel);
                    // Segment 0 shows filtered results and segment 1 shows all; the toggle reports
                    // presses through onItemButtonClicked rather than through a row click.
                    rows.add(new SegmentedButtonV2ListItem(segmentLabels, isStatusFiltered ? 0 : 1, false, "filterselect", null, this));
                }
            }

            // The current user's associated branches restrict both search variants.
            Users user = Users.getUserByName(AppSettings.getUserName());
            String searchText = searchField.getText().toString();

            // A search runs only when the caller allows empty text or the text has at least three
            // characters; "AB" gives no vehicle rows, while "ABC" queries. Because && binds
            // tighter than ||, searchWithEmptyText alone is enough.
            if (searchWithEmptyText || !StringUtils.isEmpty(searchText) && searchText.length() >= 3) {
                // The two searchForVehicles overloads take their arguments in different orders;
                // only the filtered one receives statusCodeFilter.
                List<Vehicle> vehicleSearchResults = isStatusFiltered ? Vehicle.searchForVehicles(searchText, user.getAssociatedBranchesForDBQuery(), selectedDepartment, maxResults, statusCodeFilter, sortCodes) : Vehicle.searchForVehicles(searchText, selectedDepartment, maxResults, user.getAssociatedBranchesForDBQuery(), sortCodes);

                for (Vehicle searchResult : vehicleSearchResults) {
                    VehicleListItem vehicleItem;
                    // Status "A", in any case, counts as available. Only in unfiltered results do
                    // other vehicles get unavailableColour; otherwise -1 is passed.
                    boolean available = "A".equalsIgnoreCase(searchResult.getStatusCode());
                    vehicleItem = new VehicleListItem(StringUtils.nullToEmpty(searchResult.getFullDescription()),
                            Lookup.getValue(searchResult.getBodyTypeID()),
                            StringUtils.nullToEmpty(searchResult.getRegistration()),
                            StringUtils.nullToEmpty(searchResult.getVehicleStatusDescription()),
                            StringUtils.nullToEmpty(searchResult.getStockNumber()),
                            StringUtils.nullToEmpty(searchResult.getVINNumber()),
                            searchResult.getStockListInfo(), searchResult.getVehicleGUID(),
                            (!isStatusFiltered && !available) ? unavailableColour : Integer.valueOf(-1), this);
                    rows.add(vehicleItem);
                }
            }
            // Appended after the results, so it is always the last row.
            if (startWithoutVehicleAllowed)
                rows.add(new SingleValueListItem("Start without vehicle", "startWithoutVehicle", null, this));

            rowAdapter.notifyDataSetChanged();
        } catch (AppException e1) {
            ErrorNotifier.showError(e1);
        }


    }


    @Override
    public void onItemButtonClicked(int whichBtn, Item listItem) {
        // Segment 0 means filtered; any other index searches all vehicles.
        isStatusFiltered = whichBtn == 0;
        reloadRows();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_search);

        recyclerView = (RecyclerView) findViewById(R.id.vehicle_search_recyclerview);

        // Departments and the saved choice load before the first rows are built; a stored ID that
        // fails to parse or look up leaves no department selected.
        departmentLookups = Lookup.getDepartmentLookupsForAllVehicles();
        selectedDepartment = null;
        try {
            String deptId = DbSettings.getUserSetting("StockSearchDepartmentFilter", AppSettings.getUserName());
            if (!StringUtils.isEmpty(deptId))
                selectedDepartment = Lookup.getLookupValues(Integer.parseInt(deptId));

            startWithAll = SystemSettingsStore.getBooleanSetting("StocklistStartWithAll", false);
            unavailableColour = ColorHelper.parseColor(SystemSettingsStore.getStringSetting("StocklistNotAvailableColour", null), Color.WHITE);
        } catch (Exception e) {
            selectedDepartment = null;
        }


        Intent intent = getIntent();
        // Caller options; missing labels fall back to "Available" and "Search All".
        startWithoutVehicleAllowed = intent.getBooleanExtra("allowStartWithNoVehicle", false);
        searchWithEmptyText = intent.getBooleanExtra("searchWithZeroCharacters", false);
        statusCodeFilter = intent.getStringExtra("vehicleStatusCodeToFilterOn");
        filterButtonLabel = intent.getStringExtra("searchFilterButtonLabelText");
        filterButtonLabel = StringUtils.isEmpty(filterButtonLabel) ? "Available" : filterButtonLabel;
        searchAllLabel = intent.getStringExtra("searchAllButtonLabelText");
        searchAllLabel = StringUtils.isEmpty(searchAllLabel) ? "Search All" : searchAllLabel;
        // The screen starts filtered only when a status code was given and StocklistStartWithAll
        // is off.
        isStatusFiltered = (startWithAll) ? false : (statusCodeFilter != null);
        sortCodes = intent.getStringExtra("searchallcodestosortby");

        rowAdapter = new ItemAdapter(rows);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(rowAdapter);


        searchField = (EditText) findViewById(R.id.vehicle_search_searchtext);
        searchField.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke triggers reloadRows, and with it a new database search.
                reloadRows();
            }

        });

        searchField.requestFocus();
        //force the keyboard open
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so typing can start at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // The first build shows vehicles straight away only when empty-text searching is allowed.
        reloadRows();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vehicle_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(Item listItem) {

    }

    @Override
    public void onItemClicked(Item listItem) {
        if (listItem != null) {
            String key = listItem.getKey();
            if (!StringUtils.isEmpty(key) && key != "filterselect") {
                if (key.equalsIgnoreCase("ViewDepartment")) {
                    showDepartmentPicker();
                } else {
                    // Any other key counts as a selection. The row key is returned as VehicleGuid,
                    // together with a CloseMode, on the launching intent passed to setResult. The
                    // keyboard is hidden before the activity finishes.
                    Intent data = getIntent();
                    data.putExtra("CloseMode", "startWithoutVehicle" == key ? "NoVehicleSelected" : "VehicleFound");
                    data.putExtra("VehicleGuid", key);
                    setResult(RESULT_OK, data);
                    hideKeyboardForFocus();
                    finish();
                }
            }
        }
    }
}
