package app.redbook;

import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;

import org.json.JSONObject;

import app.ui.servercheck.ServerCheckControl;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import dialogs.JsonAssetLoader;
import session.AppSession;

/**
 * Valuation of the vehicle from the server ("RedSrvrVal"). It asks the web service as a
 * ServerCheckControl does (WSAction, sndWSFlds, rcvWSFlds, WSErrMsg, WSSrvMsg) and also stores the
 * reply's "value", "date", "description" and "note" under the form keys srvValXmk, srvValDtXmk,
 * srvValDscXmk and srvValNtXmk; valChngdXmk gets "1" when the value replaces a different stored
 * value, else "0".
 */
public class RedbookValuationControl extends ServerCheckControl {

    private static void store(FormData formData, String key, String value) {
        if (!StringUtils.isEmpty(key)) {
            formData.setValueForKey(key, value);
        }
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_REDBOOK_VALUATION_SERVER.ordinal();
    }

    /**
     * The form is read back by the superclass before the valuation keys are written, and again
     * after them.
     */
    @Override
    public void applyResponse(JSONObject res) {
        super.applyResponse(res);
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            FormData formData = new FormData(inspection.getFormData());
            String value = JsonAssetLoader.optStringOrNull(res, "value");
            if (!StringUtils.isEmpty(valueChangedXmk) && !StringUtils.isEmpty(serverValueXmk)) {
                String previous = formData.getValueForKey(serverValueXmk);
                formData.setValueForKey(valueChangedXmk, StringUtils.isEmpty(previous) || previous.equals(value) ? "0" : "1");
            }
            store(formData, serverValueXmk, value);
            store(formData, serverValueDateXmk, JsonAssetLoader.optStringOrNull(res, "date"));
            store(formData, serverValueDescXmk, JsonAssetLoader.optStringOrNull(res, "description"));
            store(formData, serverValueNoteXmk, JsonAssetLoader.optStringOrNull(res, "note"));
            inspection.setFormData(formData.getXML());
            inspection.Save();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        listener.reloadForm(this);
    }
}
