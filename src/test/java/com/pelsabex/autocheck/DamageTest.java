/*
 * Drives damage entry in a real inspection screen, test by test: the AppDriver settles after every
 * click, and the test then reads what was saved. openExterior opens the condition report's
 * Exterior item list. Clicks on rows and buttons are found by their shown text and handed to the
 * activity that opens, such as component details, costing, a free-text popup or a multi-select
 * list. Each helper that acts returns the top screen after settling, so tests chain them. Saved
 * results are checked through the inherited result lookups and the database.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.ResultComponent;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.helpers.TextListMultiSelectActivity;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;
import com.pelsabex.autocheck.ui.inspection.damageentry.ActionEditActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.CommentsOnlyActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.ComponentDetailsActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.ItemDetailActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.PartEditActivity;
import com.pelsabex.autocheck.ui.inspection.damageentry.VehicleDamagePositionActivity;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import app.list.ListItem;
import database.AutoCheckDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import session.AppSession;

/**
 * Damage entry inside the seeded condition report (BK1001): its Damage tab (TabKey
 * DamageInspectionV2), section Exterior with Front bumper, Bonnet (placed on the vehicle picture)
 * and Windscreen (numeric aux data); Dent has a priced action and a part.
 */
@RunWith(RobolectricTestRunner.class)
public class DamageTest extends InspectionSession {
    /**
     * The GUID of the seeded condition report's appointment, opened through openAppointment.
     */
    static final String CONDITION_REPORT = "a2000000-0000-4000-8000-000000000001";

    // ---------------------------------------------------------------- jobs

    @Test
    public void failedItemGetsADamageWithActionAndPartCosts() throws Exception {
        ListView items = openExterior();
        segment(items, "seg1", "Damage");
        Activity details = addDamage(items, "add1", "Dent");
        assertEquals(ComponentDetailsActivity.class, details.getClass());
        // A comment must be chosen before saving, as damageNeedsAResultAndAComment shows.
        tapRow(list(details, R.id.componentdetails_fragment_listview), "Minor");

        ListView costing = costingTab(details);
        tapRow(costing, "Bumper clip ($12.50)");
        tapRow(costing, "Panel repair ($140.00)");
        // The total is the part plus the action: 12.50 + 140.00 = 152.50.
        assertNotNull(rowWith(costing, "Total: $152.50"));
        menu(details, R.id.componentdetails_action_save);

        assertNotNull(rowWith(items, "Dent - Replace"));
        // components(1) lists the damages saved on item 1, the row with keys seg1 and add1.
        ResultComponent dent = components(1).get(0);
        assertEquals("Minor", dent.ResultCommentList.get(0).CommentText);
        assertEquals("12.5", dent.RefurbPartList.get(0).PartPrice);
        // the action keeps its fixed cost, so its labour counts once: 1.5 h x 80 + 20
        assertEquals(140.0, dent.RefurbActionList.get(0).calculatePriceFromCostRateAndHours(), 0.001);
        InspectionResult bumper = result(1);
        // Result code "2" is the Damage segment, against "1" for OK in passedItemIsComplete.
        assertEquals("2", bumper.TypeResultCodeId);
        assertEquals("1", bumper.IsComplete);
    }

    @Test
    public void damageIsEditedAndDeleted() throws Exception {
        ListView items = openExterior();
        segment(items, "seg1", "Damage");
        addDent(items);

        Activity details = tapRow(items, "Dent - Replace");
        ListView comments = list(details, R.id.componentdetails_fragment_listview);
        tapRow(comments, "Minor");
        tapRow(comments, "Major");
        menu(details, R.id.componentdetails_action_save);
        assertEquals("Major", components(1).get(0).ResultCommentList.get(0).CommentText);

        details = tapRow(items, "Dent - Replace");
        // Queues a yes answer before the clear menu, so the confirmation it raises is accepted.
        ShadowAlertDialogs.answers.add(true);
        menu(details, R.id.componentdetails_action_clear);
        assertTrue(components(1).isEmpty());
        // Once the damage is deleted, its row disappears from the item list as well as from the
        // stored result.
        assertNull(rowWith(items, "Dent - Replace"));
    }

