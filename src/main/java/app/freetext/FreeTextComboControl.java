package app.freetext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.freetextcombo.DynamicFreeTextComboDetails;

import java.util.ArrayList;
import java.util.Arrays;

import app.dynamic.form.DynamicControl;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

/**
 * Combo that also takes free text ("FTCmb"). The value is the text itself: one of the texts of the
 * lookup category (luCat) or of the fixed list (Vals), or anything typed on
 * DynamicFreeTextComboDetails, which returns it as "SelectedValue".
 */
public class FreeTextComboControl extends DynamicControl {

    public String value;
    View rootView;
    private TextView labelView;
    private TextView valueView;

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
        if (AppSession.getInstance().readOnly || readOnly)
            return;

        Intent intent = new Intent(getContext2(), DynamicFreeTextComboDetails.class);
        intent.putStringArrayListExtra("ListValues", loadListValues());
        getListener().startActivity(this, intent);
    }

    private void refreshView() {
        applyBackground(rootView);
        labelView.setText(StringUtils.isEmpty(labelText) ? "" : labelText);
        valueView.setText(StringUtils.isEmpty(value) ? "" : value);
    }

    @Override
    public void onValueSet(String value) {
        this.value = value;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_FREE_TEXT_COMBO.ordinal();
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
                openDetails();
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
            value = data.getStringExtra("SelectedValue");
            refreshView();
            unregister();
        }
    }
}
