package session;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsabex.autocheck.AutoCheck;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import app.util.StringUtils;
import auth.OpenIdConfig;

/**
 * Settings that outlive the app and the database (which is deleted when the server changes), kept
 * in SharedPreferences.
 */
public class AppSettings {
    private static SharedPreferences prefs() {
        return AutoCheck.getAppContext().getSharedPreferences("AutoCheckSettings", Context.MODE_PRIVATE);
    }

    private static String getString(String key, String def) { return prefs().getString(key, def); }
    private static void putString(String key, String value) { prefs().edit().putString(key, value).commit(); }
    private static boolean getBoolean(String key, boolean def) { return prefs().getBoolean(key, def); }
    private static void putBoolean(String key, boolean value) { prefs().edit().putBoolean(key, value).commit(); }
    private static int getInt(String key, int def) { return prefs().getInt(key, def); }
    private static void putInt(String key, int value) { prefs().edit().putInt(key, value).commit(); }

    // Server

    /** The server code or address as typed, never null. */
    public static String getServerUrl() { return getString("ServerUrl", ""); }

    /** A new server also drops the redirect the old one gave. */
    public static void setServerUrl(String url) {
        prefs().edit().putString("ServerUrl", url).remove("RedirectUrl").commit();
    }

    public static boolean isSecureUrl() { return getBoolean("SecureUrl", false); }
    public static void setSecureUrl(boolean secure) { putBoolean("SecureUrl", secure); }

    /** The server the app talks to: the redirect the server gave, else the typed one. */
    public static String getServerAddress() {
        String address = getString("RedirectUrl", "");
        if (StringUtils.isEmpty(address)) address = getServerUrl();
        if (isSecureUrl() && (address.contains("/") || address.contains(".")) && !address.contains("://"))
            address = "https://" + address;
        return address;
    }

    public static void setRedirectUrl(String url) { putString("RedirectUrl", url); }

    public static boolean isUrlValidated() { return getBoolean("UrlValid", false); }
    public static void setUrlValid(boolean valid) { putBoolean("UrlValid", valid); }
    public static boolean usesCompanyCode() { return getBoolean("UsesCompanyCode", false); }
    public static void setUsesCompanyCode(boolean uses) { putBoolean("UsesCompanyCode", uses); }
    public static void setWebsiteSupported(boolean supported) { putBoolean("WebsiteSupported", supported); }
    public static void setResetRequired(boolean required) { putBoolean("ResetRequired", required); }

    public static void setSsoConfig(String json) { putString("SSOConfig", json); }

    public static OpenIdConfig getSsoConfig() {
        String json = getString("SSOConfig", "");
        return StringUtils.isEmpty(json) ? null : OpenIdConfig.fromJson(json);
    }

    public static boolean isSsoEnabled() {
        OpenIdConfig config = getSsoConfig();
        return config != null && config.isValid();
    }

    /** The user name and password fields show unless only SSO may be used. */
    public static boolean isLoginFieldsEnabled() {
        return !isSsoEnabled() || getSsoConfig().isAllowRegularLogin();
    }

    /** The server is known and the user has been accepted by it. */
    public static boolean isConfigured() { return isUrlValidated() && isUserValid(); }

    // User

    public static String getUserName() { return getString("UserName", ""); }
    public static void setUserName(String userName) { putString("UserName", userName); }
    public static String getCompanyId() { return getString("CompanyId", null); }
    public static void setCompanyId(String companyId) { putString("CompanyId", companyId); }

    /** The password, sent to the server as "Colour". */
    public static String getPassword() { return getString("Password", ""); }
    public static void setPassword(String password) { putString("Password", password); }
    public static boolean verifyPassword(String password) { return getPassword().equals(password); }

    public static String getSsoCode() { return getString("SSOCode", ""); }
    public static void setSsoCode(String code) { putString("SSOCode", code); }

    public static boolean isUserValid() { return getBoolean("UserValid", false); }
    public static void setUserValid(boolean valid) { putBoolean("UserValid", valid); }

    /** The user name the server returns at login replaces the stored one after a single sign-on. */
    public static boolean isLogonNameEnabled() { return !StringUtils.isEmpty(getSsoCode()); }

    /** The seed of the user key: the user's logon name. */
    public static String getKeySeed() { return getUserName(); }

    public static Date getLastActivityTime() {
        long time = prefs().getLong("LastActivityTime", 0);
        return time == 0 ? null : new Date(time);
    }

    public static void setLastActivityTime(Date time) { prefs().edit().putLong("LastActivityTime", time.getTime()).commit(); }
    public static boolean isLocationPermissionAsked() { return getBoolean("LocationPermissionAsked", false); }
    public static void setLocationPermissionAsked(boolean asked) { putBoolean("LocationPermissionAsked", asked); }

    // Preferences

    public static int getDaysOfHistory() { return getInt("DaysOfHistory", 7); }
    public static void setDaysOfHistory(int days) { putInt("DaysOfHistory", days); }
    public static int getShrinkPhotos() { return getInt("ShrinkPhotos", 0); }
    public static void setShrinkPhotos(int percent) { putInt("ShrinkPhotos", percent); }

    /** "always", "never" or "prompt". */
    public static String getSyncPhotos() { return getString("SyncPhotos", "always"); }
    public static void setSyncPhotos(String value) { putString("SyncPhotos", value); }

    public static boolean isShowIncompleteWarning() { return getBoolean("ShowIncompleteWarning", true); }
    public static void setShowIncompleteWarning(boolean show) { putBoolean("ShowIncompleteWarning", show); }
    public static boolean isEnforceCompletion() { return getBoolean("EnforceCompletion", false); }

    /** The appointment-list lines chosen in AppointmentViewItemsActivity, in order. */
    public static LinkedHashSet<String> getAppointmentItems() {
        String joined = getString("AppointmentItems", "");
        LinkedHashSet<String> items = new LinkedHashSet<>();
        if (!joined.isEmpty()) items.addAll(Arrays.asList(joined.split("\n")));
        return items;
    }

    public static void setAppointmentItems(LinkedHashSet<String> items) { putString("AppointmentItems", String.join("\n", items)); }

    private static String getLineTemplate(int line) {
        List<String> items = Arrays.asList(getAppointmentItems().toArray(new String[0]));
        return line < items.size() ? items.get(line) : null;
    }

    public static String getLine1Template() { return getLineTemplate(0); }
    public static String getLine2Template() { return getLineTemplate(1); }
    public static String getLine3Template() { return getLineTemplate(2); }
    public static String getLine4Template() { return getLineTemplate(3); }

    /** The SystemSettings key holding the appointment-list filter. */
    public static String getWhereSettingName() { return getString("WhereSettingName", "SqlUnfilteredWhere"); }

    /** The value for each "?" in that filter: the logged-in user. */
    public static String getWhereParameter() { return getUserName(); }
}
