package app.util;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;

public class ErrorNotifier {
    /**
     * Shows only the localized message as a short toast on the main thread, where a toast can be
     * shown; other threads (sync) log it instead. Nothing is rethrown.
     */
    public static void showError(Exception e) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AutoCheck.getAppContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Log.e("ErrorNotifier", String.valueOf(e.getLocalizedMessage()), e);
        }
    }
}
