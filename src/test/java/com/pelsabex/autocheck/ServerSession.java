package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.list.DashboardItemType;
import server.AutoCheckServer;

/** Tests that run the app against the stand-in server, started on a free port. */
public abstract class ServerSession {
    protected AutoCheckServer server;
    protected final AppDriver app = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = AutoCheckServer.start(0, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
    }

    /** Types the server's address on the URL screen; returns the login screen. */
    protected Activity openLogin() throws Exception {
        Activity screen = app.launch();
        assertEquals(URLValidatorActivity.class, screen.getClass());
        type(screen, R.id.urlvalidation_txtSyncUrl, "127.0.0.1:" + server.getPort());
        screen.findViewById(R.id.urlvalidator_next_button).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return app.waitFor(() -> app.top() instanceof UserValidationActivity);
    }

    /** Types the user's name and password on the login screen and waits for the answer. */
    protected Activity submitLogin(Activity login, String user, String password) throws Exception {
        type(login, R.id.uservalidation_txtUserName, user);
        type(login, R.id.uservalidation_txtPassword, password);
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.uservalidator_next_button).performClick();
        // A refusal shows a toast (the shadow's removeDialog leaves the progress dialog up).
        return app.waitFor(() -> app.top() != login || ShadowToast.shownToastCount() > toasts);
    }

    /** Logs in and waits for the sync that follows to list the user's appointments. */
    protected MainActivity logIn(String user, String password) throws Exception {
        submitLogin(openLogin(), user, password);
        return (MainActivity) app.waitFor(() -> app.top() instanceof MainActivity && appointmentCount((MainActivity) app.top()) > 0);
    }

    /** Logs the supervisor in to the dashboard (able to book every product) and waits for its appointment. */
    protected MainActivity logInToDashboard() throws Exception {
        submitLogin(openLogin(), "supervisor", "super123");
        return (MainActivity) app.waitFor(() -> app.top() instanceof MainActivity
                && MainActivityTest.dashboardEvents((MainActivity) app.top()).contains(DashboardItemType.DashboardAppointment));
    }

    protected static int appointmentCount(MainActivity main) {
        return ((ListView) main.findViewById(R.id.main_appointment_list)).getCount();
    }
}
