/*
 * Shows an odometer reading followed by its type label in one dynamic-form row, and keeps both
 * values in the inspection's form data under the keys Odom and OdoT. A tap on the right quarter of
 * the row opens a type picker built from the ODOT lookup category. Any other tap opens a
 * FreeTextPopup for the reading; when the cell is required, a second popup must return the same
 * reading before it is accepted. onShow loads both values from form data, and onHide writes them
 * back, saves the inspection and asks the listener to reload the form. touchX and
 * pendingConfirmation carry state between these callbacks.
 */
package app.dynamic.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import dialogs.DialogUtils;
import dialogs.LookupOption;
import session.AppSession;

import java.util.ArrayList;
import java.util.List;

// Cell display for an odometer value with its type
public class OdometerCell extends DynamicControl {
    View cellView;
    private TextView displayView;
    private TextView valueView;
    public String displayValue;
    private String key;

    /**
     * Reading as entered text.
     */
    public String odometer;
    /**
     * Lookup ID of the type, as text; updateDisplay parses it as an integer.
     */
    public String odometerType;

    /**
     * X of the last touch, recorded by the touch listener before the click handler reads it.
     */
    int touchX = 0;
    /**
     * First entry of a required reading while it waits for confirmation; null means no entry is
     * held yet.
     */
    String pendingConfirmation = null;
    /**
     * ODOT options, loaded once by loadOdometerTypes and never cleared.
     */
    final List<LookupOption> odometerTypes = new ArrayList<LookupOption>();

    /**
     * A null, zero or negative maxLength gives 15.
     */
    private int getMaxLength() {
        if (maxLength != null && maxLength > 0) {
            return maxLength;
        }
        return 15;
    }

    private void editValue() {
        showValuePopup();
    }

    /**
     * Same read-only checks as the dialog itself, applied before it is opened.
     */
    private void onRightTap() {
        if (AppSession.getInstance().readOnly) {
            return;
        }
        if (readOnly) {
            return;
        }
        showTypeDialog();
    }

