/*
 * Builds an inspection tab whose fields come from an XML definition stored on the tab record, and
 * keeps their values in a FormData document read from the current Inspection. onCreateView loads
 * that form XML, then loadFields parses the tab definition into DynamicControl rows, with
 * HeaderItem rows between column groups. Each row is filled from the form data, from an Inspection
 * column, or not at all. Controls report back through FieldActionHandler, which updates formData
 * or the Inspection record, and reset() writes formData back to the Inspection and saves it.
 * Activities started for a control are tracked in pendingField and pendingRequestCode so that
 * their results reach that control.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Tabs;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.dynamic.form.DynamicControl;
import app.forms.InspectionFormFragment;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlTreeParser;

import session.AppSession;
import session.AppSettings;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class FragmentDynamicForm extends InspectionFormFragment {
    View formView;
    ListView listView;
    /**
     * Rows shared with the adapter; they hold HeaderItem and DynamicControl objects only, so every
     * non-header entry is cast to DynamicControl.
     */
    List<ListItem> fieldItems;
    ListItemAdapter adapter;
    /**
     * In-memory copy of the inspection's form XML; edits go here and reach the database only when
     * reset() runs.
     */
    FormData formData;
    /**
     * Holds one control at a time, the latest one to launch an activity; each launch replaces it.
     */
    DynamicControl pendingField = null;
    /**
     * -1 means no coded request is waiting; it is set by startActivityForControlResult and cleared
     * once that result is delivered.
     */
    int pendingRequestCode = -1;

    /**
     * Header rows are skipped. The first control whose isDisplayOnly() is false makes this false.
     * It also notifies the parent, with notifyAccepted when complete and notifyRejected otherwise, so each
     * call moves navigation state.
     */
    private boolean isFormComplete() {
        boolean isComplete = true;

        // Check all form fields
        for(ListItem item : fieldItems) {
            if(!(item instanceof HeaderItem)) {
                if(!((DynamicControl)item).isDisplayOnly()) {
                    isComplete = false;
                    break;
                }
            }
        }

        // Notify the parent depending on completeness
        if(isComplete) { this.notifyAccepted(); }
        else { this.notifyRejected(); }

        return isComplete;
    }

    /**
     * Returns false as soon as any non-header row reports isOptional() false; null rows and a null
     * list are passed over, so an empty or unbuilt list counts as valid.
     */
    private boolean allFieldsValid() {
        if(fieldItems != null) {
            for(ListItem i : fieldItems) {
                if(i != null) {
                    if (!(i instanceof HeaderItem)) {
                        if (!((DynamicControl) i).isOptional()) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the value of the first attribute named "cTyp", or null when there is none;
     * loadFields skips an element whose value is null or empty.
     */
    private String getControlType(AttributeList list) {
        Iterator listIt = list.iterator();

        while (listIt.hasNext()) {
            XmlAttribute control = (XmlAttribute)listIt.next();

            String name = control.getName();
            String val = control.getValue();

            if(name.equals("cTyp")) {
                return val;
            }
        }

        return null;
    }

    /**
     * Rebuilds fieldItems in two passes: first it creates a control for each child element of the
     * tab XML, then it loads each control's value and applies role limits. Any exception is shown
     * to the user and leaves the list as far as it got; a missing or empty definition leaves it
     * cleared.
     */
    private void loadFields() {
        try {
            this.fieldItems.clear();

            Tabs thisTab = Tabs.getTabByKey(this.formName);

            String fieldsXml = thisTab.getFields();

            if(fieldsXml == null || fieldsXml.isEmpty()) { return; }

            XmlTreeParser parser = new XmlTreeParser();
            // Only the root's direct children are visited: node starts at the first child and then
            // walks its siblings, so nested elements are never read as fields.
            AttributedTagNode node = (AttributedTagNode)parser.parse(new ByteArrayInputStream(fieldsXml.getBytes())).getFirstChild();

            String lastGroupName = null;

            do {
                AttributeList list = node.getAttributes();
                // This iterator is consumed later to copy the attributes; getControlType and
                // isExplicitlyHidden make their own iterators, so this one is still at the start
                // when it is used.
                Iterator listIt = list.iterator();

                if(!this.isExplicitlyHidden(list)) {
                    String controlTypeName = this.getControlType(list);

                    if(controlTypeName != null && !controlTypeName.isEmpty()) {
                        // A null from create drops the element without adding a row.
                        DynamicControl tempItem = DynamicControl.create(controlTypeName, this, new FieldActionHandler());

                        if (tempItem != null) {
                            // Every attribute of the element, including cTyp and exPl, is handed
                            // to the control by name.
                            while (listIt.hasNext()) {
                                XmlAttribute control = (XmlAttribute) listIt.next();

                                String name = control.getName();
                                String val = control.getValue();
                                tempItem.setAttribute(name, val);
                            }

                            // A header is added only when the group name changes, compared without
                            // case: groups "Body", "body", "Engine" give the headers Body and
                            // Engine.
                            if (!StringUtils.isEmpty(tempItem.columnGroupName)) {
                                if (StringUtils.isEmpty(lastGroupName) || !tempItem.columnGroupName.equalsIgnoreCase(lastGroupName)) {
                                    this.fieldItems.add(new HeaderItem(tempItem.columnGroupName));
                                }
                            }
                            // This is recorded even when empty, so a group that resumes after an
                            // ungrouped field gets a second header: groups A, none, A yield two A
                            // headers.
                            lastGroupName = tempItem.columnGroupName;

                            this.fieldItems.add(tempItem);
                        }
                    }
                }

                node = (AttributedTagNode)node.getNextSibling();
            }while(node != null);

            // Runs only after every row exists, so each control is filled from a complete list.
            for (ListItem i : this.fieldItems) {
                if(i instanceof HeaderItem) { continue; }

                DynamicControl currentItem = (DynamicControl) i;

                // If the item is editable
                if (!currentItem.isReadOnly()) {
                    // Value source order: a non-empty xmk reads formData, together with xmk2 for
                    // the secondary value; otherwise a non-empty itemCodeSource reads that column
                    // of the current Inspection; otherwise the control only gets onShow.
                    if (currentItem.xmk != null && !currentItem.xmk.isEmpty()) {
                        // Get the value from the form XML
                        currentItem.onValueSet(this.formData.getValueForKey(currentItem.xmk));

                        // Also load the value of the secondary key
                        if (currentItem.xmk2 != null && !currentItem.xmk2.isEmpty()) {
                            currentItem.onSecondaryValueSet(this.formData.getValueForKey(currentItem.xmk2));
                        }
                    }
                    else if(currentItem.itemCodeSource != null && !currentItem.itemCodeSource.isEmpty()) {
                        // Get the value from the Inspection record
                        currentItem.onValueSet(Inspection.getInspection(AppSession.getInstance().inspectionId).getColumnAsString(currentItem.itemCodeSource));
                    }
                    else {
                        currentItem.onShow();
                    }
                }
                else {
                    // Refresh the readonly field
                    currentItem.onShow();
                }

                // Limit editing to specific roles, if any are given
                if (currentItem.roleSections != null && currentItem.roleSections.length > 0) {
                    // Get the current user and role
                    Users user = Users.getUserByName(AppSettings.getUserName());

                    // The user's role code is matched against roleSections without case. A match
                    // sets readOnly to false and no match sets it to true, overwriting what the
                    // attributes set; this runs after the value is loaded, so it never changes
                    // where the value came from.
                    boolean inRole = false;

                    // Loop thru section roles until we find a match
                    for (String s : currentItem.roleSections) {
                        if(user.getRoleCode().equalsIgnoreCase(s)) {
                            inRole = true;
                            break;
                        }
                    }

                    // Users outside the listed roles get a readonly field
                    currentItem.readOnly = !inRole;
                }
            }

            // Notify the adapter to refresh the list
            this.adapter.invalidateCache();
            // The cache is invalidated first so the adapter rebuilds its rows from the new list.
            this.adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }
    
    /**
     * Only the first "exPl" attribute counts. The element is hidden when that value contains an
     * uppercase A anywhere, so "A" and "XA" hide it, while "a" or a missing attribute do not.
     */
    private boolean isExplicitlyHidden(AttributeList list) {
        Iterator listIt = list.iterator();

        while (listIt.hasNext()) {
            XmlAttribute control = (XmlAttribute) listIt.next();

            String name = control.getName();
            String val = control.getValue();

            if (name.equals("exPl")) {
                return val.indexOf("A") != -1;
            }
        }

        return false;
    }

    @Override
    public boolean isAvailable() {
        // Block navigation if any field fails its check
        if(!allFieldsValid()) {
            return false;
        }

        // isFormComplete sits left of &&, so it runs, and notifies the parent, on every call that
        // passes the validity check, even when the warning setting is off; when it is on, the
        // user's yes or no decides.
        if (!isFormComplete() && AppSettings.isShowIncompleteWarning()) {
            return AlertDialogs.askYesNo(getText(R.string.inspection_tab_incompletewarning), this.formView.getContext());
        }

        return true;
    }

    @Override
    public void reset() {
        // Persists the in-memory form XML into the current Inspection record; only AppException is
        // caught here.
        Inspection i = null;
        try {
            i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            i.setFormData(this.formData.getXML());
            i.Save();
        }
        catch(AppException ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public void startActivityForControlResult(DynamicControl control, Intent intent, int requestCode) {
        // Both values are kept so that onActivityResult can hand the result to this control only
        // when the returned code matches.
        this.pendingField = control;
        this.pendingRequestCode = requestCode;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result is handled in a post delayed by 100 ms. Code 99 is the fixed code used by
        // startActivity(DynamicControl, Intent) and always goes to pendingField; any other code
        // goes through only when it equals pendingRequestCode, which is then reset to -1 so that a
        // repeat is ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Request code 99 is always passed to the pending field
                if(requestCode == 99) {
                    pendingField.onActivityResult(requestCode, resultCode, data);
                }
                else if(pendingRequestCode == requestCode) {
                    pendingField.onActivityResult(requestCode, resultCode, data);
                    pendingRequestCode = -1;
                }
            }
        }, 100);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.formView = inflater.inflate(R.layout.fragment_dynamic_form, container, false);

        this.listView = this.formView.findViewById(R.id.tab_dynamic_listview);
        // The list must exist before the adapter is built around it, and formData must be loaded
        // before loadFields, which reads values from it.
        this.fieldItems = new ArrayList<>();

        try {
            this.adapter = new ListItemAdapter(AutoCheck.getAppContext(), this.fieldItems);
            this.listView.setAdapter(adapter);

            Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
            String formDataXml = i.getFormData();
            this.formData = new FormData(formDataXml);
        }
        catch(Exception ex) {
            ErrorNotifier.showError(ex);
        }

        // Runs even if the block above failed.
        this.loadFields();

        return formView;
    }

    @Override
    public void startActivity(DynamicControl f, Intent i) {
        // Uses the fixed code 99 and leaves pendingRequestCode untouched, so onActivityResult
        // routes this result by the code alone.
        this.pendingField = f;
        startActivityForResult(i, 99);
    }

    /**
     * Callback given to every control created in loadFields; it shares formData and fieldItems
     * with the fragment, so its writes show up at the next reset() or loadFields().
     */
    public class FieldActionHandler implements FieldActionListener {
        @Override
        public void onValueChanged(DynamicControl field) {
            // Nothing is written while the session is read-only.
            if (AppSession.getInstance().readOnly) { return; }

            // An editable field is stored in the same order that loadFields reads it: xmk and xmk2
            // write to formData in memory only, itemCodeSource writes straight into that
            // Inspection column, and a field with neither key triggers a save and a full reload.
            if (!field.isReadOnly()) {
                // Write the value to the form xml
                if (field.xmk != null && !field.xmk.isEmpty()) {
                    // Get the value of the control
                    formData.setValueForKey(field.xmk, field.getValue());

                    // Also write the secondary key
                    if (field.xmk2 != null && !field.xmk2.isEmpty()) {
                        formData.setValueForKey(field.xmk2, field.getSecondaryValue());
                    }
                }
                else if(field.itemCodeSource != null && !field.itemCodeSource.isEmpty()) {
                    try {
                        Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                        // Write it to the Inspection record
                        i.updateColumnWithValue(field.itemCodeSource, field.getValue());
                    }
                    catch(Exception ex) {
                        ErrorNotifier.showError(ex);
                    }
                }
                else {
                    // Field has no storage key
                    reset();
                    field.onHide();

                    reloadForm(field);
                    return;
                }

                // After a stored change, a forceReadOnly field saves formData and rebuilds every
                // row from it.
                if(field.forceReadOnly) {
                    // Save and rebuild the form
                    reset();
                    loadFields();
                }
            }
            else {
                // Field is readonly
                reset();
                field.onHide();

                reloadForm(field);
            }
        }

        @Override
        public void reloadForm(DynamicControl field) {
            // Discards the in-memory formData, rereads the XML stored on the Inspection and
            // rebuilds all rows; the callers in this class call reset() first, so pending edits
            // are stored before they are read back.
            String formDataXml = null;

            try {
                Inspection i = Inspection.getInspection(AppSession.getInstance().inspectionId);
                formDataXml = i.getFormData();

                formData = new FormData(formDataXml);

                loadFields();
            }
            catch(Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        @Override
        public void onValueCommitted(DynamicControl field) {
            // Saves even when onValueChanged returned early, so a commit always writes formData to
            // the record.
            this.onValueChanged(field);
            reset();
        }

        @Override
        public void onDone(DynamicControl field) {
            // Validate
            if(!isAvailable()) {
                // isAvailable may show the incomplete-form prompt; an invalid field or a "no"
                // answer keeps the user on the tab without saving.
                return;
            }

            // Write changes
            reset();

            // Go back
            notifyFinished();
        }

        @Override
        public void onSaveRequested(DynamicControl field) {
            reset();
        }

        @Override
        public String getFormValue(String key) {
            // An empty key yields null without touching formData.
            if(StringUtils.isEmpty(key)) {
                return null;
            }

            return formData.getValueForKey(key);
        }

        @Override
        public void onRefresh(DynamicControl field) {
            reloadForm(field);
        }
    }

    /**
     * Callbacks a DynamicControl uses to report changes, ask for a save or reload, and read other
     * form values by key; FieldActionHandler implements it.
     */
    public interface FieldActionListener {
        void onValueChanged(DynamicControl field);
        void reloadForm(DynamicControl field);
        void onValueCommitted(DynamicControl field);
        void onDone(DynamicControl field);
        void onSaveRequested(DynamicControl field);

        String getFormValue(String key);

        void onRefresh(DynamicControl field);
    }
}
