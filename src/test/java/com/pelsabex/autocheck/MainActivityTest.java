/*
 * Exercises the appointment list, notifications, dashboard, settings and background rules behind
 * MainActivity after a login against the inherited server. The helpers at the top find rows by
 * their ListItem key, tap buttons by label, pick entries in the latest list dialog, and bind
 * dashboard rows through ItemAdapter by hand so that their texts and clicks can be used without
 * relying on the RecyclerView's own layout. Each job test walks from a menu item or row tap
 * through the screens it opens, using app.settle to get the activity on top. It then checks the
 * local rows and, where a sync is involved, the server's rows. The GUID constants name seeded
 * appointments and notifications whose statuses the tests change.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.AppointmentLog;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.Notifications;
import com.pelsabex.autocheck.ui.Settings.AboutActivity;
import com.pelsabex.autocheck.ui.Settings.SettingsActivity;
import com.pelsabex.autocheck.ui.appointmentlist.AppointmentNotificationActivity;
import com.pelsabex.autocheck.ui.appointmentlist.AppointmentViewItemsActivity;
import com.pelsabex.autocheck.ui.appointmentlist.CancelAppointmentActivity;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;
import com.pelsabex.autocheck.ui.appointmentlist.NewAppointmentLogActivity;
import com.pelsabex.autocheck.ui.appointmentlist.NotificationDashboardSimpleNotificationDetailActivity;
import com.pelsabex.autocheck.ui.appointmentlist.NotificationDetailActivity;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.list.DashboardItemType;
import app.list.ListItem;
import app.ui.list.Item;
import app.ui.list.ItemAdapter;
import app.ui.list.ItemBinding;
import session.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerSession {
    /**
     * Cancelling this appointment is expected to set its seeded inspection,
     * a3000000-0000-4000-8000-000000000001, to CANC.
     */
    static final String APPOINTMENT_TODAY = "a2000000-0000-4000-8000-000000000001";
    static final String NEW_APPOINTMENT_NOTIFICATION = "a6000000-0000-4000-8000-000000000001";
    static final String MOVED_APPOINTMENT_NOTIFICATION = "a6000000-0000-4000-8000-000000000004";
    static final String SUPERVISORS_NEW_APPOINTMENT_NOTIFICATION = "a6000000-0000-4000-8000-000000000005";
    static final String ALERT = "a6000000-0000-4000-8000-000000000002";

    // ---- helpers: the screens as the user sees them ----

    static int rowOf(ListView list, String key) {
        // A linear search over the adapter's items; every item must be a ListItem or the cast
        // fails. An absent key raises an AssertionError that names it.
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((ListItem) list.getItemAtPosition(i)).getKey()))
                return i;
        throw new AssertionError("no row " + key);
    }

    static void tapRow(ListView list, String key) {
        // Clicking through the shadow runs the list's item-click listener without touching any row
        // view.
        shadowOf(list).performItemClick(rowOf(list, key));
    }

    /** All texts of a view and its children, one per line. */
    static String texts(View view) {
        // A TextView (Buttons and EditTexts included) adds its text and stops the descent, and a
        // group adds its children in order, so texts come out in layout order. For example, a row
        // holding TextViews "A" and "B" gives "A\nB\n". Other views add nothing.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    static String rowText(ListView list, int position) {
        // A fresh view is built from the adapter rather than taken from the screen, so the row
        // does not need to be visible.
        return texts(list.getAdapter().getView(position, null, list));
    }

    static void tapButton(View row, String label) {
        // Searches depth first and keeps going after a click, so every Button with exactly that
        // label under the row is clicked, not only the first.
        if (row instanceof Button && label.contentEquals(((Button) row).getText())) {
            row.performClick();
            return;
        }
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
                tapButton(((ViewGroup) row).getChildAt(i), label);
    }

    /** Taps the item of that text in the list dialog on top. */
    static void pickItem(String text) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text must match a dialog item exactly; if it does not, the assertion fails with that
        // text as its message.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(text);
        assertTrue(text, index >= 0);
        shadowOf(dialog).clickOnItem(index);
    }

    static List<Item> dashboardRows(MainActivity main) {
        // Items are read from the adapter, not from the visible children, so rows that are off
        // screen are counted too.
        ItemAdapter adapter = (ItemAdapter) ((RecyclerView) main.findViewById(R.id.main_dashboard)).getAdapter();
        List<Item> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            rows.add(adapter.getItem(i));
        return rows;
    }

    static List<DashboardItemType> dashboardEvents(MainActivity main) {
        List<DashboardItemType> events = new ArrayList<>();
        for (Item row : dashboardRows(main))
            events.add(((ItemBinding) row).getState().event);
        return events;
    }

    /** The texts of the dashboard row at that position, bound as the RecyclerView would. */
    static String dashboardText(MainActivity main, int position) {
        RecyclerView dashboard = main.findViewById(R.id.main_dashboard);
        ItemAdapter adapter = (ItemAdapter) dashboard.getAdapter();
        // createViewHolder and bindViewHolder go through the adapter's own create and bind code,
        // so the texts are the ones a displayed row would show.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(dashboard, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return texts(holder.itemView);
    }

    /** Binds the dashboard row as the RecyclerView would and taps it. */
    static void tapDashboard(MainActivity main, String key, DashboardItemType event) {
        RecyclerView dashboard = main.findViewById(R.id.main_dashboard);
        ItemAdapter adapter = (ItemAdapter) dashboard.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Item row = adapter.getItem(i);
            // A null key matches any row with that event, so the first such row is tapped. The
            // click goes to the freshly bound view, whose listeners the binding set.
            if ((key == null || key.equals(row.getKey())) && ((ItemBinding) row).getState().event == event) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(dashboard, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no dashboard row " + key + " " + event);
    }

    static String status(String notificationGuid) throws Exception {
        return Notifications.getNotifications(UUID.fromString(notificationGuid)).getNotificationStatus();
    }

    // ---- jobs ----

    @Test
    public void appointmentListShowsTheLinesChosenForIt() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        shadowOf(main).clickMenuItem(R.id.main_action_appointment_lines);
        Activity lines = app.settle();
        assertEquals(AppointmentViewItemsActivity.class, lines.getClass());
        shadowOf(lines).clickMenuItem(R.id.action_appointment_view_add);
        // Each add opens a list dialog of line templates, and the picked lines are used in the
        // order they were added.
        pickItem("[Rego] [VIN]");
        shadowOf(lines).clickMenuItem(R.id.action_appointment_view_add);
        pickItem("[AppointmentContact] [AppointmentAddress]");
        assertEquals(2, ((ListView) lines.findViewById(R.id.appointmentviewactivity_listview)).getCount());
        // Back from the lines screen returns to main, which has to rebuild its rows for the new
        // lines to show.
        lines.onBackPressed();
        assertEquals(main, app.settle());

        ListView list = main.findViewById(R.id.main_appointment_list);
        String row = rowText(list, rowOf(list, APPOINTMENT_TODAY));
        // The row's first two lines are the chosen templates filled in. The space in the second
        // template separates contact from address, while the address parts run together: "1 Fleet
        // St" and "Brisbane City" give "1 Fleet StBrisbane City".
        assertTrue(row, row.startsWith("ABC123 JTDBR3FE10J000001\nJane Citizen 1 Fleet StBrisbane City\n"));
    }

    @Test
    public void appointmentNotificationsAreAcceptedOrRejectedThroughCancelling() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        shadowOf(main).clickMenuItem(R.id.main_action_notifications);
        Activity notifications = app.settle();
        assertEquals(AppointmentNotificationActivity.class, notifications.getClass());
        ListView list = notifications.findViewById(R.id.appointment_notifications_listview);
        // The two appointment notifications seeded for this user are listed.
        assertEquals(2, list.getCount());

        // The reject button is taken from a freshly built row view, and its listener opens the
        // cancel screen.
        list.getAdapter().getView(rowOf(list, MOVED_APPOINTMENT_NOTIFICATION), null, list).findViewById(R.id.notification_reject_button).performClick();
        Activity cancel = app.settle();
        assertEquals(CancelAppointmentActivity.class, cancel.getClass());
        // The reason row opens a list dialog, and the picked reason is saved only when Done is
        // confirmed.
        tapRow(cancel.findViewById(R.id.cancel_appointment_activity_listview), "reason");
        pickItem("Vehicle not available");
        shadowOf(cancel).clickMenuItem(R.id.action_cancel_appointment_done);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the notifications screen is back on top.
        assertEquals(notifications, app.settle());
        assertEquals("REJT", status(MOVED_APPOINTMENT_NOTIFICATION));
        // The picked reason is stored on the notification's appointment as cancel reason 302.
        assertEquals(Integer.valueOf(302), Appointment.getAppointment(UUID.fromString("a2000000-0000-4000-8000-000000000002")).getCancelReasonID());

        // The rejected notification leaves the list; accepting the remaining one goes back to main
        // and marks it ACKD.
        assertEquals(1, list.getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.notification_accept_button).performClick();
        assertEquals(main, app.settle());
        assertEquals("ACKD", status(NEW_APPOINTMENT_NOTIFICATION));
    }

    @Test
    public void rejectionIsKeptWhenTheNotificationsScreenIsMadeAnewWhileCancelling() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        shadowOf(main).clickMenuItem(R.id.main_action_notifications);
        Activity notifications = app.settle();
        ListView list = notifications.findViewById(R.id.appointment_notifications_listview);
        list.getAdapter().getView(rowOf(list, MOVED_APPOINTMENT_NOTIFICATION), null, list).findViewById(R.id.notification_reject_button).performClick();
        Activity cancel = app.settle();
        // Turning the notifications screen while the cancel screen is on top recreates it
        // underneath, yet the rejection must still be recorded once the cancel is done.
        app.turn(notifications);
        tapRow(cancel.findViewById(R.id.cancel_appointment_activity_listview), "reason");
        pickItem("Vehicle not available");
        shadowOf(cancel).clickMenuItem(R.id.action_cancel_appointment_done);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.settle();

        assertEquals("REJT", status(MOVED_APPOINTMENT_NOTIFICATION));
    }

    @Test
    public void cancellingAnAppointmentCancelsItsInspectionAndDropsItFromTheList() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        ListView list = main.findViewById(R.id.main_appointment_list);
        tapRow(list, APPOINTMENT_TODAY);
        // Tapping an appointment row opens a list of actions, and cancel is picked by its string
        // resource.
        pickItem(main.getString(R.string.main_cancel_appointment));
        Activity cancel = app.settle();
        assertEquals(CancelAppointmentActivity.class, cancel.getClass());
        ListView reasons = cancel.findViewById(R.id.cancel_appointment_activity_listview);
        tapRow(reasons, "reason");
        pickItem("Customer cancelled");
        tapRow(reasons, "details");
        // The details row opens FreeTextPopup; its Done returns the typed text to the cancel
        // screen.
        Activity comments = app.settle();
        assertEquals(FreeTextPopup.class, comments.getClass());
        type(comments, R.id.free_text_popup_text, "Sold privately");
        comments.findViewById(R.id.free_text_popup_done).performClick();
        assertEquals(cancel, app.settle());
        shadowOf(cancel).clickMenuItem(R.id.action_cancel_appointment_done);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main, app.settle());

        // The cancelled appointment drops out of the list, so five rows become four.
        assertEquals(4, appointmentCount(main));
        Appointment appointment = Appointment.getAppointment(UUID.fromString(APPOINTMENT_TODAY));
        assertEquals("CNCL", appointment.getAppointmentStatusCode());
        assertEquals("Sold privately", appointment.getComments());
        // Cancelling the appointment also sets its inspection to CANC.
        assertEquals("CANC", Inspection.getInspection(UUID.fromString("a3000000-0000-4000-8000-000000000001")).getInspectionStatus());
    }

    @Test
    public void contactLogIsAddedToTheAppointment() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        tapRow(main.findViewById(R.id.main_appointment_list), APPOINTMENT_TODAY);
        pickItem(main.getString(R.string.main_appointment_log));
        Activity log = app.settle();
        assertEquals(NewAppointmentLogActivity.class, log.getClass());
        ListView rows = log.findViewById(R.id.newappointmentlog_listview);
        tapRow(rows, "logtype");
        pickItem("Phoned customer");
        tapRow(rows, "contact");
        pickItem("Jane Citizen");
        shadowOf(log).clickMenuItem(R.id.action_appointment_log_new_save);
        assertEquals(main, app.settle());

        // Saving creates one log with the picked type, stored as 701, and the picked contact's
        // GUID.
        List<AppointmentLog> logs = AppointmentLog.getAllAppointmentLogsForAppointmentGUID(UUID.fromString(APPOINTMENT_TODAY));
        assertEquals(1, logs.size());
        assertEquals(Integer.valueOf(701), logs.get(0).getLogTypeID());
        assertEquals(UUID.fromString("a4000000-0000-4000-8000-000000000001"), logs.get(0).getContactGUID());
    }

    @Test
    public void dashboardListsNotificationsAppointmentsAndProductGroups() throws Exception {
        MainActivity main = logInToDashboard();
        // In dashboard mode the plain appointment list is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_appointment_list).getVisibility());
        DashboardItemType header = DashboardItemType.DashboardHeader, note = DashboardItemType.DashboardNotification,
                appointment = DashboardItemType.DashboardAppointment, product = DashboardItemType.DashboardProduct;
        // The appointment notification, the alert and two product requests: three show. Products
        // with no group follow the groups.
        assertEquals(Arrays.asList(header, note, note, note, DashboardItemType.DashboardShowMoreNotifications,
                header, appointment, header, DashboardItemType.DashboardProductCompanyChooser, header, product,
                header, product, product, product, product, product, product, product), dashboardEvents(main));
        // Appointments show their product's dashboard lines; groups come in name order.
        assertTrue(dashboardText(main, 6).startsWith("Ford Ranger\nXYZ789\n"));
        // Positions count from 0 in the event list above: 6 is the appointment, 9 and 11 are the
        // headers of the two groups in name order, and 10 is the first group's product.
        assertEquals("Appraisals\n", dashboardText(main, 9));
        assertEquals("Quick Appraisal\n", dashboardText(main, 10));
        assertEquals("Inspections\n", dashboardText(main, 11));
        // Show more reveals the fourth notification and show less goes back to three; the events
        // are read again from the adapter after each tap.
        tapDashboard(main, null, DashboardItemType.DashboardShowMoreNotifications);
        assertEquals(4, dashboardEvents(main).stream().filter(e -> e == note).count());
        tapDashboard(main, null, DashboardItemType.DashboardShowLessNotifications);
        assertEquals(3, dashboardEvents(main).stream().filter(e -> e == note).count());
    }

    @Test
    public void notificationDetailFromTheDashboardAcknowledgesIt() throws Exception {
        MainActivity main = logInToDashboard();
        tapDashboard(main, SUPERVISORS_NEW_APPOINTMENT_NOTIFICATION, DashboardItemType.DashboardNotification);
        Activity detail = app.settle();
        assertEquals(NotificationDetailActivity.class, detail.getClass());
        ListView rows = detail.findViewById(R.id.notification_detail_listview);
        // Row 2 of the detail list holds the booking reference.
        assertEquals("Booking Ref: BK1021\n", rowText(rows, 2));
        // The last row holds the action buttons; Accept acknowledges the notification and returns
        // to main.
        tapButton(rows.getAdapter().getView(rows.getCount() - 1, null, rows), "Accept");
        assertEquals(main, app.settle());
        assertEquals("ACKD", status(SUPERVISORS_NEW_APPOINTMENT_NOTIFICATION));
        // Once acknowledged, the notification's key appears in no dashboard row.
        for (Item row : dashboardRows(main))
            assertFalse(SUPERVISORS_NEW_APPOINTMENT_NOTIFICATION.equals(row.getKey()));
    }

    @Test
    public void simpleNotificationOpensItsLinkAndIsAcknowledged() throws Exception {
        // Opening the link needs an activity that handles web addresses.
        LoginTest.installBrowser();
        MainActivity main = logInToDashboard();
        tapDashboard(main, ALERT, DashboardItemType.DashboardNotification);
        Activity detail = app.settle();
        assertEquals(NotificationDashboardSimpleNotificationDetailActivity.class, detail.getClass());
        ListView rows = detail.findViewById(R.id.notification_detail_listview);
        // The url row starts the link for a result, and its intent carries the notification's
        // address.
        tapRow(rows, "url");
        ShadowActivity.IntentForResult browser = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("https://www.vendor.example/news", browser.intent.getDataString());
        tapButton(rows.getAdapter().getView(rows.getCount() - 1, null, rows), "Acknowledge");
        assertEquals(main, app.settle());
        assertEquals("ACKD", status(ALERT));
    }

    @Test
    public void settingsRowsChangeThePreferences() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        shadowOf(main).clickMenuItem(R.id.main_action_settings);
        Activity settings = app.settle();
        assertEquals(SettingsActivity.class, settings.getClass());
        ListView rows = settings.findViewById(R.id.settings_listview);
        // One tap on the warn row leaves the incomplete warning off.
        tapRow(rows, "warn");
        assertFalse(AppSettings.isShowIncompleteWarning());
        // Each of these rows opens a list dialog, and the picked value is stored as a number or,
        // for photo sync, as "never".
        tapRow(rows, "dayshistory");
        pickItem("30");
        assertEquals(30, AppSettings.getDaysOfHistory());
        tapRow(rows, "shrinkphotos");
        pickItem("20");
        assertEquals(20, AppSettings.getShrinkPhotos());
        tapRow(rows, "syncphotos");
        pickItem(settings.getString(R.string.settings_photo_sync_never));
        assertEquals("never", AppSettings.getSyncPhotos());
        // The gps row reports that GPS is not running.
        assertTrue(rowText(rows, rowOf(rows, "gps")).contains("GPS not running"));
        tapRow(rows, "privacy");
        // The privacy row starts a view of the policy address for a result.
        assertEquals("https://www.vendor.example/app-privacy-policy", shadowOf(settings).getNextStartedActivityForResult().intent.getDataString());

        tapRow(rows, "about");
        Activity about = app.settle();
        assertEquals(AboutActivity.class, about.getClass());
        // The about screen lists the versions, including 1.0.
        assertTrue(texts(about.findViewById(R.id.about_app_versions)).contains("1.0"));
    }

    @Test
    public void clearingTheDatabaseEmptiesTheListUntilTheNextSync() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        shadowOf(main).clickMenuItem(R.id.main_action_settings);
        Activity settings = app.settle();
        // Clear asks for confirmation and then returns to main with no appointments.
        tapRow(settings.findViewById(R.id.settings_listview), "clear");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main, app.settle());
        assertEquals(0, appointmentCount(main));
        shadowOf(main).clickMenuItem(R.id.main_action_sync);
        // The next sync brings back all five appointments.
        app.waitFor(() -> appointmentCount(main) == 5);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void createdAppointmentIsListedAndSentByTheNextSync() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        // createAppointment is static and writes the new appointment locally for product 2 and the
        // given GUID.
        UUID guid = MainActivity.createAppointment(Product.getProduct(2), UUID.fromString("c1000000-0000-4000-8000-000000000002"));
        shadowOf(main).clickMenuItem(R.id.main_action_sync);
        // The wait needs both conditions: six listed rows shows the local insert, and the server
        // row shows that the sync uploaded it.
        app.waitFor(() -> appointmentCount(main) == 6 && server.getRow("Appointments", guid.toString()) != null);
        assertEquals("PNDG", server.getRow("Appointments", guid.toString()).get("AppointmentStatusCode"));
        // The uploaded row carries status PNDG and InspectorID "1".
        assertEquals("1", server.getRow("Appointments", guid.toString()).get("InspectorID"));
    }

    @Test
    public void locationFixesGoToTheServerWhilePollingIsEnabled() throws Exception {
        // SystemSettings rows 3 and 4 are given values 1 and 60 before login, so the first sync
        // brings them. Row 3 is the one later set to 0, which turns PollingEnabled off.
        server.setValue("SystemSettings", "Value", "1", "3");
        server.setValue("SystemSettings", "Value", "60", "4");
        MainActivity main = logIn("inspector", "inspect123");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-27.4698);
        fix.setLongitude(153.0251);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix and the 60-second looper advance lead to an upload, which is
        // awaited because it does not arrive during the idle itself.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        app.waitFor(() -> !server.getLocationUploads().isEmpty());
        String upload = server.getLocationUploads().get(0);
        // The inspector's inspection in progress goes with it.
        assertTrue(upload, upload.startsWith("inspector|a3000000-0000-4000-8000-000000000002|{") && upload.contains("\"Latitude\":-27.4698") && upload.contains("\"Longitude\":153.0251"));

        // Switched off on the server: the next sync brings the setting and the uploads stop.
        server.setValue("SystemSettings", "Value", "0", "3");
        shadowOf(main).clickMenuItem(R.id.main_action_sync);
        // PollingEnabled defaults to true when missing, so the wait ends only once the synced
        // value is stored.
        app.waitFor(() -> !SystemSettingsStore.getBooleanSetting("PollingEnabled", true));
        int sent = server.getLocationUploads().size();
        // Advancing the looper 120 seconds and then sleeping 200 ms leaves time for any upload
        // that is started; the count must not grow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Thread.sleep(200);
        assertEquals(sent, server.getLocationUploads().size());
    }
}
