package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsabex.autocheck.ui.Settings.URLValidatorActivity;
import com.pelsabex.autocheck.ui.Settings.UserValidationActivity;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import server.AutoCheckServer;
import session.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    AutoCheckServer server;
    final AppDriver app = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = AutoCheckServer.start(0, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
    }

    /** Types the server's address on the URL screen; returns the login screen. */
    Activity openLogin() throws Exception {
        Activity screen = app.launch();
        assertEquals(URLValidatorActivity.class, screen.getClass());
        type(screen, R.id.urlvalidation_txtSyncUrl, "127.0.0.1:" + server.getPort());
        screen.findViewById(R.id.urlvalidator_next_button).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return app.waitFor(() -> app.top() instanceof UserValidationActivity);
    }

    /** Logs in with the user's name and password; returns the screen then shown. */
    Activity logIn(String user, String password) throws Exception {
        Activity screen = openLogin();
        type(screen, R.id.uservalidation_txtUserName, user);
        type(screen, R.id.uservalidation_txtPassword, password);
        screen.findViewById(R.id.uservalidator_next_button).performClick();
        return app.waitFor(() -> !(app.top() instanceof UserValidationActivity) || ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void loginAndFullSyncShowTheUsersAppointments() throws Exception {
        Activity main = logIn("inspector", "inspect123");
        main = app.waitFor(() -> app.top() instanceof MainActivity && ((ListView) app.top().findViewById(R.id.main_appointment_list)).getCount() > 0);
        assertTrue(AppSettings.isConfigured());
        assertEquals(3, ((ListView) main.findViewById(R.id.main_appointment_list)).getCount());
    }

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
        app.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(8944, started.requestCode);

        // The test plays the browser: it opens the authorization page, which answers with the
        // redirect carrying the code, and hands that back as the browser would.
        Intent browser = started.intent.getParcelableExtra("authIntent");
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        Intent response = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build().toIntent();
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, response);

        app.waitFor(() -> app.top() instanceof MainActivity);
        assertEquals("EMP-1001", AppSettings.getSsoCode());
        assertTrue(AppSettings.isConfigured());
    }
}
