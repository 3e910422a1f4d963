/*
 * Drives the inspection screen end to end under Robolectric. Each test opens an appointment
 * through the inherited helpers, acts as the user on tabs, dialogs and the close button, and then
 * checks the stored Inspection and Appointment rows; the sync test also checks the server's rows.
 * Dialog answers are added to ShadowAlertDialogs.answers before the action that raises the prompt,
 * and the prompts shown are read back from ShadowAlertDialogs.asked, so each add must come before
 * the click or call that asks. The GUID constants name seeded appointments whose starting statuses
 * the assertions depend on.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.model.xml.InspectionForm;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.GeneralCommentsActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import session.AppSession;
import session.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class InspectionTest extends InspectionSession {
    /**
     * Appointment that starts as PNDG and, once opened, has an inspection with five results; the
     * second test relies on both facts.
     */
    static final String PENDING_APPOINTMENT = "a2000000-0000-4000-8000-000000000001";
    /**
     * Appointment whose inspection opens read-only and stays CMPL after the screen is closed.
     */
    static final String COMPLETED_APPOINTMENT = "a2000000-0000-4000-8000-000000000003";

    /** The inspection screen's title, which the bar shows whole, on one line. */
    static String title(Inspection_main screen) {
        TextView title = screen.findViewById(R.id.inspection_actionbar_txt_title);
        // Fails if the title's first line is ellipsized, so a title that no longer fits the bar
        // breaks the test instead of being compared in truncated form.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        return title.getText().toString();
    }

    static String dialogMessage() {
        // Casts the latest dialog to AlertDialog, so if any other dialog type is on top this
        // throws ClassCastException rather than returning a message.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void newInspectionIsCreatedNavigatedCompletedAndLeft() throws Exception {
        Inspection_main screen = openAppointment(QUICK_CHECK_APPOINTMENT);

        // Created from the appointment and the type: results of its section with the default
        // pass code, and the tabs' field defaults in the form data and the inspection's column.
        Inspection created = inspection();
        assertEquals(UUID.fromString(QUICK_CHECK_APPOINTMENT), created.getAppointmentGUID());
        assertEquals("INCM", created.getInspectionStatus());
        // The results column is XML; two results, each with code 221 and marked complete, mean the
        // inspection was created with every result of its section set to that code.
        InspectionResultXml results = new InspectionResultXml(created.getResults());
        assertEquals(2, results.results.size());
        for (InspectionResult result : results.results) {
            assertEquals("221", result.TypeResultCodeId);
            assertTrue(result.IsCompleteBool());
        }
        assertEquals("2", new FormData(created.getFormData()).getValueForKey("Keys"));
        assertEquals("QC1", created.getStockNumber());
        // The detail list starts with three entries for this inspection.
        assertEquals(3, ((ListView) screen.findViewById(R.id.fragment_inspection_detail_listview)).getCount());

        // The first tab's entry text comes first.
        assertEquals("Check the keys are with the vehicle.", dialogMessage());
        // The entry-text dialog must be dismissed before the tab shows; settle runs the pending
        // work so the title is updated before it is read.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        assertEquals("General Comments", title(screen));

        // Its exit text must be confirmed to move on.
        ShadowAlertDialogs.answers.add(false);
        next(screen);
        // The first refusal leaves the screen on the comments tab, and the exit prompt's text is
        // recorded as the first question asked.
        assertEquals("Leave the comments?", ShadowAlertDialogs.asked.get(0));
        assertTrue(currentTab(screen) instanceof GeneralCommentsActivity);
        ShadowAlertDialogs.answers.add(true);
        next(screen);
        assertEquals("Interior", title(screen));
        // Read after leaving the tab: IsCompleted "1" and a set ExitText1Confirmation show that
        // confirming the exit text both completed the tab and recorded the confirmation.
        InspectionForm comments = form(24);
        assertEquals("1", comments.IsCompleted);
        assertNotNull(comments.ExitText1Confirmation);

        shadowOf(screen).clickMenuItem(R.id.action_moveleft);
        app.settle();
        assertTrue(currentTab(screen) instanceof GeneralCommentsActivity);
        // Coming back onto the comments tab shows a dialog again, which must be dismissed before
        // moving on.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        // Leaving the comments tab a second time asks the exit question again, so another yes is
        // queued; the two next calls then reach the dynamic form.
        ShadowAlertDialogs.answers.add(true);
        next(screen);
        next(screen);
        assertTrue(currentTab(screen) instanceof FragmentDynamicForm);

        // Opening the menu takes the form's completion; every tab and section is then complete.
        screen.findViewById(R.id.inspection_actionbar_btn_slide).performClick();
        // Closing a fully complete inspection sets it to CMPL, stamps its end time, sets the
        // appointment to CMPL and returns to MainActivity.
        screen.findViewById(R.id.fragment_inspection_detail_close_button).performClick();
        app.settle();
        assertTrue(app.top() instanceof MainActivity);
        Inspection completed = inspection();
        assertEquals("CMPL", completed.getInspectionStatus());
        assertNotNull(completed.getInspectionEnd());
        assertEquals("CMPL", Appointment.getAppointment(UUID.fromString(QUICK_CHECK_APPOINTMENT)).getAppointmentStatusCode());
    }

    @Test
    public void leavingAnUnfinishedInspectionMarksItIncompleteAndAReadOnlyOneStaysAsItWas() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        Inspection_main screen = openAppointment(main, PENDING_APPOINTMENT);
        // The session's inspectionId is the appointment's seeded inspection, so opening reuses
        // that row instead of creating a new one.
        assertEquals(UUID.fromString("a3000000-0000-4000-8000-000000000001"), AppSession.getInstance().inspectionId);
        Inspection started = inspection();
        // The start time is stamped on opening, and all five seeded results are kept.
        assertNotNull(started.getInspectionStart());
        assertEquals(5, new InspectionResultXml(started.getResults()).results.size());
        assertEquals("Vehicle Details", title(screen));

        // Closing while tabs are still unfinished leaves the inspection at INCM and the
        // appointment at PNDG.
        screen.findViewById(R.id.fragment_inspection_detail_close_button).performClick();
        app.settle();
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("INCM", inspection().getInspectionStatus());
        assertEquals("PNDG", Appointment.getAppointment(UUID.fromString(PENDING_APPOINTMENT)).getAppointmentStatusCode());

        // The completed appointment opens with readOnly set in the session, and closing it leaves
        // both statuses at CMPL.
        screen = openAppointment(main, COMPLETED_APPOINTMENT);
        assertTrue(AppSession.getInstance().readOnly);
        screen.findViewById(R.id.fragment_inspection_detail_close_button).performClick();
        app.settle();
        assertEquals("CMPL", inspection().getInspectionStatus());
        assertEquals("CMPL", Appointment.getAppointment(UUID.fromString(COMPLETED_APPOINTMENT)).getAppointmentStatusCode());
    }

    @Test
    public void turnedInspectionScreenStillOpensItsMenu() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        AppSettings.setShowIncompleteWarning(false);
        // turn returns the activity that replaces the turned one, so the old screen reference is
        // not used after this point.
        Inspection_main screen = (Inspection_main) app.turn(openAppointment(main, PENDING_APPOINTMENT));
        app.settle();
        screen.findViewById(R.id.inspection_actionbar_btn_slide).performClick();
        app.settle();

        // After the slide button is pressed, the right container is INVISIBLE on the recreated
        // screen; the test takes this state to mean the menu opened.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.fragment_inspection_main_rightContainer).getVisibility());
    }

    @Test
    public void syncFromTheInspectionAsksAboutPhotosAndSendsTheInspection() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        AppSettings.setShowIncompleteWarning(false);
        // Setting photo sync to "prompt" makes the sync ask the photo question; the answer queued
        // at that step is no.
        AppSettings.setSyncPhotos("prompt");
        Inspection_main screen = openAppointment(main, QUICK_CHECK_APPOINTMENT);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        String inspectionGuid = AppSession.getInstance().inspectionId.toString();

        // The answers are consumed in order: yes for the prompt raised while opening the tab, then
        // no for the photo question that Sync asks.
        ShadowAlertDialogs.answers.add(true);
        FragmentDynamicForm form = (FragmentDynamicForm) openTab(screen, "DynamicQuickCheck");
        ShadowAlertDialogs.answers.add(false);
        clickText(form.getView(), "Sync");
        // After the sync the control carries on with its own check, whose answer it stores.
        app.waitFor(() -> server.getRow("Inspections", inspectionGuid) != null && checkStored());

        // The last question asked must be the photo one, which shows that no other prompt followed
        // it.
        assertEquals("Send photos with this sync?", ShadowAlertDialogs.asked.get(ShadowAlertDialogs.asked.size() - 1));
        assertEquals("QC1", server.getRow("Inspections", inspectionGuid).get("StockNumber"));
    }

    /**
     * Any exception from reading the form data is turned into an AssertionError so the check can
     * serve as a waitFor condition; a null VChk means the control has not stored its answer yet.
     */
    static boolean checkStored() {
        try {
            return new FormData(inspection().getFormData()).getValueForKey("VChk") != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
