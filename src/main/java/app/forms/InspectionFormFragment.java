/*
 * Base type for inspection tab fragments. It holds the form name, the ids and the navigator set by
 * the factory, gives no-op defaults for availability, reset and control launches, and reports
 * accept, finish and reject to the navigator.
 */
package app.forms;

import android.app.Fragment;
import android.content.Intent;

import com.pelsabex.autocheck.ui.inspection.Inspection_main;

import app.dynamic.form.ControlLauncher;
import app.dynamic.form.DynamicControl;

public class InspectionFormFragment extends Fragment implements ControlLauncher {
    public Inspection_main.TabActionListener navigator;
    public String formName = null;
    public Integer primaryId = null, secondaryId = null;

    public boolean isAvailable() {
        return true;
    }
    public void reset() {
    }

    /*
     * Methods from the controller
     */
    @Override
    public void startActivity(DynamicControl control, Intent intent) {

    }

    @Override
    public void startActivityForControlResult(DynamicControl control, Intent intent, int requestCode) {

    }

    /**
     * The navigator must be set first, as the factory does; on a fragment built any other way
     * these calls throw NullPointerException.
     */
    protected void notifyAccepted() {
        navigator.onAccept(this);
    }

    protected void notifyFinished() {
        navigator.onFinish(this);
    }


    protected void notifyRejected() {
        navigator.onReject(this);
    }

}
