/*
 * Login screen that authenticates with either a user name and password or single sign-on, then
 * returns RESULT_OK to its caller. onCreate wires the buttons and lays out the form through
 * updateLoginControls. If no server has been validated, it opens URLValidatorActivity first, and
 * onActivityResult keeps reopening that screen until AppSettings reports the URL as validated.
 * Password login runs onNextClicked, then permissions, then validateInputs, then attemptLogin,
 * which stores the credentials in AppSettings and runs ValidateUserTask. SSO login runs
 * startSsoLogin, then permissions, then contactServer; the token that comes back through
 * onActivityResult is stored before the same task runs. The task's result decides whether the
 * screen closes.
 */
package com.pelsabex.autocheck.ui.Settings;

import java.util.ArrayList;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import app.sync.SyncResult;
import app.sync.SyncTask;
import app.sync.SsoAuthenticator;

import app.util.StringUtils;

import app.base.PermissionIdleActivity;

import session.AppSession;
import session.AppSettings;

public class UserValidationActivity extends PermissionIdleActivity {

    LinearLayout loginControlsLayout = null;
    LinearLayout companyLayout = null;
    LinearLayout changeServerLayout = null;
    Button ssoLoginButton = null;
    EditText userNameField = null;
    EditText companyIdField = null;
    EditText passwordField = null;
    TextView serverNameView = null;
    ImageView logoView = null;
    /**
     * Created by onCreateDialog(0) when ValidateUserTask starts, and cleared when it finishes.
     */
    ProgressDialog progressDialog;
    /**
     * Kept between contactServer and onActivityResult so that the authorization response is
     * handled by the same instance that started the flow.
     */
    SsoAuthenticator ssoClient = null;
    /**
     * Optional message from the launching intent. An empty message is turned into null so that
     * onStart shows no dialog.
     */
    String launchMessage;

    /**
     * The user name is trimmed but the password is not, and if either is empty the method stops
     * with a toast. The company field is not required here; attemptLogin decides whether to use
     * it.
     */
    private void validateInputs() {

        // Do validations
        String userName = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String companyId = companyIdField.getText().toString();
        if (userName==null || userName.isEmpty() || password==null || password.isEmpty()) {
            Toast.makeText(this, getText(R.string.uservalidation_incomplete_form), Toast.LENGTH_SHORT).show();
        } else {
            attemptLogin();
        }
    }

    private void returnResult() {
        Intent resultData = new Intent();
        resultData.putExtra("RESULT", 0);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Back does nothing here; returnResult is the only place this screen finishes.
     */
    @Override
    public void onBackPressed() {
        // Disable Back button.
    }

    private void attemptLogin() {

        // Store values at the time of the login attempt.
        String controlText = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String companyId = companyIdField.getText().toString();

        // Clears any SSO token left from an earlier sign-on before the password attempt.
        AppSettings.setSsoCode("");

        // When company codes are in use and a company is given, the stored user name is the
        // company id joined in front of the name; company "AB" and user "jo" store "ABjo".
        // Otherwise the company id is cleared to null.
        if (AppSettings.usesCompanyCode() && !StringUtils.isEmpty(companyId)) {
            AppSettings.setCompanyId(companyId);
            controlText = companyId + controlText;
        } else {
            AppSettings.setCompanyId(null);
        }

        AppSettings.setUserName(controlText);
        AppSettings.setPassword(password);
        AppSettings.setResetRequired(false);
        ValidateUserTask task = new ValidateUserTask();
        String[] params = {"ValidateUser"};
        task.execute(params);
    }

    /**
     * Started for a result with code 8950, which onActivityResult does not handle, so nothing
     * follows when it returns.
     */
    private void openForgottenPassword() {
        Intent i = new Intent(this, ForgottenPasswordActivity.class);
        UserValidationActivity.this.startActivityForResult(i, 8950);
    }

    /**
     * Request code 8971 is the one onActivityResult watches in order to reopen this screen until
     * the URL validates.
     */
    private void openServerSettings() {
        Intent i = new Intent(this, URLValidatorActivity.class);
        UserValidationActivity.this.startActivityForResult(i, 8971);
    }

    /**
     * Single sign-on waits on the same permission request as password login; only a grant goes on
     * to contact the server.
     */
    private void startSsoLogin() {
        ArrayList<String> permissions = buildPermissionList(null);
        requestPermissionsFromList(permissions, 1, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(int requestCode) {
                contactServer();
            }

            @Override
            public void onPermissionsDenied(int requestCode) {
                showLoginPermissionRequired();
            }
        });
    }

