/*
 * Shows one or more terms-and-conditions texts, each with accept and reject toggle buttons. All
 * answers are kept in one comma-separated string, and that string is the control's value. With no
 * incoming value, onValueSet builds one entry per applicable terms record with response 0. The
 * records are found from the appointment's branch and the vehicle's department and branch.
 * Pressing a button rewrites the matching entry with response 1 or 2 and the current time, tells
 * the listener, and rebuilds every row through refreshView. isComplete counts the control as done
 * only when every entry has a non-zero response.
 */
package app.dynamic.form;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.TermsAndConditions;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.Vehicle;

import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import session.AppSession;

import java.util.List;
import java.util.StringTokenizer;

public class TermsCell extends DynamicControl {

    private String key;

    View rootView;
    LinearLayout termsContainer;

    // Comma separated entries of the form "id|response|timestamp"
    public String termsSelections;

    /**
     * Walks every entry in order and rewrites only the ones whose id matches, keeping the others
     * as they were. For example, "5|0|,7|0|" with id 7 becomes "5|0|,7|1|<now>". Both branches add
     * a comma before every entry but the first. If the same id appears twice, both entries are
     * rewritten.
     */
    private void selectAffirmative(int id)
    {
        StringTokenizer selections = new StringTokenizer(termsSelections, ",");
        StringBuilder newSelections = new StringBuilder();

        while (selections.hasMoreTokens()) {
            String select = selections.nextToken();
            // split drops trailing empty strings, so a fresh entry "7|0|" gives just ["7","0"];
            // only parts[0] is used here.
            String[] parts = select.split("\\|");
            int tcId = Integer.parseInt(parts[0]);

            if (tcId == id) {
                if (newSelections.length() > 0)
                    newSelections.append(",");
                select = String.format("%s|%s|%s", parts[0], "1", DateUtils.formatNow());
            } else {
                if (newSelections.length() > 0)
                    newSelections.append(",");
            }

            newSelections.append(select);
        }

        termsSelections = newSelections.toString();
        listener.onValueChanged(this);
        refreshView();
    }

    /**
     * Same rewrite as selectAffirmative, but it stores response 2, which then shows the reject
     * button as chosen.
     */
    private void selectNegative(int id)
    {
        StringTokenizer selections = new StringTokenizer(termsSelections, ",");
        StringBuilder newSelections = new StringBuilder();

        while (selections.hasMoreTokens()) {
            String select = selections.nextToken();
            String[] parts = select.split("\\|");
            int tcId = Integer.parseInt(parts[0]);

            if (tcId == id) {
                if (newSelections.length() > 0)
                    newSelections.append(",");
                select = String.format("%s|%s|%s", parts[0], "2", DateUtils.formatNow());
            } else {
                if (newSelections.length() > 0)
                    newSelections.append(",");
            }

            newSelections.append(select);
        }

        termsSelections = newSelections.toString();
        listener.onValueChanged(this);
        refreshView();
    }

