/*
 * Routes the user from app start to the main screen, and re-runs that routing each time this
 * screen becomes visible again. onCreate first checks whether the database needs migrating or is
 * unavailable; if so, it runs the upgrade on a background thread that ends the process, and
 * onResume does nothing more. Otherwise onResume sends the user, in order, to a forced password
 * change, to user validation when settings are not configured, or through a one-time location
 * permission request to MainActivity. The boolean flags stop a child screen being launched twice
 * across repeated onResume calls, and onActivityResult clears them.
 */
package com.pelsabex.autocheck.ui.appointmentlist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.ui.Settings.ChangePasswordActivity;
import com.pelsabex.autocheck.ui.Settings.UserValidationActivity;

import java.util.ArrayList;
import java.util.Arrays;

import app.base.PermissionIdleActivity;
import database.AutoCheckDatabase;
import session.AppSession;
import session.AppSettings;
import app.util.StringUtils;

public class StartupMainNavigationActivity  extends PermissionIdleActivity {
    /**
     * Set when onCreate starts an upgrade thread; onResume then skips all routing because that
     * thread ends the process with System.exit.
     */
    boolean isUpgrading = false;
    /**
     * True from the moment MainActivity is started until request 8957 returns, so
     * launchMainActivity ignores further calls in between, such as a permission callback followed
     * by another onResume.
     */
    boolean isMainLaunching = false;
    /**
     * True while ChangePasswordActivity is open so onResume does not stack a second copy; cleared
     * when request 8949 returns.
     */
    boolean isPasswordChangePending = false;
    boolean isStartupDeferred = false;

    /**
     * Opens the password change screen with an optional message extra; idle locking is cancelled
     * first, and the result comes back under request code 8949.
     */
    private void launchChangePassword(String launchMessage) {
        //cancel idle locking
        cancelIdleLock();

        Intent launchIntent =new Intent(this, ChangePasswordActivity.class);
        if(!StringUtils.isEmpty(launchMessage))
            launchIntent.putExtra("launchMessage", launchMessage);

        startActivityForResult(launchIntent, 8949);
    }

    /**
     * Opens user validation with an optional message; on request 8999 returning, onActivityResult
     * starts MainActivity only if settings are now configured.
     */
    private void launchUserValidation(String launchMessage) {
        Intent launchIntent =new Intent(this, UserValidationActivity.class);
        if(!StringUtils.isEmpty(launchMessage))
            launchIntent.putExtra("launchMessage", launchMessage);

        startActivityForResult(launchIntent, 8999);
    }