    /**
     * Label is the lookup value and value is the lookup ID as text, so a picked option can be
     * stored directly in odometerType.
     */
    private void loadOdometerTypes() {
        try {
            if (odometerTypes.size() > 0)
                return;

            List<Lookup> lookups = Lookup.getLookupsForCategory("ODOT");
            for (Lookup lookup : lookups) {
                odometerTypes.add(new LookupOption(lookup.getLookupValue(), String.valueOf(lookup.getLookupID().intValue())));
            }
        } catch (AppException e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * With no type set, the first ODOT lookup becomes the type, which changes odometerType without
     * notifying the listener. The reading and type label are joined by one space unless both are
     * empty, e.g. "120500" and label T give "120500 T", and an empty reading gives " T". A
     * non-numeric odometerType makes parseInt throw; the error is reported.
     */
    private void updateDisplay() {
        applyBackground(cellView);
        try {
            String tdType = "";
            Lookup value;
            if (!StringUtils.isEmpty(odometerType)) {
                value = Lookup.getLookupValues(Integer.parseInt(odometerType));
                tdType = value.getLookupValue();
            }
            else {
                List<Lookup> lookups = Lookup.getLookupsForCategory("ODOT");
                if (lookups.size() > 0) {
                    value = lookups.get(0);
                    odometerType = value.getLookupID().toString();
                    tdType = value.getLookupValue();
                }
            }
            String od = "";
            if (!StringUtils.isEmpty(this.odometer)){
                od = this.odometer;
            }
            StringBuilder combined = new StringBuilder();
            combined.append(StringUtils.isEmpty(od) ? "" : od);
            String space = (StringUtils.isEmpty(od) && StringUtils.isEmpty(tdType)) ? "" : " ";
            combined.append(space);
            combined.append(StringUtils.isEmpty(tdType) ? "" : tdType);
            valueView.setText(combined.toString());
        } catch (Exception ex){
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * A null option clears the type, after which updateDisplay falls back to the first ODOT
     * lookup.
     */
    private void onTypeSelected(LookupOption option) {
        odometerType = option != null ? option.getValue(): null;
        updateDisplay();
        notifyValueChanged();
    }

    public void showValuePopup() {
        if (AppSession.getInstance().readOnly){
            return;
        } else if (readOnly) {
            return;
        }
        // Both the session and the cell readOnly flags block the editor here.
        pendingConfirmation = null; // Start a new confirmation round.
        // The result comes back to onActivityResult through the launcher; the length limit comes
        // from getMaxLength.
        Intent intent = FreeTextPopup.buildIntent(odometer, false, false, true,
                false, false, getMaxLength(),
                null, null, false, null,
                null, null, null,
                getContext());
        getLauncher().startActivity(this, intent);
    }

    public void showTypeDialog() {
        if (AppSession.getInstance().readOnly){
            return;
        } else if (readOnly) {
            return;
        }
        try {
            loadOdometerTypes();
            // Labels keep the order of odometerTypes, so the clicked index maps directly to its
            // option.
            List<CharSequence> sl = new ArrayList<CharSequence>();
            for (LookupOption option : odometerTypes) {
                sl.add(option.getLabel());
            }
            CharSequence[] items = sl.toArray(new CharSequence[sl.size()]);

            DialogUtils.showStringItemDialog(labelText, getContext(), items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LookupOption option = odometerTypes.get(which);
                            onTypeSelected(option);
                        }
                    });
        } catch (Exception ex){
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Sets the label, then the value text.
     */
    public void refreshView() {
        setDisplayValue(labelText);
        updateDisplay();
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
        if (StringUtils.isEmpty(displayValue)) {
            this.displayValue = "";
        }
        Spannable spann = new SpannableString(this.displayValue);
        spann.setSpan(new ForegroundColorSpan(Color.BLACK),
                0, this.displayValue.length(), 0);
        displayView.setText(spann, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_ODOMETER_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater layoutInflater, View convertView) {
        // Unlike the other cells, a passed-in convertView is reused.
        if (convertView == null) {
            cellView =  layoutInflater.inflate(R.layout.dynamic_cell_name_value, null);
        } else {
            cellView = convertView;
        }
        displayView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text1);
        valueView = (TextView) cellView.findViewById(R.id.dynamic_cell_name_value_text2);
        updateDisplay();

        valueView.setTextColor(Color.BLACK);

        // Returning false lets the event go on to the click listener; this listener only records
        // x.
        cellView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                touchX = (int)ev.getX();
                return false;
            };
        });

        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps to the right of 75% of the width choose the type, e.g. x above 300 on a
                // 400-pixel row.
                if (touchX > v.getWidth() * 0.75) {
                    onRightTap();
                }
                else {
                    editValue();
                }
            }
        });

        refreshView();

        return cellView;
    }

    /**
     * Display-only when hidden, or when both the reading and the type are set.
     */
    @Override
    public boolean isDisplayOnly() {
        if (!isVisible()) {
            return true;
        }
        return !(StringUtils.isEmpty(odometer) || StringUtils.isEmpty(odometerType));
    }

    /**
     * Overwrites the local reading and type with the values stored in form data.
     */
    @Override
    public void onShow() {
        super.onShow();
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            String formData = inspection.getFormData();
            FormData data = new FormData(formData);
            odometer = data.getValueForKey("Odom");
            odometerType = data.getValueForKey("OdoT");

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * When the cell is required, the first non-empty entry is held in pendingConfirmation and an
     * empty popup titled Confirm Odometer opens; the second entry must match it. E.g. 120500 then
     * 120500 stores the reading, while 120500 then 120050 shows a mismatch dialog and stores
     * nothing. An empty first entry is stored at once. showValuePopup resets pendingConfirmation,
     * so a new tap starts a new round.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
            String newValue = data.getStringExtra("NewValue");
            if (required) {
                if (pendingConfirmation == null) {
                    pendingConfirmation = newValue;
                    if (!StringUtils.isEmpty(newValue)) {
                        Intent intent = FreeTextPopup.buildIntent(null, false, false,
                                true, false, false, getMaxLength(),
                                null, null, false,
                                null, null, null, "Confirm Odometer",
                                getContext());
                        getLauncher().startActivity(this, intent);
                        return;
                    }
                }
                else if (!pendingConfirmation.equals(newValue)) {
                    AlertDialogs.showOkDialog("The confirmation does not match, please try again.",
                            getContext(), null);
                    return;
                }
            }
            this.odometer = newValue;
            updateDisplay();
            notifyValueChanged();
        }
    }

    /**
     * Writes both values into the form-data XML, saves the inspection, then asks the listener to
     * reload the form.
     */
    @Override
    public void onHide() {
        super.onHide();
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            String formData = inspection.getFormData();

            FormData data = new FormData(formData);
            data.setValueForKey("Odom", odometer);
            data.setValueForKey("OdoT", odometerType);

            inspection.setFormData(data.getXML());
            inspection.Save();
            listener.reloadForm(this);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
     }
}
