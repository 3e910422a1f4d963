/*
 * Shows the items of the current inspection section as an editable checklist and writes each
 * change back into the inspection's results XML. Edits follow one cycle: load the Inspection for
 * the session's inspectionId, parse its results into InspectionResultXml, change one
 * InspectionResult or ResultComponent, serialise with toXml, Save, then reloadRows rebuilds the
 * list from storage. Segment taps set or clear result codes, aux rows edit an item's extra value,
 * and failed items list recorded damage with an Add Damage button. Damage entry runs through child
 * activities answered in onActivityResult, with the item kept in editingItemId or auxItemId and
 * component values passed through AppSession.resultDetails.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.damagetabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Components;
import com.pelsabex.autocheck.model.referential.Items;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.ResultComment;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.inspection.damageentry.ComponentDetailsActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.VehicleDamagePositionActivity;

import navigation.SectionNode;
import navigation.TreeNode;

import app.forms.InspectionFormFragment;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import session.AppSession;

import dialogs.DialogUtils;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.ResultDetails;
import app.util.StringUtils;

import app.list.CheckBoxListItem;
import app.list.DualLineTitleValueItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.RealButtonsListItem;
import app.list.SegmentedListItem;
import app.list.TextListItem;

/**
 * Acts as its own ItemActionListener, so segmented and button rows report taps through
 * onItemAction, while plain row clicks come in through the ListView listener set in onCreateView.
 */
public class ItemListViewV2Controller extends InspectionFormFragment implements ListItem.ItemActionListener {

    /**
     * Root view from onCreateView; its context is used for the dialogs and the item detail intent
     * opened from row clicks.
     */
    View inflatedView;

    // Result grid
    ListView listView;
    /**
     * Created in onCreateView over the rows list, so reloadRows must not run before onCreateView
     * has set it.
     */
    ListItemAdapter rowAdapter;
    /**
     * Backing list shared with rowAdapter; reloadRows clears and refills this same instance
     * instead of replacing it, so the adapter keeps seeing the current rows.
     */
    List<ListItem> rows = new ArrayList<ListItem>();
    /**
     * Position of the last clicked row, set by the ListView listener before onRowClicked runs.
     */
    Integer selectedRowPosition = null;



