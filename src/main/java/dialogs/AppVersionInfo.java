package dialogs;

import android.content.pm.PackageInfo;

import com.pelsabex.autocheck.AutoCheck;

/** The installed app's version, as reported to the server. */
public class AppVersionInfo {
    private static PackageInfo packageInfo() {
        try {
            return AutoCheck.getAppContext().getPackageManager().getPackageInfo(AutoCheck.getAppContext().getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The version code, or null when it cannot be read. */
    public static String getBuildNumber() {
        PackageInfo info = packageInfo();
        return info == null ? null : String.valueOf(info.versionCode);
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }
}
