/*
 * Builds a row of buttons, one per report offered by the current appointment's product, each
 * opening that report's server URL for the current inspection. getView2 inflates the layout and
 * calls buildButtons, which rebuilds the row. A click calls openReport, which looks up the key of
 * the user named in the settings and builds the URL. It starts a viewer only if an installed app
 * handles the URL, and otherwise shows a dialog.
 */
package app.report;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.dynamic.form.DynamicControl;
import app.sync.ServerUrls;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import dialogs.ColorHelper;
import session.AppSession;
import session.AppSettings;

/**
 * Report view buttons ("repV"): one button per report code in the appointment's product
 * AvailableReports (comma-separated), labelled with the report's name. A click opens the server's
 * web query page for that report and this inspection, keyed by the user's key.
 */
public class ReportButtonsFragment extends DynamicControl {

    View rootView;
    LinearLayout buttonContainer;

    /**
     * Any exception from the user lookup or URL building is shown through ErrorNotifier, and
     * nothing is opened.
     */
    private void openReport(String reportCode) {
        try {
            String userKey = Users.getUserByName(AppSettings.getUserName()).getUserKey();
            String url = ServerUrls.buildWebQueryUrl(AppSettings.getServerAddress(), userKey, reportCode,
                    AppSession.getInstance().inspectionId.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // resolveActivity checks for a handling app first, so a device without a viewer gets a
            // dialog instead of a failed start.
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                getLauncher().startActivity(this, intent);
            } else {
                AlertDialogs.showOkDialog(getContext().getString(R.string.open_url_no_app_for_url), getContext(), null);
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    private void buildButtons() {
        // The row is cleared first so a rebuild never duplicates buttons. A missing product or an
        // empty report list leaves the row empty.
        buttonContainer.removeAllViews();
        try {
            Product product = Product.getProduct(Appointment.getAppointment(AppSession.getInstance().appointmentId).getProductID());
            if (product == null || StringUtils.isEmpty(product.getAvailableReports()))
                return;

            // Example: "A, ,B" yields buttons for A and B, because codes that are blank after
            // trimming are skipped.
            for (String code : product.getAvailableReports().split(",")) {
                // Declared final so the click listener can capture it, which lets each button keep
                // its own code.
                final String reportCode = code.trim();
                if (reportCode.length() == 0)
                    continue;
                String name = Product.getReportDescriptionForCode(reportCode);

                Button button = new Button(rootView.getContext());
                // Falls back to the raw code when the report has no description.
                button.setText(StringUtils.isEmpty(name) ? reportCode : name);
                // Colours are set only when configured, with dark grey and white passed to
                // ColorHelper as the defaults.
                if (buttonColour != null)
                    button.setBackgroundColor(ColorHelper.parseColor(buttonColour, Color.DKGRAY));
                if (buttonTextColour != null)
                    button.setTextColor(ColorHelper.parseColor(buttonTextColour, Color.WHITE));
                // A width of 0 with weight 1 shares the row equally between the buttons; the
                // height is 150 pixels.
                button.setLayoutParams(new LinearLayout.LayoutParams(0, 150, 1.0f));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openReport(reportCode);
                    }
                });
                buttonContainer.addView(button);
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_GENERIC_SERVER_CHECK_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {
        rootView = inflater.inflate(R.layout.real_buttons_list_item, null);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.real_buttons_list_item_layout);
        buildButtons();
        return rootView;
    }

    @Override
    public boolean isReadOnly() {
        // Always true, whatever the settings or session state.
        return true;
    }
}
