/*
 * Robolectric tests drive the app's new-appointment flow and check both the device's records and
 * the server's rows. The flow runs from the MainActivity dashboard through the company chooser and
 * product to a vehicle or lead screen, an optional licence editor, the product detail screen, and
 * Start. The helpers act on screens by row key. They bind RecyclerView rows off-screen, fire the
 * focus-driven buttons, and stand in for the date picker, the camera and a lost network. Each job
 * follows the same order: book, pick a vehicle or lead, start, then waitForNewAppointment, which
 * polls the ids the run leaves in the AppSession singleton. The app, server, login and typing
 * helpers come from the superclass.
 */
package com.pelsabex.autocheck;

import static com.pelsabex.autocheck.MainActivityTest.dashboardEvents;
import static com.pelsabex.autocheck.MainActivityTest.pickItem;
import static com.pelsabex.autocheck.MainActivityTest.rowOf;
import static com.pelsabex.autocheck.MainActivityTest.rowText;
import static com.pelsabex.autocheck.MainActivityTest.tapButton;
import static com.pelsabex.autocheck.MainActivityTest.tapDashboard;
import static com.pelsabex.autocheck.MainActivityTest.tapRow;
import static com.pelsabex.autocheck.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.model.transactional.ContactImage;
import com.pelsabex.autocheck.model.transactional.ContactLicence;
import com.pelsabex.autocheck.model.transactional.Notifications;
import com.pelsabex.autocheck.ui.appointmentlist.DashboardTasksChooseCompanyActivity;
import com.pelsabex.autocheck.ui.appointmentlist.LeadLicenceActivity;
import com.pelsabex.autocheck.ui.appointmentlist.LeadSearchCreateEditActivity;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;
import com.pelsabex.autocheck.ui.appointmentlist.ProductDetailActivity;
import com.pelsabex.autocheck.ui.appointmentlist.VehicleSearchActivity;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.photocontrol.ViewPhotoActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import androidx.camera.lifecycle.ProcessCameraProvider;
import com.pelsabex.autocheck.ui.helpers.LicenceScanTest;
import org.robolectric.annotation.Config;
import static com.pelsabex.autocheck.LoginTest.alertShows;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.list.DashboardItemType;
import app.ui.list.Item;
import app.ui.list.ItemAdapter;
import app.ui.list.VehicleListItem;
import session.AppSession;

/** New appointments from MainActivity: company, product, vehicle, lead and licence, then the run. */
@RunWith(RobolectricTestRunner.class)
public class NewAppointmentTest extends ServerSession {
    /**
     * Fixed GUIDs of the seeded rows, compared with server rows and local records as strings. They
     * are parsed with UUID.fromString only where a local model returns a UUID.
     */
    static final String COMPANY = "c1000000-0000-4000-8000-000000000001";
    static final String QRS456 = "a1000000-0000-4000-8000-000000000003";
    static final String PAT = "a4000000-0000-4000-8000-000000000003";
    static final String GOLD_COAST = "b1000000-0000-4000-8000-000000000002";
    static final String SAM = "a4000000-0000-4000-8000-000000000002";
    static final String PRODUCT_REQUEST = "a6000000-0000-4000-8000-000000000006";
    static final String SUPERVISORS_INSPECTION = "a3000000-0000-4000-8000-000000000021";
    static final String ABC123 = "a1000000-0000-4000-8000-000000000001";
    static final String XYZ789 = "a1000000-0000-4000-8000-000000000002";
    static final String RNG204 = "a1000000-0000-4000-8000-000000000004";

    // ---- helpers: the screens as the user sees them ----

    /** New appointment: the company, then the product; returns the screen the product run opens. */
    Activity book(MainActivity main, String product) {
        // A null key is passed because the company-chooser tile is found by its item type alone.
        tapDashboard(main, null, DashboardItemType.DashboardProductCompanyChooser);
        Activity chooser = app.settle();
        assertEquals(DashboardTasksChooseCompanyActivity.class, chooser.getClass());
        // The chooser must be open before its list is read; the assertion above makes a wrong
        // screen fail here rather than on a missing view id.
        tapRow(chooser.findViewById(R.id.dashboardtaskschoosecompanyactivity_listview), COMPANY);
        // pickItem chooses the product by its shown name, so callers pass names such as "Condition
        // Report" and not product ids.
        pickItem(product);
        return app.settle();
    }

