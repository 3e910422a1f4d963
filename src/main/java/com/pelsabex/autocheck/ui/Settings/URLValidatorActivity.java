/*
 * Collects the sync server address, asks for confirmation when a change would discard local data,
 * and checks the address by running a sync task. A leading "+" in the field marks a secure
 * connection. It is split off into AppSettings' secure flag, the rest is stored as the server URL,
 * and onCreate rebuilds the same "+"-prefixed text from those settings. The Next button runs
 * validateForm, which requests permissions and then calls submitUrl. submitUrl chooses whether to
 * return at once, validate directly, or ask first, and validateUrl saves the URL and starts
 * ValidateUrlTask. The task returns RESULT_OK to the caller only when AppSettings reports the URL
 * as validated.
 */
package com.pelsabex.autocheck.ui.Settings;

import java.util.ArrayList;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.sync.SyncResult;
import app.sync.SyncTask;

import app.base.PermissionIdleActivity;

import database.AutoCheckDatabase;

import session.AppSettings;

import app.util.StringUtils;

public class URLValidatorActivity extends PermissionIdleActivity {

    EditText urlField = null;
    LinearLayout privacyPolicyLayout = null;
    ProgressDialog progressDialog;
    /**
     * Holds the secure flag as it was when the screen opened. onBackPressed restores it because
     * submitUrl writes the flag before validation, and leaving with Back would otherwise keep the
     * new choice.
     */
    boolean savedPlusPrefix;

    private void submitUrl() {
        // Do validations
        String controlText = urlField.getText().toString();
        // The "+" is stripped only when something follows it, so a lone "+" stays as the URL text
        // and the connection is marked not secure. For example, "+host" sets secure and compares
        // "host".
        if (controlText.startsWith("+") && controlText.length()>1) {
            AppSettings.setSecureUrl(true);
            controlText = controlText.substring(1);
        } else {
            AppSettings.setSecureUrl(false);
        }
        AppSettings.setResetRequired(false);
        // When the URL is already validated and unchanged, the screen finishes without contacting
        // the server.
        if (AppSettings.isUrlValidated() && AppSettings.getServerUrl().equals(controlText)) {
            returnResult();
        } else if (AppSettings.getServerUrl().equals(controlText)) {
            // if the server name hasn't changed, no need to confirm
            validateUrl("noclear");
        } else {
            // A different address prompts with the database warning. OK passes "ok", the only
            // value that deletes the database; Cancel and dismissing both still validate the new
            // URL but keep the data.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.clear_database_warning_change_url)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // Ok
                            validateUrl("ok");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            validateUrl("cancel");
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            validateUrl("");
                        }
                    })
                    .create().show();
        }
    }

    /**
     * The "RESULT" extra is always 0; callers learn of success from RESULT_OK.
     */
    private void returnResult() {
        Intent resultData = new Intent();
        resultData.putExtra("RESULT", 0);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onBackPressed() {
        AppSettings.setSecureUrl(savedPlusPrefix);
        finish();
    }

    /**
     * Re-reads the field instead of taking the text from submitUrl, so it strips the "+" the same
     * way. The argument only decides whether the database is deleted. The task runs with the
     * single parameter "ValidateUrl" passed to SyncTask.
     */
    private void validateUrl(String skipConfirmation) {
        String controlText = urlField.getText().toString();
        if (controlText.startsWith("+") && controlText.length()>1) {
            controlText = controlText.substring(1);
        }
        AppSettings.setServerUrl(controlText);
        AppSettings.setResetRequired(false);
        if (skipConfirmation.equals("ok")) {
            AppSettings.setResetRequired(false);
            // Deletion happens only on the confirmed path, and only after the new URL has been
            // stored.
            AutoCheckDatabase.deleteAndReopen();
        }
        ValidateUrlTask task = new ValidateUrlTask();
        String [] params =  {"ValidateUrl"};
        task.execute(params);
    }

    private void openPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/app-privacy-policy"));
        startActivity(browserIntent);
    }

    private void showStoragePermissionRequired() {
        AlertDialogs.showOkDialog("We require permission to access External Storage to store and retrieve images and photographs. We cannot connect to the server without these permissions.",
                this, null);
    }

    /**
     * Only a non-empty field goes further. Submission then waits on the permission result; a
     * denial shows the storage message instead of submitting.
     */
    private void validateForm() {
        String url = urlField.getText().toString();
        if (url==null || url.isEmpty()) {
            Toast.makeText(this, getText(R.string.urlvalidation_incomplete_form), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> permissions = buildPermissionList(null);
        requestPermissionsFromList(permissions, 1, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(int requestCode) {
                submitUrl();
            }

            @Override
            public void onPermissionsDenied(int requestCode) {
                showStoragePermissionRequired();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urlvalidator);

        savedPlusPrefix = AppSettings.isSecureUrl();
        urlField = (EditText) findViewById(R.id.urlvalidation_txtSyncUrl);
        Button nextButton = (Button) findViewById(R.id.urlvalidator_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });
        privacyPolicyLayout = (LinearLayout) findViewById(R.id.urlvalidation_linearlayout_viewprivacypolicy);
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        // Pre-fills the field with the stored URL, prefixed with "+" when the secure flag is set,
        // so the text passes back through submitUrl unchanged.
        if (!StringUtils.isEmpty(AppSettings.getServerUrl())) {
            String text = String.format("%s%s",
                    AppSettings.isSecureUrl() ? "+" : "",
                    AppSettings.getServerUrl());
            urlField.setText(text);
        }
    }


    /**
     * Id 0 is the only dialog handled. It is created by showDialog(0) in ValidateUrlTask and kept
     * in progressDialog so that progress updates can change its text. It cannot be cancelled, so
     * the user waits until the task ends.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                if (progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Starting Sync");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_urlvalidator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class ValidateUrlTask extends SyncTask {
        @Override
        protected void onPreExecute() {
            // Idle timing is suspended for the whole task and resumed, with a fresh activity mark,
            // in onPostExecute.
            cancelIdleLock();
            super.onPreExecute();
            showDialog(0);
        }

        @Override
        protected void onProgressUpdate(SyncResult... values) {
            super.onProgressUpdate(values);
            SyncResult syncResult = values[0];
            // Shows the sync step's text and detail on two lines. The null check covers updates
            // that arrive when no dialog is held.
            String message = String.format("%s\n%s", syncResult.text, syncResult.detail);
            if (progressDialog!=null) {
                progressDialog.setMessage(message);
                progressDialog.setProgress(syncResult.progressPercent);
            }
        }

        @Override
        protected void onPostExecute(SyncResult syncResult) {
            super.onPostExecute(syncResult);
            dismissDialog(0);
            startIdleLock();
            onUserActivity();
            // An error shows the server's message and leaves the screen open for another try. A
            // run without an error that still leaves the URL unvalidated is reported as failed
            // authentication.
            if (syncResult.error) {
                Toast.makeText(getApplicationContext(), syncResult.errorMessage, Toast.LENGTH_LONG).show();
            } else if (AppSettings.isUrlValidated()) {
                returnResult();
                progressDialog = null;
            } else {
                Toast.makeText(getApplicationContext(), "Authentication failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
