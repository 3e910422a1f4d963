/*
 * Shows one inspection item's result for the current inspection and lets the user pick its result
 * code, manage its recorded components and edit one auxiliary value (checkbox, lookup combo, date,
 * number or text). Every edit follows the same cycle: load the inspection from AppSession's
 * inspection id, parse its results XML, find the InspectionResult whose section id and item id
 * match, change it, write the XML back and save. Component editing opens ComponentDetailsActivity
 * with request code 8998 and passes data both ways through AppSession.resultDetails. When that
 * activity returns, onActivityResult appends a new component, updates an existing one or deletes
 * one together with its photos. onCreate turns -1 extras into null and calls loadItem, which fills
 * the fields that rebuildList turns into list rows.
 */
package com.pelsabex.autocheck.ui.inspection.damageentry;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Components;
import com.pelsabex.autocheck.model.referential.Items;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.ResultComment;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import dialogs.DialogUtils;
import navigation.SectionNode;
import session.AppSession;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.ResultDetails;
import app.util.StringUtils;

import app.list.ListItemAdapter;
import app.list.CheckBoxListItem;
import app.list.DualLineLeftImageItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.SingleValueItem;
import app.list.TextListItem;
import app.list.TypeResultCodeItem;

import app.base.PermissionIdleActivity;

public class ItemDetailActivity extends PermissionIdleActivity{
    /**
     * Item whose result is shown. It comes from the "ItemID" extra (default 0), and every result
     * lookup in this class matches on it.
     */
    private int itemId;
    /**
     * Parent component id from the intent, or null. openComponent replaces it with the opened
     * component's parent when one is set, and openComponentDetails passes it on only when
     * componentId is also set.
     */
    private Integer parentComponentId;
    /**
     * When non-null, this replaces the navigation's current SectionNode id in every result match.
     * In dialog mode loadItem unboxes it into sectionId, so that mode needs it to be set.
     */
    private Integer overrideSectionId;
    /**
     * The value 1, together with inspectionResultComponentId, makes loadItem open that component
     * at once. It also makes the 8998 handler finish this activity when the child closes without
     * changes.
     */
    private Integer autoOpenItem;
    /**
     * When non-null, loadItem forces the result into a fail code if needed and opens component
     * details for this component directly.
     */
    private Integer componentId;
    /**
     * Together with the next field, this finds the component to auto-open in dialog mode. Both are
     * overwritten after a new component is added and are then sent back in the result intent.
     */
    private Integer inspectionResultId;
    private Integer inspectionResultComponentId;
    /**
     * ResultId of the matching result. loadItem sets it, openComponent fills it in lazily, and it
     * is sent as the "ResultID" extra.
     */
    private Integer resultId;

    /**
     * Defaults to true when the "LaunchedAsDialog" extra is missing. It switches the section
     * source, the menu items and how saves close the screen.
     */
    private boolean launchedAsDialog;
    /**
     * Section resolved by loadItem and used by loadItem, savePassResult and onResultCodeSelected.
     * The other handlers recompute the section from overrideSectionId or the navigation node each
     * time. It is -1 when there is no current node.
     */
    private int sectionId;
    /**
     * Lookup category name that lists the combo choices, both in the dialog and when an index is
     * resolved in onAuxComboSelected.
     */
    private String auxDataConfig;
    private boolean hasAuxData;
    private List<TypeResultCode> typeResultCodes;
    private TypeResultCode typeResultCode;
    /**
     * Components defined for the item, in the order their header rows appear. onItemClicked and
     * openComponentDetails index into this list.
     */
    private List<Components> components;
    /**
     * Result components of the matching failed result. The key of each component row is its index
     * here, so the list must not change between rebuildList and a click.
     */
    private List<ResultComponent> componentList = new ArrayList<>();
    /**
     * True when the item's current result code is of fail type. addComponentItems shows the
     * components section only in that case.
     */
    private boolean isFailed = false;

    /**
     * Every aux row key starts with this prefix, so onItemClicked can send any aux row to the aux
     * handling with a single startsWith test.
     */
    private final String auxItemKey = "AuxItem";
    private final String auxItemCheckBoxKey = auxItemKey + "CheckBox";
    private final String auxItemComboKey = auxItemKey + "Combo";
    private final String auxItemDateKey = auxItemKey + "Date";
    private final String auxItemNumericKey = auxItemKey + "Numeric";
    private final String auxItemTextboxKey = auxItemKey + "Textbox";

    private ListView listView;
    /**
     * Shared with the adapter. rebuildList clears and refills it in place and then notifies the
     * adapter, so the same list instance must be kept.
     */
    private List<ListItem> listItems = new ArrayList<>();
    private ListItemAdapter adapter = null;
    private String tabTitle;

    /**
     * The position comes from a component row's key, which addComponentItems set to the index in
     * componentList.
     */
    private void openComponentAt(int position) throws AppException {
        ResultComponent resultComponent = componentList.get(position);
        openComponent(resultComponent);
    }

