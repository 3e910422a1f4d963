/*
 * Renders a form control with one configured button that either hands a sync to the hosting
 * inspection activity or queries a web service and writes the reply into the current inspection.
 * contactServer builds a query from mapped inspection fields, shows a cancelable progress dialog,
 * disables the buttons and sends through the JsonRequester under one tag. onSuccess screens the
 * reply for error and message fields, then applyResponse saves the form, stores mapped fields and
 * reloads it. getView2 must run before any request, since it creates the requester and the
 * buttons, and the session's busy flag blocks both entry points.
 */
package app.ui.servercheck;

import dialogs.ColorHelper;
import dialogs.JsonAssetLoader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.dynamic.form.DynamicControl;
import app.sync.FormControl;
import app.sync.JsonRequester;
import app.sync.ServerUrls;

import session.AppSession;
import session.AppSettings;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class ServerCheckControl extends DynamicControl implements JsonRequester.RequestListener, FormControl {
    private List<Button> buttons;
    private List<String> labels;
    View rootView;
    LinearLayout buttonContainer;
    private String name;
    public String label;
    JsonRequester client;
    /**
     * cancelRequest passes the same tag that contactServer sends with, so the dialog's cancel
     * reaches this control's request.
     */
    String requestTag = "checkWebService";
    /**
     * Non-null only while a request is outstanding; resetProgress dismisses it and sets it back to
     * null.
     */
    ProgressDialog progressDialog = null;
    JSONObject pendingResult = null;

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_GENERIC_SERVER_CHECK_CONTROL.ordinal();
    }

    /**
     * Runs the same request path as a non-sync click, skipping the sync branch; errors are shown
     * rather than thrown.
     */
    @Override
    public void execute() {
        try {
            contactServer();

        } catch (Exception fex) {
            ErrorNotifier.showError(fex);
        }
    }


    @Override
    public View getView2(LayoutInflater inflater, View view) {
        // A new root and button set are built on each call, while the requester created below
        // survives, so a rebuilt view keeps the same client; createButtons needs rootView and
        // buttonContainer set first.
        rootView = inflater.inflate(R.layout.real_buttons_list_item, null);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.real_buttons_list_item_layout);

        // create the request client only once
        if (client == null) client = new JsonRequester(fragment.getView().getContext(), this);

        createButtons();
        return rootView;
    }


    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isDisplayOnly() {
        return true;
    }

    /*
    * Private methods
    * */

    private String buildQueryString(Inspection ics) throws IOException, AppException {
        // Starts with action and user key when wsAction is set, then adds one nickname=value pair
        // per sendWsFields entry of the form field|table|nickname; entries with other than three
        // parts or any blank part are skipped.
        Users user;
        String queryString = "";

        user = Users.getUserByName(AppSettings.getUserName());

        if (!StringUtils.isEmpty(wsAction)) {
            queryString = "action=" + wsAction + "&idkey=" + user.getUserKey();
        }

        if (!StringUtils.isEmpty(sendWsFields)) {
            // Entries are split on "||" and, when that yields fewer than two, on commas; a single
            // entry "vin|ics|v" comes out the same either way.
            String[] fields = sendWsFields.split("\\|\\|");

            // if no || found, assume comma
            if (fields.length < 2) {
                fields = sendWsFields.split(",");
            }

            for (String field : fields) {
                String[] vals = field.split("\\|");

                if (vals.length == 3) {
                    String sField = vals[0].trim();
                    String sTable = vals[1].trim();
                    String sNickname = vals[2].trim();
                    String value;

                    if (sField.length() > 0 && sTable.length() > 0 && sNickname.length() > 0) {
                        try {
                            // Table "ics" reads a column of the inspection, "ics." plus a name
                            // passes the text after the dot to getColumnOnObjectAsString, "#" uses
                            // the field text itself as the value, and any other table goes to
                            // lookupField.
                            if (sTable.equalsIgnoreCase("ics")) {
                                value = ics.getColumnAsString(sField);
                            } else if (sTable.toLowerCase(Locale.ROOT).startsWith("ics.")) {
                                value = ics.getColumnOnObjectAsString(sField, sTable.substring(4));
                            } else if (!sTable.equalsIgnoreCase("#")) {
                                value = lookupField(sField);
                            } else {
                                value = sField;
                            }


                        } catch (Exception e) {
                            // A failing lookup sends the pair with an empty value instead of
                            // aborting the request.
                            value = "";
                        }


                        // Only the value is URL-encoded, as UTF-8; with no action and sendWsFields
                        // "vin|ics|v||ABC|#|code" this gives "v=<encoded vin>&code=ABC", the first
                        // pair getting no leading ampersand.
                        queryString += (queryString.length() > 0 ? "&" : "") + sNickname + "=" + (value == null ? "" : URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }
        }

        return queryString;

    }


    private void cancelRequest() {
        // Called from the progress dialog's cancel listener; resetProgress then re-enables the
        // buttons that contactServer disabled.
        client.cancel(requestTag);
        resetProgress();
    }

    /**
     * Relies on createButtons having filled the list; placeholder text views are not in it.
     */
    private void disableButtons() {
        for (Button button : buttons) {
            button.setEnabled(false);
        }
    }

    private void enableButtons() {
        for (Button button : buttons) {
            button.setEnabled(true);
        }
    }

    private void resetProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Buttons are re-enabled even when no dialog was showing, so every response path unlocks
        // the control.
        enableButtons();
    }

    private void initLabels() {
        // Holds exactly one entry, so the control shows a single button, or an empty placeholder
        // when the label is blank.
        List<String> res = new ArrayList<String>();
        res.add(label);
        this.labels = res;
    }


    private void contactServer() {
        Inspection inspection;
        String sUrl;

        try {
            AppSession ac = AppSession.getInstance();

            // no re-entrance
            if (ac.busy) {
                return;
            }

            // check for an available network connection
            if (!AutoCheck.isNetworkAvailable()) {
                AlertDialogs.showOkDialog(
                        "You need a network connection. Please check your network settings and try again.",
                        getContext(), null);
                return;
            }


            // When the session's inspection id finds no inspection, nothing is sent and no dialog
            // appears.
            inspection = Inspection.getInspection(ac.inspectionId);

            if (inspection != null) {
                // show progress dialog
                progressDialog = ProgressDialog.show(this.fragment.getView().getContext(), null, "Contacting server",
                        false, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelRequest();
                            }
                        });
                // The dialog is cancelable and its cancel listener calls cancelRequest, which
                // cancels by tag and restores the buttons.
                progressDialog.show();

                // Disabling the buttons keeps a second click from sending a duplicate request
                // while this one is outstanding; onSuccess and onFailure re-enable them through
                // resetProgress.
                disableButtons();

                // The service URL is followed by "?" and the query, which is empty when neither
                // wsAction nor sendWsFields yields a pair.
                sUrl = ServerUrls.buildServiceUrl(AppSettings.getServerAddress()) + "?"
                        + buildQueryString(inspection);


                client.send(sUrl, requestTag);
            }

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Maps a source name to the value to store: "#DT" in any case gives the current formatted
     * date, "#abc" gives "abc", a lone "#" gives an empty string, and any other name reads that
     * string from the JSON reply, possibly null. An empty name or null reply gives null.
     */
    private String resolveValue(JSONObject res, String fieldName) {
        String value = null;

        if (!StringUtils.isEmpty(fieldName) && res != null) {
            // embedded value?
            if (fieldName.startsWith("#")) {
                if (fieldName.equalsIgnoreCase("#DT")) {
                    value = DateUtils.formatNow();
                } else {
                    // save literal value: just remove leading '#'
                    value = fieldName.length() > 1 ? fieldName.substring(1) : "";
                }

            } else {
                value = JsonAssetLoader.optStringOrNull(res, fieldName);
            }

        }

        return value;
    }

    /**
     * Applies receiveWsFields entries of the form column|table|source: table "ics" updates an
     * inspection column, "ics." plus a name updates a column on that object, "#" is ignored, and
     * any other table sets a key in the parsed form data. Values come from resolveValue.
     */
    private void storeResponseData(JSONObject res) {
        String formData;

        // no data to save
        if (res == null) {
            return;
        }

        // save fields to ics table or to form data, but only if
        // we have fields specified.
        if (!StringUtils.isEmpty(receiveWsFields)) {
            try {
                Inspection ics;

                ics = Inspection.getInspection(AppSession.getInstance().inspectionId);

                formData = ics.getFormData();
                // The form data XML is parsed once before the loop, so every form-data key updates
                // one FormData object that is written back after the loop.
                FormData fData = new FormData(formData);

                String[] fields = receiveWsFields.split("\\|\\|");
                String sField = null;

                // if no || found, assume comma
                if (fields.length < 2) {
                    fields = receiveWsFields.split(",");
                }

                for (String field : fields) {
                    try {
                        String[] vals = field.split("\\|");

                        if (vals.length == 3) {
                            String sTable = vals[1].trim();
                            String sFieldName = vals[0].trim();

                            sField = vals[2].trim();

                            if (sFieldName.length() > 0 && sTable.length() > 0 && sField.length() > 0) {
                                if (sTable.equalsIgnoreCase("ics")) {
                                    ics.updateColumnWithValue(sFieldName, resolveValue(res, sField));

                                } else if (sTable.toLowerCase(Locale.ROOT).startsWith("ics.")) {
                                    // A bare "ics." with nothing after the dot is skipped.
                                    if (sTable.length() > 4) {
                                        ics.updateColumnOnObjectWithValue(sFieldName, sTable.substring(4), resolveValue(res, sField));
                                    }
                                } else if (!sTable.equalsIgnoreCase("#")) {
                                    fData.setValueForKey(sFieldName, resolveValue(res, sField));
                                }
                            }

                        }

                    } catch (Exception ex) {
                        // skip this field and continue with the next one
                    }
                }

                // The inspection is fetched again before the form XML is set and saved, so the
                // save runs on a freshly loaded instance rather than the one the column updates
                // went through.
                ics = Inspection.getInspection(AppSession.getInstance().inspectionId);

                ics.setFormData(fData.getXML());
                ics.Save();

            } catch (Exception ex) {
                // A failure outside a single field, such as loading the inspection, abandons the
                // form-data save and is reported.
                ErrorNotifier.showError(ex);

            }
        }
    }

    /**
     * Rebuilds the row from scratch: the label is normalised, the list reset, and each label
     * becomes an equal-width, 150-pixel-high button in one horizontal row, tagged with its index.
     */
    public void createButtons() {
        Button button;
        LinearLayout linearLayout;
        TextView emptyButton;
        int pos;
        LinearLayout.LayoutParams layoutParams;
        LinearLayout.LayoutParams layoutParams2;

        // preformatted label
        setLabel(this.labelText);

        initLabels();

        try {
            buttons = new ArrayList<Button>();
            buttonContainer.removeAllViews();

            pos = 0;
            layoutParams = new LinearLayout.LayoutParams(0, 150, 1.0f);
            layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLayout = new LinearLayout(rootView.getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonContainer.addView(linearLayout);

            for (String label : labels) {
                // A blank label keeps its slot as an empty text view of the same weight and is
                // left out of the buttons list, so it is never enabled or disabled.
                if (StringUtils.isEmpty(label)) {
                    emptyButton = new TextView(rootView.getContext());
                    emptyButton.setText("");

                    emptyButton.setLayoutParams(layoutParams);
                    linearLayout.addView(emptyButton);

                } else {
                    button = new Button(rootView.getContext());

                    if (buttonColour != null)
                        button.setBackgroundColor(ColorHelper.parseColor(buttonColour, Color.DKGRAY));

                    if (buttonTextColour != null) {
                        button.setTextColor(ColorHelper.parseColor(buttonTextColour, Color.WHITE));
                    }
                    button.setText(label);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonClicked();
                        }
                    });

                    button.setTag(pos);
                    button.setLayoutParams(layoutParams);

                    linearLayout.addView(button);
                    buttons.add(button);
                }

                pos++;
            }

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);

        }
    }

    /*
     * public methods
     */

    public void onButtonClicked() {
        // In sync mode a click hands the work to the hosting activity, which must be an
        // Inspection_main for the cast to succeed; otherwise it contacts the server directly. Both
        // paths first return early while the session is busy.
        AppSession ac;

        ac = AppSession.getInstance();
        // no re-entrance
        if (ac.busy) {
            return;
        }

        if (sync) {
            try {
                // sync requires a network connection
                if (!AutoCheck.isNetworkAvailable()) {
                    Toast.makeText(this.fragment.getView().getContext(),
                            "No network connection is available. Please check your settings and try again", Toast.LENGTH_SHORT).show();
                    return;
                }

                // sync control
                try {

                    ((Inspection_main) this.fragment.getActivity()).syncWithPermission(this);

                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);

                }
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }

            // This return keeps a sync click from also contacting the server.
            return;
        }

        contactServer();
    }

    /**
     * A null or empty label is stored as an empty string, which createButtons turns into a
     * placeholder instead of a button.
     */
    public void setLabel(String label) {
        this.label = label;

        if (StringUtils.isEmpty(this.label)) {
            this.label = "";
        }
    }

    public void applyResponse(JSONObject res) {

        // The form is saved before the direct writes and reloaded after them, even when storing
        // throws.
        listener.onSaveRequested(this);

        try {
            storeResponseData(res);

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

        listener.reloadForm(this);

    }


    /*
     * RequestListener Implementation
     */

    @Override
    public void onFailure(JsonRequester requester, int results) {
        // The result code is not inspected; every failure shows the same message after the buttons
        // are re-enabled.
        resetProgress();

        AlertDialogs.showOkDialog(
                "There was an error contacting the server.",
                this.fragment.getView().getContext() , null);
    }

    @Override
    public void onSuccess(JsonRequester requester, JSONObject res) {
        resetProgress();

        // make sure the server returned a result
        if (res == null) {
            AlertDialogs.showOkDialog("There was no result from the server.", this.fragment.getView().getContext(), null);
            return;
        }

        JSONObject result = res;

        // A non-empty value under the wsErrorMessage key stops processing: it is shown and nothing
        // is stored.
        if (!StringUtils.isEmpty(wsErrorMessage)) {
            String value = JsonAssetLoader.optStringOrNull(result, wsErrorMessage);

            if (!StringUtils.isEmpty(value)) {
                AlertDialogs.showOkDialog(
                        "Error from the server.\n\n" + value, this.fragment.getView().getContext(),null);
                return;
            }
        }

        // A non-empty value under the wsServerMessage key is shown first, and the reply is applied
        // only when the user confirms; cancelling that dialog stores nothing.
        if (!StringUtils.isEmpty(wsServerMessage)) {
            String value = JsonAssetLoader.optStringOrNull(result, wsServerMessage);

            if (!StringUtils.isEmpty(value)) {
                final JSONObject response = result;

                AlertDialogs.showOkDialog("Server message.\n\n" + value,
                        this.fragment.getView().getContext(), new AlertDialogs.ImageDialogListener() {
                            @Override
                            public void onConfirm() {
                                applyResponse(response);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                return;
            }
        }

        // With neither an error nor a message value present, the reply is stored straight away.
        applyResponse(result);
    }

}
