package com.pelsabex.autocheck.ui.inspection.tabs.dynamiclist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Tabs;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.DynamicListItem;
import com.pelsabex.autocheck.model.xml.DynamicListXml;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.base.PermissionIdleActivity;
import app.dynamic.form.ControlLauncher;
import app.dynamic.form.DynamicControl;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlTreeParser;
import dialogs.LookupOption;
import session.AppSession;

/**
 * Edits one line of the inspection's dynamic list: one control per field of the tab's field XML,
 * each value kept in the line under the field's xmK. Every change is saved at once; a new line
 * (no line id) is added with its first value.
 */
public class DynamicListDetailsActivity extends PermissionIdleActivity implements ControlLauncher {
    Integer lineId;
    String formName;
    List<ListItem> fieldItems = new ArrayList<>();
    ListItemAdapter adapter;
    DynamicControl pendingField = null;
    int pendingRequestCode = -1;

    public static Intent newIntent(Integer lineId, String formName, Context context) {
        Intent intent = new Intent(context, DynamicListDetailsActivity.class);
        intent.putExtra("LineId", lineId);
        intent.putExtra("FormName", formName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_list_details);

        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        lineId = (Integer) state.getSerializable("LineId");
        formName = state.getString("FormName");

        ListView listView = findViewById(R.id.dynamic_list_details_listview);
        adapter = new ListItemAdapter(this, fieldItems);
        listView.setAdapter(adapter);

        loadFields();
        // A control that was waiting for a result when the screen was made anew takes it here.
        int pending = state.getInt("PendingField", -1);
        if (pending >= 0) pendingField = (DynamicControl) fieldItems.get(pending);
        pendingRequestCode = state.getInt("PendingRequestCode", -1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("LineId", lineId);
        outState.putString("FormName", formName);
        outState.putInt("PendingField", fieldItems.indexOf(pendingField));
        outState.putInt("PendingRequestCode", pendingRequestCode);
    }

    /** The stored value of the key in this line, or null. */
    private String lineValue(String key) {
        try {
            DynamicListXml list = new DynamicListXml(Inspection.getInspection(AppSession.getInstance().inspectionId).getDynamicList());
            for (DynamicListItem item : list.dynamicListItems) {
                if (lineId != null && item.LineId == lineId) {
                    for (LookupOption value : item.DataList) {
                        if (value.getKey().equalsIgnoreCase(key)) return value.getValue();
                    }
                }
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        return null;
    }

    private void loadFields() {
        try {
            fieldItems.clear();
            String fieldsXml = Tabs.getTabByKey(formName).getFields();
            AttributedTagNode node = (AttributedTagNode) new XmlTreeParser().parse(new ByteArrayInputStream(fieldsXml.getBytes())).getFirstChild();
            while (node != null) {
                String controlType = null;
                Iterator<XmlAttribute> attributes = node.getAttributes().iterator();
                while (attributes.hasNext()) {
                    XmlAttribute attribute = attributes.next();
                    if (attribute.getName().equals("cTyp")) controlType = attribute.getValue();
                }

                DynamicControl control = StringUtils.isEmpty(controlType) ? null : DynamicControl.create(controlType, null, new FieldActionHandler());
                if (control != null) {
                    control.activity = this;
                    attributes = node.getAttributes().iterator();
                    while (attributes.hasNext()) {
                        XmlAttribute attribute = attributes.next();
                        control.setAttribute(attribute.getName(), attribute.getValue());
                    }
                    fieldItems.add(control);
                }
                node = (AttributedTagNode) node.getNextSibling();
            }

            for (ListItem item : fieldItems) {
                DynamicControl control = (DynamicControl) item;
                if (!StringUtils.isEmpty(control.xmk)) {
                    control.onValueSet(lineValue(control.xmk));
                    if (!StringUtils.isEmpty(control.xmk2)) control.onSecondaryValueSet(lineValue(control.xmk2));
                } else {
                    control.onShow();
                }
            }

            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public void startActivityForControlResult(DynamicControl control, Intent intent, int requestCode) {
        pendingField = control;
        pendingRequestCode = requestCode;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(DynamicControl control, Intent intent) {
        pendingField = control;
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pendingField == null) return;
        if (requestCode == 99) {
            pendingField.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == pendingRequestCode) {
            pendingField.onActivityResult(requestCode, resultCode, data);
            pendingRequestCode = -1;
        }
    }

    /** Control callbacks: each value goes straight into the line and is saved. */
    public class FieldActionHandler implements FragmentDynamicForm.FieldActionListener {
        @Override
        public void onValueChanged(DynamicControl field) {
            if (AppSession.getInstance().readOnly || StringUtils.isEmpty(field.xmk)) return;
            try {
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                DynamicListXml list = new DynamicListXml(inspection.getDynamicList());
                lineId = list.setDataValue(field.xmk, field.getValue(), lineId);
                if (!StringUtils.isEmpty(field.xmk2)) list.setDataValue(field.xmk2, field.getSecondaryValue(), lineId);
                inspection.setDynamicList(list.toXml());
                inspection.Save();
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        @Override
        public void reloadForm(DynamicControl field) {
            loadFields();
        }

        @Override
        public void onValueCommitted(DynamicControl field) {
            onValueChanged(field);
        }

        @Override
        public void onDone(DynamicControl field) {
            finish();
        }

        @Override
        public void onSaveRequested(DynamicControl field) {
        }

        @Override
        public String getFormValue(String key) {
            return StringUtils.isEmpty(key) ? null : lineValue(key);
        }

        @Override
        public void onRefresh(DynamicControl field) {
            loadFields();
        }
    }
}
