/*
 * Lets the user choose a tread-depth value for each tyre position of the current inspection and
 * mark dual rear wheels and a space-saver spare. Every edit follows the same path: reload the
 * inspection, parse its TreadDepths XML, change one field, write the XML back, save, then call
 * refreshTyreButtons, which re-reads the saved data to redraw the labels and checkboxes. The
 * TreadUseLeftRight setting decides which side's fields the driver and passenger buttons use, and
 * refreshTyreButtons and assignTyre apply the same mapping. Completeness of the stored values
 * decides whether reset accepts the tab and whether isAvailable asks before the user leaves.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs;

import dialogs.DialogUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.Tabs;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.TreadDepths;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.forms.InspectionFormFragment;

import app.util.ErrorNotifier;
import app.util.StringUtils;

import session.AppSession;
import session.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class TyreConditionView extends InspectionFormFragment {
    private View rootView = null;
    Button driverButton = null;
    Button driverDualButton = null;
    Button driverFrontButton = null;
    Button passengerButton = null;
    Button passengerDualButton = null;
    Button passengerFrontButton = null;
    Button spareButton = null;
    TextView innerDualLabel = null;
    CheckBox dualTyresCheckBox = null;
    CheckBox spaceSaverCheckBox = null;
    /**
     * Set in onCreateView before any button is drawn or assigned. When true, driver buttons use
     * the right-hand (R) fields and passenger buttons the left-hand (L) fields; when false, the
     * reverse.
     */
    boolean useLeftRightLayout = false;

    /**
     * Enforced only when the tab's field definition text contains isM="1"; otherwise the data
     * counts as complete. Dual wheels require seven values, since the inner rear tyres RR2Id and
     * LR2Id are added; single wheels require five. On an exception the error is shown and the data
     * counts as incomplete.
     */
    private boolean isTyreDataComplete() {
        try {
            Tabs tab = Tabs.getTabByKey(formName);

            if(!StringUtils.isEmpty(tab.getFields()) && tab.getFields().contains("isM=\"1\"")) {
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                TreadDepths treadDepths = new TreadDepths(inspection.getTreadDepths());

                // Only a DualWheel value of "1" (any case) counts as dual; empty or any other
                // value means single.
                boolean isTwin = !StringUtils.isEmpty(treadDepths.DualWheel) && treadDepths.DualWheel.equalsIgnoreCase("1");

                if(isTwin) {
                    return !(StringUtils.isEmpty(treadDepths.LR1Id) ||
                            StringUtils.isEmpty(treadDepths.LR2Id) ||
                            StringUtils.isEmpty(treadDepths.LFId) ||

                            StringUtils.isEmpty(treadDepths.RR1Id) ||
                            StringUtils.isEmpty(treadDepths.RR2Id) ||
                            StringUtils.isEmpty(treadDepths.RFId) ||

                            StringUtils.isEmpty(treadDepths.Spare));
                }

                return !(StringUtils.isEmpty(treadDepths.LR1Id) ||
                        StringUtils.isEmpty(treadDepths.LFId) ||

                        StringUtils.isEmpty(treadDepths.RR1Id) ||
                        StringUtils.isEmpty(treadDepths.RFId) ||

                        StringUtils.isEmpty(treadDepths.Spare));
            }

            return true;
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return false;
    }

    /**
     * Stores the flag as "1" or "0" and redraws, which shows or hides the inner dual buttons.
     */
    private void saveDualWheel(boolean checked) {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            TreadDepths treadDepths = new TreadDepths(inspection.getTreadDepths());

            treadDepths.DualWheel = (checked ? "1" : "0");
            inspection.setTreadDepths(treadDepths.getXML());
            inspection.Save();

            refreshTyreButtons();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * An empty id shows the "select..." prompt; otherwise the label is the lookup value for the
     * parsed id. A parse or lookup error is reported and falls back to the prompt.
     */
    private String lookupLabel(String id) {
        try {
            if (StringUtils.isEmpty(id)) {
                return "select...";
            }

            return Lookup.getValue(Integer.parseInt(id));
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }

        return "select...";
    }

    private void refreshTyreButtons() {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            TreadDepths treadDepths = new TreadDepths(inspection.getTreadDepths());

            // Same mapping as assignTyre: driver buttons show RR1Id, RR2Id and RFId here, and the
            // left-hand fields in the default layout.
            if(useLeftRightLayout) {
                driverButton.setText(lookupLabel(treadDepths.RR1Id));
                driverDualButton.setText(lookupLabel(treadDepths.RR2Id));
                driverFrontButton.setText(lookupLabel(treadDepths.RFId));

                passengerButton.setText(lookupLabel(treadDepths.LR1Id));
                passengerDualButton.setText(lookupLabel(treadDepths.LR2Id));
                passengerFrontButton.setText(lookupLabel(treadDepths.LFId));

                spareButton.setText(lookupLabel(treadDepths.Spare));
            } else {
                driverButton.setText(lookupLabel(treadDepths.LR1Id));
                driverDualButton.setText(lookupLabel(treadDepths.LR2Id));
                driverFrontButton.setText(lookupLabel(treadDepths.LFId));

                passengerButton.setText(lookupLabel(treadDepths.RR1Id));
                passengerDualButton.setText(lookupLabel(treadDepths.RR2Id));
                passengerFrontButton.setText(lookupLabel(treadDepths.RFId));

                spareButton.setText(lookupLabel(treadDepths.Spare));
            }

            boolean isDual = !StringUtils.isEmpty(treadDepths.DualWheel) && treadDepths.DualWheel.equalsIgnoreCase("1");
            // CompoundButton notifies its listener only when the checked state changes, so setting
            // the stored value again does not trigger another save.
            dualTyresCheckBox.setChecked(isDual);

            boolean spaceSaver = !StringUtils.isEmpty(treadDepths.IsSpareSpaceSaver) && treadDepths.IsSpareSpaceSaver.equalsIgnoreCase("1");
            spaceSaverCheckBox.setChecked(spaceSaver);

            // INVISIBLE rather than GONE, so hiding the dual controls keeps the space they take in
            // the layout.
            if (isDual) {
                passengerDualButton.setVisibility(View.VISIBLE);
                driverDualButton.setVisibility(View.VISIBLE);
                innerDualLabel.setVisibility(View.VISIBLE);
            } else {
                passengerDualButton.setVisibility(View.INVISIBLE);
                driverDualButton.setVisibility(View.INVISIBLE);
                innerDualLabel.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * key is the clicked button's tag, matched case-insensitively, and the lookup's id is stored
     * as a string. An unknown key changes no field but still saves and redraws.
     */
    private void assignTyre(String key, Lookup val) {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            TreadDepths treadDepths = new TreadDepths(inspection.getTreadDepths());

            if(useLeftRightLayout) {
                if (key.equalsIgnoreCase("driverBack")) {
                    treadDepths.RR1Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("driverDual")) {
                    treadDepths.RR2Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("driverFront")) {
                    treadDepths.RFId = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("passengerBack")) {
                    treadDepths.LR1Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("passengerDual")) {
                    treadDepths.LR2Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("passengerFront")) {
                    treadDepths.LFId = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("spare")) {
                    treadDepths.Spare = val.getLookupID().toString();
                }
            }
            else {
                if (key.equalsIgnoreCase("driverBack")) {
                    treadDepths.LR1Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("driverDual")) {
                    treadDepths.LR2Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("driverFront")) {
                    treadDepths.LFId = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("passengerBack")) {
                    treadDepths.RR1Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("passengerDual")) {
                    treadDepths.RR2Id = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("passengerFront")) {
                    treadDepths.RFId = val.getLookupID().toString();
                } else if (key.equalsIgnoreCase("spare")) {
                    treadDepths.Spare = val.getLookupID().toString();
                }
            }

            inspection.setTreadDepths(treadDepths.getXML());
            inspection.Save();

            refreshTyreButtons();

        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Stores the space-saver flag as "1" or "0" and redraws so the checkbox matches the saved
     * value.
     */
    private void saveSpareSpaceSaver(boolean checked) {
        try {
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            TreadDepths treadDepths = new TreadDepths(inspection.getTreadDepths());

            treadDepths.IsSpareSpaceSaver = (checked ? "1" : "0");
            inspection.setTreadDepths(treadDepths.getXML());
            inspection.Save();

            refreshTyreButtons();
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Does nothing in read-only sessions. The dialog labels are built in the same order as
     * `lookups`, so index i chosen in the dialog selects lookups.get(i) for assignTyre.
     */
    private void pickTyreLookup(final String key) {
        try {
            if (AppSession.getInstance().readOnly) {
                return;
            }

            List<CharSequence> items = new ArrayList<>();
            final List<Lookup> lookups = Lookup.getLookupsForCategory("TRDP");
            for (Lookup k : lookups) {
                items.add(k.getLookupValue());
            }

            DialogUtils.showItemDialog(getText(R.string.tab_tread_depth_spinner_title),
                    rootView.getContext(),
                    items.toArray(new CharSequence[items.size()]),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            assignTyre(key, lookups.get(i));
                        }
                    });
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public boolean isAvailable() {
        // The completeness check runs first, even when the warning is off. Leaving is allowed when
        // the data is complete or the warning is off; otherwise the user's yes or no answer
        // decides.
        if (!isTyreDataComplete() && AppSettings.isShowIncompleteWarning()) {
            return AlertDialogs.askYesNo(getText(R.string.inspection_tab_incompletewarning), rootView.getContext());
        }

        return true;
    }

    /**
     * Accepts the tab only when isTyreDataComplete holds, so missing required positions or an
     * error while checking mark it rejected.
     */
    @Override
    public void reset() {
        if(isTyreDataComplete()) {
            notifyAccepted();
        } else {
            notifyRejected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read first, because the refresh below and later assignments both depend on it.
        useLeftRightLayout = SystemSettingsStore.getBooleanSetting("TreadUseLeftRight", false);

        rootView = inflater.inflate(R.layout.activity_tyre_condition_view, container, false);

        dualTyresCheckBox = rootView.findViewById(R.id.tyre_condition_checkbox_dualtyres);
        // The listener is attached before the first refresh, so restoring the stored state there
        // can call this save with the value already stored.
        dualTyresCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDualWheel(b);
            }
        });

        driverButton = rootView.findViewById(R.id.tyre_condition_button_driver);
        driverDualButton = rootView.findViewById(R.id.tyre_condition_button_driverdual);
        driverFrontButton = rootView.findViewById(R.id.tyre_condition_button_driverfront);

        passengerButton = rootView.findViewById(R.id.tyre_condition_button_passenger);
        passengerDualButton = rootView.findViewById(R.id.tyre_condition_button_passengerdual);
        passengerFrontButton = rootView.findViewById(R.id.tyre_condition_button_passengerfront);

        spareButton = rootView.findViewById(R.id.tyre_condition_button_spare);
        spaceSaverCheckBox = rootView.findViewById(R.id.tyre_condition_checkbox_spacesaver);
        spaceSaverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveSpareSpaceSaver(b);
            }
        });

        innerDualLabel = rootView.findViewById(R.id.tyre_condition_inner_dual_label);

        // Each button's tag names the tyre position it edits
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag string becomes the position key that assignTyre matches, for example
                // "driverBack" or "spare".
                pickTyreLookup(view.getTag().toString());
            }
        };

        driverButton.setOnClickListener(clickListener);
        driverDualButton.setOnClickListener(clickListener);
        driverFrontButton.setOnClickListener(clickListener);

        passengerButton.setOnClickListener(clickListener);
        passengerDualButton.setOnClickListener(clickListener);
        passengerFrontButton.setOnClickListener(clickListener);

        spareButton.setOnClickListener(clickListener);

        // Only the left/right mode renames the position labels; otherwise the layout's own texts
        // stay.
        if(useLeftRightLayout) {
            ((TextView)rootView.findViewById(R.id.tyre_condition_driver_front_label)).setText("Right Front");
            ((TextView)rootView.findViewById(R.id.tyre_condition_driver_rear_label)).setText("Right Rear");
            ((TextView)rootView.findViewById(R.id.tyre_condition_passenger_front_label)).setText("Left Front");
            ((TextView)rootView.findViewById(R.id.tyre_condition_passenger_rear_label)).setText("Left Rear");
        }

        // First draw, filling the labels, checkboxes and dual visibility from the saved
        // inspection.
        refreshTyreButtons();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