    /**
     * If resultId is still null, finds it by matching section and item; when several results
     * match, the last one wins because the loop does not break. The ResultComponent is then copied
     * into a ResultDetails stored in AppSession, and ComponentDetailsActivity is started for it.
     * The "Save" branch of onActivityResult reads the same object back.
     */
    private void openComponent(ResultComponent resultComponent) throws AppException {
        Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
        InspectionResultXml xml = new InspectionResultXml(inspection.getResults());

        if (resultId == null) {
            for (InspectionResult result : xml.results) {
                if (Integer.parseInt(result.SectionId) == (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId)
                        && Integer.parseInt(result.ItemId) == itemId) {
                    resultId = Integer.parseInt(result.ResultId);
                }
            }
        }

        // The field mapping is fixed and is reversed when a new component is written in
        // onActivityResult. For example ComponentId "12" becomes priority 12 and is written back
        // as "12". The flag strings count as true only when equal to "1"; null or any other value
        // gives false.
        ResultDetails resultDetails = new ResultDetails();
        resultDetails.priority = Integer.parseInt(resultComponent.ComponentId);
        resultDetails.code = resultComponent.ComponentName;
        resultDetails.sequence = Integer.parseInt(resultComponent.ResultComponentId);
        resultDetails.comments = resultComponent.ResultCommentList;
        resultDetails.actions = resultComponent.RefurbActionList;
        resultDetails.parts = resultComponent.RefurbPartList;
        resultDetails.selected = resultComponent.PreExisting != null && resultComponent.PreExisting.equals("1");
        resultDetails.completed = resultComponent.RecommendRepair != null && resultComponent.RecommendRepair.equals("1");
        resultDetails.weight = resultComponent.PreviousTypeResultCodeId == null
                ? null
                : Integer.parseInt(resultComponent.PreviousTypeResultCodeId);
        // The parent is copied only for a non-empty id. The id is also kept in parentComponentId,
        // so it becomes the ParentComponentID extra below.
        if (resultComponent.ParentComponentId != null && resultComponent.ParentComponentId.length() > 0) {
            resultDetails.rank = Integer.parseInt(resultComponent.ParentComponentId);
            resultDetails.label = resultComponent.ParentComponentName;

            parentComponentId = Integer.parseInt(resultComponent.ParentComponentId);
        }

        resultDetails.status = Integer.parseInt(resultComponent.TypeResultCodeId);
        resultDetails.number = resultComponent.SubCategory == null
                ? null
                : Integer.parseInt(resultComponent.SubCategory);
        // The cost string is parsed into a BigDecimal. The Save branch writes it back through
        // doubleValue, so the stored text can change form, for example "10" comes back as "10.0".
        resultDetails.cost = resultComponent.PreviousTotalCost != null
                ? new BigDecimal(resultComponent.PreviousTotalCost)
                : null;
        resultDetails.required = resultComponent.IsComplete != null && resultComponent.IsComplete.equals("1");
        resultDetails.note = resultComponent.FreeTextComments;
        resultDetails.description = resultComponent.PhotoGuids;
        resultDetails.remarks = resultComponent.ResultAuxData;

        AppSession.getInstance().resultDetails = resultDetails;
        Intent intent = new Intent(AutoCheck.getAppContext(), ComponentDetailsActivity.class);
        intent.putExtra("IsCosting", AppSession.getInstance().hasCost);
        // An explicit componentId from the intent takes priority over the id of the component
        // being opened.
        intent.putExtra("ComponentID",
                componentId != null ? componentId : Integer.parseInt(resultComponent.ComponentId));
        intent.putExtra("ParentComponentID", parentComponentId);
        intent.putExtra("OverrideSectionID", overrideSectionId);
        intent.putExtra("ResultID", resultId);
        intent.putExtra("LaunchedAsDialog", launchedAsDialog);
        // When the item has exactly one component, the child is given the item's report name to
        // show.
        if (components != null && components.size() == 1)
            intent.putExtra("OverrideName", Items.getItems(Integer.valueOf(itemId)).getReportName());
        // The result arrives in onActivityResult under the same request code 8998, whose branches
        // decide whether to save, delete or close.
        startActivityForResult(intent, 8998);
    }

    /**
     * Fills typeResultCodes, components, resultId, typeResultCode, isFailed and componentList from
     * the saved inspection, then rebuilds the list. It is called again after every saved aux edit,
     * so the screen always shows what was saved. Any exception is shown through ErrorNotifier
     * instead of being thrown.
     */
    private void loadItem() {
        try {
            Items item = Items.getItems(itemId);
            hasAuxData = item.getAuxDataType() != Items.AuxDataType.NONE;
            auxDataConfig = item.getAuxDataConfig();
            // Cleared first because this method runs many times, and the loops below only append.
            componentList.clear();

            if (launchedAsDialog) {
                sectionId = overrideSectionId;

                // In auto-open mode this activity only hosts the component screen. It returns
                // before building any list, and the 8998 handler later finishes it.
                if (autoOpenItem != null && autoOpenItem == 1 && inspectionResultComponentId != null) {
                    // need to open result component
                    typeResultCodes = TypeResultCode.getTypeResultCodesForInspection(AppSession.getInstance().inspectionId);
                    Inspection inspectionObject = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    InspectionResultXml xmlObject = new InspectionResultXml(inspectionObject.getResults());
                    result_loop:
                    for (InspectionResult result : xmlObject.results) {
                        // All three ids must match, so only the one result named by the intent is
                        // searched for the component.
                        if (Integer.parseInt(result.SectionId) != sectionId || Integer.parseInt(result.ItemId) != itemId || Integer.parseInt(result.ResultId) != inspectionResultId)
                            continue;
                        for (ResultComponent resultComponent : result.ResultComponentList) {
                            if (Integer.parseInt(resultComponent.ResultComponentId) != inspectionResultComponentId)
                                continue;
                            openComponent(resultComponent);
                            // The labelled break leaves both loops after the first component is
                            // opened, so at most one child activity is started.
                            break result_loop;
                        }
                    }
                    return;
                }
            }
            else {
                SectionNode selectedNode = ((SectionNode) AppSession.getInstance().navigation.currentNode());
                // With no current node the section becomes -1, and only a result whose section id
                // is -1 could match it.
                sectionId = selectedNode != null ? selectedNode.sectionId : -1;

            }
            typeResultCodes = TypeResultCode.getTypeResultCodesForInspection(AppSession.getInstance().inspectionId);
            components = Components.getComponentsForItem(itemId);
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml xml = new InspectionResultXml(inspection.getResults());

            // The loop does not break. If several results match, the last one decides resultId,
            // typeResultCode and isFailed, while componentList collects the components of every
            // match that has a fail code.
            for (InspectionResult result : xml.results) {
                if (Integer.parseInt(result.SectionId) != sectionId || Integer.parseInt(result.ItemId) != itemId)
                    continue;
                resultId = Integer.parseInt(result.ResultId);
                isFailed = false;
                // An empty or null code leaves typeResultCode holding whatever it held before, and
                // isFailed stays false for this result.
                if (result.TypeResultCodeId != null && !result.TypeResultCodeId.isEmpty()) {
                    typeResultCode = TypeResultCode.getTypeResultCodes(Integer.parseInt(result.TypeResultCodeId));
                    if (typeResultCode.isOfFailType()) {
                        isFailed = true;
                        for (ResultComponent resultComponent : result.ResultComponentList) {
                            componentList.add(resultComponent);
                        }
                    }
                }
            }

            // Runs on every loadItem call while componentId is set, including the reloads after
            // aux edits. If the item is not failed yet, the first failed code for the vehicle type
            // is written into each matching result so that components can be recorded.
            if (componentId != null) {
                if (!isFailed) {
                    for (InspectionResult result : xml.results) {
                        if (Integer.parseInt(result.SectionId) != sectionId || Integer.parseInt(result.ItemId) != itemId)
                            continue;
                        resultId = Integer.parseInt(result.ResultId);
                        typeResultCode = TypeResultCode.getFirstFailedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                        if (typeResultCode != null && typeResultCode.isOfFailType()) {
                            result.TypeResultCodeId = String.valueOf(typeResultCode.getTypeResultCodeId());
                            isFailed = true;
                            for (ResultComponent resultComponent : result.ResultComponentList) {
                                componentList.add(resultComponent);
                            }
                        }
                    }
                    // The XML is saved even when no failed code was found. In that case the
                    // results are written back unchanged.
                    inspection.setResults(xml.toXml());
                    inspection.Save();
                }
                rebuildList();
                // A null clickedItem is acceptable here because, with componentId set,
                // openComponentDetails never reads the clicked item's key.
                openComponentDetails(null, 0);
            }
            else
                rebuildList();
        } catch (Exception ue) {
            ErrorNotifier.showError(ue);
        }
    }

