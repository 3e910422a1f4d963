package app.rego;

import android.app.Activity;
import android.content.Intent;

import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.regoserverlinked.EditRegoWithServerCheckActivity;

import java.util.ArrayList;

import app.dynamic.form.NameValueControl;
import app.util.ErrorNotifier;
import dialogs.DialogOptions;
import session.AppSession;

/**
 * Registration checked with the server ("RegoSrvr"). A tap opens EditRegoWithServerCheckActivity;
 * its "Rego" becomes the value, and each auxWsFields entry "variable|type|reference|label" the
 * user accepted comes back as "SRV" + reference and is written to the inspection column
 * reference (type "ics") or to the form data key reference (any other type).
 */
public class RegoServerControl extends NameValueControl {

    public void openRegoCheck() {
        if (AppSession.getInstance().readOnly || readOnly)
            return;

        getLauncher().startActivity(this, EditRegoWithServerCheckActivity.createIntent(value, auxWsFields, getContext()));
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
    public int getViewType() {
        return ControlType.DYNAMIC_REGO_SERVER.ordinal();
    }

    @Override
    protected void onTap() {
        openRegoCheck();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            value = data.getStringExtra("Rego");
            refreshView();
            notifyValueChanged();
            storeServerFields(data);
        }
    }
}
