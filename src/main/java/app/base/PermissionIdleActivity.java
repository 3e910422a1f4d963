/*
 * Base activity that combines an idle-timeout lock screen with runtime permission requests. Its
 * static state (one Handler, the lock Runnable and the most recently resumed activity) is shared
 * by every subclass instance, so the timer follows whichever screen is in front. User interaction
 * reschedules the timer, onPause cancels it, and onResume either locks at once when the stored
 * last-activity time is older than the timeout or starts a fresh countdown. A permission request
 * stores its code and callback, which onRequestPermissionsResult uses once and then clears.
 */
package app.base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.ui.IdleLockScreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import session.AppSession;
import session.AppSettings;

public class PermissionIdleActivity extends AppCompatActivity
{
    /**
     * Set in onResume and cleared in onDestroy only while it still points at the destroyed
     * instance, so an activity resumed before the previous one is destroyed keeps its reference.
     */
    static private Activity currentActivity;

    static private Handler idleHandler = new Handler();
    // Shows the lock screen once the idle timeout has elapsed
    static private Runnable idleLockRunnable = new Runnable() {
        @Override
        public void run() {
            launchIdleLockScreen();
        }
    };

    /**
     * Setting the timeout to -1 makes scheduleIdleLock, onUserActivity, launchIdleLockScreen and
     * onResume skip locking until startIdleLock reads the setting again.
     */
    static public void cancelIdleLock() {
        idleHandler.removeCallbacks(idleLockRunnable);

        AppSession.getInstance().idleLockSeconds = -1;
    }

    static public void startIdleLock() {
        AppSession.getInstance().idleLockSeconds = readIdleLockSeconds();

        scheduleIdleLock();
    }

    static private int readIdleLockSeconds() {
        // A missing setting yields "-1" and any unparsable text also gives -1; zero or negative
        // values disable locking because every caller tests for a value above zero.
        String timeout = SystemSettingsStore.getStringSetting("IdleSecondsForLockScreen", "-1");
        try {
            return Integer.parseInt(timeout);
        }
        catch (Exception ex) {
            return -1;
        }

    }

    static public void onUserActivity () {
        // The last-activity time is stored only while locking is enabled, and onResume compares
        // against it.
        if (AppSession.getInstance().idleLockSeconds > 0) {
            AppSettings.setLastActivityTime(new Date());
        }

        scheduleIdleLock();
    }


    static public void scheduleIdleLock() {
        // Removing before posting keeps at most one pending lock, so each interaction restarts the
        // countdown instead of stacking runs.
        idleHandler.removeCallbacks(idleLockRunnable);

        if (AppSession.getInstance().idleLockSeconds > 0) {
            // The delay is in milliseconds, for example 300 seconds gives 300000.
            idleHandler.postDelayed(idleLockRunnable, AppSession.getInstance().idleLockSeconds * 1000);
        }
    }

    static public String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    static public String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    static public ArrayList<String> buildPermissionList (String[] extraPermissions) {
        ArrayList<String> permissionList = new ArrayList<>();

        // On API level 33 (TIRAMISU) and above the media read permissions are used, and before
        // that the external storage read and write pair.
        List storagePermissionList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Arrays.asList(mediaPermissions) : Arrays.asList(storagePermissions);

        permissionList.addAll(storagePermissionList);

        // A null or empty extra array adds nothing, and duplicates are kept.
        if (extraPermissions != null && extraPermissions.length > 0) {
            permissionList.addAll(Arrays.asList(extraPermissions));
        }

        return permissionList;
    }

    static public void launchIdleLockScreen () {
        // Does nothing unless locking is enabled and some activity is currently registered.
        if (AppSession.getInstance().idleLockSeconds > 0 && currentActivity != null) {
            Intent intent = new Intent(currentActivity, IdleLockScreenActivity.class);
            currentActivity.startActivityForResult(intent, 8948);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event reaching this activity restarts the idle countdown.
        onUserActivity();
    }

    static public interface PermissionCallback {
        public void onPermissionsGranted(int requestCode);
        public void onPermissionsDenied(int requestCode);
    };

    int permissionRequestCode;
    PermissionCallback permissionCallback;


    public void requestPermissionsFromList(ArrayList<String> permissionList, int requestCode, PermissionCallback callback) {
        // A null or empty list or a null callback returns without ever calling the callback.
        if (permissionList != null && permissionList.size() != 0 && callback != null) {

            // Only one request is tracked, so a second call before the result arrives overwrites
            // the code and callback.
            permissionRequestCode = requestCode;
            permissionCallback = callback;

            List<String> permissionsToRequest = new ArrayList<>();

            for (String permissionName : permissionList) {
                // Only permissions not yet granted are requested; if all are granted the callback
                // fires synchronously and is cleared.
                if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permissionName);
                    Log.d("Permissions", "denied " + permissionName);
                }
            }

            if (permissionsToRequest.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
            }
            else {
                permissionCallback.onPermissionsGranted(requestCode);
                permissionCallback = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for another request code, or arriving after the callback was cleared, are
        // ignored.
        if (requestCode == permissionRequestCode && permissionCallback != null) {
            // An empty result array is reported as a denial.
            if (grantResults.length > 0) {
                for (int granted : grantResults) {
                    // A single denied permission reports denial for the whole request.
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        permissionCallback.onPermissionsDenied(permissionRequestCode);

                        permissionCallback = null;
                        return;
                    }
                }

                permissionCallback.onPermissionsGranted(permissionRequestCode);
            }
            else {
                permissionCallback.onPermissionsDenied(permissionRequestCode);
            }

            permissionCallback = null;
        }
    }

    public void hideKeyboard (View view) {
        if (view != null) {
            // Hides the keyboard for the view's window; hideKeyboardForFocus passes null when
            // nothing has focus, which is skipped.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void hideKeyboardForFocus() {
        hideKeyboard(getCurrentFocus());
    }

    @Override
    protected void onDestroy() {
        if (PermissionIdleActivity.currentActivity == this) {
            PermissionIdleActivity.currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No lock launches while paused; onResume recomputes from the stored last-activity time.
        idleHandler.removeCallbacks(idleLockRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        PermissionIdleActivity.currentActivity = this;

        if (AppSession.getInstance().finishOnResume) {
            // Finishing is posted with a 1 ms delay, so the rest of onResume still runs first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1);
        }

        if (AppSession.getInstance().idleLockSeconds > 0) {
            Date lastActivity = AppSettings.getLastActivityTime();
            Date now = new Date();

            // Lock right away if the idle timeout already passed while away
            if (lastActivity != null && (now.getTime() - lastActivity.getTime()) / 1000 > AppSession.getInstance().idleLockSeconds) {
                // Elapsed seconds use integer division: with a 60-second timeout, 90 seconds away
                // locks, while 60.9 seconds truncates to 60 and does not.
                launchIdleLockScreen();
            }
            else {
                // A null last-activity time also lands here, and the countdown restarts at the
                // full timeout rather than the remaining time.
                scheduleIdleLock();
            }
        }
    }
}
