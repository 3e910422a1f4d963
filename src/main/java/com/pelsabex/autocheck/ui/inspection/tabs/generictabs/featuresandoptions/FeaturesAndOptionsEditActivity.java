/*
 * Edits the additional description and price of one saved feature, which is found by its lookup
 * category ("FeatureKey") and its position ("FeatureOrdinal") among saved features of that
 * category, not by its ID. loadFeatureDetails walks the stored feature XML to find that entry and
 * builds four rows: two headers and two tappable values. Tapping a value opens a FreeTextPopup,
 * and onActivityResult writes the returned text back to the same entry, saves and reloads. The
 * delete menu action removes the entry and closes the screen; all three methods repeat the same
 * category-filtered count, so they rely on the stored order of features.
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

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.VehicleFeature;
import com.pelsabex.autocheck.model.xml.VehicleFeatureList;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.util.ArrayList;
import java.util.List;

import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueImageItem;
import app.base.PermissionIdleActivity;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

/**
 * Editing a specific Feature
 */
public class FeaturesAndOptionsEditActivity extends PermissionIdleActivity {

    ListView featureListView = null;
    ListItemAdapter adapter;
    /**
     * In-memory copies of the entry's two fields; onActivityResult writes both back together, so
     * each must hold the current value before any save.
     */
    String description = null, value = null;
    /**
     * Zero-based count among saved features whose lookup category equals featureKey: with saved
     * features [A(FTOP), B(FTGX), C(FTOP)], key FTOP and ordinal 1 select C.
     */
    int featureOrdinal = 0;
    String featureKey = null;
    List<ListItem> items = new ArrayList<>();

    /**
     * Initializes the Screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features_and_options_edit);

        this.featureListView = findViewById(R.id.features_options_edit_activity_listview);
        this.featureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ListItem item = (ListItem) a.getItemAtPosition(position);
                onFieldClicked(item);
            }
        });

        Intent intent = getIntent();
        // The ordinal defaults to 0 when the extra is missing, while a missing key stays null and
        // then matches no feature because equals(null) is false.
        featureOrdinal  = intent.getIntExtra("FeatureOrdinal", 0);
        featureKey      = intent.getStringExtra("FeatureKey");

        // Setup adapter
        adapter = new ListItemAdapter(this, items);
        featureListView.setAdapter(adapter);

        loadFeatureDetails();
    }

    /**
     * Load Feature Details from the Database/XML
     */
    private void loadFeatureDetails() {
        try {
            items.clear();

            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            VehicleFeatureList featLst = new VehicleFeatureList(inspection.getVehicleFeatures());
            // idx advances only for features in the requested category, which keeps it aligned
            // with the ordinal the caller computed.
            int idx = 0;
            for (VehicleFeature feature : featLst.features) {
                Lookup feat = Lookup.getLookupValues(Integer.parseInt(feature.FeatureId));
                if (feat.getCategoryCode().equals(featureKey)) {
                    // There is no break, so every remaining feature still gets a lookup; the
                    // fields keep their last values if no entry matches.
                    if (idx == featureOrdinal) {
                        // Null or empty stored values become "" so the popup and the saved XML
                        // never receive null from this load.
                        description = StringUtils.isEmpty(feature.AdditionalDescription) ? "" : feature.AdditionalDescription;
                        value       = StringUtils.isEmpty(feature.Price) ? "" : feature.Price;
                    }
                    idx++;
                }
            }

            HeaderItem header1 = new HeaderItem("Description");
            items.add(header1);

            // The item keys "Description" and "Value" are what onFieldClicked uses to choose which
            // popup to open.
            SingleValueImageItem descItem = new SingleValueImageItem(StringUtils.isEmpty(description) ? "Tap to enter..." : description, "Description");
            items.add(descItem);

            HeaderItem header2 = new HeaderItem("Value");
            items.add(header2);
            SingleValueImageItem priceItem = new SingleValueImageItem(StringUtils.isEmpty(value) ? "Tap to enter..." : value, "Value");
            items.add(priceItem);

            adapter.invalidateCache();
            adapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * When a field is clicked, this ensures one of the text boxes are opened
     * @param item Clicked Item
     */
    protected void onFieldClicked(ListItem item) {
        Intent intent = null;
        int requestCode;
        // Any key other than "Description" opens the numeric popup; the request code decides which
        // field onActivityResult updates.
        if (item.getKey().equalsIgnoreCase("Description")) {
            intent = FreeTextPopup.createTextIntent(description, false, 100, null, null, null, this);
            requestCode = 8982;
        } else {
            intent = FreeTextPopup.createNumericIntent(value, true, 20, null, null, null, this);
            requestCode = 8981;
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * When the text Box Closes
     * @param requestCode Request Code
     * @param resultCode Result
     * @param returnedIntent Results
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // A cancelled popup changes neither the fields nor storage.
        if (resultCode == Activity.RESULT_OK) {
            // This local shadows the field, which is why the price is assigned through this.value.
            String value = returnedIntent.getStringExtra("NewValue");
            // Only 8982 means description; every other request code, including 8981, is treated as
            // the price.
            if (requestCode == 8982)
                this.description = value;
            else
                this.value = value;

            try {
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                VehicleFeatureList featLst = new VehicleFeatureList(inspection.getVehicleFeatures());
                int idx = 0;
                for (VehicleFeature feature : featLst.features) {
                    Lookup feat = Lookup.getLookupValues(Integer.parseInt(feature.FeatureId));
                    if (feat.getCategoryCode().equals(featureKey)) {
                        if (idx == featureOrdinal) {
                            // Both fields are written even though only one was edited, using the
                            // copy loaded by loadFeatureDetails for the other.
                            feature.AdditionalDescription = description;
                            feature.Price = this.value;

                            inspection.setVehicleFeatures(featLst.toXmlString());
                            inspection.Save();

                            // Returning right after the reload avoids further iteration; if no
                            // entry matches, nothing is saved, though the in-memory field has
                            // already changed.
                            loadFeatureDetails();
                            return;
                        }
                        idx++;
                    }
                }

            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }
    }

    /**
     * Closes the screen
     */
    private void closeScreen() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.features_and_options_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_features_options_edit_delete) {
            // The delete result is returned as the handled flag for the menu event.
            return deleteCurrentRow();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the current feature from the XML and closes the screen when it was found
     * @return Always returns true
     */
    private boolean deleteCurrentRow()  {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            VehicleFeatureList featLst = new VehicleFeatureList(inspection.getVehicleFeatures());
            int idx = 0;
            for (VehicleFeature feature : featLst.features) {
                Lookup feat = Lookup.getLookupValues(Integer.parseInt(feature.FeatureId));
                if (feat.getCategoryCode().equals(featureKey)) {
                    if (idx == featureOrdinal) {
                        // The method returns right after removing, so the loop never advances over
                        // the modified list.
                        featLst.features.remove(feature);

                        inspection.setVehicleFeatures(featLst.toXmlString());
                        inspection.Save();

                        closeScreen();
                        return true;
                    }
                    idx++;
                }
            }

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        // True is returned even when no entry matched or an error occurred, so the menu event is
        // consumed and the screen stays open.
        return true;
    }
}
