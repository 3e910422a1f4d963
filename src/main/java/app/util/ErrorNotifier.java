package app.util;

import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;

public class ErrorNotifier {
    /**
     * Shows only the localized message as a short toast; nothing is logged or rethrown.
     */
    public static void showError(Exception e) {
        Toast.makeText(AutoCheck.getAppContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }
}