    private void rebuildList() {
        try {
            listItems.clear();
            // The header is a newline, then "title - " when a tab title is set, then the item's
            // report name. For example "Exterior" and "Bonnet" give "\nExterior - Bonnet".
            listItems.add(new HeaderItem("\n" + (StringUtils.isEmpty(tabTitle) ? "" : (tabTitle + " - ")) + Items.getItems(Integer.valueOf(itemId)).getReportName()));
            addResultCodeItem();
            addComponentItems();
            addAuxDataItems();
            // Needs the adapter from onCreate, which is why onCreate creates it before calling
            // loadItem.
            adapter.notifyDataSetChanged();
        } catch (AppException | ParseException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Picks the first pass-type code in typeResultCodes and writes it into the matching result. It
     * only replaces an existing code that is not N/A and only when the result has no components.
     * The result's completion flag is then set from the aux rule.
     */
    private void savePassResult() {
        try {
            TypeResultCode passCode = null;
            for (TypeResultCode code : typeResultCodes) {
                if (code.isOfPassType()) {
                    passCode = code;
                    break;
                }
            }
            if (passCode == null)
                return; // cannot set result code because none exists
            typeResultCode = passCode;

            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            InspectionResultXml xml = new InspectionResultXml(inspection.getResults());
            for (InspectionResult result : xml.results) {
                if (Integer.parseInt(result.SectionId) != sectionId || Integer.parseInt(result.ItemId) != itemId)
                    continue;
                // Leaves the stored result untouched when components exist, when no code has been
                // chosen yet, or when the chosen code is N/A.
                if (result.ResultComponentList.size() > 0 || StringUtils.isEmpty(result.TypeResultCodeId) || TypeResultCode.getTypeResultCodes(Integer.parseInt(result.TypeResultCodeId)).isOfNAType())
                    return;
                result.TypeResultCodeId = String.valueOf(typeResultCode.getTypeResultCodeId());

                Items item = Items.getItems(itemId);
                // The aux check fails only when the item has mandatory aux data and the stored
                // value is null or empty. In every other case, including a null item, it passes.
                boolean auxDataOK = item != null && item.getHasAuxData() && item.getAuxMandatory()
                        ? result.ResultAuxData != null && result.ResultAuxData.length() > 0
                        : true;

                if (!typeResultCode.isOfFailType() && auxDataOK)
                {
                    result.IsCompleteBoolSet(true);
                }
                else
                {
                    result.IsCompleteBoolSet(false);
                }

                // Only the first matching result is changed.
                break;
            }
            inspection.setResults(xml.toXml());
            inspection.Save();

            // Runs only when no early return happened, for example when no result matched at all.
            isFailed = passCode.isOfFailType();
        } catch (AppException ue) {
            ErrorNotifier.showError(ue);
        }
    }

    /**
     * Writes the newly chosen code into the matching result and sets its completion flag. On a
     * pass or N/A choice outside dialog mode it returns "SaveAndNext" and closes. The result
     * counts as complete when the code is not a fail and is either N/A or has its mandatory aux
     * data. For example, a pass code with an empty mandatory aux value stays incomplete and keeps
     * the screen open.
     */
    private void onResultCodeSelected(TypeResultCodeItem item) {
        try {
            Integer newCodeId = item.selectedId;
            TypeResultCode newCode = TypeResultCode.getTypeResultCodes(newCodeId);

            // A failed result that already has components cannot be switched to pass or N/A. The
            // choice is undone in the widget and nothing is saved.
            if (typeResultCode != null && isFailed && typeResultCode.isOfFailType()
                    && (newCode.isOfPassType() || newCode.isOfNAType())
                    && componentList != null
                    && componentList.size() > 0) {
                Toast.makeText(this, R.string.unable_to_change_result_warning, Toast.LENGTH_SHORT).show();
                item.restoreSelection();
                return;
            }
            typeResultCode = TypeResultCode.getTypeResultCodes(newCodeId.intValue());
            // Stays true when no result matches, because it is only cleared inside the matching
            // result.
            Boolean auxDataOK = true;
            Items item1 = Items.getItems(itemId);
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

            InspectionResultXml xml = new InspectionResultXml(inspection.getResults());
            for (InspectionResult result : xml.results) {
                if (Integer.parseInt(result.SectionId) != sectionId || Integer.parseInt(result.ItemId) != itemId)
                    continue;
                result.TypeResultCodeId = String.valueOf(newCodeId.intValue());
                if (item1.getHasAuxData() && item1.getAuxMandatory() && StringUtils.isEmpty(result.ResultAuxData)) {
                    auxDataOK = false;
                }

                if (!typeResultCode.isOfFailType() && (typeResultCode.isOfNAType() || auxDataOK)) {
                    result.IsCompleteBoolSet(true);
                } else {
                    result.IsCompleteBoolSet(false);
                }
                break;
            }
            inspection.setResults(xml.toXml());
            inspection.Save();
            isFailed = newCode.isOfFailType();
            rebuildList();

            if (!launchedAsDialog) {
                if ((newCode.isOfPassType() && auxDataOK)|| newCode.isOfNAType()) {
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("CloseMode", "SaveAndNext");
                    // When this activity is embedded in a parent activity, the result is set on
                    // the parent instead.
                    if (getParent() == null)
                        setResult(Activity.RESULT_OK, returnIntent);
                    else
                        getParent().setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        } catch (AppException ue) {
            ErrorNotifier.showError(ue);
        }
    }

    /**
     * Adds a header and one row for the item's aux data, typed by Items.AuxDataType. Each row
     * carries one of the aux keys that onItemClicked matches. A mandatory value that is missing is
     * marked as highlighted.
     */
    private void addAuxDataItems() throws ParseException, AppException {
        if (!hasAuxData)
            return;
        listItems.add(new HeaderItem(getText(R.string.item_aux_data_section_heading).toString()));
        Items item = Items.getItems(itemId);
        String auxData = "";

        Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

        InspectionResultXml xml = new InspectionResultXml(inspection.getResults());
        for (InspectionResult result : xml.results) {
            // Unlike loadItem, this stops at the first matching result.
            if (Integer.parseInt(result.SectionId) == (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId) && Integer.parseInt(result.ItemId) == itemId) {
                auxData = result.ResultAuxData;
                break;
            }
        }

        TextListItem audataItem = null;
        switch (item.getAuxDataType()) {
            case CHECKBOX:
                // The box is ticked only for "1", compared ignoring case, and never for an empty
                // value.
                listItems.add(
                        new CheckBoxListItem(item.getAuxCaptionAsSpannableWithoutMandatoryMarker(),
                                !StringUtils.isEmpty(auxData) && auxData.equalsIgnoreCase("1"),
                                auxItemCheckBoxKey, false));
                break;
            case COMBO:
                String lookupValue = "";
                if (!StringUtils.isEmpty(auxData)) {
                    // The combo stores a lookup id. The row shows the lookup's value text, so an
                    // empty or missing value shows as blank.
                    lookupValue = Lookup.getValue(Integer.valueOf(Integer.parseInt(auxData)));
                }
                audataItem = new TextListItem(item.getAuxCaptionAsSpannableWithoutMandatoryMarker(), lookupValue, auxItemComboKey);
                audataItem.highlighted = item.getAuxMandatory() && StringUtils.isEmpty(lookupValue);
                listItems.add(audataItem);
                break;
            case DATE:
                String formattedAuxData = "";
                if (!StringUtils.isEmpty(auxData)) {
                    // The value is stored as a date-time string and shown as a short date.
                    formattedAuxData = DateUtils.formatShortDate(DateUtils.parseDateTime(auxData));
                }
                audataItem = new TextListItem(item.getAuxCaptionAsSpannableWithoutMandatoryMarker(), formattedAuxData, auxItemDateKey);
                audataItem.highlighted = item.getAuxMandatory() && StringUtils.isEmpty(formattedAuxData);
                listItems.add(audataItem);
                break;
            case NUMERIC:
                if (StringUtils.isEmpty(auxData)) {
                    auxData = "";
                }
                audataItem = new TextListItem(item.getAuxCaptionAsSpannableWithoutMandatoryMarker(), auxData, auxItemNumericKey);

                // Holds true when the value is mandatory and empty, and that is what sets the
                // highlight.
                boolean auxDataOK = item.getAuxMandatory() && StringUtils.isEmpty(auxData) ? true : false;
                audataItem.highlighted = auxDataOK;
                listItems.add(audataItem);
                break;
            case TEXTBOX:
                if (StringUtils.isEmpty(auxData)) {
                    auxData = "";
                }
                audataItem = new TextListItem(item.getAuxCaptionAsSpannableWithoutMandatoryMarker(), auxData, auxItemTextboxKey);
                auxDataOK = item.getAuxMandatory() && StringUtils.isEmpty(auxData) ? true : false;
                audataItem.highlighted = auxDataOK;
                listItems.add(audataItem);
                break;
            default:
                listItems.add(null);
                break;
        }
    }

    /**
     * Adds nothing unless the item is failed. Otherwise, for each defined component, it adds a
     * header row keyed by its composite key tag, followed by one row for each recorded result
     * component with the same component id and parent. Such a row shows the result-code name and
     * either the free-text comment or the listed comments joined by ", ", for example "Scratch,
     * Dent".
     */
    private void addComponentItems() throws AppException {
        if (!isFailed)
            return; // no components
        listItems.add(new HeaderItem(getText(R.string.item_details_components_section_heading).toString()));
        for (Components component : components) {
            if (component.getParentComponentID() != null && !StringUtils.isEmpty(component.getParentComponentName()))
                listItems.add(new SingleValueItem(String.format("%s - %s", component.getParentComponentName(), component.getReportName()), String.valueOf(component.buildCompositeKeyTagIncludingParentComponent())));
            else
                listItems.add(new SingleValueItem(component.getReportName(), String.valueOf(component.buildCompositeKeyTagIncludingParentComponent())));

            // i is the position in componentList, used as the item key
            int i = 0;
            for (ResultComponent resultComponent : componentList) {
                // Parents match when both are absent, or when both are present and their ids are
                // equal.
                if (Integer.parseInt(resultComponent.ComponentId) == component.getComponentID()
                        && ((StringUtils.isEmpty(resultComponent.ParentComponentId) && component.getParentComponentID() == null)
                                || (!StringUtils.isEmpty(resultComponent.ParentComponentId) && component.getParentComponentID() != null && Integer.parseInt(resultComponent.ParentComponentId) == component.getParentComponentID().intValue()))) {

                    StringBuilder comments = new StringBuilder();
                    if (!StringUtils.isEmpty(resultComponent.FreeTextComments))
                        comments.append(resultComponent.FreeTextComments);
                    else {
                        for (ResultComment resultComment : resultComponent.ResultCommentList) {
                            if (comments.length() > 0)
                                comments.append(", ");
                            comments.append(resultComment.CommentText);
                        }
                    }

                    listItems.add(new DualLineLeftImageItem(
                            String.format("%s",
                                    TypeResultCode.getTypeResultCodes(Integer.valueOf(Integer.parseInt(resultComponent.TypeResultCodeId))).getResultName()),
                            "",
                            String.valueOf(i),
                            String.format("%s", comments)
                    ));
                }
                // Counts every entry, matching or not, so the key stays the true index into
                // componentList.
                i++;
            }
        }
    }

    private void addResultCodeItem() throws AppException {
        // The current code is preselected; when no code is known, nothing is selected.
        TypeResultCodeItem resultCodeItem = new TypeResultCodeItem(typeResultCodes, typeResultCode == null ? null : typeResultCode.getTypeResultCodeId(), "");
        // Selection changes go to onResultCodeSelected, which can undo them through
        // restoreSelection.
        resultCodeItem.addListener(new TypeResultCodeItem.ResultCodeListener() {
            @Override
            public void onSelectionChanged(TypeResultCodeItem.ResultCodeSelection selection) {
                onResultCodeSelected(selection.item);
            }
        });

        listItems.add(resultCodeItem);
    }

    /**
     * The index refers to the list from Lookup.getLookupsForCategory(auxDataConfig), the same call
     * that built the dialog entries. The lookup id, not the shown text, is stored, and completion
     * is recomputed from the current values.
     */
    private void onAuxComboSelected(int selectedIndex) {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
            for (InspectionResult result : inspectionResultXml.results) {
                if (Integer.parseInt(result.SectionId) != (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId) || Integer.parseInt(result.ItemId) != itemId)
                    continue;
                result.ResultAuxData = String.valueOf(Lookup.getLookupsForCategory(auxDataConfig).get(selectedIndex).getLookupID());
                Items item = Items.getItems(itemId);
                result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(item.getHasAuxData() && item.getAuxMandatory()));
                inspection.setResults(inspectionResultXml.toXml());
                inspection.Save();
                break;
            }
            // Reloads from the saved inspection instead of only rebuilding, so every field matches
            // what was just written.
            loadItem();
        } catch (AppException ue) {
            ErrorNotifier.showError(ue);
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Builds "yyyy-MM-dd"-style text from the picker values, parses it with DateUtils.dateFormat
     * and stores it as start-of-day text. The picker month counts from zero, so month 0 becomes
     * "01" and day 5 becomes "05".
     */
    private void onAuxDateSelected(int year, int month, int day) {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
            for (InspectionResult result : inspectionResultXml.results) {
                if (Integer.parseInt(result.SectionId) != (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId) || Integer.parseInt(result.ItemId) != itemId)
                    continue;
                String yearStr = String.format("%d", year);
                String monthStr = String.format("%02d", month + 1);
                String dayStr = String.format("%02d", day);
                result.ResultAuxData = DateUtils.formatStartOfDay(DateUtils.dateFormat().parse(String.format("%s-%s-%s", yearStr, monthStr, dayStr)));
                Items item = Items.getItems(itemId);
                result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(item.getHasAuxData() && item.getAuxMandatory()));
                inspection.setResults(inspectionResultXml.toXml());
                inspection.Save();
                break;
            }
            loadItem();
        } catch (AppException | ParseException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Starts ComponentDetailsActivity to add a new result component. The session ResultDetails is
     * fresh, so its sequence is null and the Save branch of onActivityResult appends a new
     * component.
     */
    private void openComponentDetails(ListItem clickedItem, int i) throws AppException {

        Components component = componentId != null
                ? Components.getComponents(componentId)
                : components.get(i);

        Intent intent = new Intent(AutoCheck.getAppContext(), ComponentDetailsActivity.class);
        intent.putExtra("IsCosting", AppSession.getInstance().hasCost);
        intent.putExtra("ComponentID", componentId != null ? componentId : Integer.parseInt(Components.extractComponentIdFromCompositeKeyTag(clickedItem.getKey())));
        // The component's own parent is sent unless both componentId and parentComponentId are
        // set.
        intent.putExtra("ParentComponentID", (componentId == null || parentComponentId == null ? component.getParentComponentID() : parentComponentId));
        intent.putExtra("OverrideSectionID", overrideSectionId);
        intent.putExtra("ResultID", resultId);
        intent.putExtra("LaunchedAsDialog", launchedAsDialog);
        if (components.size() == 1)
            intent.putExtra("OverrideName", Items.getItems(Integer.valueOf(itemId)).getReportName());
        AppSession.getInstance().resultDetails = new ResultDetails();
        startActivityForResult(intent, 8998);
    }


    /**
     * Dispatches a click by row type: component headers add a component, component rows edit one,
     * and aux rows toggle a value or open an editor.
     */
    protected void onItemClicked(ListItem item, int i) {
        try {
            if (item instanceof TypeResultCodeItem) {
                // already handled
                return;
            }

            if (item instanceof SingleValueItem) {
                // need to open component screen
                String componentId = Components.extractComponentIdFromCompositeKeyTag(item.getKey());
                // A tag part that is not numeric becomes -1. A parent of -1 accepts a component
                // with any parent.
                int cid = StringUtils.isNumeric(componentId) ? Integer.parseInt(componentId) : -1;
                String parentComponentId = Components.extractParentComponentIdFromCompositeKeyTag(item.getKey());
                int pcid = StringUtils.isNumeric(parentComponentId) ? Integer.parseInt(parentComponentId) : -1;
                // The position passed in is discarded and replaced by the index of the matching
                // defined component in components.
                i = 0;
                for (Components component : components) {
                    if (component.getComponentID().equals(cid) && (pcid < 0 || (component.getParentComponentID() != null && component.getParentComponentID().equals(pcid))))
                        break;
                    i++;
                }
                openComponentDetails(item, i);
                return;
            }

            if (item instanceof DualLineLeftImageItem) {
                // open component
                openComponentAt(Integer.parseInt(item.getKey()));
            } else if (item instanceof TextListItem || item instanceof CheckBoxListItem) {
                String itemKey = item.getKey();
                // Aux rows use the first matching result. Each branch below either saves at once
                // or opens an editor whose answer is saved later.
                if (itemKey.startsWith(auxItemKey)) {
                    Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
                    for (InspectionResult result : inspectionResultXml.results) {
                        if (Integer.parseInt(result.SectionId) != (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId) || Integer.parseInt(result.ItemId) != itemId)
                            continue;
                        Intent intent;

                        if (itemKey.equalsIgnoreCase(auxItemCheckBoxKey)) {
                            // Toggles the value: a stored "1" becomes "0", and anything else,
                            // including empty, becomes "1".
                            result.ResultAuxData = !StringUtils.isEmpty(result.ResultAuxData) && result.ResultAuxData.equalsIgnoreCase("1") ? "0" : "1";
                            Items item1 = Items.getItems(itemId);
                            result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(item1.getHasAuxData() && item1.getAuxMandatory()));
                            inspection.setResults(inspectionResultXml.toXml());
                            inspection.Save();
                            loadItem();
                            return;
                        } else if (itemKey.equalsIgnoreCase(auxItemComboKey)) {
                            List<String> items = new ArrayList<>();
                            for (Lookup lookup : Lookup.getLookupsForCategory(auxDataConfig)) {
                                items.add(lookup.getLookupValue());
                            }
                            String title = "";
                            // The index the user picks is passed straight to onAuxComboSelected.
                            DialogUtils.showStringItemDialog(title, this, items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onAuxComboSelected(which);
                                }
                            });
                        } else if (itemKey.equalsIgnoreCase(auxItemDateKey)) {
                            // The picker always starts at the current day, not at the stored
                            // value.
                            Date date = new Date();
                            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                    onAuxDateSelected(year, month, day);
                                }
                            };
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            DatePickerDialog dialog = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            dialog.show();
                            return;

                        } else if (itemKey.equalsIgnoreCase(auxItemTextboxKey)) {
                            // Both popups return on request code 8980 with a "NewValue" extra,
                            // which onActivityResult stores as the aux value.
                            intent = FreeTextPopup.createIntent(
                                    result.ResultAuxData, false, 1000, null, null,
                                    null, this);
                            startActivityForResult(intent,
                                    8980);
                            return;
                        } else if (itemKey.equalsIgnoreCase(auxItemNumericKey)) {
                            intent = FreeTextPopup.createNumericIntent(
                                    result.ResultAuxData, true, 10, null, null,
                                    null, this);
                            startActivityForResult(intent,
                                    8980);
                            return;
                        }
                    }
                }
            }
        } catch (AppException ue) {
            ErrorNotifier.showError(ue);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        Inspection inspection;
        switch (requestCode) {
            // A cancelled popup changes nothing. Otherwise the new value replaces the aux data of
            // the matching result, completion is recomputed, and the item is saved and reloaded.
            case 8980:
                if (resultCode != Activity.RESULT_OK)
                    return;
                String newValue = intent.getStringExtra("NewValue");
                try {
                    inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

                    InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
                    for (InspectionResult result : inspectionResultXml.results) {
                        if (Integer.parseInt(result.SectionId) != (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId) || Integer.parseInt(result.ItemId) != itemId)
                            continue;
                        result.ResultAuxData = newValue;
                        Items item = Items.getItems(itemId);
                        result.IsCompleteBoolSet(result.calculateIsCompleteFromCurrentValues(item.getHasAuxData() && item.getAuxMandatory()));
                        inspection.setResults(inspectionResultXml.toXml());
                        inspection.Save();
                        break;
                    }
                    loadItem();
                } catch (AppException ue) {
                    ErrorNotifier.showError(ue);
                }
                break;
            case 8998:
                // A cancel in dialog mode closes this host as well, because in that mode it has no
                // list of its own to return to.
                if (resultCode == Activity.RESULT_CANCELED && launchedAsDialog) {
                    finish();
                    return;
                }
                // Handles every return except "Delete". A null intent closes only in auto-open
                // mode, "Save" writes the component, and any other value falls through to
                // savePassResult and closes.
                if (intent == null || !intent.hasExtra("CloseMode") || !intent.getStringExtra("CloseMode").equals("Delete")) {
                    if (intent == null) {
                        if (autoOpenItem != null && autoOpenItem.equals(1)) {
                            finish();
                        }
                        return;
                    }
                    if (intent.hasExtra("CloseMode") && intent.getStringExtra("CloseMode").equals("Save")) {
                        try {
                            // When the session asks to close after saving, the shared details are
                            // dropped and nothing is written here.
                            if (AppSession.getInstance().closeAfterSave) {
                                AppSession.getInstance().resultDetails = null;
                                if (this.autoOpenItem != null && this.autoOpenItem.equals(1))
                                    finish();
                                return;
                            }
                            inspection = null;
                            ResultDetails resultDetails = AppSession.getInstance().resultDetails;
                            // A null sequence marks a new component; any other sequence identifies
                            // a stored component to update.
                            if (resultDetails.sequence == null) {
                                ResultComponent resultComponent = new ResultComponent(null);
                                int rcId = 0;
                                int irId = 0;
                                inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

                                InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
                                int effectiveSectionId = overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId;
                                for (InspectionResult result : inspectionResultXml.results) {
                                    if (Integer.parseInt(result.SectionId) != effectiveSectionId || Integer.parseInt(result.ItemId) != itemId)
                                        continue;
                                    irId = Integer.parseInt(result.ResultId);
                                    for (ResultComponent resultComponent1 : result.ResultComponentList) {
                                        // Ends one above the largest id when ids come in ascending
                                        // order. For example ids 0, 1, 2 give 1, 2, 3, so rcId is
                                        // 3. An empty list gives 0.
                                        rcId = (rcId > Integer.parseInt(resultComponent1.ResultComponentId) ? rcId : (Integer.parseInt(resultComponent1.ResultComponentId) + 1));
                                    }
                                    break;
                                }

                                // Reverses the mapping of openComponent. Boolean flags become "1"
                                // or "0", and the creation time is stamped now.
                                resultComponent.CreatedOn = DateUtils.formatNow();
                                resultComponent.ComponentId = String.valueOf(resultDetails.priority);
                                resultComponent.ComponentName = resultDetails.code;
                                resultComponent.ResultComponentId = String.valueOf(rcId);
                                resultComponent.ResultCommentList = resultDetails.comments;
                                resultComponent.RefurbActionList = resultDetails.actions;
                                resultComponent.RefurbPartList = resultDetails.parts;
                                resultComponent.PreExisting = resultDetails.selected ? "1" : "0";
                                resultComponent.RecommendRepair = resultDetails.completed ? "1" : "0";
                                resultComponent.PreviousTypeResultCodeId = resultDetails.weight == null ? null : String.valueOf(resultDetails.weight.intValue());
                                // A parent is recorded only for a rank greater than zero.
                                if (resultDetails.rank != null && resultDetails.rank > 0) {
                                    resultComponent.ParentComponentId = String.valueOf(resultDetails.rank.intValue());
                                    resultComponent.ParentComponentName = resultDetails.label;
                                }
                                resultComponent.TypeResultCodeId = String.valueOf(resultDetails.status.intValue());
                                resultComponent.SubCategory = resultDetails.number == null
                                        ? null
                                        : String.valueOf(resultDetails.number.intValue());
                                resultComponent.PreviousTotalCost = resultDetails.cost != null ? String.valueOf(resultDetails.cost.doubleValue()) : null;
                                resultComponent.IsComplete = resultDetails.required ? "1" : "0";
                                resultComponent.FreeTextComments = resultDetails.note;
                                resultComponent.PhotoGuids = resultDetails.description;
                                resultComponent.ResultAuxData = resultDetails.remarks;

                                // Kept so that dialog mode can report the new component's ids back
                                // to its caller.
                                inspectionResultComponentId = rcId;
                                inspectionResultId = irId;

                                for (InspectionResult result : inspectionResultXml.results) {
                                    if (Integer.parseInt(result.SectionId) != effectiveSectionId || Integer.parseInt(result.ItemId) != itemId)
                                        continue;
                                    if (result.ResultComponentList == null)
                                        result.ResultComponentList = new ArrayList<>();
                                    result.ResultComponentList.add(resultComponent);
                                    boolean auxDataOK;
                                    boolean isCompleted = true;
                                    for (ResultComponent resultComponent1 : result.ResultComponentList) {
                                        // All components must be complete. The result is then
                                        // complete when its code is N/A or its aux data satisfies
                                        // the rule. The code used here is the one held before the
                                        // overwrite below.
                                        isCompleted &= resultComponent1.IsComplete != null && resultComponent1.IsComplete.equals("1");
                                    }
                                    Items item = Items.getItems(itemId);
                                    auxDataOK = item.getHasAuxData() && item.getAuxMandatory() ? result.ResultAuxData != null && result.ResultAuxData.length() > 0 : true;

                                    TypeResultCode code = result.TypeResultCodeId != null && result.TypeResultCodeId.length() > 0 ? TypeResultCode.getTypeResultCodes(Integer.parseInt(result.TypeResultCodeId)) : null;
                                    result.IsCompleteBoolSet((isCompleted && (code != null && code.isOfNAType() || auxDataOK)));

                                    // The list was just added to, so it is never empty here. The
                                    // first failed code for the vehicle type therefore replaces
                                    // the result code, unless that lookup returns null.
                                    if (result.ResultComponentList != null && result.ResultComponentList.size() > 0)
                                        code = TypeResultCode.getFirstFailedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                                    else
                                        code = TypeResultCode.getFirstPassedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                                    if (code != null)
                                        result.TypeResultCodeId = code.getTypeResultCodeId().toString();

                                    break;
                                }
                                inspection.setResults(inspectionResultXml.toXml());
                                // Refurb allowances are cleared whenever the component set
                                // changes, both here and after an update or a delete.
                                inspection.setRefurbAllowances(null);
                            } else {
                                // Fields not copied in this branch, such as the component id,
                                // parent, pre-existing flag, previous code id and creation time,
                                // keep their stored values.
                                inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                                InspectionResultXml inspectionResultXml1 = new InspectionResultXml(inspection.getResults());
                                ResultComponent resultComponent = null;
                                InspectionResult inspectionResult = null;
                                for (InspectionResult result : inspectionResultXml1.results) {
                                    if (Integer.parseInt(result.SectionId) != (overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId) || Integer.parseInt(result.ItemId) != itemId)
                                        continue;
                                    for (ResultComponent resultComponent1 : result.ResultComponentList) {
                                        if (Integer.parseInt(resultComponent1.ResultComponentId) == resultDetails.sequence) {
                                            resultComponent = resultComponent1;
                                            break;
                                        }
                                    }
                                    inspectionResult = result;
                                }
                                resultComponent.ResultCommentList = resultDetails.comments;
                                resultComponent.RefurbActionList = resultDetails.actions;
                                resultComponent.RefurbPartList = resultDetails.parts;
                                resultComponent.RecommendRepair = resultDetails.completed ? "1" : "0";
                                resultComponent.TypeResultCodeId = String.valueOf(resultDetails.status.intValue());
                                resultComponent.SubCategory = resultDetails.number == null
                                        ? null
                                        : String.valueOf(resultDetails.number.intValue());
                                resultComponent.PreviousTotalCost = resultDetails.cost != null ? String.valueOf(resultDetails.cost.doubleValue()) : null;
                                resultComponent.IsComplete = resultDetails.required ? "1" : "0";
                                resultComponent.FreeTextComments = resultDetails.note;
                                resultComponent.PhotoGuids = resultDetails.description;
                                resultComponent.ResultAuxData = resultDetails.remarks;
                                if (inspectionResult != null) {
                                    boolean isCompleted = true;
                                    for (ResultComponent resultComponent2 : inspectionResult.ResultComponentList) {
                                        // A component whose flag is empty or "0" makes the whole
                                        // result incomplete.
                                        if (StringUtils.isEmpty(resultComponent2.IsComplete) || resultComponent2.IsComplete.equalsIgnoreCase("0")) {
                                            isCompleted = false;
                                            break;
                                        }
                                    }
                                    Items item = Items.getItems(itemId);
                                    boolean auxDataOK = item.getHasAuxData() && item.getAuxMandatory() ? !StringUtils.isEmpty(inspectionResult.ResultAuxData) : true;
                                    inspectionResult.IsComplete = !isCompleted || !auxDataOK ? "0" : "1";
                                    TypeResultCode code = null;
                                    // With components present the item gets the first failed code,
                                    // and otherwise the first passed code for the vehicle type.
                                    if (inspectionResult.ResultComponentList != null && inspectionResult.ResultComponentList.size() > 0)
                                        code = TypeResultCode.getFirstFailedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                                    else
                                        code = TypeResultCode.getFirstPassedCodeForItemWithType(AppSession.getInstance().vehicleTypeId);
                                    if (code != null)
                                        inspectionResult.TypeResultCodeId = code.getTypeResultCodeId().toString();
                                }

                                inspection.setResults(inspectionResultXml1.toXml());
                                inspection.setRefurbAllowances(null);
                            }

                            inspection.Save();
                            // Dialog callers get the ids of the saved component and close. Outside
                            // dialog mode the screen reloads and stays open.
                            if (launchedAsDialog) {
                                Intent returnIntent = getIntent();
                                returnIntent.putExtra("CloseMode", "Save");
                                returnIntent.putExtra("InspectionResultComponentId", inspectionResultComponentId);
                                returnIntent.putExtra("InspectionResultId", inspectionResultId);
                                returnIntent.putExtra("ItemId", itemId);
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            } else {
                                loadItem();
                            }
                        } catch (Exception uee) {
                            ErrorNotifier.showError(uee);
                        }
                        return;
                    }

                    savePassResult();
                    closeActivity();
                    return;
                }
                // Delete path: a component that was never saved (null sequence) needs only the
                // session details cleared.
                ResultDetails resultDetails = AppSession.getInstance().resultDetails;
                if (resultDetails.sequence == null) {
                    AppSession.getInstance().resultDetails = null;
                    return;
                }
                try {
                    inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    InspectionResultXml inspectionResultXml = new InspectionResultXml(inspection.getResults());
                    int sectionId = overrideSectionId != null ? overrideSectionId : ((SectionNode) AppSession.getInstance().navigation.currentNode()).sectionId;
                    boolean found = false;
                    String foundPhotos = "";
                    for (InspectionResult result : inspectionResultXml.results) {
                        if (Integer.parseInt(result.SectionId) != sectionId
                                || Integer.parseInt(result.ItemId) != itemId) {
                            continue;
                        }
                        for (ResultComponent component : result.ResultComponentList) {
                            if (Integer.parseInt(component.ResultComponentId) != resultDetails.sequence) {
                                continue;
                            }
                            if (!StringUtils.isEmpty(component.PhotoGuids)) {
                                foundPhotos = component.PhotoGuids;
                            }
                            // The loop breaks right after the removal, so the iterator is never
                            // advanced over the changed list.
                            result.ResultComponentList.remove(component);
                            found = true;
                            break;
                        }
                        if (found) {
                            break;
                        }
                    }

                    // remove photos
                    if (found && !StringUtils.isEmpty(foundPhotos)) {
                        // PhotoGuids holds comma-separated UUIDs. Each media record is marked
                        // inactive and saved, and its photo is deleted. A token that is not a
                        // valid UUID throws and ends up in ErrorNotifier.
                        StringTokenizer photoTokenizer = new StringTokenizer(foundPhotos, ",");
                        while (photoTokenizer.hasMoreTokens()) {
                            UUID photoId = UUID.fromString(photoTokenizer.nextToken());
                            InspectionMedia media = InspectionMedia.getInspectionMedia(photoId);
                            media.setInactive(true);
                            media.Save();
                            media.deletePhoto();
                        }
                    }

                    inspection.setResults(inspectionResultXml.toXml());
                    inspection.setRefurbAllowances(null);
                    inspection.Save();

                    // With the component gone, savePassResult can reset the code to pass, but only
                    // if no components remain.
                    savePassResult();
                    rebuildList();
                    loadItem();
                } catch (Exception ue) {
                    ErrorNotifier.showError(ue);
                }
                return;
        }
    }

