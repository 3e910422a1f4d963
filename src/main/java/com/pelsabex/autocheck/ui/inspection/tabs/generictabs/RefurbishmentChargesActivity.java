/*
 * Lists the refurbishment charges of the current inspection grouped under each component result
 * code, with totals and an additional kilometre charge. reloadCharges parses the inspection's
 * results XML into ChargeLine records and sums their part and action costs. It then adds ancillary
 * costs, subtracts any damage waiver, and refills the items list the adapter displays. Each charge
 * row gets a key that counts charge rows in display order; openItemDetail walks the result codes
 * and chargeLines in that same order to find the row's ChargeLine and open ItemDetailActivity for
 * it. Any return from that activity reloads the charges.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.AncillaryCost;
import com.pelsabex.autocheck.model.xml.AncillaryCostListXml;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.RefurbAction;
import com.pelsabex.autocheck.model.xml.RefurbPart;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;

import app.forms.InspectionFormFragment;

import java.util.ArrayList;
import java.util.List;

import session.AppSession;

import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import app.list.DualLineItem;
import app.list.FooterItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;
import app.list.TextListItem;

public class RefurbishmentChargesActivity extends InspectionFormFragment {

    private View rootView = null;

    private ListItemAdapter adapter;
    ListView listView = null;

    /**
     * Backing list of the adapter; reloadCharges clears and refills this same list, so it must not
     * be reassigned.
     */
    List<ListItem> items = new ArrayList<ListItem>();
    /**
     * One entry per result component that has a component id. Each reload rebuilds it, and
     * openItemDetail reads it to resolve tapped rows.
     */
    List<ChargeLine> chargeLines = new ArrayList<ChargeLine>();

    /**
     * Linear scan. typeResultCodeId is parsed on each check, so a null or non-numeric id throws
     * NumberFormatException to the caller.
     */
    private boolean hasChargeForCode(int typeResultCodeId) {
        for (ChargeLine chargeLine : chargeLines) {
            if (Integer.parseInt(chargeLine.typeResultCodeId) == typeResultCodeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds chargeLines and items from the saved inspection and notifies the adapter. Any
     * exception is caught and shown, which can leave the list partly built.
     */
    private void reloadCharges() {
        try {
            items.clear();
            chargeLines.clear();

            List<TypeResultCode> resultCodes = TypeResultCode.getListOfComponentCodesForInspection(AppSession.getInstance().inspectionId);
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            double totalCharges = 0;
            String formData = inspection.getFormData();
            FormData fd = new FormData(formData);
            InspectionResultXml resultxml = new InspectionResultXml(inspection.getResults());
            for (InspectionResult result : resultxml.results) {
                for (ResultComponent resultComponent : result.ResultComponentList) {
                    // Components without a real component id are left out of both the totals and
                    // the rows.
                    if (resultComponent == null || resultComponent.ComponentId == null || resultComponent.ComponentId.equals("null"))
                        continue;
                    double totalForItem = 0;
                    // Example: a part priced 100 plus an action with cost 20, rate 50 and 1.5
                    // hours gives 100 + 20 + 75 = 195. Empty action fields count as 0, but
                    // PartPrice has no empty default, so it must parse as a number.
                    for (RefurbPart refurbPart : resultComponent.RefurbPartList) {
                        totalForItem += Double.parseDouble(refurbPart.PartPrice);
                    }
                    for (RefurbAction refurbAction : resultComponent.RefurbActionList) {
                        totalForItem += Double.parseDouble(StringUtils.isEmpty(refurbAction.Cost) ? "0" : refurbAction.Cost);
                        totalForItem += Double.parseDouble((StringUtils.isEmpty(refurbAction.Rate) ? "0" : refurbAction.Rate)) * Double.parseDouble((StringUtils.isEmpty(refurbAction.Hours)) ? "0" : refurbAction.Hours);
                    }

                    totalCharges += totalForItem;

                    ChargeLine line = new ChargeLine();
                    line.itemName = result.ItemName;
                    line.parentComponentName = resultComponent.ParentComponentName;
                    line.componentName = resultComponent.ComponentName;
                    line.totalCost = totalForItem;
                    line.typeResultCodeId = resultComponent.TypeResultCodeId;
                    line.itemId = (result.ItemId == null) ? null : Integer.parseInt(result.ItemId);
                    line.parentComponentId = (resultComponent.ParentComponentId == null) ? null : Integer.parseInt(resultComponent.ParentComponentId);
                    line.componentId = (resultComponent.ComponentId == null) ? null : Integer.parseInt(resultComponent.ComponentId);
                    line.resultId = (result.ResultId == null) ? null : Integer.parseInt(result.ResultId);
                    line.resultComponentId = (resultComponent.ResultComponentId == null) ? null : Integer.parseInt(resultComponent.ResultComponentId);
                    line.sectionId = (result.SectionId == null) ? null : Integer.parseInt(result.SectionId);

                    chargeLines.add(line);
                }
            }

            AncillaryCostListXml costs = new AncillaryCostListXml(inspection.getAncillaryCosts());

            double netCharges = totalCharges;
            // Cost type f (any case) adds a fixed amount. Any other type is a percentage of the
            // component total, not of the running net. Example: a total of 500 with a fixed 25 and
            // a 10 percent cost gives 500 + 25 + 50 = 575.
            for (AncillaryCost cost : costs.costs) {
                if (cost.CostType.equalsIgnoreCase("f")) {
                    netCharges += Double.parseDouble(cost.Amount);
                } else {
                    netCharges += ((totalCharges / 100) * Double.parseDouble(cost.Amount));
                }
            }

            // i numbers the charge rows in display order and is stored as each row's key;
            // openItemDetail recounts in the same order to find the line.
            int i = 0;
            for (TypeResultCode trc : resultCodes) {
                // A header is added for every result code, even one without charges.
                items.add(new HeaderItem(trc.getResultName()));
                if (!hasChargeForCode(trc.getTypeResultCodeId())) {
                    continue;
                }
                for (ChargeLine chargeLine : chargeLines) {
                    if (Integer.parseInt(chargeLine.typeResultCodeId) != trc.getTypeResultCodeId()) {
                        continue;
                    }
                    String name;
                    if (!StringUtils.isEmpty(chargeLine.parentComponentName)) {
                        name = String.format("%s - %s %s", chargeLine.itemName, chargeLine.parentComponentName, chargeLine.componentName);
                    } else {
                        name = String.format("%s - %s", chargeLine.itemName, chargeLine.componentName);
                    }
                    // Prices are shown only when the session's hasCost flag is set.
                    if (AppSession.getInstance().hasCost) {
                        items.add(new DualLineItem(name, "", String.valueOf(i), DateUtils.formatCurrency(chargeLine.totalCost)));
                    } else {
                        items.add(new SingleValueItem(name, String.valueOf(i)));
                    }
                    i++;
                }
            }

            String footer = String.format("Total: %s", DateUtils.formatCurrency(netCharges));
            // The Waiver form value is a lookup id, and that lookup's second value is the waiver
            // amount. Net damage never goes below zero: a total of 575 with a waiver of 1000 shows
            // 0.
            String damageWaiver = fd.getValueForKey("Waiver");
            if (!StringUtils.isEmpty(damageWaiver)) {
                double dwValue = Double.parseDouble(Lookup.getLookupValues(Integer.parseInt(damageWaiver)).getLookupValue2());
                double netDamage = Math.max(netCharges - dwValue, 0);
                String dw = String.format("Damage Waiver: %s", DateUtils.formatCurrency(dwValue));
                String nd = String.format("Net Damage Cost: %s", DateUtils.formatCurrency(netDamage));
                footer = String.format("%s%s%s", footer, System.getProperty("line.separator"), dw);
                footer = String.format("%s%s%s", footer, System.getProperty("line.separator"), nd);
            }
            items.add(new FooterItem(String.format(footer)));

            items.add(new HeaderItem("Additional Costs"));

            String currentOdometerString = fd.getValueForKey("Odom");
            String allowedKmsString = fd.getValueForKey("KMAllowance");
            String kmChargeString = SystemSettingsStore.getStringSetting("KMCharge", null);

            // If any of the three values is missing, no charge is computed. A null KMCharge
            // setting shows None; otherwise a KM charge row of zero is shown.
            if (StringUtils.isEmpty(currentOdometerString) || StringUtils.isEmpty(allowedKmsString) || StringUtils.isEmpty(kmChargeString)) {
                if (kmChargeString == null) {
                    items.add(new TextListItem("None", "", String.valueOf(i)));
                } else {
                    items.add(new TextListItem(SystemSettingsStore.getDisplayName("KMCharge", "KM Charge"), DateUtils.formatCurrency(0), String.valueOf(i)));
                }
            } else {
                double odometer = Double.parseDouble(currentOdometerString);
                double allowedKMS = Double.parseDouble(allowedKmsString);
                double kmCharge = Double.parseDouble(kmChargeString);
                double totalChargedKms;
                // Only the distance above the allowance is charged. Example: odometer 105000,
                // allowance 100000 and rate 0.2 give 1000.
                if (odometer > allowedKMS) {
                    totalChargedKms = (kmCharge * (odometer - allowedKMS));
                } else {
                    totalChargedKms = 0;
                }
                items.add(new TextListItem(SystemSettingsStore.getDisplayName("KMCharge", "KM Charge"), DateUtils.formatCurrency(totalChargedKms), String.valueOf(i)));
                items.add(new FooterItem(String.format("Total: %s", DateUtils.formatCurrency(totalChargedKms))));
            }

            // The adapter must already exist here, which onCreateView ensures before the first
            // reload.
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public void reset() {
        // Nothing to clear here; reset only calls notifyAccepted.
        notifyAccepted();
    }

    /**
     * Only charge rows (DualLineItem or SingleValueItem) respond; headers, footers and the text
     * row are ignored. Result codes are fetched again and walked with the same skips as
     * reloadCharges, so the counter reaches the row's key on its ChargeLine, whose ids are sent to
     * ItemDetailActivity.
     */
    protected void openItemDetail(ListItem item) {
        if (AppSession.getInstance().readOnly) {
            return;
        }
        
        if (!(item instanceof DualLineItem || item instanceof SingleValueItem)) {
            return;
        }

        try {
            List<TypeResultCode> resultCodes = TypeResultCode.getListOfComponentCodesForInspection(AppSession.getInstance().inspectionId);
            int i = 0;

            Intent intent;
            for (TypeResultCode trc : resultCodes) {
                if (!hasChargeForCode(trc.getTypeResultCodeId())) {
                    continue;
                }
                for (ChargeLine chargeLine : chargeLines) {
                    if (Integer.parseInt(chargeLine.typeResultCodeId) != trc.getTypeResultCodeId()) {
                        continue;
                    }
                    if (i == Integer.parseInt((item).getKey())) {
                        intent = new Intent(rootView.getContext(), ItemDetailActivity.class);
                        intent.putExtra("ComponentID", chargeLine.componentId);
                        intent.putExtra("ParentComponentID", chargeLine.parentComponentId);
                        intent.putExtra("ItemID", chargeLine.itemId);
                        intent.putExtra("LaunchedAsDialog", true);
                        intent.putExtra("AutoOpenItem", 1);
                        intent.putExtra("InspectionResultComponentId", chargeLine.resultComponentId);
                        intent.putExtra("InspectionResultId", chargeLine.resultId);
                        intent.putExtra("OverrideSectionID", chargeLine.sectionId);

                        // Request code 8997; onActivityResult does not check it.
                        startActivityForResult(intent, 8997);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Reloads on any result, so the totals reflect edits made in the detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reloadCharges();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_refurbishment_charges, container, false);

        listView = (ListView) rootView.findViewById(R.id.refurbishment_charges_activity_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItemDetail((ListItem) parent.getItemAtPosition(position));
            }
        });

        // Bound to items before reloadCharges fills that list, because the reload notifies this
        // adapter.
        adapter = new ListItemAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        reloadCharges();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * One charged result component. typeResultCodeId stays a string and is parsed at each
     * comparison, and each Integer id is null when its source id is null.
     */
    private class ChargeLine {
        public String itemName;
        public String parentComponentName;
        public String componentName;
        public Double totalCost;
        public String typeResultCodeId;
        public Integer itemId;
        public Integer parentComponentId;
        public Integer componentId;
        public Integer resultId;
        public Integer resultComponentId;
        public Integer sectionId;
    }
}