    @Test
    public void passedItemIsComplete() throws Exception {
        ListView items = openExterior();
        segment(items, "seg2", "OK");
        assertEquals("1", result(2).TypeResultCodeId);
        assertEquals("1", result(2).IsComplete);
    }

    @Test
    public void auxDataOfAnItemIsEnteredAndShown() throws Exception {
        ListView items = openExterior();
        // Tapping the aux data row opens a FreeTextPopup, and enter types the number into it.
        enter(tapKey(items, "AuxItemNumeric3"), "3");
        assertEquals("3", result(3).ResultAuxData);
        assertNotNull(rowWith(items, "3"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void damagePositionIsPickedOnTheVehiclePicture() throws Exception {
        ListView items = openExterior();
        segment(items, "seg2", "Damage");
        Activity picker = addDamage(items, "add2", "Dent");
        assertEquals(VehicleDamagePositionActivity.class, picker.getClass());
        ImageView image = picker.findViewById(R.id.activity_vehicle_damage_position_touchimage);

        // the picture's map is the Bonnet's green on the left half only
        tap(image, image.getWidth() * 0.75f, image.getHeight() / 2f);
        // A tap on the right half lands outside the Bonnet's area, so only a toast appears and the
        // picker stays open.
        assertEquals("The position you have selected is not linked to the current component.", ShadowToast.getTextOfLatestToast());
        Activity details = tap(image, image.getWidth() * 0.25f, image.getHeight() / 2f);
        assertEquals(ComponentDetailsActivity.class, details.getClass());
        tapRow(list(details, R.id.componentdetails_fragment_listview), "Minor");
        menu(details, R.id.componentdetails_action_save);

        List<InspectionImages> markers = InspectionImages.getAllInspectionImagesForInspection(inspectionId(), InspectionImages.ImageLocation.Exterior);
        assertEquals(1, markers.size());
        // The marker is stored with image 2 and component ID 0.
        assertEquals(2, (int) markers.get(0).getImageId());
        assertEquals(0, (int) markers.get(0).getInspectionResultComponentId());
        // A tap at a quarter of the width is stored with an X coordinate below 20.
        assertTrue(markers.get(0).getImageCoordX() < 20);

        // a sub-component placed on the picture keeps its parent, so its damage is listed
        ContentValues crackOfScratch = new ContentValues();
        // This row makes component 3 a sub-component of component 1, so the dialog offers "Scratch
        // - Crack".
        crackOfScratch.put("ComponentID", 3);
        crackOfScratch.put("ParentComponentID", 1);
        AutoCheckDatabase.insertRow("SubComponents", crackOfScratch);
        picker = addDamage(items, "add2", "Scratch - Crack");
        image = picker.findViewById(R.id.activity_vehicle_damage_position_touchimage);
        details = tap(image, image.getWidth() * 0.25f, image.getHeight() / 2f);
        tapRow(list(details, R.id.componentdetails_fragment_listview), "Minor");
        menu(details, R.id.componentdetails_action_save);
        // The second damage on item 2 records the sub-component's parent as "1".
        assertEquals("1", components(2).get(1).ParentComponentId);
        assertNotNull(rowWith(items, "Scratch - Crack - Replace"));
    }

    @Test
    public void itemListWithoutV2OpensTheItemAndStepsToTheNext() throws Exception {
        // the quick check's damage tab lists its Interior section without V2
        Inspection_main screen = openAppointment(QUICK_CHECK_APPOINTMENT);
        // Accepts the dialog that appears when this appointment opens.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialogs.answers.add(true);   // leaving the first tab's comments
        ListView items = openTab(screen, "2").getView().findViewById(R.id.itemActivity_listview);

        Activity detail = tapRow(items, "Front seats");
        assertEquals(ItemDetailActivity.class, detail.getClass());
        clickIn(detail.getWindow().getDecorView(), "OK");   // clears the default pass
        Activity next = clickIn(detail.getWindow().getDecorView(), "OK");
        assertEquals(ItemDetailActivity.class, next.getClass());
        // OK on the first item moves straight to the next item, ID 5, in a new ItemDetailActivity.
        assertEquals(5, next.getIntent().getIntExtra("ItemID", 0));

        clickIn(next.getWindow().getDecorView(), "Damage");
        Activity details = tapRow(list(next, R.id.itemActivity_listview), "Scratch");
        tapRow(list(details, R.id.componentdetails_fragment_listview), "Minor");
        menu(details, R.id.componentdetails_action_save);
        assertNotNull(rowWith(list(next, R.id.itemActivity_listview), "Minor"));

        // Going back from the second item saves it and returns to the item list.
        next.onBackPressed();
        app.settle();
        assertEquals("221", result(4).TypeResultCodeId);
        assertEquals("Scratch", components(5).get(0).ComponentName);
    }

    @Test
    public void actionAndPartPricesAreOverridden() throws Exception {
        ListView items = openExterior();
        segment(items, "seg1", "Damage");
        ListView costing = costingTab(addDamage(items, "add1", "Dent"));
        tapRow(costing, "Panel repair ($140.00)");

        // A long press on a ticked action opens its editor rather than toggling it.
        Activity action = longPress(costing, "Panel repair ($140.00)");
        assertEquals(ActionEditActivity.class, action.getClass());
        // emptied hours count as none, and the rows stay
        enter(tapRow(list(action, R.id.action_edit_listview), "Hours"), "");
        assertNotNull(rowWith(list(action, R.id.action_edit_listview), "Total Cost"));
        // Using the rate from the earlier comment, 2 h × 80 + 20 = 180, which the costing row
        // shows below.
        enter(tapRow(list(action, R.id.action_edit_listview), "Hours"), "2");
        menu(action, R.id.actionedit_action_save);
        Activity part = longPress(costing, "Bumper clip ($12.50)");
        assertEquals(PartEditActivity.class, part.getClass());
        enter(tapRow(list(part, R.id.part_edit_listview), "New Cost"), "15");
        menu(part, R.id.partedit_part_save);

        // An asterisk marks a price that was overridden; the total is 180.00 + 15.00 = 195.00.
        assertNotNull(rowWith(costing, "Panel repair ($180.00*)"));
        assertNotNull(rowWith(costing, "Bumper clip ($15.00*)"));
        assertNotNull(rowWith(costing, "Total: $195.00"));
    }

    @Test
    public void manualCostingAddsPartsAndLabourFromTheirLists() throws Exception {
        // Switches on manual costing, so the costing tab offers Add Parts and Add Labour lists
        // instead of fixed rows.
        server.setValue("SystemSettings", "Value", "1", "13");   // UseManualCosting, as stubs/server/README.md switches it
        ListView items = openExterior();
        segment(items, "seg1", "Damage");
        Activity details = addDamage(items, "add1", "Dent");

        ListView comments = list(details, R.id.componentdetails_fragment_listview);
        // With manual costing, comments are typed in through Add Comment rather than picked from a
        // list.
        enter(clickIn(row(comments, rowOf(comments, "Add Comment")), "Add Comment"), "Scuffed");
        ListView costing = costingTab(details);
        pick(clickIn(row(costing, rowOf(costing, "Add Parts")), "Add Parts"), "Bumper clip");
        pick(clickIn(row(costing, rowOf(costing, "Add Labour")), "Add Labour"), "Panel repair");
        // Picking Panel repair sets the labour total to its price of 140.00.
        assertNotNull(rowWith(costing, "Labour Total: $140.00"));
        // a long press off the lines (the grand total) deletes nothing
        assertEquals(details, longPress(costing, "$152.50"));
        menu(details, R.id.componentdetails_action_save);

        ResultComponent dent = components(1).get(0);
        assertEquals("Scuffed", dent.ResultCommentList.get(0).CommentText);
        // Only the one part picked from the list is saved.
        assertEquals(1, dent.RefurbPartList.size());
        assertEquals(140.0, dent.RefurbActionList.get(0).calculatePriceFromCostRateAndHours(), 0.001);
    }

    @Test
    public void spotCommentsAreSavedAndAnEmptiedSpotIsDeleted() throws Exception {
        // The tabs appointment opens an inspection whose tabs include the interior picture.
        Inspection_main screen = openAppointment(TABS_APPOINTMENT);
        // the interior picture's map is the Cabin colour all over
        ImageView image = openTab(screen, "InteriorConditionFormComments").getView().findViewById(R.id.tab_vehicle_image_touchimage);
        // A tap on the interior picture opens a comments-only spot.
        Activity spot = tap(image, image.getWidth() / 4f, image.getHeight() / 2f);
        assertEquals(CommentsOnlyActivity.class, spot.getClass());
        tapRow(list(spot, R.id.commentsOnlyActivity_listview), "Seat stained");
        spot.findViewById(R.id.commentsOnlyActivity_toolbar_ok).performClick();
        assertEquals(screen, app.settle());
        InspectionImages saved = InspectionImages.getAllInspectionImagesForInspection(inspectionId(), InspectionImages.ImageLocation.Interior).get(0);
        // The ticked "Seat stained" comment is stored as comment ID "5".
        assertEquals("5", saved.getCommentIds());

        spot = tap(image, image.getWidth() / 4f, image.getHeight() / 2f);
        // An existing spot opens read-only; the edit menu item is needed before its comments can
        // be changed.
        menu(spot, R.id.action_comments_only_edit);
        tapRow(list(spot, R.id.commentsOnlyActivity_listview), "Seat stained");
        spot.findViewById(R.id.commentsOnlyActivity_toolbar_ok).performClick();
        // Unticking the last comment leaves the spot empty, and the positive answer to the dialog
        // that follows deletes it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen, app.settle());
        // The deleted spot stays in the database, marked inactive.
        assertTrue(InspectionImages.getInspectionImages(saved.getInspectionImageGUID()).getInActive());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void itemWithDamageCannotBePassedOrCleared() throws Exception {
        ListView items = openExterior();
        segment(items, "seg1", "Damage");
        addDent(items);
        segment(items, "seg1", "OK");
        // Choosing OK while the item has damage only shows this warning.
        assertEquals(AutoCheck.getAppContext().getString(R.string.unable_to_change_result_warning), ShadowToast.getTextOfLatestToast());
        // Tapping the selected Damage segment again tries to clear it, which an item with damage
        // also refuses.
        segment(items, "seg1", "Damage");
        assertEquals(AutoCheck.getAppContext().getString(R.string.unable_to_clear_result_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("2", result(1).TypeResultCodeId);
    }

    @Test
    public void damageNeedsAResultAndAComment() throws Exception {
        ListView items = openExterior();
        segment(items, "seg1", "Damage");
        Activity details = addDamage(items, "add1", "Dent");
        // Saving with no comment leaves the details screen on top and shows a toast.
        assertEquals(details, menu(details, R.id.componentdetails_action_save));
        assertEquals(AutoCheck.getAppContext().getString(R.string.component_details_missing_resultcomment), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private ListView openExterior() throws Exception {
        // Each call opens the appointment again and returns the Exterior section's item list.
        return section(openAppointment(CONDITION_REPORT));
    }

    /** The Exterior section (menu row key "1") of the open inspection: its list of items. */
    private ListView section(Inspection_main screen) {
        // Menu row key "1" is the Exterior section.
        return openTab(screen, "1").getView().findViewById(R.id.itemActivity_listview);
    }

    private void addDent(ListView items) {
        Activity details = addDamage(items, "add1", "Dent");
        tapRow(list(details, R.id.componentdetails_fragment_listview), "Minor");
        menu(details, R.id.componentdetails_action_save);
    }

    /** Presses the item's Add Damage button and picks the component from the dialog. */
    private Activity addDamage(ListView items, String key, String component) {
        // Each item row has its own Add Damage button, found by its text in that row's view.
        clickIn(row(items, position(items, key)), "Add Damage");
        // The component choice dialog is the latest alert dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] names = shadowOf(dialog).getItems();
        // Every item whose name equals the component is clicked; if none does, nothing is clicked
        // and settle returns the current top screen.
        for (int i = 0; i < names.length; i++)
            if (names[i].toString().equals(component)) shadowOf(dialog).clickOnItem(i);
        return app.settle();
    }

    /** Selects a result segment (OK, Damage, N/A) of an item; selecting the chosen one clears it. */
    private void segment(ListView items, String key, String label) {
        // The result segments are found by their text inside the item's row.
        clickIn(row(items, position(items, key)), label);
    }

    private ListView costingTab(Activity details) {
        ((AppCompatActivity) details).getSupportActionBar().getTabAt(1).select();
        app.settle();
        return list(details, R.id.componentcosting_fragment_listview);
    }

    private Activity menu(Activity screen, int item) {
        // Clicks the menu item, then settles so the returned screen is the one on top after it
        // runs.
        shadowOf(screen).clickMenuItem(item);
        return app.settle();
    }

    /** Types into the FreeTextPopup on top and confirms it. */
    private Activity enter(Activity popup, String text) {
        assertEquals(FreeTextPopup.class, popup.getClass());
        // Types the text into the popup's text field before Done is pressed.
        type(popup, R.id.free_text_popup_text, text);
        popup.findViewById(R.id.free_text_popup_done).performClick();
        return app.settle();
    }

    /** Ticks one string of the multi-select list on top and confirms it. */
    private Activity pick(Activity select, String text) {
        assertEquals(TextListMultiSelectActivity.class, select.getClass());
        // Ticks the row that shows the text, then confirms the list with Done.
        tapRow(list(select, R.id.text_list_multi_select_list), text);
        select.findViewById(R.id.text_list_multi_select_done).performClick();
        return app.settle();
    }

    private Activity tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share the same down time, and UP comes 50 ms later, which makes a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper one second runs handlers the tap posted with a delay before
        // the test settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return app.settle();
    }

    private static ListView list(Activity screen, int id) {
        // Runs pending main-looper work first, so the list reflects the latest changes before it
        // is looked up.
        AppDriver.idle();
        return screen.findViewById(id);
    }

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((ListItem) list.getAdapter().getItem(i)).getKey())) return i;
        throw new AssertionError("no row " + key);
    }

    /** The row's view as the list shows it (bound to its item), scrolled into view. */
    private static View row(ListView list, int position) {
        // Selecting scrolls to the row, and the 480×800 measure and layout then create its child
        // view.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        // If no child exists at that position, an unattached view from the adapter stands in,
        // still bound to the same item.
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    /** The position of the row showing that text, or null. */
    private static Integer rowWith(ListView list, String text) {
        AppDriver.idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (findText(list.getAdapter().getView(i, null, list), text) != null) return i;
        return null;
    }

    private static int rowOf(ListView list, String text) {
        Integer position = rowWith(list, text);
        // Fails the test with the missing text rather than returning null.
        assertNotNull("no row shows " + text, position);
        return position;
    }

    private Activity tapKey(ListView list, String key) {
        int position = position(list, key);
        // performItemClick passes the position as both position and ID, as the list's click
        // listener receives them.
        list.performItemClick(row(list, position), position, position);
        return app.settle();
    }

    private Activity tapRow(ListView list, String text) {
        int position = rowOf(list, text);
        list.performItemClick(row(list, position), position, position);
        return app.settle();
    }

    private Activity longPress(ListView list, String text) {
        int position = rowOf(list, text);
        // Calls the long-click listener directly with the row's view, position and ID.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        return app.settle();
    }

    /** Clicks the view showing exactly that text inside a row or screen (a button). */
    private Activity clickIn(View root, String text) {
        View view = findText(root, text);
        // Fails the test when no view in the tree shows that exact text.
        assertNotNull("no " + text, view);
        view.performClick();
        return app.settle();
    }

    private static UUID inspectionId() {
        // The ID of the inspection currently open in the app session, used to query saved markers.
        return AppSession.getInstance().inspectionId;
    }

    private static List<ResultComponent> components(int itemId) throws Exception {
        // Returns the damages saved on the item's stored result.
        return result(itemId).ResultComponentList;
    }
}