    /**
     * Skips the default back handling. It tries to store a pass result, then reports "Save" to the
     * caller and finishes.
     */
    @Override
    public void onBackPressed() {
        savePassResult();
        Intent returnIntent = getIntent();
        returnIntent.putExtra("CloseMode", "Save");
        if (getParent() == null)
            setResult(Activity.RESULT_OK, returnIntent);
        else
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        Intent intent = getIntent();
        // Integer extras use -1 for "absent", which is turned into null below, so a real value of
        // -1 cannot be passed.
        itemId = intent.getIntExtra("ItemID", 0);
        componentId = intent.getIntExtra("ComponentID", -1);
        parentComponentId = intent.getIntExtra("ParentComponentID", -1);
        overrideSectionId = intent.getIntExtra("OverrideSectionID", -1);
        autoOpenItem = intent.getIntExtra("AutoOpenItem", -1);
        inspectionResultComponentId = intent.getIntExtra("InspectionResultComponentId", -1);
        inspectionResultId = intent.getIntExtra("InspectionResultId", -1);
        launchedAsDialog = intent.getBooleanExtra("LaunchedAsDialog", true);
        tabTitle = intent.getStringExtra("TabTitle");

        if (inspectionResultComponentId == -1) {
            inspectionResultComponentId = null;
        }
        if (inspectionResultId == -1) {
            inspectionResultId = null;
        }
        if (parentComponentId == -1) {
            parentComponentId = null;
        }
        if (autoOpenItem == -1) {
            autoOpenItem = null;
        }
        if (componentId == -1) {
            componentId = null;
        }
        if (overrideSectionId == -1) {
            overrideSectionId = null;
        }
        listView = (ListView) findViewById(R.id.itemActivity_listview);
        // Each click hands the adapter's item at that position to onItemClicked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                onItemClicked((ListItem) parent.getItemAtPosition(i), i);
            }
        });
        // Created before loadItem because rebuildList calls notifyDataSetChanged on it.
        adapter = new ListItemAdapter(this, listItems);
        listView.setAdapter(adapter);
        loadItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.item_detail, menu);
        return true;
    }

    /**
     * The next and previous actions only report "SaveAndNext" or "SaveAndPrev" and finish. Nothing
     * is saved in this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_movenext_item) {
            Intent returnIntent = getIntent();
            returnIntent.putExtra("CloseMode", "SaveAndNext");
            if (getParent() == null)
                setResult(Activity.RESULT_OK, returnIntent);
            else
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        }

        if (id == R.id.action_moveleft_item) {
            Intent returnIntent = getIntent();
            returnIntent.putExtra("CloseMode", "SaveAndPrev");
            if (getParent() == null)
                setResult(Activity.RESULT_OK, returnIntent);
            else
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The navigation actions are removed in dialog mode, where the caller does not step
        // through items.
        if(launchedAsDialog) {
            menu.removeItem(R.id.action_movenext_item);
            menu.removeItem(R.id.action_moveleft_item);
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
