package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsabex.autocheck.ui.Settings.URLValidatorActivity;
import com.pelsabex.autocheck.ui.Settings.UserValidationActivity;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** Types the server's address on the URL screen, then the user's name and password. */
    Activity logIn(String user, String password) throws Exception {
        Activity screen = app.launch();
        assertEquals(URLValidatorActivity.class, screen.getClass());
        type(screen, R.id.urlvalidation_txtSyncUrl, "127.0.0.1:" + server.getPort());
        screen.findViewById(R.id.urlvalidator_next_button).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        screen = app.waitFor(() -> app.top() instanceof UserValidationActivity);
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
}
