/*
 * Adds a vehicle search and a record update to the text control. After each accepted edit, it runs
 * the VIN length check in isOptional and notifies. Unless hideFind is set, it may then start
 * VehiclePickerResultsList with the value as "VinMask", under request code 8985. When that picker
 * returns a code, the form is saved, and the chosen vehicle description is copied onto the
 * session's inspection and saved. The listener then reloads the form. Any other result goes to the
 * text control's handling.
 */
package app.dynamic.form;

import android.app.Activity;
import android.content.Intent;

import com.pelsabex.autocheck.model.referential.VehicleDescription;
import com.pelsabex.autocheck.model.referential.VehicleTypes;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.vehiclepicker.VehiclePickerResultsList;

import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class DynamicVehicleControl extends DynamicTextControl {

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // isOptional may prompt; if the user declines, nothing is notified or searched. A value of
        // exactly 17 characters, or an empty one, passes without a prompt.
        if (isOptional ())
        {
            notifyValueChanged();
            if (!this.hideFind) {
                if (AlertDialogs.askYesNo("Do you wish to search for the vehicle?", getContext()))
                {
                    // A search needs at least 11 characters; for example, a 10-character value
                    // only gets the message.
                    if (value.length() < 11)
                    {
                        AlertDialogs.showOkDialog("Not enough characters entered to search", getContext(), null);
                    }else {
                        final Intent intent = new Intent(fragment.getView().getContext(), VehiclePickerResultsList.class);
                        intent.putExtra("VinMask", value);
                        // Request code 8985 is the one onActivityResult matches below to recognise
                        // the picker's result.
                        fragment.startActivityForControlResult(this, intent, 8985);
                    }
                }
            }



        }
    }

    @Override
    public boolean isOptional() {
        if (!StringUtils.isEmpty(value)) {
            if (value.length() > 17 ) {
                return AlertDialogs.askYesNo("VIN has more than 17 characters specified. Continue with save?", fragment.getView().getContext());
            } else {
                if (value.length() < 17) {
                    return AlertDialogs.askYesNo("VIN has less than 17 characters specified. Continue with save?", fragment.getView().getContext());
                }
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only the picker's successful result is handled here; everything else, including the text
        // editors' results, goes to the superclass.
        if (requestCode == 8985 && resultCode == Activity.RESULT_OK) {
            String redbookCode = data.getStringExtra("RedbookCode");
            if (!StringUtils.isEmpty(redbookCode)) {
                // The form's unsaved edits go in first, so the reload below keeps them.
                listener.onSaveRequested(this);
                try {
                    // The inspection record is the one whose id the session holds.
                    Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    VehicleDescription vehicleDescription = VehicleDescription.getVehicleDescriptions(redbookCode);
                    //body type changed: clear the damage recorded on the inspection images
                    if (inspection.getBodyTypeId() != null && vehicleDescription.getBodyTypeID() != null) {
                        if (!inspection.getBodyTypeId().equals(vehicleDescription.getBodyTypeID())) {
                            if (InspectionImages.anyInspectionImagesForInspection(AppSession.getInstance().inspectionId)) {
                                InspectionImages.clearDamageForInspection(AppSession.getInstance().inspectionId);
                            }
                        }
                    }
                    // Loaded again so the fields below are set on the record as it now stands.
                    inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

                    if (!StringUtils.isEmpty(inspection.getVehicleDataCode())) {
                        inspection.getVehicleDataCode().equals(redbookCode);
                    }
                    //save back to the record:
                    inspection.setVehicleDataCode(redbookCode);
                    inspection.setMakeId(vehicleDescription.getMakeID());
                    inspection.setModelId(vehicleDescription.getModelID());
                    inspection.setBodyTypeId(vehicleDescription.getBodyTypeID());
                    inspection.setVariantId(vehicleDescription.getVariantID());
                    inspection.setYearId(vehicleDescription.getYearID());

                    // The VIN mask fills the VIN only when the inspection has no VIN and the mask
                    // is not empty.
                    if (StringUtils.isEmpty(inspection.getVIN())){
                        if (!StringUtils.isEmpty(vehicleDescription.getVINMask())) {
                            inspection.setVIN(vehicleDescription.getVINMask());
                        }
                    }


                    String formData = inspection.getFormData();
                    FormData currentData = new FormData(formData);
                    // Each description id is written as its string form, or as null when the
                    // description has none.
                    currentData.setValueForKey("EgCp", vehicleDescription.getEngineSizeID() == null ? null : String.valueOf(vehicleDescription.getEngineSizeID()));
                    currentData.setValueForKey("Cyln", vehicleDescription.getEnCylindersID() == null ? null : String.valueOf(vehicleDescription.getEnCylindersID()));
                    currentData.setValueForKey("FulT", vehicleDescription.getFuelMainID() == null ? null : String.valueOf(vehicleDescription.getFuelMainID()));
                    currentData.setValueForKey("FulS", vehicleDescription.getFuelSystemID() == null ? null : String.valueOf(vehicleDescription.getFuelSystemID()));
                    currentData.setValueForKey("Door", vehicleDescription.getNumDoorsID() == null ? null : String.valueOf(vehicleDescription.getNumDoorsID()));
                    currentData.setValueForKey("Gear", vehicleDescription.getTransGearsID() == null ? null : String.valueOf(vehicleDescription.getTransGearsID()));
                    currentData.setValueForKey("Trns", vehicleDescription.getTypeTransID() == null ? null : String.valueOf(vehicleDescription.getTypeTransID()));
                    currentData.setValueForKey("Door", vehicleDescription.getNumDoorsID() == null ? null : String.valueOf(vehicleDescription.getNumDoorsID()));
                    currentData.setValueForKey("Seat", vehicleDescription.getSeatsID() == null ? null : String.valueOf(vehicleDescription.getSeatsID()));
                    currentData.setValueForKey("BdYr", vehicleDescription.getBuildYearID() == null ? null : String.valueOf(vehicleDescription.getBuildYearID()));
                    currentData.setValueForKey("BdMn", vehicleDescription.getBuildMonthID() == null ? null : String.valueOf(vehicleDescription.getBuildMonthID()));


                    // Stores the make, model and variant descriptions joined by single spaces.
                    currentData.setValueForKey("vd", String.format("%s %s %s", VehicleTypes.getDescriptionForId(vehicleDescription.getMakeID()),
                            VehicleTypes.getDescriptionForId(vehicleDescription.getModelID()), VehicleTypes.getDescriptionForId(vehicleDescription.getVariantID())));

                    // The updated form data is written back as XML before the record is saved.
                    inspection.setFormData(currentData.getXML());
                    inspection.Save();

                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            }
            // Reloads even when the picker returned an empty code.
            listener.reloadForm(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