    /**
     * The product detail screen is a ListView, unlike the RecyclerView-based vehicle, lead and
     * licence screens, so it has its own lookups.
     */
    static ListView rows(Activity productDetail) {
        return productDetail.findViewById(R.id.product_detail_listview);
    }

    /**
     * Collects each row's key in list order by casting every item to app.list.ListItem; a row of
     * another type would throw ClassCastException.
     */
    static List<String> keys(ListView list) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            keys.add(((app.list.ListItem) list.getItemAtPosition(i)).getKey());
        return keys;
    }

    /** Waits for the product screen to offer Start, and presses it. */
    void start(Activity productDetail) throws Exception {
        ListView list = rows(productDetail);
        // The "action" row holding Start is absent until the product is accepted, so this waits
        // for it rather than reading the list at once.
        app.waitFor(() -> keys(list).contains("action"));
        // getView builds a fresh view of the action row at its position; tapButton then presses
        // the button labelled "Start" inside that view.
        tapButton(list.getAdapter().getView(rowOf(list, "action"), null, list), "Start");
    }

    /** Waits until the run has handed its new appointment back to MainActivity. */
    void waitForNewAppointment() throws Exception {
        // Three conditions must hold together: both the product screen and the chooser have
        // closed, and the session holds an inspection id. The id alone could come from an earlier
        // run, which is why bookOn clears it first.
        app.waitFor(() -> app.find(ProductDetailActivity.class) == null && app.find(DashboardTasksChooseCompanyActivity.class) == null
                && AppSession.getInstance().inspectionId != null);
    }

    static RecyclerView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    static List<String> keys(RecyclerView list) {
        // Assumes every RecyclerView screen here uses ItemAdapter; its items carry the keys the
        // tests address rows by.
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            keys.add(adapter.getItem(i).getKey());
        return keys;
    }

    /** The row of that key, bound to a fresh holder as the RecyclerView would bind it. */
    static View bound(RecyclerView list, String key) {
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (key.equals(adapter.getItem(i).getKey())) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                return holder.itemView;
            }
        // A missing key fails the test with the key in the message; text, tap, enter and press all
        // rely on this.
        throw new AssertionError("no row " + key);
    }

    static String text(RecyclerView list, String key) {
        // texts gathers the visible text of the bound row; results such as "Pat Walkin\n" show it
        // ends each piece with a newline.
        return texts(bound(list, key));
    }

    static void tap(RecyclerView list, String key) {
        // The click reaches the listener the adapter set during binding, which is why the
        // throwaway view from bound still acts on the screen.
        bound(list, key).performClick();
    }

    /** Types into a text row; the row takes its text when the field loses focus. */
    static void enter(RecyclerView list, String key, String value) {
        // Looks up the row's single edit field by its id; a row with another layout returns null
        // and the next line throws.
        EditText field = bound(list, key).findViewById(R.id.single_textfield_and_label_edittext1);
        // Focus must be gained first, or clearFocus below would cause no focus loss and the row
        // would never take the text.
        assertTrue(key, field.requestFocus());
        field.setText(value);
        field.clearFocus();
    }

    /**
     * Depth-first search for the first view of the given type whose text equals the label;
     * children are searched in order and null is returned when nothing matches. The cast to Button
     * covers RadioButton too, which segment and the stock filter depend on.
     */
    static View find(View view, Class<? extends View> type, String label) {
        if (type.isInstance(view) && label.contentEquals(((Button) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Presses a button of a button row: such a button acts when it gains focus (as a tap gives it
     * in touch mode); the lead screen acts 100 ms later.
     */
    static void press(RecyclerView list, String key, String label) {
        View button = find(bound(list, key), Button.class, label);
        assertTrue(label, button.isEnabled());
        // The focus listener is called directly because these buttons act on gaining focus, not on
        // click. performClick would do nothing here.
        button.getOnFocusChangeListener().onFocusChange(button, true);
        // Advances the main looper 100 ms so the lead screen's delayed action runs before the
        // caller looks at the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a segment of the lead screen's Search | Recent | Create bar. */
    static void segment(RecyclerView list, String label) {
        // The bar is the row keyed "segbutt"; each segment is a RadioButton found by its label.
        find(bound(list, "segbutt"), android.widget.RadioButton.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Counts only VehicleListItem rows. Other rows share the list, such as the "filterselect"
     * filter bar, so keys(list).size() would overcount.
     */
    static int vehicleCount(RecyclerView list) {
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) instanceof VehicleListItem)
                count++;
        return count;
    }

    static void setExpiry(Calendar date) {
        // Takes the newest dialog, which must be the DatePickerDialog opened by tapping the expiry
        // row. Any other dialog on top throws ClassCastException.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog.updateDate expects, so the values
        // pass through unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler is posted, so the looper is idled before the caller reads
        // the licence rows.
        AppDriver.idle();
    }

    /**
     * Counts from the current clock, so inDays(-1) is always yesterday and inDays(365) a year
     * ahead, whatever day the test runs.
     */
    static Calendar inDays(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return date;
    }

    /** Plays the camera the photo screen on top asked for: a picture where it wants it, then OK. */
    Activity takePhoto() throws Exception {
        Activity photo = app.top();
        assertEquals(ViewPhotoActivity.class, photo.getClass());
        // Removes the capture intent the photo screen started. It must be the next one started for
        // result, or the action check below fails.
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen named the file it expects in EXTRA_OUTPUT. Only the last path segment is
        // used, and a blank 640 by 400 JPEG is written under the external files directory with
        // that name.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(photo.getExternalFilesDir(null), output.getLastPathSegment()));
        // Delivers RESULT_OK for that same intent, as if the camera had returned, so the photo
        // screen goes on to read the file.
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // Returns the screen left on top. The licence test expects the licence editor back after
        // each photo.
        return app.settle();
    }

    static void goOffline() {
        // Clearing the active network info makes ConnectivityManager report no connection, which
        // sends the app down its offline paths.
        shadowOf((ConnectivityManager) AppDriver.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static AlertDialog messageDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog, a dismissed dialog or no dialog all yield null, so a wait on this
        // ends only when a message alert is actually showing.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    // ---- jobs ----

    @Test
    public void vehicleFromLocalStockIsCheckedOnTheServerAndItsInspectionCreated() throws Exception {
        MainActivity main = logInToDashboard();
        Activity vehicles = book(main, "Condition Report");
        assertEquals(VehicleSearchActivity.class, vehicles.getClass());
        RecyclerView stock = list(vehicles, R.id.vehicle_search_recyclerview);
        // The unfiltered stock lists four vehicles; typing "QRS" narrows it to the one whose row
        // key is QRS456.
        assertEquals(4, vehicleCount(stock));
        type(vehicles, R.id.vehicle_search_searchtext, "QRS");
        assertEquals(1, vehicleCount(stock));
        tap(stock, QRS456);
        Activity detail = app.settle();
        assertEquals(ProductDetailActivity.class, detail.getClass());

        // Start shows once the server's Vehicle Search accepts the product for the vehicle.
        start(detail);
        waitForNewAppointment();
        UUID inspection = AppSession.getInstance().inspectionId;
        // The server stores the vehicle and product of the new inspection as strings, so ProductID
        // is compared with "1". The local Appointment returns an Integer.
        assertEquals(QRS456, server.getRow("Inspections", inspection.toString()).get("VehicleGuid"));
        assertEquals("1", server.getRow("Inspections", inspection.toString()).get("ProductID"));
        assertEquals(Integer.valueOf(1), Appointment.getAppointment(AppSession.getInstance().appointmentId).getProductID());
    }

    @Test
    public void leadFoundOnTheServerGetsALicenceWithPhotosOfBothSidesAndASecondId() throws Exception {
        // Camera permission is granted up front so each photo row starts the capture intent
        // takePhoto expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = logInToDashboard();
        Activity leads = book(main, "Test Drive");
        assertEquals(LeadSearchCreateEditActivity.class, leads.getClass());
        RecyclerView search = list(leads, R.id.lead_search_create_edit_recyclerview);
        // The spaces go to the server URL-encoded.
        enter(search, "searchphone", "0433 333 333");
        press(search, "search", "Search");
        app.waitFor(() -> keys(search).contains("lead0"));
        assertTrue(text(search, "lead0").startsWith("Pat Walkin\n"));
        tap(search, "lead0");

        // Pat has no licence yet: its editor opens.
        Activity licenceScreen = app.settle();
        assertEquals(LeadLicenceActivity.class, licenceScreen.getClass());
        RecyclerView licence = list(licenceScreen, R.id.lead_licence_edit_recyclerview);
        enter(licence, "licencenumber", "QLD5550001");
        tap(licence, "expirydate");
        setExpiry(inDays(365));
        // Front, back and second id are each taken in turn, and each must return to the same
        // licence screen before the next tap.
        for (String photo : new String[] {"frontimage", "backimage", "secondimage"}) {
            tap(licence, photo);
            app.settle();
            assertEquals(licenceScreen, takePhoto());
        }
        // With the second id photographed, the override row for it is not offered.
        assertFalse(keys(licence).contains("secondoverride"));
        // Done saves the licence and moves the run on, so the next screen on top is the vehicle
        // search.
        press(licence, "save", "Done");

        // With a valid licence the run goes on to its vehicle.
        assertEquals(VehicleSearchActivity.class, app.settle().getClass());
        ContactLicence saved = ContactLicence.getPrimaryContactLicenceForContact(Contact.getContact(UUID.fromString(PAT)));
        assertEquals("QLD5550001", saved.getLicenceNumber());
        HashSet<String> types = new HashSet<>();
        for (ContactImage image : ContactImage.getContactImagesForContactLicence(saved.getContactLicenceGUID()))
            types.add(image.getImageType());
        // Compared as sets, so only which image types were saved is checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList("LICFRONT", "LICBACK", "SECONDID")), types);
    }

    @Test
    public void newLeadIsCreatedThenCorrectedFromTheProductScreen() throws Exception {
        MainActivity main = logInToDashboard();
        Activity leads = book(main, "Customer Follow-up");
        RecyclerView form = list(leads, R.id.lead_search_create_edit_recyclerview);
        // Create switches the lead screen from search to a new-lead form in the same list.
        segment(form, "Create");
        enter(form, "firstname", "Kim");
        enter(form, "lastname", "Nguyen");
        enter(form, "mobile", "0444 444 444");
        press(form, "create", "Create Lead");
        Activity detail = app.settle();
        assertEquals(ProductDetailActivity.class, detail.getClass());
        // The new lead is already on the product screen's "lead" row before anything is started.
        assertTrue(rowText(rows(detail), rowOf(rows(detail), "lead")).startsWith("Kim Nguyen"));

        tapRow(rows(detail), "lead");
        Activity editor = app.settle();
        assertEquals(LeadSearchCreateEditActivity.class, editor.getClass());
        RecyclerView edit = list(editor, R.id.lead_search_create_edit_recyclerview);
        // Opened from the product screen on an existing lead, the editor has no Search | Recent |
        // Create bar, and its button reads "Save".
        assertFalse(keys(edit).contains("segbutt"));
        enter(edit, "mobile", "0455 555 555");
        press(edit, "create", "Save");
        // Saving returns to the very product screen the editor was opened from.
        assertEquals(detail, app.settle());

        // Nothing for the server to do: the appointment is made on the device, for this lead.
        start(detail);
        waitForNewAppointment();
        Contact lead = Contact.getContact(AppSession.getInstance().contactId);
        assertEquals("Kim", lead.getFirstName());
        assertEquals("0455 555 555", lead.getMobile());
        // The record saved for this run is typed "LEAD", and it carries the corrected mobile, not
        // the first one.
        assertEquals("LEAD", lead.getContactTypeCode());
        // The inspection screen opens on the new appointment, booked to the user's branch, and creates its inspection.
        assertEquals(AppSession.getInstance().appointmentId, Inspection.getInspection(AppSession.getInstance().inspectionId).getAppointmentGUID());
        assertEquals(UUID.fromString(GOLD_COAST), Appointment.getAppointment(AppSession.getInstance().appointmentId).getBranchGUID());
        // No toast has been shown at any point in this run.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentLeadIsOfferedToTheNextRun() throws Exception {
        MainActivity main = logInToDashboard();
        RecyclerView search = list(book(main, "Customer Follow-up"), R.id.lead_search_create_edit_recyclerview);
        enter(search, "searchlastname", "Walkin");
        press(search, "search", "Search");
        app.waitFor(() -> keys(search).contains("lead0"));
        tap(search, "lead0");
        Activity detail = app.settle();

        // Backing out of the product keeps the company chooser open for another.
        detail.onBackPressed();
        Activity chooser = app.settle();
        assertEquals(DashboardTasksChooseCompanyActivity.class, chooser.getClass());
        tapRow(chooser.findViewById(R.id.dashboardtaskschoosecompanyactivity_listview), COMPANY);
        pickItem("Customer Follow-up");
        RecyclerView recent = list(app.settle(), R.id.lead_search_create_edit_recyclerview);
        segment(recent, "Recent");
        // Rows under Recent are keyed "lead" plus the contact GUID, unlike search results, which
        // are numbered from "lead0".
        tap(recent, "lead" + PAT);
        detail = app.settle();
        assertEquals(ProductDetailActivity.class, detail.getClass());
        assertTrue(rowText(rows(detail), rowOf(rows(detail), "lead")).startsWith("Pat Walkin"));
    }

    @Test
    public void offlineRunSearchesLeadsOnTheDeviceAndBooksTheAppointmentThere() throws Exception {
        MainActivity main = logInToDashboard();
        // Going offline after login means the login itself still reached the server.
        goOffline();
        RecyclerView search = list(book(main, "Customer Follow-up"), R.id.lead_search_create_edit_recyclerview);
        enter(search, "searchlastname", "Driver");
        press(search, "search", "Search");
        app.waitFor(() -> keys(search).contains("lead0"));
        tap(search, "lead0");
        start(app.settle());
        waitForNewAppointment();

        Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
        // The appointment is made locally for product 6 and the chosen company; Sam is the contact
        // the device-side search found for "Driver".
        assertEquals(Integer.valueOf(6), appointment.getProductID());
        assertEquals(UUID.fromString(COMPANY), appointment.getCompanyGuid());
        assertEquals(UUID.fromString(SAM), AppSession.getInstance().contactId);
        // The inspection screen opens on the new appointment and creates its inspection.
        assertEquals(AppSession.getInstance().appointmentId, Inspection.getInspection(AppSession.getInstance().inspectionId).getAppointmentGUID());
    }

    @Test
    public void extraInformationGoesToTheServerWithTheNewInspection() throws Exception {
        MainActivity main = logInToDashboard();
        Activity detail = book(main, "Rego Check");
        assertEquals(ProductDetailActivity.class, detail.getClass());
        // Tapping the extra-information row opens FreeTextPopup; Done returns to the product
        // screen with the text shown in that row.
        tapRow(rows(detail), "XtraXIRegistration");
        Activity popup = app.settle();
        assertEquals(FreeTextPopup.class, popup.getClass());
        type(popup, R.id.free_text_popup_text, "QRS 456");
        popup.findViewById(R.id.free_text_popup_done).performClick();
        assertEquals(detail, app.settle());
        assertTrue(rowText(rows(detail), rowOf(rows(detail), "XtraXIRegistration")).contains("QRS 456"));

        start(detail);
        waitForNewAppointment();
        String inspection = AppSession.getInstance().inspectionId.toString();
        // The registration typed before Start reaches the server row and the local inspection
        // alike; ProductID "4" belongs to Rego Check.
        assertEquals("QRS 456", server.getRow("Inspections", inspection).get("Registration"));
        assertEquals("4", server.getRow("Inspections", inspection).get("ProductID"));
        assertEquals("QRS 456", Inspection.getInspection(AppSession.getInstance().inspectionId).getRegistration());
    }

    @Test
    public void branchIsChosenBeforeStartAndKeptOnTheAppointment() throws Exception {
        MainActivity main = logInToDashboard();
        tap(list(book(main, "Loan Car"), R.id.vehicle_search_recyclerview), QRS456);
        Activity detail = app.settle();
        ListView list = rows(detail);
        // "changevehicle" appears once the product screen has loaded for the vehicle. Start is
        // withheld until a branch is picked, and the last row says why.
        app.waitFor(() -> keys(list).contains("changevehicle"));
        assertFalse(keys(list).contains("action"));
        assertTrue(texts(list.getAdapter().getView(list.getCount() - 1, null, list))
                .contains(detail.getString(R.string.product_detail_you_must_select_a_branch)));

        tapRow(list, "branch");
        // Picking Gold Coast is enough for the action row to appear, which start waits for.
        pickItem("Gold Coast");
        start(detail);
        waitForNewAppointment();
        assertEquals(UUID.fromString(GOLD_COAST), Appointment.getAppointment(AppSession.getInstance().appointmentId).getBranchGUID());
    }

    @Test
    public void alternativeProductIsOfferedWhenTheServerRefusesThisOneForTheVehicle() throws Exception {
        MainActivity main = logInToDashboard();
        // The seed gives Quick Appraisal to Harbour Motors only; QRS456 is Sample Fleet Co's.
        tap(list(book(main, "Quick Appraisal"), R.id.vehicle_search_recyclerview), QRS456);
        Activity detail = app.settle();
        ListView list = rows(detail);
        // Once the alternative row "alt1" appears, the list holds no "alt2" and no action; tapping
        // it switches the run to the alternative and lets Start show.
        app.waitFor(() -> keys(list).contains("alt1"));
        assertFalse(keys(list).contains("action"));
        assertFalse(keys(list).contains("alt2"));

        tapRow(list, "alt1");
        start(detail);
        waitForNewAppointment();
        // The inspection made is product 1, the alternative taken in place of the one booked.
        assertEquals("1", server.getRow("Inspections", AppSession.getInstance().inspectionId.toString()).get("ProductID"));
    }

    @Test
    public void productNotificationRunsItsProductOnTheVehicleOfItsInspection() throws Exception {
        MainActivity main = logInToDashboard();
        // The product request comes after the appointment notifications and the alert.
        tapDashboard(main, null, DashboardItemType.DashboardShowMoreNotifications);
        tapDashboard(main, PRODUCT_REQUEST, DashboardItemType.DashboardNotification);
        Activity detail = app.settle();
        assertEquals(ProductDetailActivity.class, detail.getClass());
        // Row 1 of the product screen carries the notification's message text, ending in a newline
        // as texts does.
        assertEquals("Please check the registration of the Ranger XYZ789 before the appraisal.\n", rowText(rows(detail), 1));

        start(detail);
        waitForNewAppointment();
        // BK1021's inspection is a Quick Appraisal: the Rego Check is a new inspection of the Ranger for Sam.
        Map<String, String> inspection = server.getRow("Inspections", AppSession.getInstance().inspectionId.toString());
        // A new inspection is made rather than the existing one being reused; its vehicle and
        // contact come from the notification's inspection.
        assertFalse(SUPERVISORS_INSPECTION.equals(inspection.get("InspectionGUID")));
        assertEquals("4", inspection.get("ProductID"));
        assertEquals(XYZ789, inspection.get("VehicleGuid"));
        assertEquals(SAM, inspection.get("ContactGUID"));
        // Starting the run marks the notification "ACKD" on the device.
        assertEquals("ACKD", Notifications.getNotifications(UUID.fromString(PRODUCT_REQUEST)).getNotificationStatus());
    }

    @Test
    @Config(shadows = ShadowYuvImageJpeg.class)
    public void scannedLicenceMakesTheLeadWithItsLicenceAndPhotosAndTheServerBooksIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The supervisor books a Test Drive, whose lead screen offers the licence scan.
        MainActivity main = logInToDashboard();
        // Only the supervisor's own appointment comes down.
        assertEquals(1, dashboardEvents(main).stream().filter(e -> e == DashboardItemType.DashboardAppointment).count());
        Activity leads = book(main, "Test Drive");
        assertEquals(LeadSearchCreateEditActivity.class, leads.getClass());
        RecyclerView form = list(leads, R.id.lead_search_create_edit_recyclerview);
        segment(form, "Create");
        // The camera shows the front of the card, then its back.
        File cache = AppDriver.context().getCacheDir();
        // Sets ProcessCameraProvider.FRAMES_PROPERTY to a drawn front-of-card image before the
        // scan starts, and to the back image before the "Please Scan Back" alert is confirmed.
        System.setProperty(ProcessCameraProvider.FRAMES_PROPERTY, LicenceScanTest.drawFrame(new File(cache, "front.png"), true,
                "NEW SOUTH WALES DRIVER LICENCE", "JANE MARIE", "CITIZEN", "Licence No 12345678", "Expiry 12/05/2028").getPath());
        press(form, "scanoncreate", "Scan Licence");
        app.waitFor(() -> alertShows("Please Scan Back"));
        System.setProperty(ProcessCameraProvider.FRAMES_PROPERTY, LicenceScanTest.drawFrame(new File(cache, "back.png"), true,
                "ADDRESS", "", "UNIT 4", "12 EXAMPLE STREET", "RICHMOND VIC 3121").getPath());
        // Confirming the alert goes on to the back of the card, which by then is the frame the
        // property names.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The licence gives the names the product's new lead must have, so the lead is made at once with it.
        app.waitFor(() -> app.find(LeadSearchCreateEditActivity.class) == null);
        // The lead screen finishes with a result intent whose "LeadContactGuid" extra holds the
        // new contact's UUID.
        Contact lead = Contact.getContact((UUID) shadowOf(leads).getResultIntent().getSerializableExtra("LeadContactGuid"));
        assertEquals("JANE MARIE", lead.getFirstName());
        assertEquals("CITIZEN", lead.getLastName());
        assertEquals("UNIT 4", lead.getAddress());
        // The address rows give the street line, the postcode 3121 and state id 503.
        assertEquals("3121", lead.getPostCode());
        assertEquals(Integer.valueOf(503), lead.getStateID());   // VIC
        ContactLicence licence = ContactLicence.getPrimaryContactLicenceForContact(lead);
        assertEquals("12345678", licence.getLicenceNumber());
        // Formats the stored expiry as dd/MM/yyyy so it can be compared with the text drawn on the
        // card.
        assertEquals("12/05/2028", new java.text.SimpleDateFormat("dd/MM/yyyy").format(licence.getLicenceExpiryDate()));
        List<String> photos = new ArrayList<>();
        for (ContactImage image : ContactImage.getContactImagesForContactLicence(licence.getContactLicenceGUID()))
            photos.add(image.getImageType());
        // Compared as a list, so LICFRONT must come before LICBACK, unlike the set check in the
        // earlier licence job.
        assertEquals(Arrays.asList("LICFRONT", "LICBACK"), photos);

        // On ABC123, whose current inspection is the inspector's, the server makes the Test Drive its own
        // appointment for this lead, and takes the licence and its photos.
        tap(list(app.settle(), R.id.vehicle_search_recyclerview), ABC123);
        start(app.settle());
        waitForNewAppointment();
        Map<String, String> inspection = server.getRow("Inspections", AppSession.getInstance().inspectionId.toString());
        Map<String, String> appointment = server.getRow("Appointments", inspection.get("AppointmentGUID"));
        assertEquals(ABC123, inspection.get("VehicleGuid"));
        // The appointment row records product 3, inspector 3 and the scanned lead as its primary
        // contact.
        assertEquals("3", appointment.get("ProductID"));
        assertEquals("3", appointment.get("InspectorID"));
        assertEquals(lead.getContactGUID().toString(), appointment.get("PrimaryContactGUID"));
        assertEquals("12345678", server.getRow("ContactLicence", licence.getContactLicenceGUID().toString()).get("LicenceNumber"));
        for (ContactImage image : ContactImage.getContactImagesForContactLicence(licence.getContactLicenceGUID()))
            assertTrue(image.getImageType(), server.getMediaFile(image.getContactImageGUID().toString()).length > 0);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void stockFilteredByStatusListsOnlyThatStatusUntilSearchAll() throws Exception {
        RecyclerView stock = list(book(logInToDashboard(), "Condition Report"), R.id.vehicle_search_recyclerview);
        // The "filterselect" row holds the status filter; Available leaves three vehicles and
        // drops RNG204.
        find(bound(stock, "filterselect"), android.widget.RadioButton.class, "Available").performClick();
        assertEquals(3, vehicleCount(stock));
        assertTrue(keys(stock).contains(QRS456));
        assertFalse(keys(stock).contains("a1000000-0000-4000-8000-000000000004"));   // RNG204, out on a test drive
        // Search All lists all four vehicles again.
        find(bound(stock, "filterselect"), android.widget.RadioButton.class, "Search All").performClick();
        assertEquals(4, vehicleCount(stock));
        // Search All marks the vehicles not available in the seed's StocklistNotAvailableColour.
        assertEquals(0xFFFFD7D7, ((android.graphics.drawable.ColorDrawable) bound(stock, "a1000000-0000-4000-8000-000000000004").getBackground()).getColor());
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) bound(stock, QRS456).getBackground()).getColor());
    }

    /** Books the product on the vehicle (at the Gold Coast branch where it asks), starts it and goes back to the list. */
    UUID bookOn(MainActivity main, String product, String vehicle) throws Exception {
        // Clears the id so waitForNewAppointment below waits for this run's id and cannot pass on
        // the previous one.
        AppSession.getInstance().inspectionId = null;
        tap(list(book(main, product), R.id.vehicle_search_recyclerview), vehicle);
        Activity detail = app.settle();
        ListView list = rows(detail);
        // Waits for whichever row comes first: Start, or the branch row that must be filled before
        // Start shows.
        app.waitFor(() -> keys(list).contains("action") || keys(list).contains("branch"));
        if (keys(list).contains("branch")) {
            tapRow(list, "branch");
            pickItem("Gold Coast");
        }
        start(detail);
        waitForNewAppointment();
        // Finishes the screen the run left on top, so MainActivity is back in front for the next
        // booking.
        app.top().finish();
        assertEquals(main, app.settle());
        return AppSession.getInstance().inspectionId;
    }

    @Test
    public void bookingContinuesOnlyTheUsersOwnInspectionOfThatProduct() throws Exception {
        // RNG204's current inspections (BK1011, BK1012) are the inspector's: the supervisor gets a new one.
        MainActivity main = logInToDashboard();
        // RNG204's current inspections are not this user's own, so the first booking makes a new
        // product-1 inspection on it.
        UUID condition = bookOn(main, "Condition Report", RNG204);
        assertEquals("1", server.getRow("Inspections", condition.toString()).get("ProductID"));
        assertEquals(RNG204, server.getRow("Inspections", condition.toString()).get("VehicleGuid"));

        // Another product gets its own; each product again continues the user's own of it, though the
        // server's vehicle search names the first.
        UUID loan = bookOn(main, "Loan Car", RNG204);
        // A different product on the same vehicle gets a different inspection id.
        assertFalse(condition.equals(loan));
        assertEquals("5", server.getRow("Inspections", loan.toString()).get("ProductID"));
        // Booking the same product again returns the same id, both for Loan Car and for Condition
        // Report.
        assertEquals(loan, bookOn(main, "Loan Car", RNG204));
        assertEquals(condition, bookOn(main, "Condition Report", RNG204));
    }

    @Test
    public void licenceNeedsAnExpiryDateStillToCome() throws Exception {
        RecyclerView search = list(book(logInToDashboard(), "Test Drive"), R.id.lead_search_create_edit_recyclerview);
        enter(search, "searchlastname", "Walkin");
        press(search, "search", "Search");
        app.waitFor(() -> keys(search).contains("lead0"));
        tap(search, "lead0");
        RecyclerView licence = list(app.settle(), R.id.lead_licence_edit_recyclerview);
        enter(licence, "licencenumber", "QLD1234567");
        tap(licence, "expirydate");
        // An expiry of yesterday shows the number-and-date error and keeps Done disabled.
        setExpiry(inDays(-1));
        assertEquals("You must provide licence number and valid expiry date\n", text(licence, "errormessage"));
        assertFalse(find(bound(licence, "save"), Button.class, "Done").isEnabled());

        tap(licence, "expirydate");
        setExpiry(inDays(1));
        // With tomorrow's date the first error clears and the photo error takes its place, so the
        // checks are met one at a time in this order.
        assertEquals("You must provide photos of the licence front and back\n", text(licence, "errormessage"));
    }

    @Test
    public void serverSearchWithoutMatchSaysSoBeforeShowingNoResults() throws Exception {
        RecyclerView search = list(book(logInToDashboard(), "Customer Follow-up"), R.id.lead_search_create_edit_recyclerview);
        enter(search, "searchlastname", "Nobody");
        press(search, "search", "Search");
        // Waits for a real message alert, skipping any progress dialog shown during the search.
        app.waitFor(() -> messageDialog() != null);
        assertEquals("Server message.\n\nNo contacts were found.", shadowOf(messageDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        assertFalse(keys(search).contains("lead0"));
        // After the alert is closed, no "lead0" row appears; the row keyed by the empty string
        // reads "No search results".
        assertEquals("No search results\n", texts(bound(search, "")));
    }
}
