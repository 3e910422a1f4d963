/*
 * Robolectric tests that work each non-form tab of the tabs appointment through its own screens
 * and then read back what the inspection stored. Each test opens the appointment, opens a tab with
 * openTab and acts on it with clicks, list dialogs, text dialogs and the text entry screen. It
 * then parses the inspection's XML fields (check list, comments, tread depths, features, results)
 * to check the stored values. Every UI step ends with app.settle(), so that started screens and
 * queued work are done before the next step reads app.top(), a view or the database. Calling
 * next(screen) leaves the tab, and some tests check the completion flag this stores on the tab's
 * form.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.CheckListItem;
import com.pelsabex.autocheck.model.xml.CheckListXml;
import com.pelsabex.autocheck.model.xml.DynamicListXml;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.model.xml.InspectionComment;
import com.pelsabex.autocheck.model.xml.InspectionCommentTypes;
import com.pelsabex.autocheck.model.xml.InspectionComments;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.TreadDepths;
import com.pelsabex.autocheck.model.xml.VehicleFeatureList;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamiclist.DynamicListActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.SignatureDrawingActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamiclist.DynamicListDetailsActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.CheckListDetailsActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.DateUtils;
import session.AppSession;

/** The tabs FormFragmentFactory makes besides the dynamic form, inside the BK1011 inspection. */
@RunWith(RobolectricTestRunner.class)
public class InspectionTabsTest extends InspectionSession {

    /**
     * Returns the comments of the first comment group whose CommentType matches, such as "GCON" or
     * "PERS", in stored order, so tests can index them by the order they were added.
     */
    static List<InspectionComment> comments(String type) throws Exception {
        for (InspectionCommentTypes group : new InspectionComments(inspection().getInspectionComments()).CommentTypes)
            if (group.CommentType.equals(type)) return group.InspectionTypeComments;
        // A missing group fails the test here rather than giving an empty list, because the app
        // only stores a group once a comment of that type exists.
        throw new AssertionError("no " + type + " comments");
    }