    private void showLoginPermissionRequired() {
        AlertDialogs.showOkDialog("We require permission to access External Storage to store and retrieve images and photographs. We cannot log in without these permissions.",
                this, null);
    }
    private void showServerPermissionRequired() {
        AlertDialogs.showOkDialog("We require permission to access External Storage to store and retrieve images and photographs. We cannot log in to the server without these permissions.",
                this, null);
    }

    private void updateLoginControls() {
        // Decide what to show. if AppSettings.isSsoEnabled() then if AppSettings.isLoginFieldsEnabled() then
        // show loginControlsLayout. Show ssoLoginButton. If no sso enabled then show loginControlsLayout and hide sso button

        if (AppSettings.isSsoEnabled()) {
            if (AppSettings.isLoginFieldsEnabled()) {
                loginControlsLayout.setVisibility(View.VISIBLE);
            } else {
                loginControlsLayout.setVisibility(View.GONE);
            }
            ssoLoginButton.setVisibility(View.VISIBLE);
        } else {
            loginControlsLayout.setVisibility(View.VISIBLE);
            ssoLoginButton.setVisibility(View.GONE);
        }
        // Runs at start, after a server change and after a failed sign-on, so each run also
        // reloads the stored user name into the field.
        userNameField.setText(AppSettings.getUserName());
        if (!AppSettings.usesCompanyCode()) {
            companyLayout.setVisibility(View.GONE);
            userNameField.setText(AppSettings.getUserName());
        } else {
            companyLayout.setVisibility(View.VISIBLE);
            String company = AppSettings.getCompanyId();
            companyIdField.setText(company);
            // A stored name that does not start with the company id is shown whole; with company
            // "AB", "ABjo" shows as "jo", but "XYjo" stays "XYjo".
            if (!StringUtils.isEmpty(AppSettings.getUserName())) {
                String userAndCompany = AppSettings.getUserName();
                String userOnly = userAndCompany;
                if (company!=null) {
                    // Removes the company id prefix from the saved user name to undo the join made
                    // in attemptLogin, so the field shows only the typed name.
                    if (userAndCompany.startsWith(company))
                        userOnly = userAndCompany.substring(company.length());
                }
                userNameField.setText(userOnly);
            }
        }
        updateServerName();
        // hideKeyboardForFocus also runs from onStart.
        hideKeyboardForFocus();
    }

    /**
     * Leaves the label blank when no URL is stored. It is refreshed again from onPostExecute after
     * each validation run.
     */
    private void updateServerName() {
        if (!StringUtils.isEmpty(AppSettings.getServerUrl())) {
            serverNameView.setText(AppSettings.getServerUrl());
        } else {
            serverNameView.setText("");
        }
    }

