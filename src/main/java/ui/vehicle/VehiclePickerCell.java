/*
 * A dynamic form cell that shows a vehicle description next to two code columns and lets the user
 * pick a vehicle or type free text. getView2 inflates and wires the views, updateLayout sizes the
 * columns, and refreshTextViews fills in the codes. onShow reloads the stored vehicle data code
 * and the form's "vd" value from the session's current inspection. A tap on the body opens the
 * picker list; a tap on the icon opens the free-text editor. onActivityResult writes the result
 * into the inspection, then runs onShow and reloadForm.
 */
package ui.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.VehicleDescription;
import com.pelsabex.autocheck.model.referential.VehicleTypes;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.vehiclepicker.VehiclePickerList;

import app.dynamic.form.DynamicControl;

import session.AppSession;

import app.util.ErrorNotifier;
import app.util.StringUtils;

public class VehiclePickerCell extends DynamicControl {

    /**
     * Three text views: the label, the inspection's vehicle data code (shown only when showCode is
     * set), and the form's "vd" value.
     */
    private TextView valueView;
    private TextView storedCodeView;
    private TextView formCodeView;

    View rootView;

    private ImageView iconView;

    public String valueText;
    public String storedVehicleCode;
    public String formVehicleCode;
    private String titleText;
    private String vehicleDataCode = null;

    /**
     * The x of the latest touch, stored by the touch listener because the click listener gets no
     * coordinates and needs them to tell whether the icon was hit.
     */
    int touchX = 0;

    private void onCellTapped()
    {
        openVehiclePicker();
    }

    /**
     * Blocked when the session or this control is read-only. With promptDataEntry set, a tap on
     * the icon opens the picker instead. Otherwise the popup is prefilled with formVehicleCode and
     * uses request code 8959, which onActivityResult treats as the free-text branch.
     */
    private void openFreeTextEditor()
    {
        if (AppSession.getInstance().readOnly) {
            return;
        }

        if (readOnly) {
            return;
        }

        if (promptDataEntry) {
            openVehiclePicker();
        }
        else {
            Intent intent = FreeTextPopup.createFullIntent(
                    formVehicleCode,
                    false,
                    true,
                    false,
                    true,
                    false,
                    100,
                    null,
                    null,
                    null,
                    null,
                    null,
                    getContext()
            );

            getLauncher().startActivityForControlResult(this, intent, 8959);
        }
    }

    /**
     * Null or empty codes are set to "" explicitly, so a reused view does not keep text from an
     * earlier binding.
     */
    private void refreshTextViews()
    {
        applyBackground(rootView);

        if (showCode && storedVehicleCode != null && storedVehicleCode.length() > 0) {
            storedCodeView.setText(storedVehicleCode);
        }
        else {
            storedCodeView.setText("");
        }

        if (formVehicleCode != null && formVehicleCode.length() > 0) {
            formCodeView.setText(formVehicleCode);
        }
        else {
            formCodeView.setText("");
        }
    }

    /**
     * Sends the inspection's make, model and year ids, plus the stored description's source code
     * when one exists, as extras. If any lookup throws, the three id extras are removed so the
     * picker opens without a partial selection.
     */
    public void openVehiclePicker()
    {
        if (AppSession.getInstance().readOnly) {
            return;
        }

        if (readOnly) {
            return;
        }

        Intent intent = new Intent(rootView.getContext(), VehiclePickerList.class);
        try
        {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            intent.putExtra("MakeCode", inspection.getMakeId());
            intent.putExtra("ModelCode", inspection.getModelId());
            intent.putExtra("YearCode", inspection.getYearId());

            if (inspection.getVehicleDataCode() != null) {
                VehicleDescription description = VehicleDescription.getVehicleDescriptions(inspection.getVehicleDataCode());
                if (description != null) {
                    intent.putExtra("CurrentRedbookCode", description.getSourceCode());
                }
            }

        }
        catch (Exception e)
        {
            intent.removeExtra("MakeCode");
            intent.removeExtra("ModelCode");
            intent.removeExtra("YearCode");
        }

        ((FragmentDynamicForm)fragment).startActivity(this, intent);
    }