    /** Types into the text entry screen on top and sends it back; a form takes it 100 ms later. */
    void enterText(String text) {
        // Read the top activity before typing, since the text entry screen was started by the
        // previous click and is not held anywhere else.
        Activity popup = app.top();
        type(popup, R.id.free_text_popup_text, text);
        popup.findViewById(R.id.free_text_popup_done).performClick();
        // settle lets the result reach the screen that opened the popup; the form then applies it
        // only on a delayed post.
        app.settle();
        // Advancing 150 ms runs the form's 100 ms delayed update, with some margin, so values and
        // views are current before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** Types into the dialog's text field and presses OK. */
    void answerTextDialog(String text) {
        // The text dialog is the latest one shown; the cast below treats the dialog's custom view
        // as the EditText itself.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Pressing the positive button runs the dialog's OK handler, which stores the text;
        // cancelling would leave nothing stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** A tap on the list row at x, for screens that look where a row was touched. */
    void tapRow(ListView rows, int position, int x) {
        // DOWN then CANCEL at (x, 5) lets the list record where the row was touched without the
        // touch finishing as a click of its own.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, 5, 0));
        // ListView only has children for visible rows, so the adapter position is shifted by the
        // first visible position to get the child index.
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        // The real item click comes after the touch, so the screen's click handler sees the x
        // recorded from the DOWN.
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        app.settle();
    }

    @Test
    public void dynamicListLineIsAddedOnItsDetailScreen() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        // The tabs appointment opens on the dynamic list tab, so no menu pick is needed.
        DynamicListActivity tab = (DynamicListActivity) currentTab(screen);

        tab.getView().findViewById(R.id.dynamic_list_add_button).performClick();
        Activity details = app.settle();
        assertTrue(details instanceof DynamicListDetailsActivity);
        // Clicking a field row opens the text entry screen for that field.
        clickText(details.findViewById(R.id.dynamic_list_details_listview), "Key tag");
        // the device turns while the text entry is open: the line still takes the text
        details = app.turn(details);
        enterText("K7");
        details.finish();
        app.settle();

        DynamicListXml list = new DynamicListXml(inspection().getDynamicList());
        // One add press followed by one entry gives exactly one list line, with its first field
        // holding the typed text.
        assertEquals(1, list.dynamicListItems.size());
        assertEquals("K7", list.dynamicListItems.get(0).DataList.get(0).getValue());
        assertNotNull(findText(tab.getView(), "K7"));
        // Every line has its mandatory field, so leaving the tab completes it.
        next(screen);
        assertEquals("1", form(21).IsCompleted);
    }

    @Test
    public void listLineOpensItsSignatureAndPairedPicker() throws Exception {
        // The server's field definition is replaced before login, so the details screen offers a
        // signature field and a paired picker field with two keys and two lookup categories.
        server.setValue("Tabs", "Fields", "<flds><f cTyp=\"sigImg\" lblT=\"Signed out by\" xmK=\"KeyS\"/>"
                + "<f cTyp=\"SideSide\" lblT=\"Paint\" xmK=\"PntC\" xmK2=\"PntF\" luCat=\"COLR\" luCat2=\"FNSH\"/></flds>", "21");
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        ((DynamicListActivity) currentTab(screen)).getView().findViewById(R.id.dynamic_list_add_button).performClick();
        Activity details = app.settle();

        clickText(details.findViewById(R.id.dynamic_list_details_listview), "Paint");
        // The paired field opens a dialog with the first spinner of a dual spinner, which shows
        // that a pair of lookups is offered.
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dual_spinner_dialog_spinner1));
        // Dismissed so the next click reaches the list and the following check is not made against
        // this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        clickText(details.findViewById(R.id.dynamic_list_details_listview), "Signed out by");
        assertTrue(app.top() instanceof SignatureDrawingActivity);
    }

    @Test
    public void checkListItemsAreConfirmedOrDetailed() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        ListView rows = openTab(screen, "CheckListForm1").getView().findViewById(R.id.fragment_dynamic_checklist_listview);

        // A tap 10 px from the right edge confirms item 0, stored as IsConfirmed "1".
        tapRow(rows, 0, rows.getWidth() - 10);
        assertEquals("1", new CheckListXml(inspection().getCheckList()).checkListItems.get(0).IsConfirmed);

        // A tap at x 10 on row 1 opens its details screen instead of confirming it.
        tapRow(rows, 1, 10);
        Activity details = app.top();
        assertTrue(details instanceof CheckListDetailsActivity);
        clickText(details.findViewById(R.id.check_list_details_listview), details.getString(R.string.check_list_details_tap_to_enter));
        enterText("Missing");
        shadowOf(details).clickMenuItem(R.id.action_check_list_details_done);
        app.settle();
        CheckListItem manual = new CheckListXml(inspection().getCheckList()).checkListItems.get(1);
        assertEquals("Missing", manual.NegativeDetails);
        // Entering negative details keeps the item unconfirmed, stored as "0".
        assertEquals("0", manual.IsConfirmed);

        next(screen);
        // The check list's form is marked complete on leaving the tab, even with one item
        // unconfirmed but detailed.
        assertEquals("1", form(22).IsCompleted);
    }

    @Test
    public void freeHandSketchStartsFromTheVehiclePicture() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        openTab(screen, "FreeHandVehicleImage0Draw");

        shadowOf(screen).clickMenuItem(R.id.action_free_hand_vehicle_edit);
        Activity drawing = app.settle();
        assertEquals("PhotoDrawingActivityActivity", drawing.getClass().getSimpleName());
        // The drawing stores its media GUID under the form data key "Draw"; the media row and a
        // <guid>.jpg file in external files must both exist, which shows the sketch starts from a
        // copy of the vehicle picture.
        String guid = new FormData(inspection().getFormData()).getValueForKey("Draw");
        InspectionMedia media = InspectionMedia.getInspectionMedia(UUID.fromString(guid));
        assertEquals(AppSession.getInstance().inspectionId, media.getInspectionGUID());
        assertTrue(new File(AppDriver.context().getExternalFilesDir(null), guid + ".jpg").exists());
        drawing.finish();
        // Finishing the drawing returns to the inspection screen.
        assertTrue(app.settle() instanceof Inspection_main);
    }

    @Test
    public void generalCommentsTakeFreeTextAndListedComments() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        View tab = openTab(screen, "GeneralCommentsForm").getView();

        tab.findViewById(R.id.activity_general_comments_toolbar_addfreetext).performClick();
        answerTextDialog("Scratch on the roof");
        tab.findViewById(R.id.activity_general_comments_toolbar_add).performClick();
        // Index 1 in the list dialog is the listed comment stored with id 3002 and shown as "Keys
        // supplied".
        pickDialogItem(1);

        List<InspectionComment> general = comments("GCON");
        assertEquals("Scratch on the roof", general.get(0).Text);
        assertEquals("3002", general.get(1).CommentId);
        // Free text comments are shown with an "(FT)" prefix, while listed comments show their
        // text only.
        assertNotNull(findText(tab, "(FT)Scratch on the roof"));
        assertNotNull(findText(tab, "Keys supplied"));
    }

    @Test
    public void refurbishmentTabsShowTheComponentCostsWithAncillaryCosts() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        // The expected total goes through the app's own currency formatter, so the check does not
        // depend on the locale's format.
        String total = "Total: " + DateUtils.formatCurrency(250);

        View items = openTab(screen, "RefurbishmentItemsForm").getView();
        assertNotNull(findText(items, "Front bumper - Dent"));
        assertNotNull(findText(items, "Fixed Cost: 20"));
        assertNotNull(findText(items, total));

        View charges = openTab(screen, "RefurbishmentChargesForm").getView();
        assertNotNull(findText(charges, "Front bumper - Dent"));
        assertNotNull(findText(charges, total));
    }

    @Test
    public void refurbishmentItemIsApprovedByATapOnItsLeftPart() throws Exception {
        server.setValue("SystemSettings", "Value", "1", "24");   // RefurbShowCheckbox, as stubs/server/README.md switches it
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        ListView rows = openTab(screen, "RefurbishmentItemsForm").getView().findViewById(R.id.refurbishment_activity_listview);
        assertNotNull(findText(rows.getChildAt(1), "Front bumper - Dent"));
        // Row 1 holds the component (row 0 is another row), and a tap at x 5 lands on its left
        // part, which approves it.
        tapRow(rows, 1, 5);
        assertTrue(new InspectionResultXml(inspection().getResults()).results.get(0).ResultComponentList.get(0).ApprovedBool());
        // The row's toggle must reflect the approval without the list being rebuilt by the test.
        assertTrue(((android.widget.CheckBox) rows.getChildAt(1).findViewById(R.id.name_value_list_item_toggleButton)).isChecked());
    }

    @Test
    public void chargesAddTheExcessKilometresAndTakeOffTheWaiver() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        View form = openTab(screen, "DynamicLeaseReturn").getView();
        // Odometer 12000 with allowance 10000 gives 2000 km over the allowance.
        clickText(form, "Odometer");
        enterText("12000");
        clickText(form, "KM allowance");
        enterText("10000");
        clickText(form, "Damage waiver");
        // Index 0 of the waiver dialog applies the waiver; the component total of 250 less the
        // waiver of 100 gives the net of 150 checked below.
        pickDialogItem(0);

        View charges = openTab(screen, "RefurbishmentChargesForm").getView();
        // findText matches a TextView's whole text, so the three-line summary must be built with
        // the same line separator the app joins it with.
        String nl = System.lineSeparator();
        assertNotNull(findText(charges, "Total: " + DateUtils.formatCurrency(250) + nl + "Damage Waiver: " + DateUtils.formatCurrency(100)
                + nl + "Net Damage Cost: " + DateUtils.formatCurrency(150)));
        assertNotNull(findText(charges, "Total: " + DateUtils.formatCurrency(500)));   // 2000 km over at 0.25
    }

    @Test
    public void tyreDepthsAreStoredPerPosition() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        View tab = openTab(screen, "TreadDepthForm").getView();

        tab.findViewById(R.id.tyre_condition_button_driverfront).performClick();
        // Index 1 in the depth list is stored as LFId 3022, and the button shows "5mm".
        pickDialogItem(1);
        assertEquals("3022", new TreadDepths(inspection().getTreadDepths()).LFId);
        assertEquals("5mm", ((Button) tab.findViewById(R.id.tyre_condition_button_driverfront)).getText().toString());

        // The other positions are still empty and the tab asks for all of them.
        next(screen);
        assertEquals("0", form(27).IsCompleted);
    }

    @Test
    public void featuresAreAddedAndDescribed() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        View tab = openTab(screen, "FeaturesAndOptionsForm").getView();

        tab.findViewById(R.id.fragment_featuresoptions_addbutton).performClick();
        Activity add = app.settle();
        clickText(add.findViewById(R.id.activity_features_options_listview), "Sunroof");
        shadowOf(add).clickMenuItem(R.id.action_features_and_options_add_done);
        app.settle();

        clickText(tab, "Sunroof");
        Activity edit = app.top();
        clickText(edit.findViewById(R.id.features_options_edit_activity_listview), "Tap to enter...");
        enterText("Tinted");
        edit.finish();
        app.settle();

        assertEquals("Tinted", new VehicleFeatureList(inspection().getVehicleFeatures()).features.get(0).AdditionalDescription);
        assertNotNull(findText(tab, "Sunroof - Tinted"));
    }

    /** The tabbed features tab's page as its pager made it. */
    static View featuresPage(android.app.Fragment tab, int page) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>"; a
        // page the pager has not made yet gives a null fragment here.
        return tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    @Test
    public void tabbedFeaturesPagesFollowTheActionBarTabs() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        android.app.Fragment tab = openTab(screen, "TabbedFeaturesForm");
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // The third action bar tab is the one labelled FEATURES, which holds the added features
        // page used below.
        assertEquals("FEATURES", bar.getTabAt(2).getText().toString());
        // The first two pages take the vehicle description's standard and optional features.
        assertNotNull(findText(featuresPage(tab, 0), "Sunroof"));
        // Selecting a tab and settling lets the pager make and show that page before featuresPage
        // reads it.
        bar.selectTab(bar.getTabAt(1));
        app.settle();
        featuresPage(tab, 1).findViewById(R.id.fragment_features_optional_addbutton).performClick();
        Activity options = app.settle();
        // The optional features picker lists "Tow bar", and it is closed without adding anything.
        assertNotNull(findText(options.findViewById(R.id.activity_features_options_listview), "Tow bar"));
        options.finish();
        app.settle();

        bar.selectTab(bar.getTabAt(2));
        app.settle();
        View page = featuresPage(tab, 2);
        page.findViewById(R.id.fragment_features_optional_addbutton).performClick();
        Activity add = app.settle();
        clickText(add.findViewById(R.id.activity_features_options_listview), "Cruise control");
        shadowOf(add).clickMenuItem(R.id.action_features_and_options_add_done);
        app.settle();
        // The added feature appears on the same page view that was read before the picker opened.
        assertNotNull(findText(page, "Cruise control"));

        // Leaving the tab gives the action bar back its standard mode.
        next(screen);
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
    }

    @Test
    public void personalEffectsAreCountedByItem() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        View tab = openTab(screen, "PersonalEffectsForm").getView();

        tab.findViewById(R.id.tab_personal_effects_toolbar_add).performClick();
        // Index 0 of the effects list is the comment with id 3011, shown as "Sunglasses"; the
        // count dialog then takes "2" as its Number.
        pickDialogItem(0);
        answerTextDialog("2");

        InspectionComment effect = comments("PERS").get(0);
        assertEquals("3011", effect.CommentId);
        assertEquals("2", effect.Number);
        assertNotNull(findText(tab, "Sunglasses"));
    }

    @Test
    public void tapOnTheVehiclePictureRecordsDamageThere() throws Exception {
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        ImageView image = openTab(screen, "BodyConditionForItemsForm").getView().findViewById(R.id.tab_vehicle_image_touchimage);

        // The map is red all over, the colour of the rear bumper.
        long now = SystemClock.uptimeMillis();
        // Tapping the centre works because the colour map is the same colour everywhere.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP 50 ms apart at the same point make a tap rather than a drag.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time runs delayed handling of the tap before settle reads the
        // screen it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity detail = app.settle();
        assertTrue(detail instanceof ItemDetailActivity);
        // The tapped colour picks item 61, passed to the item screen as the "ItemID" extra.
        assertEquals(61, detail.getIntent().getIntExtra("ItemID", -1));

        // The item screen records a scratch on the result and hands back where it went.
        findText(detail.getWindow().getDecorView(), "Damage").performClick();
        app.settle();
        clickText(detail.getWindow().getDecorView(), "Scratch");
        Activity details = app.top();
        clickText(details.getWindow().getDecorView(), "Minor");
        shadowOf(details).clickMenuItem(R.id.componentdetails_action_save);
        // Saving closes both item screens and returns to the same inspection screen object.
        assertEquals(screen, app.settle());
        List<InspectionImages> markers = InspectionImages.getAllInspectionImagesForInspection(AppSession.getInstance().inspectionId,
                InspectionImages.ImageLocation.Exterior);
        assertEquals(1, markers.size());
        // One exterior marker is stored; the test checks its x coordinate (20) and its link to
        // inspection result 3, and item 61's result gets the scratch as its first component.
        assertEquals(20, (int) markers.get(0).getImageCoordX());
        assertEquals(3, (int) markers.get(0).getInspectionResultId());
        assertEquals("Scratch", result(61).ResultComponentList.get(0).ComponentName);
    }
}
