/*
 * Lets the user change their password on the server. The submit button first requests permissions,
 * then validates the three fields locally, then runs PasswordChangeTask in the background. The
 * stored password in AppSettings is swapped along the way: the typed old password while the
 * request runs, the previous value back on failure, and the new password once the user confirms
 * success, after which the caller gets RESULT_OK. On its first resume the screen checks for a
 * network and closes if there is none.
 */
package com.pelsabex.autocheck.ui.Settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import java.util.ArrayList;

import app.util.StringUtils;

import app.base.PermissionIdleActivity;
import app.sync.SyncResult;
import app.sync.SyncTask;
import session.AppSession;
import session.AppSettings;

public class ChangePasswordActivity extends PermissionIdleActivity {

    EditText oldPasswordField = null, newPasswordField = null,
            confirmPasswordField = null;
    Button submitButton = null;
    ProgressDialog progressDialog;
    /**
     * launchMessage is null when the "launchMessage" extra is absent or empty. firstResume makes
     * the network check in onResume run only once per instance.
     */
    String launchMessage = null;
    boolean firstResume = true;

    private void showPermissionRequired() {
        AlertDialogs.showOkDialog("We require permission to access External Storage to store and " +
                "retrieve images and photographs. We cannot connect to the server to change " +
                "password without these permissions.", this, null);
    }

    private void showMessage(String message) {
        AlertDialogs.showOkDialog(message, this, null);
    }

    private void showErrorAndExit(String message) {
        AlertDialogs.showOkDialog(message, this, new AlertDialogs.ImageDialogListener() {
            @Override
            public void onConfirm() {
                ChangePasswordActivity.this.finish();
            }

            @Override
            public void onCancel() {
                ChangePasswordActivity.this.finish();
            }
        });
    }


    /**
     * Network and field problems set a string id that is shown once at the end. Only when every
     * check passes does the change go to the server.
     */
    private void submitPasswordChange() {

        int messageid = 0;

        if (!AutoCheck.isNetworkAvailable()) {
            messageid = R.string.changepassword_no_network_message;
        } else {
            String oldPassword = oldPasswordField.getText().toString();
            String newPassword = newPasswordField.getText().toString();
            String confirmedPassword = confirmPasswordField.getText().toString();

            if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(confirmedPassword)) {
                messageid = R.string.changepassword_must_provide_old_and_new_passwords;
            } else if (StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(confirmedPassword) || !newPassword.equals(confirmedPassword)) {
                messageid = R.string.changepassword_new_passwords_mustmatch_message;
            } else {
                if (!changePasswordOnServer(newPassword, oldPassword))
                    AlertDialogs.showOkDialog("Unable to change password on the server please try again", this, null);
            }

        }
        if (messageid != 0) {
            AlertDialogs.showOkDialog(getString(messageid), this, null);
        }
    }

    private String previousPassword;

    /**
     * Returns true as soon as the task is started; the server's answer is handled later in
     * PasswordChangeTask.onPostExecute. previousPassword is a field so that callback can restore
     * it.
     */
    private boolean changePasswordOnServer(String newPassword, String oldPassword) {

        // The typed old password is sent as the stored one; a failure puts the previous one back,
        // and success replaces it with the new one when the user confirms the success dialog.
        previousPassword = AppSettings.getPassword();
        AppSettings.setPassword(oldPassword);
        // The first element names the sync operation. A null new password is sent as an empty
        // string.
        String[] params = {"ChangePassword", newPassword == null ? "" : newPassword};
        ChangePasswordActivity.PasswordChangeTask task = new ChangePasswordActivity.PasswordChangeTask();
        task.execute(params);

        return true;
    }

    private void showFailure(String msg) {
        AlertDialogs.showOkDialog(msg, this, null);
    }

    /**
     * The new password is stored only on confirm. Cancelling the dialog leaves the typed old
     * password stored and the screen open.
     */
    private void showSuccess() {

        AlertDialogs.showOkDialog(getString(R.string.changepassword_success_message), this, new AlertDialogs.ImageDialogListener() {
            @Override
            public void onConfirm() {
                AppSettings.setPassword(newPasswordField.getText().toString());
                AppSession.getInstance().passwordChangeRequired = false;
                returnResult();
            }

            @Override
            public void onCancel() {
            }
        });

    }

    private void returnResult() {

        Intent data = new Intent();
        data.putExtra("RESULT", 0);
        setResult(RESULT_OK, data);

        finish();
    }

    public void checkPermissionThenSubmit() {
        PermissionCallback permissionCallback = new PermissionCallback() {

            @Override
            public void onPermissionsGranted(int requestCode) {
                submitPasswordChange();
            }

            @Override
            public void onPermissionsDenied(int requestCode) {
                showPermissionRequired();
            }
        };

        // Request code 1 is passed back to the callback, which does not use it.
        ArrayList<String> permissionList = buildPermissionList(null);
        int requestCode = 1;
        requestPermissionsFromList(permissionList, requestCode, permissionCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String launchIntentMessage = getIntent().getStringExtra("launchMessage");
        launchMessage = StringUtils.isEmpty(launchIntentMessage) ? null : launchIntentMessage;

        setContentView(R.layout.activity_change_password);
        oldPasswordField = findViewById(R.id.changepassword_oldpassword);
        newPasswordField = findViewById(R.id.changepassword_newpassword);
        confirmPasswordField = findViewById(R.id.changepassword_confirmpassword);
        submitButton = findViewById(R.id.changepassword_button);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkPermissionThenSubmit();
            }
        });


    }


    /**
     * Id 0 is the progress dialog that PasswordChangeTask opens with showDialog(0). It cannot be
     * cancelled, so it stays up until onPostExecute dismisses it. Any other id gets no dialog.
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
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        if (firstResume) {
            firstResume = false;
            // The 1 ms post runs the check after onResume has returned rather than inside it.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!AutoCheck.isNetworkAvailable()) {
                        showErrorAndExit("You must change your password but you need a network connection. Please check your network settings and try again.");
                    } else {
                        if (launchMessage != null) {
                            showMessage(launchMessage);
                        }
                    }
                }
            }, 1);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        hideKeyboardForFocus();
    }

    /**
     * The idle lock is cancelled while the request runs. Afterwards it is restarted and
     * onUserActivity is called, so idle time counts from the end of the task.
     */
    private class PasswordChangeTask extends SyncTask {

        @Override
        protected void onPreExecute() {
            cancelIdleLock();
            super.onPreExecute();
            showDialog(0);
        }

        @Override
        protected void onProgressUpdate(SyncResult... values) {
            super.onProgressUpdate(values);
            SyncResult progress = values[0];
            // Only the first progress value is shown, with its text and detail on two lines.
            progressDialog.setMessage(String.format("%s\n%s", progress.text, progress.detail));
            progressDialog.setProgress(progress.progressPercent);
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            super.onPostExecute(result);
            dismissDialog(0);
            startIdleLock();
            onUserActivity();

            // A logout during the request takes precedence: the screen closes without changing the
            // stored password.
            if (AppSession.getInstance().loggedOut) {
                finish();
            } else if (result.error) {
                // Restores the password that was stored before changePasswordOnServer replaced it
                // with the typed old one.
                AppSettings.setPassword(previousPassword);
                showFailure(result.errorMessage);
            } else {
                showSuccess();
                progressDialog = null;
            }
        }

    }
}
