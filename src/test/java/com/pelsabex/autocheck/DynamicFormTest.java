/*
 * Robolectric tests drive the dynamic form tab of a seeded, started inspection through its
 * controls and check what is stored in the inspection, its form data, its media and its contact.
 * Each test calls openForm first, which sets main and form. The helpers then find a control's row
 * through the list adapter, tap the row or a point inside it, answer the popup, dialog or list
 * screen that opens, and let the looper run so results reach the form. saved reads form data back
 * from the database, so checks on text and picker entries follow saveTab, while columns,
 * multi-selections, the odometer and media are asserted without it. redrawTab looks the fragment
 * up again after a save, and tests use it before reading redrawn rows.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.MultiselectList;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.SignatureDrawingActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.contactcontrol.ContactEditActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.freetextcombo.DynamicFreeTextComboDetails;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.regoserverlinked.EditRegoWithServerCheckActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.vehiclepicker.VehiclePickerList;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.vehiclepicker.VehiclePickerResultsList;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.dynamic.form.CompliancePlateCell;
import app.dynamic.form.DynamicControl;
import app.dynamic.form.NameCell;
import app.dynamic.form.OdometerCell;
import app.dynamic.form.VehicleTypeCell;
import app.util.AppException;
import app.report.ReportButtonsFragment;
import session.AppSession;

/**
 * The dynamic form tab (seeded tab DynamicVehicleDetails): each control family's entry, what it
 * saves to the form data or the inspection and reads back, and the form's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicFormTest extends InspectionSession {
    /**
     * Seeded identifiers. openForm opens STARTED_APPOINTMENT and checks that the session then
     * points at INSPECTION, the row whose columns and form data the assertions read.
     */
    static final UUID STARTED_APPOINTMENT = UUID.fromString("a2000000-0000-4000-8000-000000000002");
    static final UUID INSPECTION = UUID.fromString("a3000000-0000-4000-8000-000000000002");
    /**
     * The contact that the Customer control edits; the contact tests read its fields straight from
     * the stored Contact.
     */
    static final UUID SAM_DRIVER = UUID.fromString("a4000000-0000-4000-8000-000000000002");

    /**
     * Set by openForm; menu clicks, started activities and camera results go through this
     * activity's shadow.
     */
    Inspection_main main;
    /**
     * Replaced by redrawTab after a save, because row reads the list from this fragment's view.
     */
    FragmentDynamicForm form;

    /**
     * Logs in and opens the started appointment's inspection from the list; its first tab is the
     * dynamic form. The inspector has turned the incomplete-tab warning off (its yes/no prompt runs
     * a nested looper).
     */
    private void openForm() throws Exception {
        // openAppointment is passed the id as text, the form it takes.
        main = openAppointment(STARTED_APPOINTMENT.toString());
        // Fails early if the appointment opened some other inspection, so later reads by
        // INSPECTION cannot pass by chance.
        assertEquals(INSPECTION, AppSession.getInstance().inspectionId);
        // The dynamic form is looked up by its container id, not by tag, so whatever fragment
        // fills the right container is cast.
        form = (FragmentDynamicForm) main.getFragmentManager().findFragmentById(R.id.fragment_inspection_main_rightContainer);
    }

    /** The back arrow on the first tab saves the form and opens the menu; tapped again, the form is drawn anew. */
    private void saveTab() {
        // action_moveleft is the back arrow; settle lets the save and the menu it opens finish
        // before the caller reads stored data.
        shadowOf(main).clickMenuItem(R.id.action_moveleft);
        app.settle();
    }

    private void redrawTab() {
        saveTab();
        // The fragment is fetched again after the save, because the redrawn form may be a new
        // instance and an older reference would show stale rows.
        form = (FragmentDynamicForm) main.getFragmentManager().findFragmentById(R.id.fragment_inspection_main_rightContainer);
    }

    /** The inspection's form data value as stored. */
    private static String saved(String key) {
        try {
            // This reads the stored inspection each time, not the fragment, so it returns null for
            // a key that has not been saved yet; the tests waiting on server replies rely on that
            // null.
            return new FormData(Inspection.getInspection(INSPECTION).getFormData()).getValueForKey(key);
        } catch (AppException e) {
            // The checked AppException becomes an AssertionError, so saved can be called from the
            // lambdas passed to app.waitFor.
            throw new AssertionError(e);
        }
    }

    /** The control's row as the list draws it, laid out on a 400 x 300 cell so that touches have somewhere to land. */
    private View row(Predicate<DynamicControl> which) {
        ListView list = form.getView().findViewById(R.id.tab_dynamic_listview);
        // The adapter is walked directly rather than through the ListView's children, so rows that
        // are scrolled off screen are still found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not DynamicControl are skipped. The first match in list order wins,
            // so two controls with the same label would always give the first.
            if (item instanceof DynamicControl && which.test((DynamicControl) item)) {
                // Passing null as the reuse view makes the adapter build a row now, so callers
                // call row again after each change rather than keep an older view.
                View view = list.getAdapter().getView(i, null, list);
                // An exact 400 x 300 size gives the fixed regions that tapAt aims at. For example,
                // x 390 falls in the right quarter (past 300), and y 150 falls in the middle third
                // (100 to 200).
                view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 400, 300);
                return view;
            }
        }
        // A label or type that matches nothing fails the test here, not later with a null view.
        throw new AssertionError("no such row");
    }

    private View row(String label) {
        // label.equals handles a control whose labelText is null, but label itself must not be
        // null.
        return row(c -> label.equals(c.labelText));
    }

    private View row(Class<?> type) {
        // isInstance also matches subclasses of the given cell type.
        return row(type::isInstance);
    }

    private Activity tap(String label) {
        row(label).performClick();
        // Returns the activity on top after settling; tests cast it to the screen the tap was
        // expected to open.
        return app.settle();
    }

    /** Touches the row at (x, y), then the finger lifts: a click there. */
    private void tapAt(View row, float x, float y) {
        // Only ACTION_DOWN is sent, and it carries the coordinates. performClick then delivers the
        // click without a matching ACTION_UP.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.performClick();
        app.settle();
    }

    /** Presses a dialog button; the dialog hands the press on through the looper. */
    private static void press(AlertDialog dialog, int which) {
        // The button is found by its DialogInterface constant, so the dialog must already be
        // showing or getButton returns null.
        dialog.getButton(which).performClick();
        // idle runs the looper messages that the click posted; without it the listener has not run
        // when the caller asserts.
        AppDriver.idle();
    }

    /** The screen that came back hands its result to the form, which takes it 100 ms later. */
    private void resultTaken() {
        // The first settle lets the returning screen finish and post its result.
        app.settle();
        // The looper is advanced 150 ms, past the form's 100 ms delay, so the deferred handling
        // runs. A shorter step such as 50 ms would leave the result untaken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // A second settle runs whatever the delayed handling started, such as a save or a redraw.
        app.settle();
    }

    /** Types into the text popup on top and confirms. */
    private void enter(String text) {
        Activity popup = app.top();
        // Checking the type first makes an unexpected screen fail here, not as a missing view in
        // type.
        assertTrue(popup instanceof FreeTextPopup);
        type(popup, R.id.free_text_popup_text, text);
        popup.findViewById(R.id.free_text_popup_done).performClick();
        // The popup hands its text back as an activity result, so the same delayed delivery as
        // other screens applies.
        resultTaken();
    }

    /** Taps the choice with that text in the list dialog on top. */
    private static void pick(String text) {
        // Only the most recent dialog is used, so pick must follow the tap that opened the list,
        // before any other dialog appears.
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            // contentEquals compares the item as a CharSequence, so styled items match on their
            // characters.
            if (text.contentEquals(items[i])) {
                dialog.clickOnItem(i);
                AppDriver.idle();
                return;
            }
        }
        // The failure lists the choices on offer, which shows a misspelt option at once.
        throw new AssertionError(text + " not in " + Arrays.toString(items));
    }

    /**
     * Depth-first search that checks the root before its children and returns the first TextView
     * whose text equals the given text. It returns null when there is none, and callers that call
     * performClick on the result then fail with NullPointerException.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the row of a list screen that shows that text. */
    private static void tapListRow(Activity screen, int listId, String text) {
        // Each row is built from the adapter to search its text, as in row, so the list needs no
        // layout of its own.
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (withText(list.getAdapter().getView(i, null, list), text) != null) {
                // The click is passed a null view, with the position also used as the id, so the
                // screen's listener must work from the position alone.
                list.performItemClick(null, i, i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Assumes the id names a TextView in the row; any other view type fails the cast.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The Registration text is written to an inspection column as soon as it is entered, while
     * Comments and Tread depth go to form data keys Cmts and Trd only when the tab is saved.
     */
    @Test
    public void textEntriesAreSavedToTheInspectionColumnAndTheFormData() throws Exception {
        openForm();

        tap("Registration");
        enter("NEW123");
        tap("Comments");
        enter("Clean interior");
        tap("Tread depth");
        enter("4");
        // A column is written at once; form data when the tab is saved.
        assertEquals("NEW123", Inspection.getInspection(INSPECTION).getRegistration());
        saveTab();
        assertEquals("Clean interior", saved("Cmts"));
        assertEquals("4", saved("Trd"));

        redrawTab();
        // After the redraw, both the column value and a form data value are read back into their
        // rows.
        assertEquals("NEW123", text(row("Registration"), R.id.dynamic_cell_name_value_text2));
        assertEquals("Clean interior", text(row("Comments"), R.id.dynamic_cell_name_value_text2));
    }

    /**
     * The colour is stored as an option code ("103") but shown as the word "Black", while the
     * Tyres choice button stores its text as it is.
     */
    @Test
    public void pickersStoreTheChosenOption() throws Exception {
        openForm();

        tap("Colour");
        pick("Black");
        // Tyres offers its choices as views inside the row, so the matching view is clicked
        // instead of the row.
        withText(row("Tyres"), "Worn").performClick();
        // One tap on the Service books row, with no dialog to answer, is enough to store "1" under
        // SvcB.
        tap("Service books present");
        tap("Registration expiry");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 5 is stored as 06, and the value is written
        // as year-month-day.
        date.updateDate(2026, 5, 30);
        press(date, DialogInterface.BUTTON_POSITIVE);
        saveTab();

        assertEquals("103", saved("Colr"));
        assertEquals("Worn", saved("Tyre"));
        assertEquals("1", saved("SvcB"));
        assertEquals("2026-06-30", saved("RgEx"));
        redrawTab();
        assertEquals("Black", text(row("Colour"), R.id.dynamic_cell_name_value_text2));
    }

    /**
     * Multi-selection writes its codes joined by a comma with no space, without a tab save. The
     * free-text combo adds typed text that is not in its list and stores it after the save.
     */
    @Test
    public void multiSelectionAndFreeTextComboAreChosenOnTheirScreens() throws Exception {
        openForm();

        Activity extras = tap("Extras");
        assertTrue(extras instanceof MultiselectList);
        tapListRow(extras, R.id.activity_multiselect_listcontrol, "Tow bar");
        tapListRow(extras, R.id.activity_multiselect_listcontrol, "Bull bar");
        shadowOf(extras).clickMenuItem(R.id.multiselect_popup_done_button);
        resultTaken();
        // A multi-selection saves and redraws the form at once.
        assertEquals("2121,2123", saved("Xtra"));

        Activity trim = tap("Seat trim");
        assertTrue(trim instanceof DynamicFreeTextComboDetails);
        type(trim, R.id.dynamic_free_text_combo_details_search, "Vinyl");
        // Tapping the add row after typing takes the search text as the value ("Vinyl").
        tapListRow(trim, R.id.dynamic_free_text_combo_details_list_view, "Tap to add...");
        resultTaken();
        saveTab();
        assertEquals("Vinyl", saved("Trim"));
    }

    /**
     * Both picker pairs store each half under its own key: paint colour and finish, and plate,
     * month and year for the compliance plate.
     */
    @Test
    public void pairedPickersSaveBothParts() throws Exception {
        openForm();

        row("Paint").performClick();
        AlertDialog paint = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) paint.findViewById(R.id.dual_spinner_dialog_spinner1)).setSelection(2);
        ((Spinner) paint.findViewById(R.id.dual_spinner_dialog_spinner2)).setSelection(1);
        press(paint, DialogInterface.BUTTON_POSITIVE);
        // The cell shows the two choices joined by one backslash; the doubled backslash is Java
        // escaping.
        assertEquals("Black\\Resprayed", text(row("Paint"), R.id.dynamic_cell_name_value_text2));

        // The compliance plate: plate in the top half, month bottom left, year bottom right.
        tapAt(row(CompliancePlateCell.class), 10, 10);
        pick("Fitted");
        tapAt(row(CompliancePlateCell.class), 10, 250);
        pick("March");
        tapAt(row(CompliancePlateCell.class), 390, 250);
        pick("2022");
        saveTab();

        // The paint colour uses the same code, 103, that the Colour picker stores for Black.
        assertEquals("103", saved("PntC"));
        assertEquals("2132", saved("PntF"));
        assertEquals("2101", saved("CmPl"));
        assertEquals("2113", saved("CmMt"));
        assertEquals("204", saved("CmYr"));
    }

    /**
     * The odometer reading must be typed twice the same: entering 2300 then 2400 leaves the stored
     * 48210 unchanged, while entering 2300 twice stores it, and the unit picked earlier is stored
     * under OdoT.
     */
    @Test
    public void odometerAndMakeModelVariantSaveThemselves() throws Exception {
        openForm();

        // The odometer's right quarter picks the unit; the rest takes the reading, entered twice.
        tapAt(row(OdometerCell.class), 390, 10);
        pick("Hours");
        tapAt(row(OdometerCell.class), 10, 10);
        enter("2300");
        enter("2400");
        assertEquals("48210", saved("Odom"));
        tapAt(row(OdometerCell.class), 10, 10);
        enter("2300");
        enter("2300");
        assertEquals("2300", saved("Odom"));
        assertEquals("402", saved("OdoT"));

        // Make, model and variant: the top, middle and bottom thirds.
        tapAt(row(VehicleTypeCell.class), 10, 10);
        pick("Toyota");
        tapAt(row(VehicleTypeCell.class), 10, 150);
        pick("HiLux");
        tapAt(row(VehicleTypeCell.class), 10, 250);
        pick("SR5");
        // Make, model and variant go to inspection id columns, not form data, and are saved when
        // each part is picked.
        Inspection saved = Inspection.getInspection(INSPECTION);
        assertEquals(Integer.valueOf(1000), saved.getMakeId());
        assertEquals(Integer.valueOf(1003), saved.getModelId());
        assertEquals(Integer.valueOf(1004), saved.getVariantId());
        assertEquals("HiLux", text(row(VehicleTypeCell.class), R.id.dynamic_cell_mmv_model));
    }

    /**
     * The picker starts on the results list because make, model and year are already known. Its
     * back action leads to the picker list, where two more backs step up to the makes, and each
     * later row choice moves down a level until picking the year opens the results again.
     */
    @Test
    public void vehiclePickerStepsThroughMakeModelAndYear() throws Exception {
        openForm();

        // With make, model and year known, the picker opens on their vehicles; back steps up to the makes.
        Activity results = tap("Vehicle");
        assertTrue(results instanceof VehiclePickerResultsList);
        shadowOf(results).clickMenuItem(R.id.action_vehicle_picker_results_back);
        Activity picker = app.settle();
        assertTrue(picker instanceof VehiclePickerList);
        shadowOf(picker).clickMenuItem(R.id.action_vehicle_picker_back);
        shadowOf(picker).clickMenuItem(R.id.action_vehicle_picker_back);
        tapListRow(picker, R.id.vehicle_pickerlist_view, "Toyota");
        tapListRow(picker, R.id.vehicle_pickerlist_view, "HiLux");
        tapListRow(picker, R.id.vehicle_pickerlist_view, "2020");
        // Picking the year opens a new results screen, so the screen on top is fetched again.
        results = app.settle();
        tapListRow(results, R.id.vehicle_pickerresult_view, "2020 Toyota HiLux SR5 Utility");
        resultTaken();

        Inspection saved = Inspection.getInspection(INSPECTION);
        // The chosen vehicle sets both the data code and the model id columns and writes its
        // description under vd; the row shows the code.
        assertEquals("TOYHIL20SR", saved.getVehicleDataCode());
        assertEquals(Integer.valueOf(1003), saved.getModelId());
        assertEquals("Toyota HiLux SR5", saved("vd"));
        assertEquals("TOYHIL20SR", text(row("Vehicle"), R.id.dynamic_cell_name_value_righticon_text2));
    }

    /**
     * Three touch events draw one stroke. Saving creates an InspectionMedia row of type SIGNT, and
     * form data key Sig holds its GUID as text.
     */
    @Test
    public void signatureIsDrawnAndKeptAsMedia() throws Exception {
        openForm();

        Activity pad = tap("Customer signature");
        assertTrue(pad instanceof SignatureDrawingActivity);
        View drawing = pad.findViewById(R.id.signature_drawing_pad);
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 40, 0));
        shadowOf(pad).clickMenuItem(R.id.action_signature_save);
        resultTaken();

        String guid = saved("Sig");
        assertNotNull(guid);
        assertEquals("SIGNT", InspectionMedia.getInspectionMedia(UUID.fromString(guid)).getMediaType());
    }

    @Test
    public void videoIsRecordedByTheCameraAppAndKept() throws Exception {
        openForm();

        row("Walk-around video").performClick();
        // The form launches the camera app for a result instead of recording itself, so the test
        // reads the started intent.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The camera app writes the video where it was told to.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A small file is written under the external files folder, using the last path segment of
        // the output Uri, so a file exists when the result reaches the form.
        Files.write(new File(AppDriver.context().getExternalFilesDir(null), output.getLastPathSegment()).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // An empty result Intent is enough; the form relies on the output location it chose
        // itself.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        resultTaken();

        // Form data key Vid holds the media GUID; the media row carries type VIDEO and the tag
        // WALK.
        InspectionMedia video = InspectionMedia.getInspectionMedia(UUID.fromString(saved("Vid")));
        assertEquals("VIDEO", video.getMediaType());
        assertEquals("WALK", video.getTag());
    }

    @Test
    public void contactIsEditedOnItsOwnScreen() throws Exception {
        openForm();

        Activity contact = tap("Customer");
        assertTrue(contact instanceof ContactEditActivity);
        ((ListView) contact.findViewById(R.id.contact_edit_listview)).performItemClick(null, 2, 2);
        app.settle();
        enter("0755551234");
        // Leaving the contact screen with back returns its result to the form, and the row summary
        // then includes the new number.
        contact.onBackPressed();
        resultTaken();

        assertEquals("0755551234", Contact.getContact(SAM_DRIVER).getValueForField("DayTimePhone"));
        assertTrue(text(row("Customer"), R.id.dynamic_cell_name_value_text2).contains("0755551234"));
    }

    /**
     * Leaving a field's popup with back instead of done leaves FullName as it was and shows no
     * toast.
     */
    @Test
    public void contactFieldLeftWithBackKeepsItsValue() throws Exception {
        openForm();

        String name = Contact.getContact(SAM_DRIVER).getValueForField("FullName");
        Activity contact = tap("Customer");
        ((ListView) contact.findViewById(R.id.contact_edit_listview)).performItemClick(null, 0, 0);
        app.settle().onBackPressed();
        app.settle();

        assertEquals(name, Contact.getContact(SAM_DRIVER).getValueForField("FullName"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void serverChecksStoreTheServiceReplies() throws Exception {
        openForm();

        // Server checks run asynchronously, so waitFor polls the stored form data until the reply
        // arrives.
        withText(row("Check VIN"), "Check VIN").performClick();
        app.waitFor(() -> saved("VChk") != null);
        assertEquals("No encumbrance recorded", saved("VChk"));

        withText(row("Get valuation"), "Get valuation").performClick();
        // The valuation writes several keys. The test waits for ValA, then checks ValT and ValC,
        // and the Valuation row shows the amount.
        app.waitFor(() -> saved("ValA") != null);
        assertEquals("Trade-in guide for FORRAN20XL", saved("ValT"));
        assertEquals("0", saved("ValC"));
        assertEquals("18500", text(row("Valuation"), R.id.dynamic_cell_name_value_text2));
    }

    @Test
    public void regoCheckReturnsTheAcceptedServerFields() throws Exception {
        openForm();

        Activity check = tap("Rego check");
        assertTrue(check instanceof EditRegoWithServerCheckActivity);
        check.findViewById(R.id.regoserver_check_button).performClick();
        ListView answers = check.findViewById(R.id.regoserver_list_view);
        // The answer list fills when the server replies; the Accept view in its last row is
        // clicked.
        app.waitFor(() -> answers.getAdapter().getCount() > 0);
        withText(answers.getAdapter().getView(answers.getAdapter().getCount() - 1, null, answers), "Accept").performClick();
        resultTaken();

        // Accepting writes the registration column and the returned fields RgVn and RgCl to form
        // data.
        assertEquals("XYZ789", Inspection.getInspection(INSPECTION).getRegistration());
        assertEquals("MNAUMFF50LW000002", saved("RgVn"));
        assertEquals("Silver", saved("RgCl"));
    }

    @Test
    public void regoChangedAfterTheCheckReturnsWithoutThatChecksFields() throws Exception {
        openForm();

        Activity check = tap("Rego check");
        check.findViewById(R.id.regoserver_check_button).performClick();
        ListView answers = check.findViewById(R.id.regoserver_list_view);
        app.waitFor(() -> answers.getAdapter().getCount() > 0);
        // Typing a different registration after the check, then pressing done, stores only the
        // typed registration; RgVn stays absent, so saved returns null.
        type(check, R.id.rego_server_search, "ABC123");
        shadowOf(check).clickMenuItem(R.id.rego_server_done_button);
        resultTaken();

        assertEquals("ABC123", Inspection.getInspection(INSPECTION).getRegistration());
        assertEquals(null, saved("RgVn"));
    }

    @Test
    public void gpsCellTakesTheFixTheDeviceReports() throws Exception {
        openForm();
        ShadowLocationManager location = shadowOf(AppDriver.context().getSystemService(LocationManager.class));
        // The GPS provider is enabled before the cell is tapped, so the location request it makes
        // is served by this provider.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        tap("Location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-27.4698);
        fix.setLongitude(153.0251);
        fix.setAccuracy(5);
        // The fix is stamped with the current time and a 5 m accuracy.
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        AppDriver.idle();
        saveTab();

        // Latitude comes first, then longitude after a comma, each with eight decimal places.
        assertEquals("-27.46980000,153.02510000", saved("GPS"));
    }

    @Test
    public void linkAndReportButtonsOpenTheBrowser() throws Exception {
        // A browser-like activity with a VIEW filter for http and https is registered before the
        // form opens, so web intents resolve to an activity.
        ShadowPackageManager packages = shadowOf(AppDriver.context().getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        openForm();

        row("Owner manual").performClick();
        assertEquals("https://www.vendor.example/manuals?vehicle=a1000000-0000-4000-8000-000000000002",
                shadowOf(main).getNextStartedActivityForResult().intent.getDataString());

        // The report button's intent carries the report code as RC and the inspection id as
        // InspectionGuid on a fixed path.
        withText(row(ReportButtonsFragment.class), "Standard condition report").performClick();
        Uri report = shadowOf(main).getNextStartedActivityForResult().intent.getData();
        assertEquals("/webquery/webquery.ashx", report.getPath());
        assertEquals("STD", report.getQueryParameter("RC"));
        assertEquals(INSPECTION.toString(), report.getQueryParameter("InspectionGuid"));
    }

    @Test
    public void declarationIsAnsweredAndKept() throws Exception {
        openForm();

        withText(row("Declaration"), "Agree").performClick();
        saveTab();

        // Only the first two pipe-separated fields are checked; whatever follows them is not.
        assertTrue(saved("TnC").startsWith("1|1|"));
    }

    @Test
    public void finishButtonSavesAndLeavesTheInspection() throws Exception {
        openForm();
        tap("Comments");
        enter("Done here");

        // Finish saves the form itself, since Cmts is stored without saveTab, and then returns to
        // the appointment list.
        withText(row("Finish"), "Finish").performClick();
        app.settle();

        assertTrue(app.top() instanceof MainActivity);
        assertEquals("Done here", saved("Cmts"));
    }

    /**
     * An empty odometer entry and a ticked Service books box each give a row the session's
     * highlight colour, and the tab's navigation node stays incomplete until both rows are filled.
     */
    @Test
    public void mandatoryFieldsKeepTheTabIncompleteUntilFilled() throws Exception {
        openForm();
        int highlight = AppSession.getInstance().getHighlightColor();

        tap("Odometer");
        enter("");
        assertEquals(highlight, ((ColorDrawable) row("Odometer").getBackground()).getColor());
        // Ticking the service books makes their notes mandatory.
        tap("Service books present");
        assertEquals(highlight, ((ColorDrawable) row("Service notes").getBackground()).getColor());
        saveTab();
        assertFalse(AppSession.getInstance().navigation.currentNode().complete);

        redrawTab();
        tap("Odometer");
        enter("30500");
        tap("Service notes");
        enter("Stamped to 30,000 km");
        saveTab();
        assertTrue(AppSession.getInstance().navigation.currentNode().complete);
    }

    @Test
    public void calculatedAndConditionalLabelsFollowTheFormData() throws Exception {
        openForm();
        // Odometer (thousands) shows the reading divided by 1000 to two decimals: 48210 gives
        // 48.21 and 151000 gives 151.00. The NameCell label switches from normal to high
        // kilometres between those readings.
        assertEquals("48.21", text(row("Odometer (thousands)"), R.id.dynamic_cell_name_value_text2));
        assertEquals("Normal kilometres", text(row(NameCell.class), R.id.dynamic_cell_name_text1));

        // The odometer saves and redraws the form when it changes.
        tap("Odometer");
        enter("151000");

        assertEquals("151.00", text(row("Odometer (thousands)"), R.id.dynamic_cell_name_value_text2));
        assertEquals("High kilometres", text(row(NameCell.class), R.id.dynamic_cell_name_text1));
    }
}