    /**
     * Returns false for an empty string, for any entry with no response part or an empty one, and
     * for any response of 0. A non-numeric response throws and also gives false. For example,
     * "5|1|t,7|0|" fails at entry 7. A response of 2 passes, so rejecting a term also completes
     * it.
     */
    private boolean isComplete()
    {
        if (StringUtils.isEmpty(termsSelections))
            return false;

        try {
            StringTokenizer selections = new StringTokenizer(termsSelections, ",");

            while (selections.hasMoreTokens()) {
                String select = selections.nextToken();
                String[] parts = select.split("\\|");

                if (parts.length < 2)
                    return false;

                String optionStr = parts[1];
                if (StringUtils.isEmpty(optionStr))
                    return false;

                int option = Integer.parseInt(optionStr);
                if (option == 0)
                    return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    @Override
    public void onValueSet(String value) {
        // A non-empty value is stored exactly as given. The view is not rebuilt here; refreshView
        // draws it later.
        if (!StringUtils.isEmpty(value)) {
            termsSelections = value;
        } else {
            try {
                Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                Vehicle vehicle = null;
                // The vehicle is looked up only when the inspection and its vehicle GUID exist.
                // Otherwise null is passed for both the department and the branch.
                if (inspection == null || inspection.getVehicleGuid() == null) {
                } else {
                    vehicle = Vehicle.getVehicle(inspection.getVehicleGuid());
                }

                List<TermsAndConditions> terms =
                        TermsAndConditions.getTermsAndConditionsListForField(defaultFieldId, appointment.getBranchGUID(), (vehicle == null ? null : vehicle.getDepartmentID()), (vehicle == null ? null : vehicle.getBranchGUID()));
                StringBuilder selections = new StringBuilder();
                for (TermsAndConditions tc : terms) {
                    if (selections.length() > 0)
                        selections.append(",");
                    // Each default entry has response 0 and an empty timestamp. Because this
                    // string is newly built, the listener is told of the change below.
                    selections.append(String.format("%d|0|", tc.getTermsAndConditionsID()));
                }

                termsSelections = selections.toString();

                this.listener.onValueChanged(this);
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }

        }


    }

    /**
     * Clears the container and rebuilds every row from termsSelections. An exception, such as a
     * missing response part or an unknown terms id, is reported, and the rows built so far stay on
     * screen.
     */
    public void refreshView()
    {
        try {
            applyBackground(rootView);
            termsContainer.removeAllViews();

            StringTokenizer selections = new StringTokenizer(termsSelections, ",");

            // Create some common layouts to use below.
            LinearLayout.LayoutParams lparamvertical = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Width 0 with weight 1 lets the buttons in a row split its width evenly. Their height
            // is a fixed 150 pixels.
            LinearLayout.LayoutParams lbtnparamhorizontal = new LinearLayout.LayoutParams(
                    0, 150, 1f
            );

            while (selections.hasMoreTokens()) {
                String select = selections.nextToken();
                String[] parts = select.split("\\|");
                int tcId = Integer.parseInt(parts[0]);
                TermsAndConditions terms = TermsAndConditions.getTermsAndConditions(tcId);
                int response = Integer.parseInt(parts[1]);

                TextView headerLabel = new TextView(rootView.getContext());
                headerLabel.setLayoutParams(lparamvertical);
                // Every entry repeats the same control label as its header, above that entry's
                // full text.
                headerLabel.setText(labelText);
                headerLabel.setTextColor(Color.BLACK);
                headerLabel.setTypeface(Typeface.DEFAULT_BOLD);
                termsContainer.addView(headerLabel);

                TextView fullText = new TextView(rootView.getContext());
                fullText.setLayoutParams(lparamvertical);
                fullText.setText(terms.getFullText());
                fullText.setTextColor(Color.BLACK);
                termsContainer.addView(fullText);

                // With hideButtons set, only the header and text are shown for each entry.
                if (hideButtons)
                    continue;

                LinearLayout termsButtonLayout = new LinearLayout(rootView.getContext());
                termsButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lparamhorizontal = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                termsContainer.addView(termsButtonLayout);

                ToggleButton affirmativeButton = new ToggleButton(rootView.getContext());
                affirmativeButton.setText(terms.getAffirmativeButtonText());
                affirmativeButton.setTextOn(terms.getAffirmativeButtonText());
                affirmativeButton.setTextOff(terms.getAffirmativeButtonText());
                affirmativeButton.setLayoutParams(lbtnparamhorizontal);
                termsButtonLayout.addView(affirmativeButton);

                // Only the stored choice is tinted and checked, so the colouring follows
                // termsSelections rather than the toggle's own state.
                if (response == 1)
                    affirmativeButton.getBackground().setColorFilter(Color.parseColor("#7AC8EF"), PorterDuff.Mode.SRC_IN);

                affirmativeButton.setChecked(response == 1);
                // The listener is attached after setChecked, so the initial state does not fire a
                // selection. It ignores isChecked: unchecking the button records response 1 again,
                // and the rebuild shows it checked.
                affirmativeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                        try {
                            selectAffirmative(terms.getTermsAndConditionsID());
                        } catch (Exception ex) {}
                    }
                });

                // Buttons stay enabled only when the session is not read-only.
                affirmativeButton.setEnabled(!AppSession.getInstance().readOnly);

                // With hideReject set, the row keeps only the accept button, which then fills the
                // row's width.
                if (hideReject)
                    continue;

                ToggleButton negativeButton = new ToggleButton(rootView.getContext());
                negativeButton.setText(terms.getNegativeButtonText());
                negativeButton.setTextOn(terms.getNegativeButtonText());
                negativeButton.setTextOff(terms.getNegativeButtonText());
                negativeButton.setLayoutParams(lbtnparamhorizontal);
                termsButtonLayout.addView(negativeButton);
                // The reject button is also checked and tinted before its listener is attached,
                // for the same reason as the accept button.
                negativeButton.setChecked(response == 2);

                if (response == 2)
                    negativeButton.getBackground().setColorFilter(Color.parseColor("#7AC8EF"), PorterDuff.Mode.SRC_IN);

                negativeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                        try {
                            selectNegative(terms.getTermsAndConditionsID());
                        } catch (Exception ex) {}
                    }
                });

                negativeButton.setEnabled(!AppSession.getInstance().readOnly);
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_TERMS_AND_CONDITIONS.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View reuseview) {

        // The view is inflated fresh on each call; refreshView then fills the container from the
        // current selections.
        rootView = inflater.inflate(R.layout.activity_dynamic_terms_and_conditions, null);
        termsContainer = (LinearLayout)rootView.findViewById(R.id.dynamic_terms_conditions_layout);

        refreshView();

        return rootView;
    }

    @Override
    public String getValue() {
        return termsSelections;
    }

    @Override
    public boolean isDisplayOnly() {
        // A hidden cell is always display-only. A visible cell is display-only only when every
        // term has been answered.
        if (!this.isVisible())
            return true;
        return isComplete();
    }

    @Override
    public boolean isOptional() {return super.isOptional(); }
}
