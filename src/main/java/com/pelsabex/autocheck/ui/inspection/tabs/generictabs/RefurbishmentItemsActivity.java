/*
 * Shows the current inspection's refurbishment components as a costed list grouped by result code,
 * and ends it with ancillary costs and a grand total. loadItems reads the stored result XML into
 * `entries` (one RefurbRow per component) and builds the display `items`. Each component row gets
 * a sequential integer key from a walk over the codes, then over the entries for each code.
 * toggleApproval and openItemDetail repeat that same walk to map a tapped item's key back to its
 * row, so all three loops must keep the same order. A tap on the left fifth of a row toggles
 * approval, and the change is saved back into the inspection XML; other taps open the item detail,
 * and returning from it reloads the list.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.RefurbAction;
import com.pelsabex.autocheck.model.xml.RefurbPart;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;

import app.forms.InspectionFormFragment;

import app.list.CheckboxListItem;
import app.list.DualLineItem;
import app.list.HeaderItem;
import app.list.HeaderRightAlignItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;
import app.list.TextListItem;

import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import session.AppSession;

import java.util.ArrayList;
import java.util.List;

public class RefurbishmentItemsActivity extends InspectionFormFragment {

    /**
     * One costed result component together with the ids of its parent result; each id is parsed to
     * Integer, or left null when the XML value is null.
     */
    private class RefurbRow {
        public String itemName;
        public String parentComponentName;
        public String componentName;
        public Double cost;
        public String typeResultCodeId;
        public Integer itemId;
        public Integer parentComponentId;
        public Integer componentId;
        public Integer resultId;
        public Integer resultComponentId;
        public Integer sectionId;
        /**
         * Starts from the component's ApprovedBool and is flipped in memory by toggleApproval
         * before the XML is updated.
         */
        public boolean approved;
    }

    private View rootView = null;
    ListView listView = null;
    /**
     * Backing list for the adapter; loadItems clears and refills this same instance so the adapter
     * keeps seeing it.
     */
    List<ListItem> items = new ArrayList<>();
    /**
     * Rows in the order they appear in the result XML; the key walks depend on this order.
     */
    List<RefurbRow> entries = new ArrayList<>();
    private ListItemAdapter adapter;
    /**
     * Written by the touch listener before the click listener reads it for the same tap.
     */
    int lastTouchX = 0;
    boolean showApprovalCheckbox = false;

    /**
     * Used to skip codes that have no rows, so they get no header and consume no key. A row whose
     * typeResultCodeId is not numeric throws NumberFormatException, which callers catch as
     * Exception.
     */
    private boolean hasEntryForCode(int code) {
        for (RefurbRow r : entries) {
            if (Integer.parseInt(r.typeResultCodeId) == code) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds both lists from the saved inspection on every call and then refreshes the adapter.
     * Any parse or lookup failure stops the rebuild part way and is reported through
     * ErrorNotifier.
     */
    private void loadItems() {
        try {
            items.clear();
            entries.clear();
            List<TypeResultCode> codes = TypeResultCode.getListOfComponentCodesForInspection(AppSession.getInstance().inspectionId);
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml irx = new InspectionResultXml(i.getResults());
            double total = 0.0;
            for (InspectionResult r : irx.results) {
                for (ResultComponent cmp : r.ResultComponentList) {
                    // Components with no component id, or with the literal text "null", add
                    // neither cost nor a row.
                    if (cmp == null || cmp.ComponentId == null || cmp.ComponentId.equals("null")) {
                        continue;
                    }
                    // Parts add PartPrice, and actions add Cost + Rate × Hours, with an empty
                    // field counted as 0. For example Cost "10", Rate "50", Hours "1.5" gives 10 +
                    // 75 = 85. PartPrice is parsed without an empty check.
                    double versionTotal = 0.0;
                    for (RefurbPart p : cmp.RefurbPartList) {
                        double cost = Double.parseDouble(p.PartPrice);
                        versionTotal += cost;
                    }

                    for (RefurbAction ra : cmp.RefurbActionList) {
                        double cost = (StringUtils.isEmpty(ra.Cost) ? 0.0 : Double.parseDouble(ra.Cost)) + (StringUtils.isEmpty(ra.Rate) ? 0.0 : Double.parseDouble(ra.Rate)) * (StringUtils.isEmpty(ra.Hours) ? 0.0 : Double.parseDouble(ra.Hours));
                        versionTotal += cost;
                    }

                    // total spans every component of every result, across all result codes.
                    total = total + versionTotal;

                    RefurbRow row = new RefurbRow();
                    row.itemName = r.ItemName;
                    row.parentComponentName = cmp.ParentComponentName;
                    row.componentName = cmp.ComponentName;
                    row.cost = versionTotal;
                    row.typeResultCodeId = cmp.TypeResultCodeId;
                    row.itemId = r.ItemId == null ? null : Integer.parseInt(r.ItemId);
                    row.parentComponentId = cmp.ParentComponentId == null ? null : Integer.parseInt(cmp.ParentComponentId);
                    row.componentId = cmp.ComponentId == null ? null : Integer.parseInt(cmp.ComponentId);
                    row.resultId = r.ResultId == null ? null : Integer.parseInt(r.ResultId);
                    row.resultComponentId = cmp.ResultComponentId == null ? null : Integer.parseInt(cmp.ResultComponentId);
                    row.sectionId = r.SectionId == null ? null : Integer.parseInt(r.SectionId);
                    row.approved = cmp.ApprovedBool();
                    entries.add(row);
                }
            }

            AncillaryCostListXml cl = new AncillaryCostListXml(i.getAncillaryCosts());
            // Percentage costs are taken from the sum of the refurbishment items only
            double grandTotal = total;
            // A type of "f" (any case) adds Amount as is; any other type is a percentage of total.
            // Example: total 200, a fixed 25 and a 10 percentage give 200 + 25 + 20 = 245.
            for (AncillaryCost ac : cl.costs) {
                if (ac.CostType.equalsIgnoreCase("f")) {
                    grandTotal += Double.parseDouble(ac.Amount);
                } else {
                    grandTotal += (total / 100.0) * Double.parseDouble(ac.Amount);
                }
            }

            // Only component rows consume a key. Headers, ancillary lines and the total get none
            // from this counter.
            int key = 0;
            for (TypeResultCode code : codes) {
                if (!hasEntryForCode(code.getTypeResultCodeId())) {
                    continue;
                }

                items.add(new HeaderItem(code.getResultName()));

                for (RefurbRow row : entries) {
                    if (Integer.parseInt(row.typeResultCodeId) != code.getTypeResultCodeId()) {
                        continue;
                    }

                    // With a parent, item "Door", parent "Front" and component "Panel" give "Door
                    // - Front Panel"; without one they give "Door - Panel".
                    String label = !StringUtils.isEmpty(row.parentComponentName) ? String.format("%s - %s %s", row.itemName, row.parentComponentName, row.componentName) : String.format("%s - %s", row.itemName, row.componentName);
                    // Costs appear only when the session has cost enabled. The approval checkbox
                    // also needs the RefurbShowCheckbox setting.
                    if (AppSession.getInstance().hasCost) {
                        if (showApprovalCheckbox) {
                            items.add(new CheckboxListItem(label, DateUtils.formatCurrency(row.cost), row.approved, String.valueOf(key), 30));
                        } else {
                            items.add(new TextListItem(label, DateUtils.formatCurrency(row.cost), String.valueOf(key)));
                        }
                    } else {
                        items.add(new SingleValueItem(label, String.valueOf(key)));
                    }

                    key++;
                }
            }

            // Ancillary lines are keyed by their LineId rather than the row counter, so the key
            // walks never map them to a RefurbRow.
            for (AncillaryCost ac : cl.costs) {
                Lookup l = Lookup.getLookupValues(Integer.parseInt(ac.CostId));
                String value = String.format("%s: %s", ac.CostType.equalsIgnoreCase("f") ? "Fixed Cost" : "Percentage", ac.Amount);
                items.add(new DualLineItem(l.getLookupValue(), "", ac.LineId, value));
            }

            // Shows grandTotal, which includes the ancillary costs, not just the component sum.
            items.add(new HeaderRightAlignItem(String.format("Total: %s", DateUtils.formatCurrency(grandTotal))));

            // The adapter's cache is cleared before the change notice so rows are rebuilt from the
            // refilled list.
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Always accepts the tab; approvals or costs are not checked.
     */
    @Override
    public void reset() {
        notifyAccepted();
    }

    /**
     * Does nothing in read-only sessions or for items other than CheckboxListItem. Finds the
     * tapped row by rebuilding the key sequence, flips its approval and checkbox, then updates the
     * stored XML.
     */
    protected void toggleApproval(ListItem listItem) {
        if (AppSession.getInstance().readOnly) {
            return;
        }

        if (listItem instanceof CheckboxListItem) {
            try {
                List<TypeResultCode> codes = TypeResultCode.getListOfComponentCodesForInspection(AppSession.getInstance().inspectionId);
                int key = 0;
                for (TypeResultCode resultCode : codes) {
                    if (!hasEntryForCode(resultCode.getTypeResultCodeId())) {
                        continue;
                    }

                    for (RefurbRow row : entries) {
                        if (Integer.parseInt(row.typeResultCodeId) != resultCode.getTypeResultCodeId()) {
                            continue;
                        }

                        if (key == Integer.parseInt(listItem.getKey())) {
                            boolean newApproval = false;
                            if (!row.approved) {
                                newApproval = true;
                            }

                            row.approved = newApproval;
                            ((CheckboxListItem) listItem).setChecked(newApproval);

                            // Reloads the inspection so the change is written into the latest
                            // stored XML rather than into data from when the list was built.
                            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                            InspectionResultXml irx = new InspectionResultXml(i.getResults());

                            for (InspectionResult r : irx.results) {
                                // A result matches on both ItemId and ResultId; the component
                                // within it then matches on ResultComponentId.
                                if (Integer.parseInt(r.ItemId) != row.itemId || Integer.parseInt(r.ResultId) != row.resultId) {
                                    continue;
                                }

                                for (ResultComponent cmp : r.ResultComponentList) {
                                    if (Integer.parseInt(cmp.ResultComponentId) == row.resultComponentId) {
                                        cmp.ApprovedBoolSet(row.approved);

                                        // Writes the whole result XML back and saves it once, on
                                        // the first matching component, then returns.
                                        i.setResults(irx.toXml());
                                        i.Save();

                                        return;
                                    }
                                }
                            }
                            break;
                        }
                        key++;
                    }
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }
    }

    /**
     * Does nothing in read-only sessions. For any component row it maps the key back to a
     * RefurbRow and opens ItemDetailActivity as a dialog for that row's ids; ancillary
     * DualLineItems open nothing.
     */
    protected void openItemDetail(ListItem listItem) {
        if (AppSession.getInstance().readOnly) {
            return;
        }

        if (listItem instanceof TextListItem || listItem instanceof CheckboxListItem || listItem instanceof SingleValueItem) {
            try {
                List<TypeResultCode> codes = TypeResultCode.getListOfComponentCodesForInspection(AppSession.getInstance().inspectionId);
                int key = 0;
                for (TypeResultCode resultCode : codes) {
                    if (!hasEntryForCode(resultCode.getTypeResultCodeId())) {
                        continue;
                    }

                    for (RefurbRow row : entries) {
                        if (Integer.parseInt(row.typeResultCodeId) != resultCode.getTypeResultCodeId()) {
                            continue;
                        }

                        // Keys are unique, so the loop starts at most one activity even though it
                        // keeps iterating.
                        if (key == Integer.parseInt(listItem.getKey())) {
                            Intent intent = new Intent(rootView.getContext(), ItemDetailActivity.class);
                            intent.putExtra("ComponentID", row.componentId);
                            intent.putExtra("ParentComponentID", row.parentComponentId);
                            intent.putExtra("ItemID", row.itemId);
                            intent.putExtra("LaunchedAsDialog", true);
                            intent.putExtra("AutoOpenItem", 1);
                            intent.putExtra("InspectionResultComponentId", row.resultComponentId);
                            intent.putExtra("InspectionResultId", row.resultId);
                            intent.putExtra("OverrideSectionID", row.sectionId);

                            // Whatever the detail screen returns, onActivityResult reloads the
                            // list.
                            startActivityForResult(intent, 8997);
                        }
                        key++;
                    }
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        } else if (listItem instanceof DualLineItem) {

        }
    }

    /**
     * Reloads for any request code and result, so edits made in the detail screen show up in costs
     * and approvals.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before loadItems, which decides from it whether to build checkbox rows.
        showApprovalCheckbox = SystemSettingsStore.getBooleanSetting("RefurbShowCheckbox", false);

        rootView = inflater.inflate(R.layout.activity_refurbishment_items, container, false);

        listView = rootView.findViewById(R.id.refurbishment_activity_listview);
        // Remember where the row was touched so a tap on its left part toggles the approval
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the event to the list, so the click listener still fires
                // and can read this position.
                lastTouchX = (int) event.getX();
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a 500-pixel row, a tap at x < 100 toggles approval and any other tap opens
                // the detail.
                if(showApprovalCheckbox && lastTouchX < view.getWidth() * 0.20) {
                    toggleApproval((ListItem)parent.getItemAtPosition(position));
                } else {
                    openItemDetail((ListItem)parent.getItemAtPosition(position));
                }
            }
        });

        // Must exist before loadItems, which calls invalidateCache and notifyDataSetChanged on it.
        adapter = new ListItemAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        loadItems();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
