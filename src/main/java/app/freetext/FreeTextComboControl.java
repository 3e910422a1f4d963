/*
 * Hands the control's suggestion list to a details screen on tap and takes the text that screen
 * returns as the new value. The row is then refreshed and listeners are notified.
 */
package app.freetext;

import android.app.Activity;
import android.content.Intent;

import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.freetextcombo.DynamicFreeTextComboDetails;

import java.util.ArrayList;
import java.util.Arrays;

import app.dynamic.form.NameValueControl;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

/**
 * Combo that also takes free text ("FTCmb"). The value is the text itself: one of the texts of the
 * lookup category (luCat) or of the fixed list (Vals), or anything typed on
 * DynamicFreeTextComboDetails, which returns it as "SelectedValue".
 */
public class FreeTextComboControl extends NameValueControl {

    /**
     * The lookup category takes precedence: once it is set, the fixed list is ignored, even if the
     * category has no lookups. With neither set, the list is empty.
     */
    private ArrayList<String> loadListValues() {
        ArrayList<String> listValues = new ArrayList<String>();
        try {
            if (!StringUtils.isEmpty(lookupCategory)) {
                for (Lookup lookup : Lookup.getLookupsForCategory(lookupCategory)) {
                    listValues.add(lookup.getLookupValue());
                }
            } else if (values != null) {
                listValues.addAll(Arrays.asList(values));
            }
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
        return listValues;
    }

    public void openDetails() {
        // A read-only session or a read-only control makes the tap do nothing.
        if (AppSession.getInstance().readOnly || readOnly)
            return;

        Intent intent = new Intent(getContext(), DynamicFreeTextComboDetails.class);
        intent.putStringArrayListExtra("ListValues", loadListValues());
        getLauncher().startActivity(this, intent);
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_FREE_TEXT_COMBO.ordinal();
    }

    @Override
    protected void onTap() {
        openDetails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the value untouched, and the request code is not checked.
        // The row is redrawn before listeners hear of the change.
        if (resultCode == Activity.RESULT_OK) {
            value = data.getStringExtra("SelectedValue");
            refreshView();
            notifyValueChanged();
        }
    }
}