    /**
     * Request code 1 is used for both login paths. A grant goes on to the input checks, and a
     * denial shows a message.
     */
    private void onNextClicked() {
        ArrayList<String> permissions = buildPermissionList(null);
        requestPermissionsFromList(permissions, 1, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(int requestCode) {
                validateInputs();
            }

            @Override
            public void onPermissionsDenied(int requestCode) {
                showServerPermissionRequired();
            }
        });
    }

    /**
     * Checks connectivity before building the authenticator from the stored SSO config. If
     * startAuthorization returns false, the flow never started and the user gets a toast.
     * onActivityResult handles the authorization response under request code 8944.
     */
    private void contactServer() {
        if (!AutoCheck.isNetworkAvailable()) {
            Toast.makeText(this, "You need a network connection. Please check your network settings and try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        ssoClient = new SsoAuthenticator(AppSettings.getSsoConfig());
        boolean started = ssoClient.startAuthorization(this);
        if (!started) {
            Toast.makeText(this, "Possible config error, unable to contact server", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The server settings screen keeps reopening until isUrlValidated holds. After that, the form
        // is refreshed with the current server and user values.
        if (requestCode == 8971) {
            if (!AppSettings.isUrlValidated()) {
                openServerSettings();
            } else {
                updateLoginControls();
            }
        } else if (requestCode == 8944 && resultCode == Activity.RESULT_OK) {
            // The response and the exception are both read from the same intent and passed
            // together. The callback either reports a failed login, which restores the form, or
            // delivers a token. The token is saved as the SSO code and validated with
            // ValidateUserTask, just like a password login. Only RESULT_OK results are handled;
            // any other result leaves the form as it is.
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            final Activity activity = this;
            ssoClient.handleAuthorizationResponse(resp, ex, new SsoAuthenticator.LoginCallback() {
                @Override
                public void onLoginResult(SsoAuthenticator.LoginResult loginResult) {
                    Toast.makeText(activity, "Login Failed\nUnable to connect to the server, or some error occured.", Toast.LENGTH_SHORT).show();
                    updateLoginControls();
                }
                @Override
                public void onTokenReceived(String token) {
                    AppSettings.setSsoCode(token);
                    AppSettings.setResetRequired(false);
                    ValidateUserTask task = new ValidateUserTask();
                    String[] params = {"ValidateUser"};
                    task.execute(params);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launchMessage = getIntent().getStringExtra("launchMessage");
        if (StringUtils.isEmpty(launchMessage)) {
            launchMessage = null;
        }

        setContentView(R.layout.activity_user_validation);

        // Loads the native sqlcipher library each time this screen is created.
        System.loadLibrary("sqlcipher");

        Button nextButton = (Button) findViewById(R.id.uservalidator_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        loginControlsLayout = (LinearLayout) findViewById(R.id.uservalidation_linearlayout_logincontrols);
        userNameField = (EditText) findViewById(R.id.uservalidation_txtUserName);
        companyLayout = (LinearLayout) findViewById(R.id.uservalidation_linearlayout_company);
        ssoLoginButton = (Button) findViewById(R.id.uservalidator_ssologin_button);
        ssoLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSsoLogin();
            }
        });
        companyIdField = (EditText) findViewById(R.id.uservalidation_txtCompanyId);
        logoView = (ImageView) findViewById(R.id.uservalidation_imageView3);
        passwordField = (EditText) findViewById(R.id.uservalidation_txtPassword);
        serverNameView = (TextView) findViewById(R.id.uservalidation_txtServerName);
        changeServerLayout = (LinearLayout) findViewById(R.id.uservalidation_linearlayout_changeserver);
        changeServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServerSettings();
            }
        });

        Button forgotPasswordButton = (Button) findViewById(R.id.uservalidator_forgot_password_button);
        // The forgotten-password button appears, and gets a click listener, only when the
        // "AllowForgotPwd" system setting is true; by default it is hidden.
        boolean isAllowForgotPwd = SystemSettingsStore.getBooleanSetting("AllowForgotPwd", false);

        if (isAllowForgotPwd) {
            forgotPasswordButton.setVisibility(View.VISIBLE);
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openForgottenPassword();
                }
            });
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }

        // The form is laid out first, then the server screen opens on top if there is no validated
        // URL; its result brings control back to onActivityResult.
        updateLoginControls();
        if (!AppSettings.isUrlValidated()) {
            openServerSettings();
        }
    }


    /**
     * Id 0 is the only dialog handled. It is built when ValidateUserTask calls showDialog(0),
     * cannot be cancelled, and is kept in progressDialog for progress updates.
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
        getMenuInflater().inflate(R.menu.user_validation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideKeyboardForFocus();
        // launchMessage is set only in onCreate, so the dialog shows on every start while the
        // activity lives, not only the first.
        if (launchMessage!=null) {
            AlertDialogs.showOkDialog(launchMessage, this, null);
        }
    }

    private class ValidateUserTask extends SyncTask {
        @Override
        protected void onPreExecute() {
            // Idle timing is suspended while the login task runs and resumed, with a fresh
            // activity mark, once it ends.
            cancelIdleLock();
            super.onPreExecute();
            showDialog(0);
        }

        @Override
        protected void onProgressUpdate(SyncResult... values) {
            super.onProgressUpdate(values);
            SyncResult syncResult = values[0];
            String message = String.format("%s\n%s", syncResult.text, syncResult.detail);
            progressDialog.setMessage(message);
            progressDialog.setProgress(syncResult.progressPercent);
        }

        @Override
        protected void onPostExecute(SyncResult syncResult) {
            super.onPostExecute(syncResult);
            // removeDialog, unlike dismissDialog, discards the dialog, so the next showDialog(0)
            // builds a fresh one through onCreateDialog.
            removeDialog(0);
            startIdleLock();
            onUserActivity();
            updateServerName();
            boolean paramsPass = false;
            // The session's skipValidation passes whatever the sync outcome. Otherwise success
            // needs no failure plus isUserValid; anything else leaves the user here with a
            // toast.
            if (AppSession.getInstance().skipValidation) {
                paramsPass = true;
            } else if (syncResult.error) {
                Toast.makeText(getApplicationContext(), syncResult.errorMessage, Toast.LENGTH_LONG).show();
            } else if (AppSettings.isUserValid()) {
                // we're good to go
                paramsPass = true;
            } else {
                Toast.makeText(getApplicationContext(), "Authentication failed. Please try again.", Toast.LENGTH_LONG).show();
            }
            // Only a pass closes the screen. progressDialog is cleared either way, so the next run
            // starts from a new dialog.
            if (paramsPass) {
                returnResult();
            }
            progressDialog = null;
        }
    }
}
