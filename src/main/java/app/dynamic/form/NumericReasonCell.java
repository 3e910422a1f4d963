/*
 * Shows a dynamic-form cell with a label, a numeric value and a reason text, all edited through a
 * FreeTextPopup activity. openEditor finds the allowed reason values in the current inspection's
 * column, its form data or its company. It then picks either a reason-capable popup or a plain
 * numeric one and launches it through the launcher. onActivityResult stores the returned NewValue
 * and Reason, redraws and notifies the listener. value and reasonText are also set from outside by
 * onValueSet and onSecondaryValueSet and read back by getValue and getSecondaryValue. getView2
 * inflates one of two layouts depending on fullWidth, then applyLayout sizes the views and calls
 * updateDisplay.
 */
package app.dynamic.form;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Companies;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

import java.text.NumberFormat;

/**
 *
 * A numeric field cell coupled with a reason.
 * The values for the reason rule may be obtained from the inspection,
 * its form data or its company.
 *
 */
public class NumericReasonCell extends DynamicControl {
    private String key;
    View cellView;
    private TextView labelView;
    private TextView valueView;
    private LinearLayout reasonLayout;
    private TextView reasonView;
    public String displayValue;
    /**
     * Raw numeric text as stored; currency formatting only changes what valueView shows.
     */
    public String value;
    /**
     * Starts as "" and is replaced by onSecondaryValueSet or by the popup's Reason extra.
     */
    public String reasonText = "";
    public boolean currencyFormat = false;
    public boolean locked = false;
    public boolean mandatory = false;


    /**
     * Shows the value, currency-formatted when enabled, and the reason; each view is cleared when
     * its text is empty.
     */
    private void updateDisplay() {
        applyBackground(cellView);
        if (value != null && value.length() > 0) {
            // Currency formatting needs both currencyFormat and a numberDisplayFormat of "c" (any case). It
            // uses the default locale's currency.
            if (currencyFormat && !StringUtils.isEmpty(numberDisplayFormat) && numberDisplayFormat.equalsIgnoreCase("c")) {
                try {
                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                    // E.g. value "1234.5" shows as $1,234.50 under a US English default locale. A
                    // value Double.parseDouble rejects is shown unformatted.
                    valueView.setText(numberFormat.format(Double.parseDouble(value)));
                } catch (Exception ignored){
                    valueView.setText(value);
                }
            } else {
                valueView.setText(value);
            }
        } else {
            valueView.setText("");
        }
        if (!StringUtils.isEmpty(reasonText)){
            reasonView.setText(reasonText);
        } else {
            reasonView.setText("");
        }
    }

    @Override
    public void onValueSet(String value) {
        this.value = value;
    }

    @Override
    public void onSecondaryValueSet(String reason) {
        this.reasonText = reason;
    }

    /**
     * Does nothing in a read-only session or when this cell is readOnly. Reason values come from
     * the first non-empty setting, in order: reasonRuleItemCode names an inspection column,
     * reasonRuleXmk names a form-data key, and reasonRuleCodeField names a column of the
     * inspection's company (skipped when there is no company GUID). A failure while reading them
     * is reported and leaves reasonValues null, which leads to the plain numeric popup.
     */
    public void openEditor() {
        if (AppSession.getInstance().readOnly) {
            return;
        }else if (readOnly) {
            return;
        }
        String reasonValues = null;
        String nonePermitted = null;
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            if (!StringUtils.isEmpty(reasonRuleItemCode)){
                reasonValues = inspection.getColumnAsString(reasonRuleItemCode);
            } else if (!StringUtils.isEmpty(reasonRuleXmk)){
                String formData = inspection.getFormData();
                FormData data = new FormData(formData);
                reasonValues = data.getValueForKey(reasonRuleXmk);
            } else if (!StringUtils.isEmpty(reasonRuleCodeField)){
                if (inspection.getCompanyGuid() != null){
                    Companies companies = Companies.getCompanies(inspection.getCompanyGuid());
                    if (companies != null){
                        reasonValues = companies.getColumnAsString(reasonRuleCodeField);
                    }
                }
            }
        }  catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        // nonePermitted is the value that lookupField returns for the field named in
        // validationRule once stripRulePrefix has removed its prefix; both popups receive it.
        if (!StringUtils.isEmpty(validationRule)) {
            String field = FreeTextPopup.stripRulePrefix(validationRule);
            if (field != null){
                nonePermitted = this.lookupField(field);
            }
        }
        Intent intent;
        // The reason popup is used only when reasonRule is ">" (any case) and reason values were
        // found. In both branches a null maxLength is passed as 10000.
        if (!StringUtils.isEmpty(reasonRule) && reasonRule.equalsIgnoreCase(">") && !StringUtils.isEmpty(reasonValues)){
            intent = FreeTextPopup.createReasonIntent(
                    value, allowDecimal, maxLength==null ? 10000 : maxLength,
                    reasonRule, reasonValues, reasonLabel, reasonText, validationRule,
                    nonePermitted, validationMessage,
                    getContext());
        } else {
            intent = FreeTextPopup.createNumericIntent(
                    value, allowDecimal, maxLength==null ? 10000 : maxLength,
                    validationRule, nonePermitted, validationMessage,
                    getContext());
        }

