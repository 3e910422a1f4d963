/*
 * Shows the vehicle descriptions found by one of three searches (make, model and year; a search
 * code; or a VIN mask), picked from the launching intent's extras, and returns the chosen row's
 * source code to the caller. onCreate reads the extras, wires the five filter buttons, binds the
 * adapter to the results list, then runs loadVehicles before applyFilters, because the filters
 * read the vehicles it fills. loadVehicles also gathers the distinct attribute IDs that the filter
 * dialogs offer. Each dialog sets one selected* field and reruns applyFilters, so filters combine
 * with AND.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.vehiclepicker;

import dialogs.DialogUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.base.PermissionIdleActivity;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.VehicleDescription;

import java.util.ArrayList;
import java.util.List;

import app.util.ErrorNotifier;
import app.util.StringUtils;

public class VehiclePickerResultsList extends PermissionIdleActivity {

    /**
     * The adapter is built over results, so anything added to results only reaches the screen
     * after notifyDataSetChanged.
     */
    ListItemAdapter adapter;
    List<ListItem> results;

    /**
     * Distinct attribute IDs from loadVehicles, kept in first-seen order; a dialog's chosen
     * position indexes straight into the matching list.
     */
    List<Integer> bodyTypes;
    List<Integer> fuelTypes;
    List<Integer> transmissionTypes;
    List<Integer> doorCounts;
    List<Integer> engineSizes;

    /**
     * A null selection means that attribute is not filtered; a dialog's clear choice sets it back
     * to null.
     */
    Integer selectedBodyType;
    Integer selectedFuelType;
    Integer selectedTransmissionType;
    Integer selectedDoorCount;
    Integer selectedEngineSize;

    Button bodyButton;
    Button transmissionButton;
    Button fuelButton;
    Button doorsButton;
    Button engineSizeButton;

    /**
     * Search inputs from the intent; onCreate sets only one group of them, and loadVehicles
     * chooses its query by which one is non-null.
     */
    Integer makeCode = null;
    Integer modelCode = null;
    Integer yearCode = null;
    /**
     * When a vehicle's source code equals this, its row is highlighted and placed first.
     */
    String currentRedbookCode = null;
    String searchCode = null;
    String vinMask = null;

    ListView resultsListView = null;
    List<VehicleDescription> vehicles = null;

    /**
     * Set by applyFilters when at least one visible row matches currentRedbookCode.
     */
    boolean hasCurrentMatch = false;

    /**
     * Rebuilds the visible rows from vehicles, keeping those that pass every active filter, and
     * then refreshes the list.
     */
    private void applyFilters() {
        try {
            adapter.clear();
            hasCurrentMatch = false;

            for (VehicleDescription vehicle : vehicles) {
                // Each check skips the vehicle when its filter is set and the ID differs; for fuel
                // IDs [3, 3, 5] with selectedFuelType 5, only the third vehicle stays.
                if (selectedBodyType != null && !vehicle.getBodyTypeID().equals(selectedBodyType)) {
                    continue;
                }

                if (selectedFuelType != null && !vehicle.getFuelMainID().equals(selectedFuelType)) {
                    continue;
                }

                if (selectedTransmissionType != null && !vehicle.getTypeTransID().equals(selectedTransmissionType)) {
                    continue;
                }

                if (selectedDoorCount != null && !vehicle.getNumDoorsID().equals(selectedDoorCount)) {
                    continue;
                }

                if (selectedEngineSize != null && !vehicle.getEngineSizeID().equals(selectedEngineSize)) {
                    continue;
                }

                String displayText;
                // A stored full description is preferred; otherwise one is built from the
                // vehicle's fields.
                if (!StringUtils.isEmpty(vehicle.getFullDescription())) {
                    displayText = vehicle.getFullDescription();
                } else {
                    displayText = vehicle.buildAFullDescription();
                }

                // A match goes to index 0 in yellow; if two vehicles match, the later one ends up
                // above the earlier one.
                if (currentRedbookCode != null && vehicle.getSourceCode() != null && vehicle.getSourceCode().equals(currentRedbookCode)) {
                    hasCurrentMatch = true;
                    // insert at the top
                    SingleValueItem item = new SingleValueItem(displayText, vehicle.getSourceCode(), Color.YELLOW);
                    results.add(0, item);
                } else {
                    results.add(new SingleValueItem(displayText, vehicle.getSourceCode()));
                }
            }

            // now we need to refresh the adapter
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            // Any failure while filtering is shown to the user, and whatever rows were added
            // before it stay in the list.
            ErrorNotifier.showError(ex);
        }
    }

    private void showBodyTypeDialog() {
        // The labels are built in bodyTypes order, so the dialog position maps back to the same
        // ID.
        List<String> bodyTypeStrings = new ArrayList<String>();

        for (Integer key : bodyTypes) {
            bodyTypeStrings.add(Lookup.getValue(key));
        }

        CharSequence[] cs = bodyTypeStrings.toArray(new CharSequence[bodyTypeStrings.size()]);
        DialogUtils.showStringItemDialogWithClear("Body", VehiclePickerResultsList.this,
                cs, true, new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // A negative position is treated as clearing the filter, and the button
                        // goes back to "All".
                        if(pos < 0) {
                            selectedBodyType = null;
                            bodyButton.setText("All");
                        } else {
                            selectedBodyType = bodyTypes.get(pos);
                            bodyButton.setText(Lookup.getValue(selectedBodyType));
                        }

                        applyFilters();
                    }
                });
    }

    /**
     * Works the same way as the body dialog, but for engine size.
     */
    private void showEngineSizeDialog() {
        List<String> engineSizeStrings = new ArrayList<String>();

        for (Integer key : engineSizes) {
            engineSizeStrings.add(Lookup.getValue(key));
        }

        CharSequence[] cs = engineSizeStrings.toArray(new CharSequence[engineSizeStrings.size()]);
        DialogUtils.showStringItemDialogWithClear("Capacity", VehiclePickerResultsList.this,
                cs, true, new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if(pos < 0) {
                            selectedEngineSize = null;
                            engineSizeButton.setText("All");
                        } else {
                            selectedEngineSize = engineSizes.get(pos);
                            engineSizeButton.setText(Lookup.getValue(selectedEngineSize));
                        }

                        applyFilters();
                    }
                });
    }

    /**
     * Works the same way as the body dialog, but for door count.
     */
    private void showDoorsDialog() {
        List<String> doorCountStrings = new ArrayList<String>();

        for (Integer key : doorCounts) {
            doorCountStrings.add(Lookup.getValue(key));
        }

        CharSequence[] cs = doorCountStrings.toArray(new CharSequence[doorCountStrings.size()]);
        DialogUtils.showStringItemDialogWithClear("Doors", VehiclePickerResultsList.this,
                cs, true, new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if(pos < 0) {
                            selectedDoorCount = null;
                            doorsButton.setText("All");
                        } else {
                            selectedDoorCount = doorCounts.get(pos);
                            doorsButton.setText(Lookup.getValue(selectedDoorCount));
                        }

                        applyFilters();
                    }
                });
    }

    /**
     * Works the same way as the body dialog, but for fuel type.
     */
    private void showFuelTypeDialog() {
        List<String> fuelTypeStrings = new ArrayList<String>();

        for (Integer key : fuelTypes) {
            fuelTypeStrings.add(Lookup.getValue(key));
        }

        CharSequence[] cs = fuelTypeStrings.toArray(new CharSequence[fuelTypeStrings.size()]);
        DialogUtils.showStringItemDialogWithClear("Fuel", VehiclePickerResultsList.this,
                cs, true, new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if(pos < 0) {
                            selectedFuelType = null;
                            fuelButton.setText("All");
                        } else {
                            selectedFuelType = fuelTypes.get(pos);
                            fuelButton.setText(Lookup.getValue(selectedFuelType));
                        }

                        applyFilters();
                    }
                });
    }

    /**
     * Works the same way as the body dialog, but for transmission type.
     */
    private void showTransmissionTypeDialog() {
        List<String> transmissionTypeStrings = new ArrayList<String>();

        for (Integer key : transmissionTypes) {
            transmissionTypeStrings.add(Lookup.getValue(key));
        }

        CharSequence[] cs = transmissionTypeStrings.toArray(new CharSequence[transmissionTypeStrings.size()]);
        DialogUtils.showStringItemDialogWithClear("Transmission", VehiclePickerResultsList.this,
                cs, true, new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if(pos < 0) {
                            selectedTransmissionType = null;
                            transmissionButton.setText("All");
                        } else {
                            selectedTransmissionType = transmissionTypes.get(pos);
                            transmissionButton.setText(Lookup.getValue(selectedTransmissionType));
                        }

                        applyFilters();
                    }
                });
    }

    /**
     * Runs the search chosen by the intent, then collects each attribute's distinct IDs for the
     * filter dialogs.
     */
    private void loadVehicles() {
        try {
            // The lists are recreated on each call, so IDs from an earlier load do not carry over.
            bodyTypes = new ArrayList<Integer>();
            fuelTypes = new ArrayList<Integer>();
            transmissionTypes = new ArrayList<Integer>();
            doorCounts = new ArrayList<Integer>();
            engineSizes = new ArrayList<Integer>();

            // Make takes priority over search code, and search code over VIN mask, the same order
            // onCreate uses when reading the extras.
            if (makeCode != null) {
                vehicles = VehicleDescription.getAllVehiclesForMakeModelAndYear(makeCode, modelCode, yearCode);
            } else if (searchCode != null) {
                vehicles = VehicleDescription.getAllVehiclesForSourceCode(searchCode);
            } else if (vinMask != null) {
                vehicles = VehicleDescription.getVehicleWithVinMaskUseVersion2RedbookAlgorithm(vinMask);
            }

            // contains() keeps each ID once in first-seen order; fuel IDs 3, 5, 3 give fuelTypes
            // [3, 5], and picking position 1 in the dialog then selects 5.
            for (VehicleDescription vehicle : vehicles) {

                if (!fuelTypes.contains(vehicle.getFuelMainID())) {
                    fuelTypes.add(vehicle.getFuelMainID());
                }

                if (!bodyTypes.contains(vehicle.getBodyTypeID())) {
                    bodyTypes.add(vehicle.getBodyTypeID());
                }

                if (!transmissionTypes.contains(vehicle.getTypeTransID())) {
                    transmissionTypes.add(vehicle.getTypeTransID());
                }

                if (!doorCounts.contains(vehicle.getNumDoorsID())) {
                    doorCounts.add(vehicle.getNumDoorsID());
                }

                if (!engineSizes.contains(vehicle.getEngineSizeID())) {
                    engineSizes.add(vehicle.getEngineSizeID());
                }
            }
        } catch (Exception ex) {
            // Errors are reported rather than thrown, so the screen still opens, with whatever the
            // lists hold.
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_vehicle_picker_results_list);

        Intent intent = getIntent();

        // Without the extra there is no row to highlight.
        if (intent.hasExtra("CurrentRedbookCode")) {
            currentRedbookCode = intent.getStringExtra("CurrentRedbookCode");
        } else {
            currentRedbookCode = null;
        }

        // ModelCode and YearCode read as 0 when absent, because the search is chosen only on
        // MakeCode being present.
        if (intent.hasExtra("MakeCode")) {
            makeCode = intent.getIntExtra("MakeCode", 0);
            modelCode = intent.getIntExtra("ModelCode", 0);
            yearCode = intent.getIntExtra("YearCode", 0);
        } else if (intent.hasExtra("SearchCode")) {
            searchCode = intent.getStringExtra("SearchCode");
        } else if (intent.hasExtra("VinMask")) {
            vinMask = intent.getStringExtra("VinMask");
        }

        resultsListView = (ListView)findViewById(R.id.vehicle_pickerresult_view);
        // Tapping a row returns that row's key (the vehicle's source code) in the "RedbookCode"
        // extra with result -1 (RESULT_OK), then closes the screen; the position indexes results,
        // which mirrors what the adapter shows.
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent();
                    intent.putExtra("RedbookCode",results.get(position).getKey());
                    setResult(-1, intent);
                    VehiclePickerResultsList.this.finish();
                } catch (Exception ex) {
                }
            }
        });

        bodyButton = (Button)findViewById(R.id.vehicle_result_button_body);
        transmissionButton = (Button)findViewById(R.id.vehicle_result_button_trans);
        fuelButton = (Button)findViewById(R.id.vehicle_result_button_fuel);
        doorsButton = (Button)findViewById(R.id.vehicle_result_button_doors);
        engineSizeButton = (Button)findViewById(R.id.vehicle_result_button_cc);

        bodyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBodyTypeDialog();
            }
        });

        transmissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransmissionTypeDialog();
            }
        });

        fuelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFuelTypeDialog();
            }
        });

        doorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDoorsDialog();
            }
        });

        engineSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEngineSizeDialog();
            }
        });

        // The list and adapter must exist before applyFilters runs, since it clears and fills
        // them.
        results = new ArrayList<ListItem>();
        adapter = new ListItemAdapter(this, results);

        resultsListView.setAdapter(adapter);

        // Loading must come first: applyFilters loops over vehicles and the dialogs read the ID
        // lists it builds.
        loadVehicles();
        applyFilters();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vehicle_picker_results_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // The back menu item cancels with a "BackButton" extra set to true, so the result carries
        // data that marks it as coming from this item.
        if (id == R.id.action_vehicle_picker_results_back) {
            try {
                Intent intent = new Intent();
                intent.putExtra("BackButton", true);
                setResult(RESULT_CANCELED, intent);
                VehiclePickerResultsList.this.finish();
            } catch (Exception ex) {
            }
        }

        // Every item, handled or not, still reaches the base class here.
        return super.onOptionsItemSelected(item);
    }
}
