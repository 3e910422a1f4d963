/*
 * Lets the user enter a vehicle registration, optionally check it against the server, and return
 * it to the caller. The caller can pass a config string of server fields to show. startServerCheck
 * sends the plate, and onSuccess stores the JSON reply along with the plate it was sent for.
 * refreshList then fills one row per configured field from that reply and keeps each value in the
 * field's message. Finishing puts the rego in the result Intent, plus "SRV"-prefixed extras from
 * those messages when the result belongs to the rego being returned.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.regoserverlinked;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.base.PermissionIdleActivity;
import app.sync.JsonRequester;
import app.sync.ServerUrls;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.RealButtonsListItem;
import app.list.TextListItem;
import dialogs.DialogOptions;
import dialogs.JsonAssetLoader;
import session.AppSettings;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class EditRegoWithServerCheckActivity extends PermissionIdleActivity implements JsonRequester.RequestListener, ListItem.ItemActionListener {

    EditText regoEditText;
    Button regOnlyButton, checkButton;

    /**
     * Raw config string from the "AuxWebServiceFields" extra; webServiceFields is parsed from it
     * in onCreate.
     */
    String auxWebServiceFields = "";

    /**
     * Tag that ties the in-flight check to requester, so cancelCheck can cancel it by the same
     * tag.
     */
    String requestTag = "checkRego";
    ProgressDialog progressDialog = null;
    /**
     * Last successful server reply. It is only replaced on success, so a later failed check leaves
     * the earlier result and its rows in place.
     */
    JSONObject serverResult = null;
    /**
     * Plate as sent in the latest request, copied into serverResultRego only when that request
     * succeeds.
     */
    String checkedRego = null;
    String serverResultRego = null;
    ArrayList<DialogOptions> webServiceFields = null;

    /**
     * Runs when the progress dialog is cancelled: drops the pending request and restores the UI.
     */
    private void cancelCheck() {
        requester.cancel(requestTag);
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Re-enables the button disabled while a check is running; this happens on success,
        // failure and cancel.
        checkButton.setEnabled(true);
    }



    // Entries are comma separated, each in the form variable|type|reference|label
    public static ArrayList<DialogOptions> parseAuxFields(String auxWebServiceFields)  {
        // Returns an empty list on empty input, so callers never get null. Each entry maps to
        // DialogOptions: positiveText is the JSON key read from the reply, negativeText is the
        // result-extra suffix, title is the row label, and iconRes is 0 for type "ics" and 1 for
        // any other type. Example: "make|ics|VM|Make" gives key "make", iconRes 0, suffix "VM",
        // label "Make".
        ArrayList<DialogOptions> result = new ArrayList<DialogOptions>();
        if (StringUtils.isEmpty(auxWebServiceFields)) {
            return result;
        }
        result = new ArrayList<DialogOptions>();
        String[] temp;
        temp = auxWebServiceFields.split(",");
        for (String field : temp) {
            String[] parts = field.split("\\|");
            // Entries that do not split into exactly four parts are skipped silently. Variable,
            // type and reference must be non-blank, but the label may be empty.
            if (parts.length == 4) {
                String variable = parts[0].trim();
                String type = parts[1].trim();
                String reference = parts[2].trim();
                String label = parts[3].trim();
                if (variable.length() <= 0 || type.length() <= 0 || reference.length() <= 0) {
                    continue;
                }
                DialogOptions entry = new DialogOptions();
                entry.positiveText = variable;
                entry.iconRes = type.equalsIgnoreCase("ics") ? 0 : 1;
                entry.negativeText = reference;
                entry.title = label;
                result.add(entry);
            }
        }
        return result;
    }

    private void startServerCheck() {
        hideKeyboard(listView);
        // Strips all whitespace and writes it back, so the field shows exactly the plate that is
        // sent; "ABC 123" becomes "ABC123".
        String rego = regoEditText.getText().toString().replaceAll("\\s+", "");
        regoEditText.setText(rego);
        if (StringUtils.isEmpty(rego)) {
            return;
        }
        // The dialog is cancelable and its cancel listener calls cancelCheck, so dismissing it
        // also aborts the request.
        progressDialog = ProgressDialog.show(this, null, "Checking with server", false,
                true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCheck();
            }
        });
        progressDialog.show();
        checkButton.setEnabled(false);
        final int TIMEOUT = 60000;

        // Builds the query from the configured server URL with a fixed action and region, and
        // URI-encodes the plate and the stored user name.
        String url = ServerUrls.buildServiceUrl(AppSettings.getServerUrl())+
                "?action=regocheck&region=qld&plate="+ Uri.encode(rego)+"&username="+ Uri.encode(AppSettings.getUserName());
        // Recorded at send time, so editing the field while waiting does not change which plate
        // the reply is attributed to.
        checkedRego = rego;
        requester.sendWithTimeout(url, requestTag, TIMEOUT);
    }

    public void finishRegoOnly() {
        // Takes the field text as is, without stripping whitespace, and passes null fields, so no
        // server extras are added.
        String rego = regoEditText.getText().toString();
        Intent result = new Intent();
        putResultExtras(rego, null, result);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void putResultExtras(String rego, ArrayList<DialogOptions> webServiceFields, Intent result) {
        // An empty rego is returned as an explicit null "Rego" extra, and server fields are then
        // skipped.
        if (StringUtils.isEmpty(rego)) {
            result.putExtra("Rego", (String) null);
            return;
        }
        result.putExtra("Rego", rego);
        // Server extras need a field list passed in, a stored reply and parsed config. Each value
        // is the message that refreshList read from the reply, so the list must have been
        // refreshed after the reply arrived.
        if (webServiceFields != null && serverResult != null && this.webServiceFields != null) {
            for (DialogOptions entry : webServiceFields) {
                if (!StringUtils.isEmpty(entry.negativeText)) {
                    result.putExtra("SRV"+entry.negativeText, entry.message);
                }
            }
        }
    }

    /**
     * Same as finishRegoOnly, but includes the server fields when a successful result is held for
     * the same rego.
     */
    private void finishWithRego() {
        String rego = regoEditText.getText().toString();
        Intent result = new Intent();
        // Server fields are attached only if the current text equals the plate of the stored
        // successful reply, so editing the rego after a check drops them.
        putResultExtras(rego, rego.equals(serverResultRego) ? webServiceFields : null, result);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Extras are set only when non-empty, so onCreate reads null for values that were left out.
     */
    public static Intent createIntent(String rego, String auxWebServiceFields, Context context) {
        Intent intent = new Intent(context, EditRegoWithServerCheckActivity.class);
        if (!StringUtils.isEmpty(rego)) {
            intent.putExtra("Rego", rego);
        }
        if (!StringUtils.isEmpty(auxWebServiceFields)) {
            intent.putExtra("AuxWebServiceFields", auxWebServiceFields);
        }
        return intent;
    }

    ListView listView;
    List<ListItem> items = new ArrayList<ListItem>();
    ListItemAdapter adapter;
    JsonRequester requester;

    /**
     * Rebuilds the rows from scratch: one row per configured field, then an Accept button row, and
     * nothing at all until there is both a reply and a non-empty field list.
     */
    private void refreshList() {
        try {
            items.clear();
            if (serverResult != null && webServiceFields != null && webServiceFields.size() > 0) {
                for (DialogOptions field : webServiceFields) {
                    String value = JsonAssetLoader.optStringOrNull(serverResult, field.positiveText);
                    // Keeps the value on the shared DialogOptions, which is where putResultExtras
                    // reads it when finishing.
                    field.message = value;
                    TextListItem item = new TextListItem(field.title, value, null, 65);
                    items.add(item);
                }
                // This item reports its actions through onItemAction, which finishes with the
                // rego, so pressing Accept ends the activity.
                RealButtonsListItem buttons = new RealButtonsListItem(Arrays.asList("", "Accept"), null, this);
                items.add(buttons);
            }
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        // The rego-only button is hidden once a reply and field config are both present, which
        // leaves Accept or the done menu item to finish.
        regOnlyButton.setVisibility(serverResult == null || webServiceFields == null ?
                View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout, so the listener callbacks have a requester to come from once
        // the check button is wired.
        requester = new JsonRequester(this, this);
        setContentView(R.layout.activity_rego_server_check);
        try {
            Intent intent = getIntent();
            String rego = intent.getStringExtra("Rego");
            auxWebServiceFields = intent.getStringExtra("AuxWebServiceFields");
            if (webServiceFields == null && !StringUtils.isEmpty(auxWebServiceFields)) {
                webServiceFields = parseAuxFields(auxWebServiceFields);
            }
            regoEditText = (EditText) findViewById(R.id.rego_server_search);
            if (!StringUtils.isEmpty(rego)) {
                regoEditText.setText(rego);
            }
            checkButton = (Button) findViewById(R.id.regoserver_check_button);
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startServerCheck();
                }
            });
            regOnlyButton = (Button) findViewById(R.id.regoserver_reg_only_button);
            regOnlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishRegoOnly();
                }
            });
            listView = (ListView) findViewById(R.id.regoserver_list_view);
            adapter = new ListItemAdapter(this, items);
            listView.setAdapter(adapter);
            // The first call shows an empty list and a visible rego-only button, because no reply
            // exists yet.
            refreshList();
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rego_server_check, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.rego_server_done_button) {
            finishWithRego();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFailure(JsonRequester sender, int responseCode) {
        // The response code is ignored; every failure shows the same generic message.
        dismissProgress();
        AlertDialogs.showOkDialog("There was an error contacting the server.", this, null);
    }

    @Override
    public void onSuccess(JsonRequester sender, JSONObject result) {
        dismissProgress();
        // On a null reply or an unsuccessful reply, confirming the dialog just redraws the list
        // from the stored state; nothing new is stored.
        if (result == null) {
            AlertDialogs.showOkDialog("There was no result from the server.",
                    this, new AlertDialogs.ImageDialogListener() {
                @Override
                public void onConfirm() {
                    refreshList();
                }

                @Override
                public void onCancel() {

                }
            });
            return;
        }
        // A missing "isSuccess" key counts as failure.
        boolean success = result.optBoolean("isSuccess", false);
        if (!success) {
            String errorMessage = JsonAssetLoader.optStringOrNull(result, "errorMessage");
            if (StringUtils.isEmpty(errorMessage)) {
                AlertDialogs.showOkDialog("There was an error from the server.",
                       this, new AlertDialogs.ImageDialogListener() {
                        @Override
                        public void onConfirm() {
                            refreshList();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
            } else {
                AlertDialogs.showOkDialog("Error\n\n"+errorMessage,
                        this, new AlertDialogs.ImageDialogListener() {
                    @Override
                    public void onConfirm() {
                        refreshList();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            return;
        }
        serverResult = result;
        // The reply and its plate are stored together, so finishWithRego can tell whether the
        // reply still matches the field.
        serverResultRego = checkedRego;
        refreshList();
    }

    @Override
    public void onItemAction(int positionInList, ListItem item) {
        // Any action from the button row finishes; the position and item are not examined.
        finishWithRego();
    }
}
