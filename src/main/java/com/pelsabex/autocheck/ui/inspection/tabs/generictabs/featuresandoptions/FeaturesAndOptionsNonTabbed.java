/*
 * Inspection form fragment that lists the current inspection's saved features, one row per entry
 * in the stored feature XML, with an add button for FeaturesAndOptionsAddActivity and row taps for
 * FeaturesAndOptionsEditActivity. The form name minus "FeaturesAndOptionsForm" supplies an
 * optional lookup category that goes to the add screen as OverrideKey. Whenever either screen
 * returns, onActivityResult rebuilds the list from storage. Both navigation paths do nothing in a
 * read-only session.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs.featuresandoptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.VehicleFeature;
import com.pelsabex.autocheck.model.xml.VehicleFeatureList;

import app.forms.InspectionFormFragment;

import java.util.ArrayList;

import session.AppSession;

import app.util.ErrorNotifier;
import app.util.StringUtils;

import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;

/**
 * Features and Options Non-Tabbed
 */
public class FeaturesAndOptionsNonTabbed extends InspectionFormFragment {

    ListView featureList;
    /**
     * Backing list of the adapter, filled in the same order as the stored features, because
     * onFeatureClicked maps a row position back onto the stored list.
     */
    ArrayList<ListItem> features;
    ListItemAdapter adapter;

    private View rootView = null;
    String overrideKey = null;

    /**
     * Initializes the panel
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_features_and_options_non_tabbed,
                container, false);

        try {
            featureList = rootView.findViewById(R.id.fragment_featuresoptions_listview);
            featureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    ListItem item = (ListItem) a.getItemAtPosition(position);
                    onFeatureClicked(item);
                }
            });

            Button addButton = rootView.findViewById(R.id.fragment_featuresoptions_addbutton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddScreen();
                }
            });

            // For example "FeaturesAndOptionsFormFTOP" gives "FTOP", while
            // "FeaturesAndOptionsForm" gives "" and leaves overrideKey null, so the add screen
            // shows its grouped default list.
            String replace = formName.replace("FeaturesAndOptionsForm", "");
            if (!StringUtils.isEmpty(replace))
                overrideKey = replace;

            features = new ArrayList<>();
            adapter = new ListItemAdapter(rootView.getContext(), features);
            featureList.setAdapter(adapter);

            refreshFeatureList();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
            // On failure no view is returned at all.
            return null;
        }

        return rootView;
    }

    /**
     * Opens up the add screen FeaturesAndOptionsAddActivity
     */
    private void openAddScreen() {
        if (AppSession.getInstance().readOnly)
            return;

        Intent intent = new Intent(getActivity(), FeaturesAndOptionsAddActivity.class);
        if (!StringUtils.isEmpty(overrideKey))
            intent.putExtra("OverrideKey", overrideKey);
        // The request code is not checked; onActivityResult refreshes for any result.
        startActivityForResult(intent, 8984);
    }

    /**
     * Refreshes the Feature list by re-querying the database and updates the list itself
     * to represent the latest list (if any changes occurred).
     */
    private void refreshFeatureList() {
        try {
            // The list is emptied and the adapter notified first, so a failed reload shows no rows
            // rather than stale ones.
            features.clear();
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();

            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            VehicleFeatureList featureList =
                    new VehicleFeatureList(inspection.getVehicleFeatures());

            for (VehicleFeature feature : featureList.features) {
                String description = feature.Description;
                if (!StringUtils.isEmpty(feature.AdditionalDescription)) {
                    // A feature "Sunroof" with extra text "Tinted" is shown as "Sunroof - Tinted".
                    description = String.format("%s - %s", feature.Description, feature.AdditionalDescription);
                }
                // The row key is the FeatureId, which onFeatureClicked uses to look up the
                // feature's category.
                SingleValueItem item = new SingleValueItem(description, feature.FeatureId);
                this.features.add(item);
            }

            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public void reset() {
        // Reset clears no data; it only reports the form as accepted.
        notifyAccepted();
    }

    /**
     * Handles when the user clicked a Feature (opening up FeaturesAndOptionsEditActivity)
     * @param item Selected Item
     */
    protected void onFeatureClicked(ListItem item) {
        try {
            // If we're in View Mode, don't allow the user to switch fields.
            if (AppSession.getInstance().readOnly)
                return;

            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            VehicleFeatureList featLst = new VehicleFeatureList(inspection.getVehicleFeatures());
            // "FTOP" is the category used when no saved feature has the clicked row's ID.
            String key = "FTOP";
            for (VehicleFeature feature : featLst.features) {
                // IDs are compared as strings ignoring case, and the first match decides the
                // category.
                if (feature.FeatureId.equalsIgnoreCase(item.getKey())) {
                    Lookup feat = Lookup.getLookupValues(Integer.parseInt(feature.FeatureId));
                    key = feat.getCategoryCode();
                    break;
                }
            }

            Intent intent = new Intent(getActivity(), FeaturesAndOptionsEditActivity.class);
            intent.putExtra("FeatureKey", key);
            // The edit screen reads this ordinal as a position among features of FeatureKey's
            // category only, so only the rows above of that category are counted.
            int idx = 0;
            // With rows in categories [FTOP, FTGX, FTOP] and a click on the third row, idx ends at
            // 1; indexOf is evaluated again on each pass of the loop.
            for (int row = 0; row < features.indexOf(item); row++) {
                Lookup feat = Lookup.getLookupValues(Integer.parseInt(featLst.features.get(row).FeatureId));
                if (feat != null && key.equals(feat.getCategoryCode())) idx++;
            }
            intent.putExtra("FeatureOrdinal", idx);

            startActivityForResult(intent, 8983);
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Triggers when the Screen that was opened has closed.
     * @param requestCode Not used
     * @param responseCode Not used
     * @param data Not used
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // The list is rebuilt for every request and response code, including a cancelled screen.
        refreshFeatureList();
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item ID is read but unused; handling goes straight to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
