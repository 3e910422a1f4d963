/*
 * Stand-in for Firebase Crashlytics, which is not served here: crash-report keys are kept in
 * memory and logged instead of being sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final Map<String, String> keys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.d("Crashlytics", key + "=" + value);
    }

    public void setUserId(String userId) {
        setCustomKey("userId", userId);
    }
}
