/*
 * Shows a checklist of selectable vehicle features for the current inspection and adds or removes
 * the tapped one in the inspection's stored feature XML. onCreate reads the optional "OverrideKey"
 * and "VehicleSource" extras, binds the adapter to lookupItems and calls reloadFeatures, which
 * refills that list from lookups and ticks rows that hasFeature finds saved. A tap goes to
 * toggleFeature, which re-reads the inspection, changes the feature list, saves it and calls
 * reloadFeatures so the checkboxes follow the saved state. The Done menu action finishes with
 * RESULT_OK.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs.featuresandoptions;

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
import com.pelsabex.autocheck.model.referential.VehicleDescription;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.VehicleFeature;
import com.pelsabex.autocheck.model.xml.VehicleFeatureList;

import java.util.ArrayList;
import java.util.List;

import app.list.CheckBoxListItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.base.PermissionIdleActivity;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

/**
 * Screen to manage a list of Features/Options.
 */
public class FeaturesAndOptionsAddActivity extends PermissionIdleActivity {

    ListItemAdapter adapter;
    ListView featureListView;

    /**
     * The adapter keeps this exact list instance, so reloadFeatures clears and refills it in place
     * rather than assigning a new list.
     */
    List<ListItem> lookupItems = new ArrayList<>();
    /**
     * Both stay null when their extras are absent; reloadFeatures gives vehicleSource precedence,
     * then overrideKey, then the default grouped list.
     */
    String overrideKey = null, vehicleSource = null;

    /**
     * Initializes the features panel
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features_and_options_add);

        this.featureListView = findViewById(R.id.activity_features_options_listview);
        Intent intent = getIntent();
        if (intent.hasExtra("OverrideKey")) {
            overrideKey = intent.getStringExtra("OverrideKey");
        }
        if (intent.hasExtra("VehicleSource")) {
            vehicleSource = intent.getStringExtra("VehicleSource");
        }
        // The adapter must exist before reloadFeatures runs, because every branch there calls
        // invalidateCache and notifyDataSetChanged on it.
        adapter = new ListItemAdapter(AutoCheck.getAppContext(), lookupItems);
        featureListView.setAdapter(adapter);

        featureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ListItem item = (ListItem) a.getItemAtPosition(position);
                toggleFeature(item);
            }
        });

        reloadFeatures();
    }

    /**
     * Linear scan that compares the key numerically with each FeatureId parsed as an int, so "012"
     * matches 12; a null list counts as no match, and a non-numeric FeatureId throws
     * NumberFormatException.
     */
    private boolean hasFeature(Integer key, VehicleFeatureList featureList) {
        if (featureList == null)
            return false;
        for (VehicleFeature feature : featureList.features) {
            if (key.intValue() == Integer.parseInt(feature.FeatureId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-loads the Features available with their correct selection
     */
    private void reloadFeatures() {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            VehicleFeatureList featureList = new VehicleFeatureList(inspection.getVehicleFeatures());
            lookupItems.clear();

            if (!StringUtils.isEmpty(vehicleSource)) {
                // A single-space source leaves the list empty; the adapter is still refreshed so
                // rows from an earlier load disappear.
                if (vehicleSource.equalsIgnoreCase(" ")) {
                    adapter.invalidateCache();
                    adapter.notifyDataSetChanged();
                    return;
                }
                VehicleDescription desc = VehicleDescription.getVehicleDescriptions(vehicleSource);
                String options = desc.getOptionalFeatures();
                if (StringUtils.isEmpty(options)) {
                    adapter.invalidateCache();
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Options are comma-separated lookup IDs, so "5,9" yields two checkbox rows and no
                // headers; an entry that Integer.parseInt rejects, such as " 9", throws.
                String[] optionsArray = options.split(",");
                for (String str : optionsArray) {
                    Lookup traverse = Lookup.getLookupValues(Integer.parseInt(str));
                    // The row key is the lookup ID as a string, which toggleFeature parses back to
                    // find the feature.
                    CheckBoxListItem item = new CheckBoxListItem(traverse.getLookupValue(), hasFeature(traverse.getLookupID(), featureList), String.valueOf(traverse.getLookupID()), false);
                    lookupItems.add(item);
                }
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();
                return;
            }

            // Default mode: each "FTGP" group becomes a header followed by the "FEAT" lookups
            // filed under that group's ID.
            if (StringUtils.isEmpty(overrideKey)) {
                // Retrieve Lookup Values
                List<Lookup> groups = Lookup.getLookupsForCategory("FTGP");
                for (Lookup lk : groups) {
                    HeaderItem item = new HeaderItem(lk.getLookupValue());
                    lookupItems.add(item);

                    List<Lookup> features = Lookup.getLookupForCategory("FEAT", String.valueOf(lk.getLookupID()));
                    for (Lookup traverse : features) {
                        CheckBoxListItem item2 = new CheckBoxListItem(traverse.getLookupValue(), hasFeature(traverse.getLookupID(), featureList), String.valueOf(traverse.getLookupID()), false);
                        lookupItems.add(item2);
                    }
                }
            } else {
                // Override mode lists the lookups of the given category flat, with no headers.
                List<Lookup> features = Lookup.getLookupsForCategory(overrideKey);
                for (Lookup traverse : features) {
                    CheckBoxListItem item2 = new CheckBoxListItem(traverse.getLookupValue(), hasFeature(traverse.getLookupID(), featureList), String.valueOf(traverse.getLookupID()), false);
                    lookupItems.add(item2);
                }
            }

            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * When a row is clicked, either adds/removes the feature from the VehicleFeatures
     * @param item Item Clicked
     */
    protected void toggleFeature(ListItem item) {
        try {
            // Header rows are not CheckBoxListItem, so tapping them does nothing.
            if (!(item instanceof CheckBoxListItem))
                return;

            // The inspection is re-read on every tap, so the toggle starts from what is saved, not
            // from the checkbox state on screen.
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            VehicleFeatureList featureList = new VehicleFeatureList(inspection.getVehicleFeatures());

            Integer featureID = Integer.parseInt(item.getKey());
            // The lookup is fetched before the branch but is only needed to copy its text into a
            // newly added feature.
            Lookup traverse = Lookup.getLookupValues(featureID);
            // Breaking out of the labeled block right after the removal ends the loop, so
            // iteration never continues over a list that was just modified; only the first entry
            // with that ID is removed.
            scan:{
                if (hasFeature(featureID, featureList)) {
                    for (VehicleFeature feature : featureList.features) {
                        if (featureID.intValue() == Integer.parseInt(feature.FeatureId)) {
                            featureList.features.remove(feature);
                            break scan;
                        }
                    }

                }
                else {
                    // A new feature carries only its ID and lookup text; the additional
                    // description and price are filled in later on the edit screen.
                    VehicleFeature feature = new VehicleFeature(null);
                    feature.FeatureId = String.valueOf(featureID);
                    feature.Description = traverse.getLookupValue();
                    featureList.features.add(feature);
                }
            }

            // Saving before reloadFeatures matters because the reload reads the inspection back
            // from storage to decide which boxes are ticked.
            inspection.setVehicleFeatures(featureList.toXmlString());
            inspection.Save();

            reloadFeatures();
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.features_and_options_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action is consumed without doing anything.
            return true;
        }

        if (id == R.id.action_features_and_options_add_done) {
            // The result intent carries no extras; the caller only needs to know the screen closed
            // so it can rebuild its list.
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
