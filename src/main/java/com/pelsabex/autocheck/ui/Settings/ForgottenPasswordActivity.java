/*
 * Asks the server to reset a forgotten password from a user name, an email and, when company codes
 * are enabled, a company id. The reset button shows a cancellable progress dialog and sends a GET
 * request through JsonRequester, and this activity receives the answer as its RequestListener.
 * Success, server failure and cancel all end in dismissAndFinish, which closes the screen with
 * RESULT_OK.
 */
package com.pelsabex.autocheck.ui.Settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.base.PermissionIdleActivity;
import app.sync.JsonRequester;
import app.sync.ServerUrls;
import session.AppSettings;

public class ForgottenPasswordActivity extends PermissionIdleActivity implements JsonRequester.RequestListener {

    EditText userNameField = null, companyIdField = null, emailField = null;
    LinearLayout companyLayout = null;
    Button resetButton = null;
    JsonRequester serverRequest;
    /**
     * Both send and cancel use this tag, so cancelRequest aborts only this request.
     */
    String requestTag = "checkRedVal";
    ProgressDialog progressDialog = null;

    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("RESULT", 0);
        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Works whether or not the progress dialog is still open. It re-enables the button, then
     * finishes, so the caller receives the same RESULT_OK for every outcome.
     */
    private void dismissAndFinish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        resetButton.setEnabled(true);
        finishWithResult();
    }

    // Escapes a value for use as a URL query parameter
    private static String encodeParam(String value) {
        // UTF-8 is a charset every Java platform must support, so the raw-value fallback is not
        // expected to run. For example, "a b&c" becomes "a+b%26c".
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void sendResetRequest() {
        // The dialog can be cancelled by the user, and cancelling it aborts the request and closes
        // the screen.
        progressDialog = ProgressDialog.show(this, null, "Checking with server", false, true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequest();
            }
        });
        progressDialog.show();
        resetButton.setEnabled(false);
        // When company codes are off the field is hidden, and an empty companyid is sent.
        String companyId = AppSettings.usesCompanyCode() ? companyIdField.getText().toString() : "";
        String userName = userNameField.getText().toString();
        String email = emailField.getText().toString();
        String URL = ServerUrls.buildServiceUrl(AppSettings.getServerAddress()) + "?action=resetpassword" + "&companyid=" + encodeParam(companyId)
                + "&username=" + encodeParam(userName) + "&email=" + encodeParam(email);
        serverRequest.send(URL, requestTag);
    }

    private void cancelRequest() {
        serverRequest.cancel(requestTag);
        dismissAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverRequest = new JsonRequester(this, this);
        setContentView(R.layout.activity_forgotten_password);
        userNameField = findViewById(R.id.forgottenpassword_txtUserName);
        companyIdField = findViewById(R.id.forgottenpassword_txtCompanyId);
        companyLayout = findViewById(R.id.forgottenpassword_linearlayout_company);
        emailField = findViewById(R.id.forgottenpassword_txtEmailAddress);
        if (!AppSettings.usesCompanyCode()) {
            companyLayout.setVisibility(View.GONE);
        }
        resetButton = findViewById(R.id.forgottenpassword_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetRequest();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideKeyboardForFocus();
    }

    @Override
    public void onFailure(JsonRequester checkResponse, int statusCode) {
        AlertDialogs.showOkDialog("There was an error contacting the server.", this, new AlertDialogs.ImageDialogListener() {
            @Override
            public void onConfirm() {
                dismissAndFinish();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onSuccess(JsonRequester checkResponse, JSONObject json) {
        AlertDialogs.showOkDialog(getString(R.string.forgottenpassword_success_message), this, new AlertDialogs.ImageDialogListener() {
            @Override
            public void onConfirm() {
                dismissAndFinish();
            }

            @Override
            public void onCancel() {
            }
        });
    }

}
