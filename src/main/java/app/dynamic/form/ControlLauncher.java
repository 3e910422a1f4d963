package app.dynamic.form;

import android.content.Intent;

// Interface for onActivityResult, implemented by both the fragment and the activity
public interface ControlLauncher {
    /**
     * control is the launching control.
     */
    void startActivityForControlResult(DynamicControl control, Intent intent, int requestCode);
    void startActivity(DynamicControl control, Intent intent);
}
