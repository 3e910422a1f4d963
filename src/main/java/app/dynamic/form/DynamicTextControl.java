/*
 * Shows one label-and-value row in a dynamic form and edits its text value through either a
 * free-text popup or a barcode scanner activity. getView2 inflates one of four layouts, chosen by
 * fullWidth and barcodeButton, and wires the tap handlers. It then calls updateLayout, which sets
 * the label, the column weights and the formatted value. Both editors are started through
 * getLauncher(), and awaitingScan records which one was opened. onActivityResult uses it to decide
 * whether the returned "NewValue" extra is checked and formatted (scanner) or stored as it came
 * (popup). It then stores the value, refreshes the display, notifies the listener and finally
 * calls the onValueChanged hook that subclasses override.
 */
package app.dynamic.form;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.helpers.NRMSimpleBarcodeScanner.NRMSimpleCameraScannerActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.ScanBarcodeActivity;

import dialogs.TextFormatter;
import session.AppSession;
import app.util.StringUtils;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicTextControl extends DynamicControl {

    /**
     * Raw stored value; getValue returns it unchanged, while updateValueText derives what is shown
     * from it.
     */
    public String value;
    //present to display to the user
    public String displayText;
    /**
     * Passed to the popup, applied to scanned values in validateInput, and the only way a value is
     * shown as currency.
     */
    public boolean numericOnly = false;
    /**
     * Read only when building the popup intent.
     */
    public boolean multiLine = false;
    public boolean requireEntry = false;
    public boolean enabled = false;
    /**
     * When set, a scanned value is passed through TextFormatter.format before it is validated.
     */
    public boolean encodeValue;
    /**
     * getKey returns this as the control's key.
     */
    private String label;
    /**
     * Assigned by getView2; applyBackground and the view lookups depend on it, so updateLayout and
     * updateValueText need getView2 to have run first.
     */
    View rowView;
    /**
     * labelView and valueView stay null until getView2 finds them, and setDisplayText and
     * updateValueText dereference them.
     */
    private TextView labelView;//text 1
    private TextView valueView;//text 2

    /**
     * rightIcon and leftLayout are only assigned when a barcode layout is inflated.
     */
    private ImageView rightIcon;
    private LinearLayout leftLayout;

    /**
     * Set just before the scanner starts and cleared when the popup opens, so onActivityResult
     * knows which editor produced the result.
     */
    protected boolean awaitingScan = false;

    /**
     * Returns an error message, or null when the text passes. With numeric the text must be one
     * or more digits, so empty text fails. allowDecimal also lets '.' appear anywhere and any number of
     * times, so "1.2.3" passes. invalidChars is a comma-separated list of substrings, and any one of
     * them found in the text rejects it.
     */
    private String validateInput(String text, boolean numeric, boolean allowDecimal, String invalidChars) {
        if (numeric) {
            String test = "[0-9]+";
            if (allowDecimal) {
                test = "[0-9.]+"; //allow a decimal point
            }

            Pattern pattern2 = Pattern.compile(test);
            Matcher matcher2 = pattern2.matcher(text);
            if (!matcher2.matches()) {
                return "Invalid number";
            }
        }
        if (!StringUtils.isEmpty(invalidChars)) {
            // The separator is an escaped comma in the regex, and entries are not trimmed, so with
            // "a, b" the second entry checked is " b" with its leading space.
            String[] invalidList = invalidChars.split("\\,");
            for (String s : invalidList) {
                if (text.contains(s)) {
                    return "Invalid characters detected";
                }
            }
        }
        return null;
    }

    /**
     * Only numeric controls whose numberDisplayFormat is "c" (any case) are shown as currency in the
     * default locale. With a US locale, "1234.5" shows as "$1,234.50".
     */
    private void updateValueText() {
        // The background is applied before any early return, so it is refreshed even when the
        // currency branch exits.
        applyBackground(rowView);
        if (value != null && value.length() > 0) {
            if (numericOnly) {
                if (!StringUtils.isEmpty(numberDisplayFormat)) {
                    if ( numberDisplayFormat.equalsIgnoreCase("c")) {
                        try {

                            // The currency format follows the device's default locale and is
                            // created on each call.
                            final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
                            // parseDouble throws on text such as "1.2.3", which validateInput
                            // allows with allowDecimal; the catch then falls through and the raw
                            // value is shown instead.
                            valueView.setText(currencyFormat.format(Double.parseDouble(value)));
                            return;
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
            valueView.setText(value);
        } else {
            // A null or empty value clears the shown text.
            valueView.setText("");
        }
    }

    /**
     * Upper-cases first, then cuts to sMaxLength characters; for example, "abcdef" with 4 and caps
     * set gives "ABCD".
     */
    private String formatValue(String text, Integer sMaxLength, boolean sAllCaps) {
        String result = text;
        if (sAllCaps)
        {
            result =    result.toUpperCase();
        }
        if (sMaxLength != null && result.length() > sMaxLength) {
            result = result.substring(0, sMaxLength);
        }
        return result;
    }

    @Override
    public void onValueSet(String value) {
        this.value = value;
    }

    /**
     * Empty hook run last in onActivityResult, after the listener has been told;
     * DynamicVehicleControl overrides it.
     */
    public void onValueChanged() {
    }

    @Override
    public String getKey() {
        return label;
    }

    @Override
    public int getViewType() {
        // The view type is the enum constant's ordinal, so reordering ControlType changes the
        // number returned.
        return DynamicControl.ControlType.DYNAMIC_TEXTCONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        if (this.fullWidth) { //full row
            // With a barcode button, a tap on the left area opens the popup and a tap on the icon
            // starts the scanner; without one, a tap anywhere on the row opens the popup.
            if (barcodeButton) { //with barcode
                rowView = inflater.inflate(R.layout.dynamic_cell_name_value_dual_right_icon, null);

                leftLayout = (LinearLayout) rowView.findViewById(R.id.dynamic_cell_name_value_left_layout);
                rightIcon = (ImageView) rowView.findViewById(R.id.dynamic_cell_name_right_icon_imageView);
                leftLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFreeTextPopup();
                    }
                });
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchScanner();
                    }
                });
            } else {
                rowView = inflater.inflate(R.layout.dynamic_cell_name_value_dual, null);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFreeTextPopup();
                    }
                });
            }
        } else { //regular row
            if (barcodeButton) { //with barcode
                rowView = inflater.inflate(R.layout.dynamic_cell_name_value_right_icon, null);

                leftLayout = (LinearLayout) rowView.findViewById(R.id.dynamic_cell_name_value_left_layout);
                rightIcon = (ImageView) rowView.findViewById(R.id.dynamic_cell_name_right_icon_imageView);
                leftLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFreeTextPopup();
                    }
                });
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchScanner();
                    }
                });
            } else {
                rowView = inflater.inflate(R.layout.dynamic_cell_name_value, null);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFreeTextPopup();
                    }
                });
            }
        }

        labelView = (TextView) rowView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) rowView.findViewById(R.id.dynamic_cell_name_value_text2);
        // The value text is always drawn black, whatever colour the layout sets.
        valueView.setTextColor(Color.BLACK);
        // Must come after both TextViews are found, because updateLayout writes to them.
        updateLayout();


        return rowView;
    }

    @Override
    public String getValue() {
        return value;
    }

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

    public void launchScanner() {
        // Does nothing when either the whole session or this control is read-only.
        if (AppSession.getInstance().readOnly || readOnly) return;


        Intent intent ;
        // With the setting absent or false, the newer camera scanner activity is used.
        if (SystemSettingsStore.getBooleanSetting("TEMPUseOldBarcodeScanner", false)) {
            intent = new Intent(AutoCheck.getAppContext(), ScanBarcodeActivity.class);
        }else {
            intent = new Intent(AutoCheck.getAppContext(), NRMSimpleCameraScannerActivity.class);
        }
        awaitingScan = true;
        // The launcher starts the activity for this control, and the result comes back through
        // onActivityResult.
        getLauncher().startActivity(this,intent);
    }

    public void openFreeTextPopup() {
        if (AppSession.getInstance().readOnly || readOnly) return;


        String field = null;
        // When a validation rule is present, its stripped form names a field whose current data,
        // from lookupField, is passed to the popup.
        if (!StringUtils.isEmpty(validationRule)) {
            field = FreeTextPopup.stripRulePrefix(validationRule);
        }
        String data = null;
        if (field != null) {
            data = lookupField(field);
        }
        // A null maxLength is passed to the popup as 10000.
        final Intent intent = FreeTextPopup.buildIntent(value, forceUpperCase, multiLine, numericOnly,
                allowDecimal, requireEntry, maxLength == null ? 10000 : maxLength, null,
                invalidChars, isVinControl, validationRule, data, validationMessage, null, this.getContext());

        // Cleared so that the popup's result is stored without the scan-time validation and
        // formatting.
        awaitingScan = false;

        getLauncher().startActivity(this,intent);
    }

    private void updateLayout() {
        // Sets the label from labelText before any layout change, then finishes by refreshing the
        // value text.
        setDisplayText(labelText);
        if (fullWidth) { //full row
            // In a full-width row, the label and the value each take the full width and are
            // start-aligned.
            LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(leftLayoutParams);
            valueView.setLayoutParams(leftLayoutParams);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.START);
        } else {
            // In a regular row, columnWidth (default 50) is the value's weight and the rest of 100
            // is the label's; for example, 30 gives the label 70 and the value 30.
            int widthToUse = 50;
            if (this.columnWidth != null) {
                widthToUse = this.columnWidth;
            }

            LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (100 - widthToUse) * 1.0f);
            labelView.setLayoutParams(leftLayoutParams);
            LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, widthToUse * 1.0f);
            valueView.setLayoutParams(rightLayoutParams);
            labelView.setGravity(Gravity.START);
            valueView.setGravity(Gravity.END);
        }
        updateValueText();
    }

    public void setDisplayText(String text) {
        displayText = text;


        // Null or empty text becomes "", so the span below always covers a valid range, even one
        // of length zero.
        if (StringUtils.isEmpty(displayText)) {
            displayText = "";
        }
        SpannableString styledText = new SpannableString(displayText);
        styledText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, displayText.length(), 0);

        labelView.setText(styledText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, leaving the value, the display and the
        // listeners untouched.
        if (resultCode == Activity.RESULT_OK) {
            SystemSettingsStore.getBooleanSetting("TEMPUseOldBarcodeScanner", false);
            String value = data.getStringExtra("NewValue");

            // Only a result from the scanner is checked and formatted here; a result from the
            // popup is stored as it came.
            if (awaitingScan) { //scanned values are checked and formatted here
                awaitingScan = false;

                if (encodeValue) {
                    value = TextFormatter.format(value);
                }
                String validation = validateInput(value, this.numericOnly, allowDecimal, invalidChars);
                // Only scanned values are checked here: digits only when numericOnly, digits and
                // '.' when allowDecimal is also set, and no entry from the comma list in
                // invalidChars. On failure a dialog is shown and the stored value, the display and
                // listeners are left untouched.
                if (!StringUtils.isEmpty(validation)) {
                    AlertDialogs.showOkDialog(validation, this.getContext(), null);
                    return;

                } else {
                    // The scanned value is upper-cased when forceUpperCase is set, then cut to
                    // maxLength; a null maxLength leaves the length as is.
                    value = formatValue(value, maxLength, forceUpperCase);
                }
            }
            // Assigns the field, which the local variable of the same name shadows in this method.
            this.value = value;

            updateValueText();
            // The listener is notified before the subclass hook, and it must be set by this point.
            listener.onValueChanged(this);
            onValueChanged();
        }
    }
}
