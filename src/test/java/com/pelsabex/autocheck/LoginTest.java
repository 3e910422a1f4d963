/*
 * Tests sign-in against the inherited server: password login with and without a company code, a
 * rejected login, a redirected server address, a forced password change, logout by the server, the
 * idle lock with forgotten-password, and single sign-on through AppAuth with the test acting as
 * the browser. Each test ends by checking AppSettings, which holds the user name, server address,
 * SSO code and the configured flag; a refused or ended login must leave that flag false. Login and
 * the sync after it do not finish within one click, so later steps wait with app.waitFor on the
 * top activity or the latest alert.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.ui.IdleLockScreenActivity;
import com.pelsabex.autocheck.ui.Settings.ChangePasswordActivity;
import com.pelsabex.autocheck.ui.Settings.ForgottenPasswordActivity;
import com.pelsabex.autocheck.ui.Settings.UserValidationActivity;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import session.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerSession {

    @Test
    public void loginAndFullSyncShowTheUsersAppointments() throws Exception {
        // logIn is inherited; the five appointments are those the full sync after login brings for
        // this user.
        MainActivity main = logIn("inspector", "inspect123");
        assertTrue(AppSettings.isConfigured());
        assertEquals(5, appointmentCount(main));
    }

    @Test
    public void rejectedLoginShowsTheServersMessage() throws Exception {
        Activity login = openLogin();
        // submitLogin returns the activity on top afterwards; the login screen still being on top
        // means the login was refused.
        assertEquals(login, submitLogin(login, "inspector", "wrong"));
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isConfigured());
    }

    @Test
    public void companyLoginJoinsCompanyAndUserName() throws Exception {
        // The server is told to use company codes before the screen opens, and the company field
        // then shows.
        server.setConfig("UsesCompanyCode", "1");
        Activity login = openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.uservalidation_linearlayout_company).getVisibility());
        type(login, R.id.uservalidation_txtCompanyId, "SFC");
        submitLogin(login, "inspector", "inspect123");
        // The wait needs both MainActivity on top and a non-empty list, so the sync after login
        // has finished before the settings are read.
        app.waitFor(() -> app.top() instanceof MainActivity && appointmentCount((MainActivity) app.top()) > 0);
        // The company code is put in front of the user name with no separator: "SFC" followed by
        // "inspector".
        assertEquals("SFCinspector", AppSettings.getUserName());
        // The server knows the user by that name, so the user's own row is found.
        assertEquals(Arrays.asList(1, 2), Users.getProductsForInspector("SFCinspector"));
    }

    @Test
    public void redirectedServerIsUsedFromThenOn() throws Exception {
        // The redirect points to /alt on the same server, so the later requests still reach it;
        // the saved address shows that the redirect was kept.
        server.setConfig("RedirectUrl", server.getBaseUrl() + "/alt");
        logIn("inspector", "inspect123");
        assertEquals(server.getBaseUrl() + "/alt", AppSettings.getServerAddress());
    }

    @Test
    public void serverDemandedPasswordChangeLeadsToTheChangeScreen() throws Exception {
        // The server answers this user's login with a demand for a new password, which leads to
        // the change screen.
        submitLogin(openLogin(), "newstaff", "welcome1");
        Activity change = app.waitFor(() -> app.top() instanceof ChangePasswordActivity);
        assertEquals("Your password has expired. Please choose a new password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The expiry alert must be dismissed before typing into the change screen behind it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        type(change, R.id.changepassword_oldpassword, "welcome1");
        type(change, R.id.changepassword_newpassword, "fresh-start");
        type(change, R.id.changepassword_confirmpassword, "fresh-start");
        change.findViewById(R.id.changepassword_button).performClick();
        // The expected message is read from the string resource, so the test follows any change to
        // its text.
        app.waitFor(() -> alertShows(AppDriver.context().getString(R.string.changepassword_success_message)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.waitFor(() -> app.top() instanceof MainActivity);
        // After the change, AppSettings accepts the new password locally.
        assertTrue(AppSettings.verifyPassword("fresh-start"));
    }

    @Test
    public void serverLogoutReturnsToLoginWithItsMessage() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        // Changing the password on the server makes the next sync's credentials fail, and the app
        // returns to the login screen with the server's message.
        server.setPassword("inspector", "changed-elsewhere");
        shadowOf(main).clickMenuItem(R.id.main_action_sync);
        Activity login = app.waitFor(() -> app.top() instanceof UserValidationActivity);
        assertEquals("Invalid user name or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppSettings.isConfigured());
    }

    @Test
    public void idleLockUnlocksWithThePasswordAndLogsOut() throws Exception {
        logIn("inspector", "inspect123");
        // Advancing the main looper by 301 seconds with no input brings up the idle lock, which
        // settle then returns as the top activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        Activity lock = app.settle();
        assertEquals(IdleLockScreenActivity.class, lock.getClass());
        type(lock, R.id.idlelockscreen_txtPassword, "wrong");
        lock.findViewById(R.id.idlelockscreen_unlock_button).performClick();
        // A wrong password keeps the lock screen open.
        assertFalse(lock.isFinishing());
        type(lock, R.id.idlelockscreen_txtPassword, "inspect123");
        lock.findViewById(R.id.idlelockscreen_unlock_button).performClick();
        assertEquals(MainActivity.class, app.settle().getClass());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        lock = app.settle();
        // Logging out from the lock screen leads to the login screen and clears the configured
        // flag.
        lock.findViewById(R.id.idlelockscreen_txtLogOut).performClick();
        Activity login = app.settle();
        assertEquals(UserValidationActivity.class, login.getClass());
        assertFalse(AppSettings.isConfigured());

        // The settings the sync brought allow a forgotten-password request from here.
        login.findViewById(R.id.uservalidator_forgot_password_button).performClick();
        Activity forgotten = app.settle();
        assertEquals(ForgottenPasswordActivity.class, forgotten.getClass());
        type(forgotten, R.id.forgottenpassword_txtUserName, "inspector");
        type(forgotten, R.id.forgottenpassword_txtEmailAddress, "ivy.inspector@fleet.example");
        forgotten.findViewById(R.id.forgottenpassword_reset_button).performClick();
        app.waitFor(() -> alertShows(AppDriver.context().getString(R.string.forgottenpassword_success_message)));
        // The server records each reset request as the user name and email address joined by a
        // bar.
        assertEquals("inspector|ivy.inspector@fleet.example", server.getPasswordResets().get(0));
    }

    /**
     * Used as a waitFor condition: true only once the latest alert exists, is showing and has
     * exactly that message; before any alert it returns false.
     */
    static boolean alertShows(String message) {
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null" rather than throwing.
        return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
    }

    /**
     * Registers a package with one activity that answers VIEW intents for http and https under the
     * BROWSABLE and DEFAULT categories, so an intent to open a web address resolves to it. Both
     * the SSO test and the notification-link test call this before acting.
     */
    static void installBrowser() throws Exception {
        ShadowPackageManager packages = shadowOf(AppDriver.context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.signatures = new Signature[] {new Signature("00")};
        packages.installPackage(info);
        ComponentName browser = new ComponentName(info.packageName, info.packageName + ".Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void singleSignOnLogsInWithTheProvidersClaim() throws Exception {
        // The device has a browser and trusts the provider's certificate.
        installBrowser();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext(false).getSocketFactory());
        Activity login = openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.uservalidator_ssologin_button).getVisibility());
        login.findViewById(R.id.uservalidator_ssologin_button).performClick();
        // peek waits without taking the intent; the next line removes it, along with its request
        // code.
        app.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(8944, started.requestCode);

        // The test plays the browser: it opens the authorization page, which answers with the
        // redirect carrying the code, and hands that back as the browser would.
        Intent browser = started.intent.getParcelableExtra("authIntent");
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header that carries the code can be read.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // The request is rebuilt from the authRequest extra so that the response built from the
        // redirect matches its state and redirect address.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        Intent response = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build().toIntent();
        // The response reaches the login activity as the result of the intent it started, as a
        // browser's return would.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, response);

        // The sync that follows the login has listed the appointments.
        app.waitFor(() -> app.top() instanceof MainActivity && appointmentCount((MainActivity) app.top()) > 0);
        // The provider's claim is stored as the SSO code, while the user name is the one the
        // server sends.
        assertEquals("EMP-1001", AppSettings.getSsoCode());
        assertEquals("inspector", AppSettings.getUserName());
        assertFalse(AppSettings.verifyPassword(""));   // the idle lock asks for the password the server sent
        assertTrue(AppSettings.isConfigured());
    }
}