    /**
     * The isMainLaunching guard allows only one MainActivity launch until its result returns. Idle
     * locking, cancelled in onCreate and onResume, is restarted here. This path passes
     * syncOnLaunch false, unlike the post-validation path.
     */
    private void launchMainActivity() {
        if(!isMainLaunching) {
            isMainLaunching = true;
            //restart idle locking
            startIdleLock();

            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.putExtra("syncOnLaunch", false);
            startActivityForResult(launchIntent, 8957);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // A configured app goes straight to MainActivity with syncOnLaunch true; if validation
        // left settings unconfigured, nothing starts here and the next onResume opens validation
        // again.
        if(requestCode == 8999) {
            //launch main nav
            if(AppSettings.isConfigured()) {
                startIdleLock();
                onUserActivity();

                // The flag is set directly rather than through launchMainActivity, so this launch
                // happens even if the flag was already true.
                isMainLaunching = true;
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.putExtra("syncOnLaunch", true);
                startActivityForResult(launchIntent, 8957);
            }
        }
        else if(requestCode == 8957) {
            // MainActivity has returned, so a later onResume may launch it again.
            isMainLaunching = false;
        }
        else if(requestCode == 8949) {
            // If passwordChangeRequired is still set in the session, the next onResume reopens the
            // password screen.
            isPasswordChangePending = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The native sqlcipher library is loaded before the AutoCheckDatabase checks that follow.
        System.loadLibrary("sqlcipher");

        //prohibit idle locking
        cancelIdleLock();

        setContentView(R.layout.activity_startup);

        // needsMigration is tested first; the isUnavailable branch runs only when no migration is
        // needed. Both branches warn the user, keep the screen on and run the work at background
        // priority off the UI thread. They then terminate the process with System.exit(0).
        if(AutoCheckDatabase.needsMigration()) {
            Toast.makeText(this, "Upgrading the database, do not close the app. The app will automatically close once it is complete", Toast.LENGTH_LONG).show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            isUpgrading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    AutoCheckDatabase.migrateLegacyDatabase();
                    System.exit(0);
                }
            }).start();
        }
        else if(AutoCheckDatabase.isUnavailable()) {
            Toast.makeText(this, "Upgrading the database, do not close the app. The app will automatically close once it is complete", Toast.LENGTH_LONG).show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            isUpgrading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    AutoCheckDatabase.checkCipherMigrate();
                    System.exit(0);
                }
            }).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_startup_mainnavigation, menu);
        return true;
    }

    @Override
    public void onResume() {
        // While an upgrade thread runs, only the super call happens and no screen is launched.
        if(isUpgrading) {
            super.onResume();
            return;
        }

        //prohibit idle locking
        cancelIdleLock();

        // A server-initiated logout becomes a message for the validation screen, with the server's
        // reason preferred over the generic text. Both session fields are reset right after, so
        // the message is used once.
        String loginMessage = null;
        if(AppSession.getInstance().loggedOutByServer) {
            if(!StringUtils.isEmpty(AppSession.getInstance().logoutReason))
                loginMessage = AppSession.getInstance().logoutReason;
            else
                loginMessage = "You have been logged out by the server";
        }

        AppSession.getInstance().loggedOutByServer = false;
        AppSession.getInstance().logoutReason = null;

        // Crashlytics starts tagged as a not-logged-in user; the tags are overwritten below once
        // settings are configured.
        String userName = "NoUser";

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("syncurl", "not logged in");
        crashlytics.setCustomKey("user", userName);
        crashlytics.setUserId(userName);

        super.onResume();

        // A required password change takes precedence: while it is set, neither validation nor
        // MainActivity is launched.
        if(AppSession.getInstance().passwordChangeRequired) {
            if(!isPasswordChangePending) {
                isPasswordChangePending = true;
                String msg = "You must change your password";
                if(!StringUtils.isEmpty(AppSession.getInstance().passwordChangeReason))
                    msg = AppSession.getInstance().passwordChangeReason;
                launchChangePassword(msg);
            }
        }
        else {
            AppSession.getInstance().passwordChangeRequired = false;
            AppSession.getInstance().passwordChangeReason = null;

            if(!AppSettings.isConfigured()) {
                launchUserValidation(loginMessage);
            }
            else {
                String syncUrl = AppSettings.getServerUrl();
                    // Crash reports are tagged with the server URL, or "NoUrl" when it is empty.
                    crashlytics.setCustomKey("syncurl",(StringUtils.isEmpty(syncUrl) ? "NoUrl" : syncUrl));

                try {
                    // A failed user lookup only changes the Crashlytics user id; routing continues
                    // either way.
                    Users user = Users.getUserByName(AppSettings.getUserName());
                    crashlytics.setUserId(user == null ? "NoUser" : user.getUserID().toString());
                    crashlytics.setCustomKey("user", user == null ? userName : user.getUserID().toString());
                }
                catch(Exception sqlEx) {
                    crashlytics.setUserId("NoUserException");
                }


                // Location permission is asked at most once. If it is already granted, the flag is
                // set and MainActivity starts. Otherwise both the granted and denied callbacks
                // start MainActivity, so the answer never blocks startup. The flag is set after
                // the request even if it throws, so later resumes go straight to
                // launchMainActivity.
                if(!AppSettings.isLocationPermissionAsked()) {
                    try {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            AppSettings.setLocationPermissionAsked(true);
                            launchMainActivity();
                            return;
                        }
                        requestPermissionsFromList(new ArrayList<String>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION)), 1,
                                new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted(int requestCode) {
                                launchMainActivity();
                            }

                            @Override
                            public void onPermissionsDenied(int requestCode) {
                                launchMainActivity();
                            }

                        });
                    }
                    catch(Exception ignored) {}

                    AppSettings.setLocationPermissionAsked(true);
                }
                else {
                    launchMainActivity();
                }
            }
        }
    }

}