        // Passing this cell lets the launcher deliver the popup's result to onActivityResult.
        getLauncher().startActivity(
                this, intent);
    }

    /**
     * Full width gives label, value and reason the whole row. Otherwise label and value share the
     * row by weight: columnWidth (default 50) goes to the value, e.g. 30 gives the label 70. The
     * reason keeps its inflated params. updateDisplay runs last, so the texts are set after
     * sizing.
     */
    public void applyLayout() {
        setDisplayValue(labelText);
        if (fullWidth) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(layoutParams);
            valueView.setLayoutParams(layoutParams);
            reasonView.setLayoutParams(layoutParams);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.START);
        } else {
            int weight1 = columnWidth != null ? columnWidth : 50;
            int weight2 = 100 - weight1;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, weight2*1.0f);
            labelView.setLayoutParams(layoutParams);
            layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, weight1*1.0f);
            valueView.setLayoutParams(layoutParams);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.END);
        }
        reasonView.setGravity(Gravity.START);
        updateDisplay();
    }

    /**
     * Null or empty text becomes "", so the span range is always valid.
     */
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
        if (StringUtils.isEmpty(displayValue)) {
            this.displayValue = "";
        }
        Spannable spann = new SpannableString(this.displayValue);
        spann.setSpan(new ForegroundColorSpan(Color.BLACK),
                0, this.displayValue.length(), 0);
        labelView.setText(spann, TextView.BufferType.SPANNABLE);
    }

    /**
     * Has no body; onActivityResult calls it after each accepted edit.
     */
    public void refresh() {
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_NUMERICTEXT_WITHREASON.ordinal();
    }

    /**
     * convertView is not reused. Each layout has its own reason container ID, but the three
     * TextViews are found by the same IDs in both.
     */
    @Override
    public View getView2(LayoutInflater layoutInflater, View convertView) {
        if (fullWidth) {
            cellView =  layoutInflater.inflate(R.layout.dynamic_cell_name_value_description_dual, null);
            reasonLayout = (LinearLayout)cellView.findViewById(R.id.dynamic_cell_name_value_description_dual_layout);
        } else {
            cellView =  layoutInflater.inflate(R.layout.dynamic_cell_name_value_description, null);
            reasonLayout = (LinearLayout)cellView.findViewById(R.id.dynamic_cell_name_value_description_reason_layout);
        }
        labelView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text2);
        reasonView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text3);

        labelView.setTextColor(Color.BLACK);
        valueView.setTextColor(Color.BLACK);
        reasonView.setTextColor(Color.BLACK);

        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });

        applyLayout();

        return cellView;
    }

    @Override
    public String getValue() {
        return value;
    }


    @Override
    public String getSecondaryValue() {
        return this.reasonText;
    }

    /**
     * Hidden cells count as display-only; visible ones become display-only once value is
     * non-empty.
     */
    @Override
    public boolean isDisplayOnly() {
        if (!isVisible()) {
            return true;
        }
        return !(value == null || value.length() == 0);
    }

    @Override
    public boolean isOptional() {
        return super.isOptional();
    }


    /**
     * A cancelled popup changes nothing. The display is redrawn before the listener is notified,
     * and by then getValue and getSecondaryValue already return the new texts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
            value = data.getStringExtra("NewValue");
            reasonText = data.getStringExtra("Reason");
            updateDisplay();
            listener.onValueChanged(this);
            refresh();
        }
    }
}
