package com.pelsabex.autocheck;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.InspectionForm;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.InspectionFormXml;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;
import com.pelsabex.autocheck.ui.inspection.Inspection_main;

import org.robolectric.shadows.ShadowDialog;

import session.AppSession;
import session.AppSettings;

/**
 * Tests inside an inspection: the inspector is logged in; the app's blocking yes/no questions take the
 * answers the test gives (ShadowAlertDialogs).
 */
public abstract class InspectionSession extends ServerSession {
    static final String TABS_APPOINTMENT = "a2000000-0000-4000-8000-000000000011";
    static final String QUICK_CHECK_APPOINTMENT = "a2000000-0000-4000-8000-000000000012";

    /** Logs in and opens the appointment from the list; returns the inspection screen. */
    protected Inspection_main openAppointment(String appointmentGuid) throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        AppSettings.setShowIncompleteWarning(false);
        return openAppointment(main, appointmentGuid);
    }

    /** Opens the appointment from the list on the main screen; returns the inspection screen. */
    protected Inspection_main openAppointment(MainActivity main, String appointmentGuid) {
        ListView list = main.findViewById(R.id.main_appointment_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((app.list.ListItem) list.getItemAtPosition(i)).getKey().equals(appointmentGuid)) {
                list.performItemClick(null, i, i);
                MainActivityTest.pickItem(main.getString(R.string.main_open_inspection));
                return (Inspection_main) app.settle();
            }
        }
        throw new AssertionError("no appointment " + appointmentGuid);
    }

    /** Opens the inspection's menu and picks the row of the tab (its key) or section (its id). */
    protected Fragment openTab(Inspection_main screen, String key) {
        screen.findViewById(R.id.inspection_actionbar_btn_slide).performClick();
        ListView menu = screen.findViewById(R.id.fragment_inspection_detail_listview);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((app.list.ListItem) menu.getItemAtPosition(i)).getKey().equals(key)) {
                menu.performItemClick(null, i, i);
                app.settle();
                return currentTab(screen);
            }
        }
        throw new AssertionError("no menu row " + key);
    }

    protected static Fragment currentTab(Inspection_main screen) {
        return screen.getFragmentManager().findFragmentById(R.id.fragment_inspection_main_rightContainer);
    }

    protected static Inspection inspection() throws Exception {
        return Inspection.getInspection(AppSession.getInstance().inspectionId);
    }

    /** The inspection's result of the item. */
    protected static InspectionResult result(int itemId) throws Exception {
        for (InspectionResult result : new InspectionResultXml(inspection().getResults()).results)
            if (Integer.parseInt(result.ItemId) == itemId) return result;
        throw new AssertionError("no result for item " + itemId);
    }

    /** Picks an entry of the list dialog on top. */
    protected void pickDialogItem(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        app.settle();
    }

    /** The visible view under root showing that text. */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing that text, or else the list row holding it. */
    protected void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof ListView))
            view = (View) view.getParent();
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        app.settle();
    }

    protected void next(Inspection_main screen) {
        shadowOf(screen).clickMenuItem(R.id.action_movenext);
        app.settle();
    }

    /** The inspection's record of the tab. */
    protected static InspectionForm form(int tabId) throws Exception {
        for (InspectionForm form : new InspectionFormXml(inspection().getInspectionForms()).forms)
            if (form.FormId.equals(String.valueOf(tabId))) return form;
        throw new AssertionError("no form " + tabId);
    }
}