    /**
     * Maps a result's TypeResultCodeId string onto the codes loaded for this inspection. Returns
     * null when the result is null, the id is empty, no loaded code has that id, or parsing fails,
     * in which case the error is reported first.
     */
    private TypeResultCode findTypeResultCode(InspectionResult result) {
        try {
            if (result != null && !StringUtils.isEmpty(result.TypeResultCodeId)) {
                int id = Integer.parseInt(result.TypeResultCodeId);
                for (TypeResultCode t: typeResultCodes) {
                    if (id == t.getTypeResultCodeId()) {
                        return t;
                    }
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return null;
    }

    /**
     * Launches ComponentDetailsActivity to record a new damage component. editingItemId is set
     * first because the 8998 branch of onActivityResult uses it to find the result the component
     * is added to; a null component or item clears it and launches nothing. Location extras are
     * added only when the position picker supplied them.
     */
    private void openComponentDetails(Components cp, Integer itemId, boolean setPosition, int imageXPercent, int imageYPercent, int imageTypeId, int imageId) {
        try {
            if (cp == null || itemId == null)
            {
                editingItemId = null;
                return;
            }
            editingItemId = itemId;

            Intent componentDetailsIntent = new Intent(AutoCheck.getAppContext(), ComponentDetailsActivity.class);
            componentDetailsIntent.putExtra("IsCosting", AppSession.getInstance().hasCost);
            componentDetailsIntent.putExtra("ComponentID", cp.getComponentID());
            componentDetailsIntent.putExtra("ParentComponentID", cp.getParentComponentID());

            if (setPosition) {
                componentDetailsIntent.putExtra("SetLocation", true);
                componentDetailsIntent.putExtra("XLocation", imageXPercent);
                componentDetailsIntent.putExtra("YLocation", imageYPercent);
                componentDetailsIntent.putExtra("ImageTypeId", imageTypeId);
                componentDetailsIntent.putExtra("ImageId", imageId);
            }
            // The stored results are reparsed so the ResultID of this item's result in the current
            // section can be sent; with no matching result the extra is left out.
            String resultXml = Inspection.getInspection(AppSession.getInstance().inspectionId).getResults();

            InspectionResultXml r = new InspectionResultXml(resultXml);

            InspectionResult ir = findResult(editingItemId, r);
            if (ir != null) {
                int resultId = Integer.parseInt(ir.ResultId);
                componentDetailsIntent.putExtra("ResultID", resultId);
            }
            componentDetailsIntent.putExtra("LaunchedAsDialog", false);
            // A fresh ResultDetails replaces any left from an earlier edit, so values of a
            // previously opened component do not reach the Save branch, which treats a null
            // sequence as a new component.
            AppSession.getInstance().resultDetails = new ResultDetails();
            // 8998 routes the close of ComponentDetailsActivity to the Delete or Save handling in
            // onActivityResult.
            startActivityForResult(componentDetailsIntent, 8998);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Opens ComponentDetailsActivity for a component already recorded, handing its values over
     * through AppSession.resultDetails rather than intent extras.
     */
    private void openExistingComponent(ResultComponent rc, Integer itemId) {
        // Set up details for existing component

        if (rc == null || itemId == null) {
            editingItemId = null;
            return;
        }

        editingItemId = itemId;
        // ResultDetails carries ResultComponent values under other names: priority is ComponentId,
        // sequence ResultComponentId, selected PreExisting, completed RecommendRepair, weight
        // PreviousTypeResultCodeId, rank and label the parent component, status TypeResultCodeId,
        // number SubCategory, cost PreviousTotalCost, required IsComplete, note FreeTextComments,
        // description PhotoGuids and remarks ResultAuxData. The Save branch of onActivityResult
        // maps them back, so both sides must change together.
        ResultDetails d = new ResultDetails();
        d.priority = Integer.parseInt(rc.ComponentId);
        d.code = rc.ComponentName;
        d.sequence = Integer.parseInt(rc.ResultComponentId);
        d.comments = rc.ResultCommentList;
        d.actions = rc.RefurbActionList;
        d.parts = rc.RefurbPartList;
        // Flags stored as "1" or "0" strings become booleans; null or any other text reads as
        // false.
        d.selected = rc.PreExisting != null && rc.PreExisting.equals("1");
        d.completed = rc.RecommendRepair != null && rc.RecommendRepair.equals("1");
        // A missing PreviousTypeResultCodeId stays null instead of being parsed.
        d.weight = rc.PreviousTypeResultCodeId == null ? null : Integer.valueOf(Integer.parseInt(rc.PreviousTypeResultCodeId));

        // Parent fields are copied only for a sub-component, one with a non-empty
        // ParentComponentId; otherwise rank and label keep their values from the new
        // ResultDetails.
        if (rc.ParentComponentId != null && rc.ParentComponentId.length() > 0) {
            d.rank = Integer.parseInt(rc.ParentComponentId);
            d.label = rc.ParentComponentName;
        }
        // Precondition: each stored component has numeric ComponentId, ResultComponentId and
        // TypeResultCodeId strings; Integer.parseInt throws otherwise and this method has no
        // catch.
        d.status = Integer.parseInt(rc.TypeResultCodeId);
        d.number = rc.SubCategory == null ? null : Integer.valueOf(Integer.parseInt(rc.SubCategory));
        // The cost is parsed as a BigDecimal, so "120" keeps that exact form here until the Save
        // branch writes it back through doubleValue as "120.0".
        d.cost = rc.PreviousTotalCost != null ? new BigDecimal(rc.PreviousTotalCost) : null;
        d.required = rc.IsComplete != null && rc.IsComplete.equals("1");
        d.note = rc.FreeTextComments;
        d.description = rc.PhotoGuids;
        d.remarks = rc.ResultAuxData;
        AppSession.getInstance().resultDetails = d;

        Intent componentDetailsIntent = new Intent(AutoCheck.getAppContext(), ComponentDetailsActivity.class);
        componentDetailsIntent.putExtra("IsCosting", AppSession.getInstance().hasCost);

        // Only the component ids go into extras; all other values travel in the session
        // ResultDetails set above.
        if (rc.ComponentId != null)
            componentDetailsIntent.putExtra("ComponentID", Integer.parseInt(rc.ComponentId));

        if (!StringUtils.isEmpty(rc.ParentComponentId))
            componentDetailsIntent.putExtra("ParentComponentID", Integer.parseInt(rc.ParentComponentId));
        componentDetailsIntent.putExtra("LaunchedAsDialog", false);

        // Uses the same request code as a new component, so both return to one handler, which
        // tells them apart by resultDetails.sequence.
        startActivityForResult(componentDetailsIntent, 8998);
    }

    /**
     * Lists the components configured for the item and passes the chosen one to onComponentChosen;
     * with no configured components no dialog appears.
     */
    private void showAddDamageDialog(Items item) {
        // Display the "Add Damage" dialog for a given item

        if (item == null)
            return;
        try {
            List<CharSequence> componentLabels = new ArrayList<CharSequence>();
            final List<Components> componentsList = Components.getComponentsForItem(item.getItemID());
            final Integer itemId = item.getItemID();

            // Render the dialog showing the list of components
            for (Components cp: componentsList) {
                // Sub-components are labelled with their parent first, joined by " - ", so the
                // user can tell same-named parts under different parents apart.
                CharSequence cl = cp.isSubComponent() ? cp.getParentComponentName() + " - " + cp.getReportName() : cp.getReportName();
                componentLabels.add(cl);
            }
            if (componentLabels.size() > 0) {
                DialogUtils.showStringItemDialog("Component", getActivity(), componentLabels.toArray(new CharSequence[componentLabels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selectedItem) {
                        // The dialog index maps straight into componentsList because the labels
                        // were built from that list in the same order.
                        Components cp = componentsList.get(selectedItem);
                        onComponentChosen(cp, itemId);
                    }
                });
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Rebuilds every row from the stored results; it runs after each save so the list shows what
     * was persisted rather than in-memory edits.
     */
    private void reloadRows() {
        // Reload all the rows displayed in the list

        try
        {
            // Results are read fresh from storage each time, so changes saved while child
            // activities were open are included.
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml r = new InspectionResultXml(i.getResults());
            syncItemCompleteFlags(); // keep the tree's item completion flags aligned with the results
            recomputeSectionComplete(); // a section with any incomplete item is incomplete
            // The list is emptied and refilled in place because rowAdapter holds this same list
            // object.
            rows.clear();
            rows.addAll(buildRows(r));
            rowAdapter.invalidateCache();
            rowAdapter.notifyDataSetChanged();
        }
        catch (AppException ex)
        {
            // An AppException from loading or parsing arises before rows.clear, so the previous
            // rows stay on screen.
            ErrorNotifier.showError(ex);
        }
    }

    private void syncItemCompleteFlags() {
        // For each InspectionResult, find the matching item node in the tree
        // and write its IsComplete flag onto that node.
        // Sections are not touched here; recomputeSectionComplete() propagates up.
        try {
            Inspection ins = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml r = new InspectionResultXml(ins.getResults());
            // Only tabs flagged isInspection and sections without doNotDisplay are searched, and
            // the search stops at the first matching item node; items with no stored result keep
            // whatever complete flag they had.
            for (InspectionResult ir : r.results) {
                boolean found = false;
                for (TreeNode tab : AppSession.getInstance().navigation.nodes) {
                    if (!tab.isInspection) continue;
                    for (TreeNode sec : tab.children) {
                        SectionNode s = (SectionNode) sec;
                        if (s.doNotDisplay) continue;
                        // Ids are compared as ints because the XML holds them as strings.
                        if (s.sectionId.intValue() != Integer.parseInt(ir.SectionId)) continue;
                        for (TreeNode itemNode : s.items) {
                            if (itemNode.itemId.intValue() != Integer.parseInt(ir.ItemId)) continue;
                            itemNode.complete = ir.IsComplete != null && ir.IsComplete.equals("1");
                            found = true;
                            break;
                        }
                        if (found) break;
                    }
                    if (found) break;
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    private void recomputeSectionComplete() {
        // A section is complete iff every child item is complete.
        for (TreeNode tab : AppSession.getInstance().navigation.nodes) {
            for (TreeNode sec : tab.children) {
                SectionNode s = (SectionNode) sec;
                boolean complete = true;
                for (TreeNode item : s.items) {
                    if (!item.complete) {
                        complete = false;
                        break;
                    }
                }
                s.complete = complete;
            }
        }
    }

    /**
     * Returns the components of every result matching the section and item, in stored order; an
     * empty list means no damage is recorded, which onItemAction uses to decide whether a failed
     * result may be cleared or changed.
     */
    private ArrayList<ResultComponent> findComponents(int itemId, int sectionId, InspectionResultXml r) {
        // Collate all components identified against a given item

        ArrayList<ResultComponent> comps = new ArrayList<ResultComponent>();
        for (InspectionResult ir: r.results) {
            if (Integer.parseInt(ir.SectionId) == sectionId && Integer.parseInt(ir.ItemId) == itemId)
            {
                for (ResultComponent rc: ir.ResultComponentList)
                {
                    comps.add(rc);
                }
            }
        }

        return comps;
    }

    /**
     * Matches on the item id and the section currently selected in the navigation tree, so the
     * same item id under another section is never returned; the first match wins and null means
     * the item has no result there.
     */
    private InspectionResult findResult(int itemId, InspectionResultXml r) {
        // Find the result details for a given item

        for (InspectionResult ir : r.results) {
            if (Integer.parseInt(ir.SectionId) == currentSection().sectionId.intValue() && Integer.parseInt(ir.ItemId) == itemId)
                return ir;
        }

        return null;
    }

    /**
     * The item must be non-null, since its id is read before the search.
     */
    private InspectionResult findResultForItem(Items item, InspectionResultXml r) throws AppException {
        // Find the result details for a given item

        return findResult(item.getItemID(), r);
    }

    private int indexOfTypeResultCode(InspectionResult result) {
        // Find the index of the TypeResultCode representing the
        // current result status in the combo box

        try {
            if (result != null && !StringUtils.isEmpty(result.TypeResultCodeId)) {
                int id = Integer.parseInt(result.TypeResultCodeId);
                // The index counts positions in typeResultCodes, the same order as buttonLabels,
                // so it names the matching segment; -1 is returned when the result is missing, has
                // no code, or its code is not in this inspection's list.
                int idx = 0;
                for (TypeResultCode t: typeResultCodes) {
                    if (id == t.getTypeResultCodeId())
                        return idx;
                    else idx += 1;
                }
            }
        } catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }

        return -1;
    }

    /**
     * Dispatches a row click by row type and key prefix: damage rows reopen a recorded component,
     * aux rows edit the item's aux value, segmented rows are left to onItemAction, and any other
     * row's key is parsed as an item id to open ItemDetailActivity. Nothing happens in read-only
     * mode.
     */
    protected void onRowClicked(ListItem item)
    {
        // Handle clicking on an existing component

        if (AppSession.getInstance().readOnly)
            return;
        try {
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml r = new InspectionResultXml(i.getResults());
            if (item instanceof DualLineTitleValueItem) {
                DualLineTitleValueItem dqi = (DualLineTitleValueItem)item;
                if (dqi != null)
                {
                    // The primary value is the item id and the secondary value the component's
                    // position within ResultComponentList, both set by buildRows through
                    // setValues.
                    int itemId = dqi.getPrimaryValue();
                    Items mi = Items.getItems(itemId);
                    InspectionResult result = findResultForItem(mi, r);
                    int selectedIdx = dqi.getSecondaryValue();
                    int idx = 0;
                    // Walks the stored list by position and opens the component whose position
                    // equals the row's secondary value.
                    for(ResultComponent rc: result.ResultComponentList)
                    {
                        if (idx == selectedIdx) {
                            openExistingComponent(rc, mi.getItemID());
                        }
                        idx += 1;
                    }
                }
            } else if (item instanceof SegmentedListItem){
                // Handled by onItemAction; no row-level click here.
            } else if (item.getKey().startsWith(auxPrefix)) {
               // The item id follows the specific aux prefix, so "AuxItemDate15" gives 15.
               Integer id = parseAuxItemId(item.getKey());
               if (id != null) {
                   Items cfgItem = Items.getItems(id);
                   InspectionResult result = findResultForItem(cfgItem, r);
                   if (cfgItem != null) {
                       // auxItemId remembers which item the dialog or popup edits, since their
                       // callbacks only receive the chosen value; the lookup and date callbacks
                       // clear it afterwards.
                       auxItemId = cfgItem.getItemID();
                       if (item.getKey().startsWith(auxCheckBoxPrefix)) {
                           // Toggle the value of the checkbox
                           result.ResultAuxData = !StringUtils.isEmpty(result.ResultAuxData) && result.ResultAuxData.equalsIgnoreCase("1") ? "0" : "1";
                           // The toggle above turns "1" into "0" and anything else, including
                           // empty, into "1". Aux data counts toward completeness only when the
                           // item has aux data and marks it mandatory.
                           boolean auxMandatory = cfgItem.getHasAuxData() && cfgItem.getAuxMandatory();
                           // Completeness is recalculated before saving so the tree flags
                           // refreshed by reloadRows reflect the new value.
                           result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(auxMandatory));
                           i.setResults(r.toXml());
                           i.Save();
                           reloadRows();
                       }
                       else if (item.getKey().startsWith(auxComboPrefix))
                       {
                           // Set current selected item
                           List<Lookup> lks = Lookup.getLookupsForCategory(cfgItem.getAuxDataConfig());
                           // Options are the lookup values in the order returned for the item's
                           // AuxDataConfig; applyLookupSelection fetches the same category again
                           // and indexes into it, so both calls must return the same order.
                           List<CharSequence> opts = new ArrayList<CharSequence>();
                           for(Lookup f: lks) { opts.add(f.getLookupValue()); }

                           // Render the combo box showing the list of values
                           DialogUtils.showStringItemDialog("", inflatedView.getContext(), opts.toArray(new CharSequence[opts.size()]),
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialogInterface, int selectedItem) {
                                           applyLookupSelection(selectedItem);
                                           auxItemId = null;
                                       }
                                   });
                       }
                       else if (item.getKey().startsWith(auxDatePrefix))
                       {
                           // The picker opens on today's date, not on the stored value.
                           Date currentDate = new Date();
                           DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
                           {
                               public void onDateSet(DatePicker view, int year, int month, int day)
                               {
                                   applyDateSelection(year, month, day);
                                   auxItemId = null;
                               }
                           };

                           Calendar c = Calendar.getInstance();
                           c.setTime(currentDate);
                           // Calendar.MONTH is zero-based like DatePicker, so it goes in
                           // unchanged; applyDateSelection adds one when formatting.
                           DatePickerDialog datePickerDialog = new DatePickerDialog(inflatedView.getContext(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                           datePickerDialog.show();
                       }
                       else if (item.getKey().startsWith(auxTextboxPrefix))
                       {
                           // Text and numeric popups both return under 8980, where
                           // onActivityResult writes NewValue into the aux data of auxItemId's
                           // item.
                           Intent i2 = FreeTextPopup.createIntent(result.ResultAuxData, false, 1000, null, null, null, AutoCheck.getAppContext());
                           startActivityForResult(i2, 8980);
                       }
                       else if (item.getKey().startsWith(auxNumericPrefix)) {
                           Intent i2 = FreeTextPopup.createNumericIntent(result.ResultAuxData, true, 10, null, null, null, AutoCheck.getAppContext());
                           startActivityForResult(i2, 8980);
                       }
                       else
                           auxItemId = null;
                   }
               }
            } else {
                // Any other row key must be a plain item id; a non-numeric key throws
                // NumberFormatException, which the catch below reports.
                int clickedItemId = Integer.parseInt(item.getKey());
                Intent itemIntent = new Intent(inflatedView.getContext(), ItemDetailActivity.class);
                itemIntent.putExtra("ItemID", clickedItemId);
                itemIntent.putExtra("ParentSectionName", "");
                itemIntent.putExtra("LaunchedAsDialog", false);
                // The section name is passed as the tab title, or an empty string when the section
                // has none.
                itemIntent.putExtra("TabTitle", !StringUtils.isEmpty(currentSection().sectionName) ? currentSection().sectionName : "");
                startActivityForResult(itemIntent, 8997);
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Result codes for this inspection, loaded in onCreateView; their order defines the segment
     * indexes used by buildRows, onItemAction and indexOfTypeResultCode.
     */
    private List<TypeResultCode> typeResultCodes;

    /**
     * Item whose aux value is being edited while a dialog or popup is open; set in onRowClicked
     * and read by the callbacks and the 8980 result.
     */
    Integer auxItemId;
    /**
     * Item whose damage component is open in ComponentDetailsActivity; the 8998 handler needs it
     * to find the result and clears it after a delete.
     */
    Integer editingItemId = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 8998 is ComponentDetailsActivity, 8946 the damage position picker, 8980
        // the aux text and numeric popups.
        if (requestCode == 8998) {
            // ComponentDetails activity just closed
            if (data != null && data.hasExtra("CloseMode") && data.getStringExtra("CloseMode").equals("Delete")) {
                // The component to delete is identified by resultDetails.sequence, its
                // ResultComponentId; a null sequence means no stored component is involved, so
                // nothing is removed.
                ResultDetails d = AppSession.getInstance().resultDetails;
                if (d.sequence != null) {
                    try {
                        Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                        String resultXml = i.getResults();
                        InspectionResultXml r = new InspectionResultXml(resultXml);
                        boolean isDeleted = false;
                        int sectionId = currentSection().sectionId;
                        String imageGuids = "";
                        for (InspectionResult ir : r.results) {
                            if (Integer.parseInt(ir.SectionId) == sectionId && Integer.parseInt(ir.ItemId) == editingItemId.intValue()) {
                                for (ResultComponent rc : ir.ResultComponentList) {
                                    if (Integer.parseInt(rc.ResultComponentId) == d.sequence.intValue()) {
                                        try {
                                            Integer resultId = Integer.parseInt(ir.ResultId);
                                            // Damage images linked to this result and component
                                            // are cleared first; a failure there is reported but
                                            // the component is still removed.
                                            InspectionImages.clearDamageForInspectionResult(i.getInspectionGUID(), d.sequence, resultId);
                                        }
                                        catch (Exception ex)
                                        {
                                            ErrorNotifier.showError(ex);
                                        }

                                        if (!StringUtils.isEmpty(rc.PhotoGuids)) {
                                            imageGuids = rc.PhotoGuids;
                                        }
                                        // The removal inside the for-each is followed at once by
                                        // break, so the iterator is never advanced after the list
                                        // changed and no ConcurrentModificationException can
                                        // arise.
                                        ir.ResultComponentList.remove(rc);
                                        Items deletedFromItem = Items.getItems(editingItemId);
                                        // Completeness is recalculated without the deleted
                                        // component, honouring the item's mandatory aux setting.
                                        ir.IsCompleteBoolSet(ir.calculateIsCompleteFromCurrentValues(deletedFromItem.getHasAuxData() && deletedFromItem.getAuxMandatory()));
                                        isDeleted = true;
                                        break;
                                    }
                                }
                                if (isDeleted)
                                    break;
                            }
                        }
                        // PhotoGuids holds media GUIDs separated by commas; each one found is
                        // marked inactive, saved and its photo deleted, so two GUIDs give two
                        // lookups. An invalid token throws into the catch below before the results
                        // are saved.
                        if (isDeleted && !StringUtils.isEmpty(imageGuids)) {
                            StringTokenizer tok = new StringTokenizer(imageGuids, ",");
                            while (tok.hasMoreTokens()) {
                                InspectionMedia im = InspectionMedia.getInspectionMedia(UUID.fromString(tok.nextToken()));
                                if (im != null) {
                                    im.setInactive(true);
                                    im.Save();
                                    im.deletePhoto();
                                }
                            }
                        }
                        i.setResults(r.toXml());
                        // Refurb allowances are cleared whenever components change, here and in
                        // the Save branch.
                        i.setRefurbAllowances(null);
                        i.Save();
                    } catch (Exception e) {
                        ErrorNotifier.showError(e);
                    }
                }
                // Session details and editingItemId are cleared even when nothing was deleted, so
                // the next open starts clean.
                AppSession.getInstance().resultDetails = null;
                editingItemId = null;
                reloadRows();
            } else if (data != null && data.hasExtra("CloseMode") && data.getStringExtra("CloseMode").equals("Save")) {
                // ComponentsDetails Activity just closed, store the information
                try {
                    // In read-only mode or without an editing item nothing is written, and the
                    // else branch only drops the session details.
                    if (!AppSession.getInstance().readOnly && editingItemId != null) {
                        Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                        String resultXml = i.getResults();
                        InspectionResultXml r = new InspectionResultXml(resultXml);
                        ResultDetails d = AppSession.getInstance().resultDetails;
                        InspectionResult ir = null;
                        // A non-null sequence means an existing component was edited; otherwise a
                        // new one is added.
                        if (d.sequence != null) {
                            ResultComponent rc = null;
                            int sectionId = currentSection().sectionId;
                            // The scan finds the item's result in the current section and, inside
                            // it, the component whose ResultComponentId equals the sequence.
                            for (InspectionResult irs : r.results) {
                                if (Integer.parseInt(irs.SectionId) == sectionId && Integer.parseInt(irs.ItemId) == editingItemId.intValue()) {
                                    for (ResultComponent rcc : irs.ResultComponentList) {
                                        if (Integer.parseInt(rcc.ResultComponentId) == d.sequence.intValue()) {
                                            rc = rcc;
                                            break;
                                        }
                                    }
                                    ir = irs;
                                }
                            }
                            // Identity fields such as ComponentId, the parent, PreExisting and
                            // CreatedOn stay as stored; only the editable values are copied back.
                            rc.ResultCommentList = d.comments;
                            rc.RefurbActionList = d.actions;
                            rc.RefurbPartList = d.parts;
                            rc.RecommendRepair = d.completed ? "1" : "0";
                            rc.TypeResultCodeId = String.valueOf(d.status.intValue());
                            // SubCategory goes through doubleValue and an int cast, which drops
                            // any fraction, so 3 is written as "3".
                            rc.SubCategory = d.number == null ? null : String.valueOf((int) d.number.doubleValue());
                            rc.PreviousTotalCost = d.cost == null ? null : String.valueOf(d.cost.doubleValue());
                            rc.IsComplete = d.required ? "1" : "0";
                            rc.FreeTextComments = d.note;
                            rc.PhotoGuids = d.description;
                            rc.ResultAuxData = d.remarks;
                            if (ir != null) {
                                // The item counts as complete only when every component is
                                // complete and, if its aux data is mandatory, the aux value is
                                // non-empty.
                                boolean isComplete = true;
                                for (ResultComponent rcc : ir.ResultComponentList) {
                                    if (StringUtils.isEmpty(rcc.IsComplete) || rcc.IsComplete.equalsIgnoreCase("0")) {
                                        isComplete = false;
                                        break;
                                    }
                                }
                                Items item = Items.getItems(editingItemId);
                                boolean auxComplete = true;
                                // A failure while reading the item's aux settings leaves
                                // auxComplete true.
                                try {
                                    auxComplete = item.getHasAuxData() && item.getAuxMandatory() ? !StringUtils.isEmpty(ir.ResultAuxData) : true;
                                } catch (Exception e) {
                                    // treat the aux data as complete
                                }
                                ir.IsComplete = isComplete && auxComplete ? "1" : "0";
                                // The result code is reset to the first failed code for the
                                // vehicle type when components exist, or the first passed code
                                // otherwise; if no such code is found the current code is kept.
                                TypeResultCode defaultTypeResultCode = ir.ResultComponentList != null && ir.ResultComponentList.size() > 0 ? TypeResultCode.getFirstFailedCodeForItemWithType(AppSession.getInstance().vehicleTypeId) : TypeResultCode.getFirstPassedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                                if (defaultTypeResultCode != null)
                                    ir.TypeResultCodeId = defaultTypeResultCode.getTypeResultCodeId().toString();
                            }
                            i.setResults(r.toXml());
                            i.setRefurbAllowances(null);
                            i.Save();
                        } else {
                            ResultComponent rc = new ResultComponent(null);
                            // The new ResultComponentId is one more than the largest existing one,
                            // so ids 0, 1 and 4 give 5 and an empty list gives 0. resultId stays 0
                            // if the item has no result in this section.
                            int newSequenceId = 0;
                            int resultId = 0;
                            int sectionId = currentSection().sectionId;
                            for (InspectionResult irs : r.results) {
                                if (Integer.parseInt(irs.SectionId) == sectionId && Integer.parseInt(irs.ItemId) == editingItemId.intValue()) {
                                    resultId = Integer.parseInt(irs.ResultId);
                                    for (ResultComponent rcs : irs.ResultComponentList)
                                        newSequenceId = Math.max(newSequenceId, Integer.parseInt(rcs.ResultComponentId) + 1);
                                    break;
                                }
                            }

                            // New components receive a creation time and the identity fields that
                            // the update path never changes.
                            rc.CreatedOn = DateUtils.formatNow();
                            rc.ComponentId = String.valueOf(d.priority);
                            rc.ComponentName = d.code;
                            rc.ResultComponentId = String.valueOf(newSequenceId);
                            rc.ResultCommentList = d.comments;
                            rc.RefurbActionList = d.actions;
                            rc.RefurbPartList = d.parts;
                            rc.PreExisting = d.selected ? "1" : "0";
                            rc.RecommendRepair = d.completed ? "1" : "0";
                            rc.PreviousTypeResultCodeId = d.weight == null ? null : String.valueOf((int) d.weight);

                            // Parent fields are stored only for a positive parent id.
                            if (d.rank != null && d.rank > 0) {
                                rc.ParentComponentId = String.valueOf(d.rank.intValue());
                                rc.ParentComponentName = d.label;
                            }
                            rc.TypeResultCodeId = String.valueOf(d.status.intValue());
                            rc.SubCategory = d.number == null ? null : String.valueOf((int) d.number.doubleValue());
                            rc.PreviousTotalCost = d.cost == null ? null : String.valueOf(d.cost.doubleValue());
                            rc.IsComplete = d.required ? "1" : "0";
                            rc.FreeTextComments = d.note;
                            rc.PhotoGuids = d.description;
                            rc.ResultAuxData = d.remarks;
                            for (InspectionResult irs : r.results) {
                                if (Integer.parseInt(irs.SectionId) == sectionId && Integer.parseInt(irs.ItemId) == editingItemId.intValue()) {
                                    ir = irs;
                                }
                            }
                            if (ir != null) {
                                // A result with no damage yet may have a null component list, so
                                // one is created before adding.
                                if (ir.ResultComponentList == null)
                                    ir.ResultComponentList = new ArrayList<ResultComponent>();
                                ir.ResultComponentList.add(rc);
                            }

                            // When the component was placed on the damage image, the returned
                            // location is saved as an InspectionImages row linked to the result
                            // and the new component id.
                            if (data != null && data.getBooleanExtra("SetLocation", false)) {
                                InspectionImages ii = InspectionImages.createNewInspectionImage(AppSession.getInstance().inspectionId, data.getIntExtra("ImageId", 0), data.getIntExtra("ImageTypeId", 0), data.getIntExtra("XLocation", 0), data.getIntExtra("YLocation", 0));
                                ii.setInspectionResultId(resultId);
                                ii.setInspectionResultComponentId(newSequenceId);
                                ii.Save();
                            }
                        }
                        // Runs after both the update and add paths. An item whose result code is
                        // of NA type counts as complete without its mandatory aux value; otherwise
                        // the aux rule applies along with every component being complete.
                        if (ir != null) {
                            boolean isComplete = true;
                            for (ResultComponent rcc : ir.ResultComponentList) {
                                if (rcc.IsComplete == null || !rcc.IsComplete.equals("1")) {
                                    isComplete = false;
                                    break;
                                }
                            }
                            Items item = Items.getItems(editingItemId);
                            boolean auxComplete = true;
                            if (item.getHasAuxData() && item.getAuxMandatory())
                                auxComplete = ir.ResultAuxData != null && ir.ResultAuxData.length() > 0;
                            TypeResultCode typeResultCode = null;
                            if (ir.TypeResultCodeId != null && ir.TypeResultCodeId.length() > 0)
                                typeResultCode = TypeResultCode.getTypeResultCodes(Integer.parseInt(ir.TypeResultCodeId));
                            ir.IsCompleteBoolSet(isComplete && (typeResultCode == null || !typeResultCode.isOfNAType() ? auxComplete : true));
                            i.setResults(r.toXml());
                            i.setRefurbAllowances(null);
                            i.Save();
                        }
                        // The list is rebuilt even when no matching result was found.
                        reloadRows();
                    } else {
                        AppSession.getInstance().resultDetails = null ;
                    }
                } catch(Exception e) {
                    ErrorNotifier.showError(e);
                }
            }
        } else if (requestCode == 8946 && resultCode == Activity.RESULT_OK) {
            try {
                int imageXPercent = data.getIntExtra("XLocation", 0);
                int imageYPercent = data.getIntExtra("YLocation", 0);
                int imageTypeId = data.getIntExtra("ImageTypeId", 0);
                int imageId = data.getIntExtra("ImageId", 0);
                int selectedComponentId = data.getIntExtra("ComponentId", 0);
                int selectedItem = data.getIntExtra("ItemId", 0);
                Components cp = Components.getComponents(selectedComponentId);
                // The parent id put on the picker's intent in onComponentChosen is copied onto the
                // component so a sub-component keeps its parent.
                cp.ParentComponentID = (Integer) data.getSerializableExtra("ParentComponentID");
                openComponentDetails(cp, selectedItem, true, imageXPercent, imageYPercent, imageTypeId, imageId);
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        } else if (requestCode == 8980 && resultCode == Activity.RESULT_OK) {
            // The popup's NewValue replaces the aux value of the item in auxItemId; when auxItemId
            // is null only the rows are reloaded.
            String newValue = data.getStringExtra("NewValue");
            try {
                Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                InspectionResultXml r = new InspectionResultXml(i.getResults());
                if (auxItemId != null) {
                    Items cfgItem = Items.getItems(auxItemId);
                    InspectionResult result = findResultForItem(cfgItem, r);
                    result.ResultAuxData = newValue;
                    boolean auxMandatory = cfgItem.getHasAuxData() && cfgItem.getAuxMandatory();
                    result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(auxMandatory));
                    i.setResults(r.toXml());
                    i.Save();
                }
                reloadRows();
            } catch (AppException ae) {
                ErrorNotifier.showError(ae);
            }
        }
    }

    /**
     * Stores the chosen lookup's id, not its display text, as the aux value; buildAuxRow turns it
     * back into text with Lookup.getValue. Picking the second option stores the LookupID of the
     * second lookup in the category.
     */
    private void applyLookupSelection(int selectedItem) {
        // Selected item in the combo

        try
        {
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml r = new InspectionResultXml(i.getResults());
            Items cfgItem = Items.getItems(auxItemId);
            InspectionResult result = findResultForItem(cfgItem, r);
            List<Lookup> lks = Lookup.getLookupsForCategory(cfgItem.getAuxDataConfig());
            Lookup l = lks.get(selectedItem);
            result.ResultAuxData = String.valueOf(l.getLookupID());
            boolean auxMandatory = cfgItem.getHasAuxData() && cfgItem.getAuxMandatory();
            result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(auxMandatory));

            i.setResults(r.toXml());
            i.Save();
            reloadRows();
            return;
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }

    }

    /**
     * Loads settings and result codes before building the list, because buildRows needs
     * buttonLabels and typeResultCodes and reloadRows needs rowAdapter, so these steps must stay
     * in this order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When true, choosing a component first opens the damage position picker; the setting
        // defaults to false.
        forceDamageImageUse = SystemSettingsStore.getBooleanSetting("ForceDamageImageUse", false);
        typeResultCodes = TypeResultCode.getTypeResultCodesForInspection(AppSession.getInstance().inspectionId);
        List<String> opts = new ArrayList<String>();
        try {
            for(TypeResultCode t: typeResultCodes) {
                opts.add(t.getButtonLabel());
            }
        } catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
        // Labels are built in the order of typeResultCodes, so segment index i stands for
        // typeResultCodes.get(i).
        buttonLabels = opts;
        inflatedView = inflater.inflate(R.layout.activity_item_list_view_controller,
                container, false);

        listView = (ListView) inflatedView.findViewById(R.id.itemActivity_listview);
        rowAdapter = new ListItemAdapter(AutoCheck.getAppContext(), rows);
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedRowPosition = position;
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                onRowClicked(item);
            }
        });
        // The list is first filled here, after the adapter is attached.
        reloadRows();

        return inflatedView;
    }

    /**
     * Segment labels, one per loaded result code in the same order.
     */
    private List<String> buttonLabels;

    /**
     * Handles taps inside rows: keys starting "add" open the Add Damage dialog for the item id
     * that follows, keys starting "seg" set or clear that item's result code, and other keys are
     * ignored. In read-only mode the rows are rebuilt so the tapped control shows the stored value
     * again.
     */
    @Override
    public void onItemAction(int index, ListItem item) {
        if (AppSession.getInstance().readOnly) {
            reloadRows();
            return;
        }
        try {
            String key = item.getKey();
            if (key.startsWith("add")) {
                // The item id is the rest of the key, so "add42" gives 42.
                int parentItemId = Integer.parseInt(key.substring("add".length()));
                showAddDamageDialog(Items.getItems(parentItemId));
                return;
            }
            if (!key.startsWith("seg")) return;
            int itemId = Integer.parseInt(key.substring("seg".length()));

            Items cfgItem = Items.getItems(itemId);
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml r = new InspectionResultXml(i.getResults());
            InspectionResult result = findResultForItem(cfgItem, r);
            TypeResultCode existing = findTypeResultCode(result);

            // A negative index clears the result code.
            if (index < 0) {
                // Tap-backward -> clear.
                if (existing != null && existing.isOfFailType()
                        && findComponents(itemId, currentSection().sectionId, r).size() > 0) {
                    // Clearing a failed result is refused while damage components exist for the
                    // item; the rebuild puts the control back on the stored code.
                    Toast.makeText(AutoCheck.getAppContext(), getString(R.string.unable_to_clear_result_warning), Toast.LENGTH_SHORT).show();
                    reloadRows();
                    return;
                }
                // An empty code means no answer, which buildRows highlights.
                result.TypeResultCodeId = "";
                boolean auxMandatory = cfgItem.getHasAuxData() && cfgItem.getAuxMandatory();
                result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(auxMandatory));
                i.setResults(r.toXml());
            } else {
                // The index selects from typeResultCodes in the same order as the segment labels.
                TypeResultCode type = typeResultCodes.get(index);
                // Moving from a failed code to a non-failed one is refused while damage components
                // exist; moving to another failed code is allowed.
                if (!type.isOfFailType() && existing != null && existing.isOfFailType()
                        && findComponents(itemId, currentSection().sectionId, r).size() > 0) {
                    Toast.makeText(AutoCheck.getAppContext(), getString(R.string.unable_to_change_result_warning), Toast.LENGTH_SHORT).show();
                    reloadRows();
                    return;
                }
                result.TypeResultCodeId = type.getTypeResultCodeId().toString();
                // The set time is recorded only the first time a code is chosen; later changes and
                // clearing leave it as it is.
                if (StringUtils.isEmpty(result.TypeResultCodeSetDateTime)) {
                    result.TypeResultCodeSetDateTime = DateUtils.formatNow();
                }
                boolean auxMandatory = cfgItem.getHasAuxData() && cfgItem.getAuxMandatory();
                result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(auxMandatory));
                i.setResults(r.toXml());
            }
            // Both branches save here; the early returns above skip saving.
            i.Save();
            reloadRows();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    // Aux-data key prefixes
    private final String auxPrefix = "AuxItem";
    /**
     * All aux keys share the AuxItem prefix, which onRowClicked tests first; the specific prefix
     * then picks the editor, and parseAuxItemId strips it to get the item id. None of the specific
     * prefixes is a prefix of another, so the order of the tests does not matter.
     */
    private final String auxCheckBoxPrefix = "AuxItemCheckBox";
    private final String auxComboPrefix = "AuxItemCombo";
    private final String auxDatePrefix = "AuxItemDate";
    private final String auxNumericPrefix = "AuxItemNumeric";
    private final String auxTextboxPrefix = "AuxItemTextbox";

    public Integer pendingItemId;
    boolean forceDamageImageUse;

    /**
     * The navigation tree's current node must be a SectionNode; every lookup by section in this
     * class depends on it.
     */
    private SectionNode currentSection() { return (SectionNode) AppSession.getInstance().navigation.currentNode(); }

    /**
     * Builds rows for each item of the current section in tree order: a segmented result row, an
     * aux row when the item has aux data, and, for a failed result, one row per recorded component
     * plus an Add Damage button unless read-only. Errors are reported and the rows built so far
     * are returned.
     */
    private ArrayList<ListItem> buildRows(InspectionResultXml r) {
        ArrayList<ListItem> out = new ArrayList<ListItem>();
        try {
            SectionNode section = currentSection();
            for (TreeNode item : section.items) {
                Items cfgItem = Items.getItems(item.itemId);
                InspectionResult result = findResultForItem(cfgItem, r);
                SegmentedListItem seg = new SegmentedListItem(
                        cfgItem.getReportName(),
                        buttonLabels,
                        indexOfTypeResultCode(result),
                        "seg" + cfgItem.getItemID().toString(),
                        this);
                // Items without a result or result code are highlighted as still to be answered.
                seg.highlighted = result == null || StringUtils.isEmpty(result.TypeResultCodeId);
                out.add(seg);
                if (cfgItem.getHasAuxData()) {
                    TypeResultCode t = findTypeResultCode(result);
                    String auxValue = result == null ? null : result.ResultAuxData;
                    // The aux row is highlighted when the value is mandatory, empty, and the
                    // result is not of NA type.
                    boolean highlight = cfgItem.getAuxMandatory() && StringUtils.isEmpty(auxValue) && (t == null || !t.isOfNAType());
                    ListItem auxItem = buildAuxRow(cfgItem, auxValue, highlight);
                    if (auxItem != null) out.add(auxItem);
                }
                TypeResultCode sel = findTypeResultCode(result);
                // Damage rows appear only while the result's code is of fail type; recorded
                // components otherwise stay stored but are not listed.
                if (sel != null && sel.isOfFailType()) {
                    List<Components> comps = Components.getComponentsForItem(cfgItem.getItemID());
                    // Rows are grouped by configured component order, not by the order the damage
                    // was recorded.
                    for (Components cp : comps) {
                        Iterator<ResultComponent> icr = result.ResultComponentList == null ? new ArrayList<ResultComponent>().iterator() : result.ResultComponentList.iterator();
                        // componentRowNumber counts every entry of ResultComponentList, matched or
                        // not, so it is the component's absolute position that onRowClicked uses
                        // as an index. With components A, B and C where only B matches, B's row
                        // carries 1.
                        int componentRowNumber = 0;
                        while (icr.hasNext()) {
                            ResultComponent rc = icr.next();
                            // A recorded component matches when its ComponentId equals the
                            // configured one and the parents are both absent or both present and
                            // equal.
                            if (Integer.parseInt(rc.ComponentId) == cp.getComponentID().intValue() &&
                                    ((StringUtils.isEmpty(rc.ParentComponentId) && cp.getParentComponentID() == null) ||
                                            (!StringUtils.isEmpty(rc.ParentComponentId) && cp.getParentComponentID() != null && Integer.parseInt(rc.ParentComponentId) == cp.getParentComponentID().intValue()))) {
                                // The title joins the part label and the name of the component's
                                // own result code with " - ".
                                String resultName = TypeResultCode.getTypeResultCodes(new Integer(rc.TypeResultCodeId)).getResultName();
                                String partName = cp.isSubComponent() ? cp.getParentComponentName() + " - " + cp.getReportName() : cp.getReportName();
                                String title = partName + " - " + resultName;
                                String comments = "";
                                // Comment texts are joined with ", "; a component without comments
                                // gets an empty second line.
                                for (ResultComment comment : rc.ResultCommentList) {
                                    comments += (comments.length() > 0 ? ", " : "") + comment.CommentText;
                                }
                                DualLineTitleValueItem dqi = new DualLineTitleValueItem(title, comments, "damage");
                                dqi.setValues(cfgItem.getItemID(), componentRowNumber);
                                out.add(dqi);
                            }
                            componentRowNumber += 1;
                        }
                    }
                    if (!AppSession.getInstance().readOnly) {
                        List<String> buttons = new ArrayList<String>();
                        buttons.add("");
                        buttons.add("Add Damage");
                        RealButtonsListItem addItem = new RealButtonsListItem(buttons, "add" + cfgItem.getItemID().toString(), this);
                        // The button is highlighted while the failed item has no components
                        // recorded.
                        addItem.highlighted = result.ResultComponentList == null || result.ResultComponentList.size() == 0;
                        out.add(addItem);
                    }
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        return out;
    }

    /**
     * Builds the aux row whose kind and key prefix match the item's aux data type, with the item
     * id appended to the key for parseAuxItemId. Returns null when the item has no aux data or the
     * type is not one of the five handled here.
     */
    private ListItem buildAuxRow(Items cfgItem, String value, boolean highlighted) throws ParseException, AppException {
        if (cfgItem == null || !cfgItem.getHasAuxData()) return null;
        String caption = getText(R.string.item_aux_data_section_heading).toString() + "\n"
                + cfgItem.getAuxCaptionAsSpannableWithoutMandatoryMarker();
        ListItem out = null;
        switch (cfgItem.getAuxDataType()) {
            case CHECKBOX:
                // Checkbox rows take no highlight.
                boolean checked = !StringUtils.isEmpty(value) && value.equalsIgnoreCase("1");
                return new CheckBoxListItem(caption, checked, auxCheckBoxPrefix + cfgItem.getItemID().toString(), false);
            case COMBO:
                // Combo values hold a lookup id shown through Lookup.getValue; an empty value
                // shows blank.
                String disp = StringUtils.isEmpty(value) ? "" : Lookup.getValue(Integer.parseInt(value));
                TextListItem ti1 = new TextListItem(caption, disp, auxComboPrefix + cfgItem.getItemID().toString());
                ti1.highlighted = highlighted;
                return ti1;
            case DATE:
                // Date values are stored as a date-time string and shown as a short date.
                String formatted = StringUtils.isEmpty(value) ? "" : DateUtils.formatShortDate(DateUtils.parseDateTime(value));
                TextListItem ti2 = new TextListItem(caption, formatted, auxDatePrefix + cfgItem.getItemID().toString());
                ti2.highlighted = highlighted;
                return ti2;
            case TEXTBOX:
                String t = StringUtils.isEmpty(value) ? "" : value;
                TextListItem ti3 = new TextListItem(caption, t, auxTextboxPrefix + cfgItem.getItemID().toString());
                ti3.highlighted = highlighted;
                return ti3;
            case NUMERIC:
                String n = StringUtils.isEmpty(value) ? "" : value;
                TextListItem ti4 = new TextListItem(caption, n, auxNumericPrefix + cfgItem.getItemID().toString());
                ti4.highlighted = highlighted;
                return ti4;
        }
        return out;
    }

    /**
     * DatePicker months are zero-based, so one is added: month 0 and day 5 become "01" and "05".
     * DateUtils.dateFormat must accept the year-month-day text built here, and the value is stored
     * at the start of that day.
     */
    private void applyDateSelection(int year, int month, int day) {
        try {
            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml r = new InspectionResultXml(i.getResults());
            Items cfgItem = Items.getItems(auxItemId);
            InspectionResult result = findResultForItem(cfgItem, r);
            String formattedDate = String.format("%d", year) + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
            Date dateObj = DateUtils.dateFormat().parse(formattedDate);
            result.ResultAuxData = DateUtils.formatStartOfDay(dateObj);
            boolean auxMandatory = cfgItem.getHasAuxData() && cfgItem.getAuxMandatory();
            result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(auxMandatory));
            i.setResults(r.toXml());
            i.Save();
            reloadRows();
        } catch (AppException | ParseException ae) {
            ErrorNotifier.showError(ae);
        }
    }

    /**
     * When damage images are forced and the item has a colour id, the position picker opens first
     * and its 8946 result continues to component details; otherwise, or if the item lookup throws,
     * details open directly without a location.
     */
    private void onComponentChosen(Components cp, Integer itemId) {
        if (cp == null) return;
        if (forceDamageImageUse) {
            try {
                Items cfgItem = Items.getItems(itemId);
                Integer colourId = cfgItem.getColourId();
                if (colourId != null) {
                    Intent imageIntent = VehicleDamagePositionActivity.createIntent(AutoCheck.getAppContext(), cp.getComponentID().intValue(), itemId.intValue(), colourId.intValue());
                    // The picker hands its intent back, so a sub-component's parent returns with it.
                    imageIntent.putExtra("ParentComponentID", cp.getParentComponentID());
                    startActivityForResult(imageIntent, 8946);
                    return;
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }
        openComponentDetails(cp, itemId, false, 0, 0, 0, 0);
    }

    /**
     * Strips whichever specific aux prefix the key starts with and parses the rest, so
     * "AuxItemCombo12" gives 12. Returns null for an empty key, an unknown prefix or nothing after
     * the prefix; a non-numeric remainder throws.
     */
    private Integer parseAuxItemId(String key) {
        if (StringUtils.isEmpty(key)) return null;
        String idStr = null;
        if (key.startsWith(auxTextboxPrefix)) idStr = key.substring(auxTextboxPrefix.length());
        else if (key.startsWith(auxNumericPrefix)) idStr = key.substring(auxNumericPrefix.length());
        else if (key.startsWith(auxComboPrefix)) idStr = key.substring(auxComboPrefix.length());
        else if (key.startsWith(auxDatePrefix)) idStr = key.substring(auxDatePrefix.length());
        else if (key.startsWith(auxCheckBoxPrefix)) idStr = key.substring(auxCheckBoxPrefix.length());
        if (StringUtils.isEmpty(idStr)) return null;
        return Integer.parseInt(idStr);
    }
}
