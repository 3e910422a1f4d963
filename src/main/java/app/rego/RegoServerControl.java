package app.rego;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.regoserverlinked.EditRegoWithServerCheckActivity;

import java.util.ArrayList;

import app.dynamic.form.DynamicControl;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import dialogs.DialogOptions;
import session.AppSession;

/**
 * Registration checked with the server ("RegoSrvr"). A tap opens EditRegoWithServerCheckActivity;
 * its "Rego" becomes the value, and each auxWsFields entry "variable|type|reference|label" the
 * user accepted comes back as "SRV" + reference and is written to the inspection column
 * reference (type "ics") or to the form data key reference (any other type).
 */
public class RegoServerControl extends DynamicControl {

    public String value;
    View rootView;
    private TextView labelView;
    private TextView valueView;

    public void openRegoCheck() {
        if (AppSession.getInstance().readOnly || readOnly)
            return;

        getListener().startActivity(this, EditRegoWithServerCheckActivity.createIntent(value, auxWsFields, getContext2()));
    }

    private void refreshView() {
        applyBackground(rootView);
        labelView.setText(StringUtils.isEmpty(labelText) ? "" : labelText);
        valueView.setText(StringUtils.isEmpty(value) ? "" : value);
    }

    /**
     * The form is saved before the direct writes and read back after them.
     */
    private void storeServerFields(Intent data) {
        ArrayList<DialogOptions> fields = EditRegoWithServerCheckActivity.parseAuxFields(auxWsFields);
        boolean any = false;
        for (DialogOptions field : fields) {
            any |= data.hasExtra("SRV" + field.negativeText);
        }
        if (!any)
            return;

        listener.onSaveRequested(this);
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            FormData formData = new FormData(inspection.getFormData());
            for (DialogOptions field : fields) {
                String key = "SRV" + field.negativeText;
                if (!data.hasExtra(key))
                    continue;
                if (field.iconRes == 0) {
                    inspection.updateColumnWithValue(field.negativeText, data.getStringExtra(key));
                } else {
                    formData.setValueForKey(field.negativeText, data.getStringExtra(key));
                }
            }
            // Read again so that the save keeps the column writes above.
            inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            inspection.setFormData(formData.getXML());
            inspection.Save();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        listener.reloadForm(this);
    }

    @Override
    public void onValueSet(String value) {
        this.value = value;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_REGO_SERVER.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        rootView = inflater.inflate(fillWidthCount ? R.layout.dynamic_cell_name_value_dual : R.layout.dynamic_cell_name_value, null);
        labelView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) rootView.findViewById(R.id.dynamic_cell_name_value_text2);
        labelView.setTextColor(Color.BLACK);
        valueView.setTextColor(Color.BLACK);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegoCheck();
            }
        });
        refreshView();
        return rootView;
    }

    @Override
    public String getHint() {
        return value;
    }

    @Override
    public boolean isDisplayOnly() {
        if (!isVisible())
            return true;
        return !StringUtils.isEmpty(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            value = data.getStringExtra("Rego");
            refreshView();
            unregister();
            storeServerFields(data);
        }
    }
}
