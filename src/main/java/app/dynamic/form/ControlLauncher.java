package app.dynamic.form;

import android.content.Intent;

// Interface for onActivityResult, implemented by both the fragment and the activity
public interface ControlLauncher {
    /**
     * control is the launching control and reqInt is the request code.
     */
    void startActivityForResult2(DynamicControl control, Intent intent, int reqInt);
    void startActivity(DynamicControl control, Intent intent);
}
