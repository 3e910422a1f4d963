package com.pelsabex.autocheck;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application: holds the process-wide context and the photo-sync switch for the running sync.
 */
public class AutoCheck extends Application {
    private static AutoCheck instance;

    /** Whether the running sync sends photos, videos and contact images. */
    public static boolean sendPhotos = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** On Wi-Fi photos always go up, whatever the photo-sync preference says. */
    public static boolean alwaysSendPhotos() {
        return isWifiConnected();
    }

    /** Videos go up with the photos. */
    public static boolean isVideoSyncEnabled() {
        return sendPhotos;
    }
}