    public void updateLayout()
    {
        setValueText(labelText);

        if (fullWidth) {
            // Each view spans its own full row.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueView.setLayoutParams(leftParams);
            storedCodeView.setLayoutParams(leftParams);
            formCodeView.setLayoutParams(leftParams);

            valueView.setGravity(Gravity.START);
            storedCodeView.setGravity(Gravity.START);
            formCodeView.setGravity(Gravity.START);
        }
        else {
            // A null columnWidth defaults to 50. For example, columnWidth 30 gives the value view
            // weight 70 and each code view weight 30; -2 is WRAP_CONTENT.
            int secondColumWidthPercent = columnWidth != null ? columnWidth : 50;

            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -2, (100 - secondColumWidthPercent) * 1f);
            valueView.setLayoutParams(leftParams);

            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, secondColumWidthPercent * 1f);
            storedCodeView.setLayoutParams(rightParams);
            formCodeView.setLayoutParams(rightParams);

            valueView.setGravity(Gravity.START);
            storedCodeView.setGravity(Gravity.END);
            formCodeView.setGravity(Gravity.END);
        }

        refreshTextViews();
    }

    /**
     * The black foreground span keeps the value text black whatever the view's default colour is.
     */
    public void setValueText(String txt)
    {
        valueText = txt;

        // Null or empty text becomes "", so the span range 0..length below is always valid.
        if (StringUtils.isEmpty(txt)) {
            valueText = "";
        }

        SpannableString text = new SpannableString(valueText);
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, valueText.length(), 0);
        valueView.setText(text, TextView.BufferType.SPANNABLE);
    }

    @Override
    public String getKey()
    {
        return titleText;
    }

    @Override
    public int getViewType()
    {
        return ControlType.DYNAMIC_VEHICLEPICKER.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView)
    {
        // A layout is inflated only for a new view, so a reused convertView keeps the layout
        // matching the fullWidth value it was first inflated with.
        if (convertView == null) {
            convertView = inflater.inflate(
                    fullWidth ? R.layout.dynamic_cell_name_value_description_dual_righticon : R.layout.dynamic_cell_name_value_description_righticon, null);
        }

        rootView = convertView;

        valueView = convertView.findViewById(R.id.dynamic_cell_name_value_righticon_text1);
        storedCodeView = convertView.findViewById(R.id.dynamic_cell_name_value_righticon_text2);
        formCodeView = convertView.findViewById(R.id.dynamic_cell_name_value_righticon_text3);
        iconView = convertView.findViewById(R.id.dynamic_cell_name_value_righticon_imageView);

        storedCodeView.setTextColor(Color.BLACK);

        formCodeView.setTextColor(Color.BLACK);

        convertView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                touchX = (int)event.getX();

                // Returns false so the touch is not consumed and the click listener below still
                // fires.
                return false;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap over the right-hand icon opens the free-text editor
                if (touchX > v.getWidth() - iconView.getWidth()) {
                    openFreeTextEditor();
                }
                else {
                    onCellTapped();
                }
            }
        });
        updateLayout();

        return convertView;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    /**
     * Hidden cells count as display-only. A visible cell counts as display-only once onShow has
     * loaded a non-empty vehicle data code.
     */
    @Override
    public boolean isDisplayOnly()
    {
        if (!isVisible()) {
            return true;
        }

        return !StringUtils.isEmpty(vehicleDataCode);
    }

    @Override
    public void onShow()
    {
        super.onShow();

        // Reset first, so an inspection with no vehicle data code shows no code from an earlier
        // load. If an exception is thrown, the error is shown, and fields assigned before it keep
        // their new values.
        storedVehicleCode = "";
        try
        {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            String formXml = inspection.getFormData();
            vehicleDataCode = inspection.getVehicleDataCode();
            if (!StringUtils.isEmpty(vehicleDataCode)) {
                storedVehicleCode = vehicleDataCode;
            }
            FormData data = new FormData(formXml);
            formVehicleCode = data.getValueForKey("vd");
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Saves the form before the direct writes below; the reloadForm calls below read it back.
        listener.onSaveRequested(this);
        // 8959 is the free-text request. Any other request code is handled as a picker result.
        // Any result other than RESULT_OK changes nothing.
        if (requestCode == 8959) {
            if (resultCode != Activity.RESULT_OK) {
                listener.reloadForm(this);
                return;
            }

            try
            {
                // An empty or missing NewValue stores null under "vd" and clears it.
                String value = data.getStringExtra("NewValue");

                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                String xml = inspection.getFormData();
                FormData formData = new FormData(xml);
                formData.setValueForKey("vd", !StringUtils.isEmpty(value) ? value : null);
                inspection.setFormData(formData.getXML());
                inspection.Save();

                listener.onRefresh(this);
            }
            catch (Exception e)
            {
                ErrorNotifier.showError(e);
            }

            // Reloads the fields from the saved inspection so the cell shows what was just
            // written.
            onShow();

            listener.reloadForm(this);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.reloadForm(this);
            return;
        }

        // An empty or missing picker code skips every write but still runs onShow and reloadForm
        // below.
        String rbCode = data.getStringExtra("RedbookCode");
        if (!StringUtils.isEmpty(rbCode))
        {
            try
            {
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                VehicleDescription description = VehicleDescription.getVehicleDescriptions(rbCode);

                // Asks only when both body type ids are present and differ and the inspection
                // already has images. If the user declines, the method returns at once and skips
                // onShow and reloadForm; if the user accepts, damage is cleared first.
                if ((inspection.getBodyTypeId() != null) && (description.getBodyTypeID() != null) &&
                        (!inspection.getBodyTypeId().equals(description.getBodyTypeID())) &&
                        (InspectionImages.anyInspectionImagesForInspection(AppSession.getInstance().inspectionId))) {
                    boolean answer = AlertDialogs.askYesNo("Changing vehicle body types will clear all existing damage. Do you wish to continue?", AutoCheck.getAppContext());
                    if (!answer) {
                        return;
                    }

                    InspectionImages.clearDamageForInspection(AppSession.getInstance().inspectionId);
                }

                inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

                if (!StringUtils.isEmpty(inspection.getVehicleDataCode())) {
                    inspection.getVehicleDataCode().equals(rbCode);
                }

                inspection.setVehicleDataCode(rbCode);
                inspection.setMakeId(description.getMakeID());
                inspection.setModelId(description.getModelID());
                inspection.setBodyTypeId(description.getBodyTypeID());
                inspection.setVariantId(description.getVariantID());
                inspection.setYearId(description.getYearID());

                // The VIN mask is copied only when the inspection has no VIN, the mask is
                // non-empty and promptValueMessage is set.
                if (StringUtils.isEmpty(inspection.getVIN()))
                {
                    if (!StringUtils.isEmpty(description.getVINMask()))
                    {
                        if (promptValueMessage) {
                            inspection.setVIN(description.getVINMask());
                        }
                    }
                }

                String xml = inspection.getFormData();
                FormData formData = new FormData(xml);

                // Each numeric id is stored as its decimal string, and a null id stores null under
                // its key.
                formData.setValueForKey("EgCp", description.getEngineSizeID() == null ? null : String.valueOf(description.getEngineSizeID()));
                formData.setValueForKey("Cyln", description.getEnCylindersID() == null ? null : String.valueOf(description.getEnCylindersID()));
                formData.setValueForKey("FulT", description.getFuelMainID() == null ? null : String.valueOf(description.getFuelMainID()));
                formData.setValueForKey("FulS", description.getFuelSystemID() == null ? null : String.valueOf(description.getFuelSystemID()));
                formData.setValueForKey("Door", description.getNumDoorsID() == null ? null : String.valueOf(description.getNumDoorsID()));
                formData.setValueForKey("Gear", description.getTransGearsID() == null ? null : String.valueOf(description.getTransGearsID()));
                formData.setValueForKey("Trns", description.getTypeTransID() == null ? null : String.valueOf(description.getTypeTransID()));
                formData.setValueForKey("Door", description.getNumDoorsID() == null ? null : String.valueOf(description.getNumDoorsID()));
                formData.setValueForKey("Seat", description.getSeatsID() == null ? null : String.valueOf(description.getSeatsID()));

                formData.setValueForKey("BdYr", description.getBuildYearID() == null ? null : String.valueOf(description.getBuildYearID()));
                formData.setValueForKey("BdMn", description.getBuildMonthID() == null ? null : String.valueOf(description.getBuildMonthID()));

                // "vd" becomes the make, model and variant descriptions joined by spaces, so A, B
                // and C give "A B C".
                String desc = String.format("%s %s %s",
                        VehicleTypes.getDescriptionForId(description.getMakeID()),
                        VehicleTypes.getDescriptionForId(description.getModelID()),
                        VehicleTypes.getDescriptionForId(description.getVariantID()));

                formData.setValueForKey("vd", desc);

                inspection.setFormData(formData.getXML());

                // Any exception in this block is shown to the user, and the remaining writes are
                // skipped.
                inspection.Save();
            }
            catch (Exception e)
            {
                ErrorNotifier.showError(e);
            }
        }
        // Runs for both an applied result and a skipped one, so the cell and the form reflect the
        // stored inspection.
        onShow();

        listener.reloadForm(this);
    }

    @Override
    public void onHide()
    {
        super.onHide();
    }
}
