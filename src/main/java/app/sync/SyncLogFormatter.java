/*
 * Builds the text records sent with sync requests, and stores the last sync dates that those
 * records report. Each field is written as key†value‡, and a complete record ends with ».
 * extractField reads a value back by splitting on ‡. commonHeader joins user, device and settings
 * fields in a fixed order, and each action builder adds an Action field plus its own details; some
 * builders close the record with » and others leave it open. dumpTable and dumpTables write the
 * rows with IsDirty = 1 in the same field format.
 */
package app.sync;

import dialogs.AppVersionInfo;

import session.AppSession;
import session.AppSettings;

import database.AutoCheckDatabase;

import app.util.StringUtils;

import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.DbSettings;

import java.util.UUID;

public class SyncLogFormatter
{
    /**
     * The session's search type and search value form one key/value pair, so the key of that field
     * is the search type itself.
     */
    public static String vehicleSearchLog()
    {
        String log = commonHeader();
        log += "Action†Vehicle Search‡";
        log += String.format("%s†%s‡", AppSession.getInstance().searchType, AppSession.getInstance().searchValue);
        return log + "»";
    }

    /**
     * A date that was never saved gives an empty value instead of Java's null text. The static and
     * transaction variants behave the same way.
     */
    public static String referenceSyncInfo()
    {
        String date = DbSettings.getSetting("LastRefSyncDate");
        return String.format("Last Reference Sync†%s‡", date == null ? "" : date);
    }

    public static String staticSyncInfo()
    {
        String date = DbSettings.getSetting("LastStaticSyncDate");
        return String.format("Last Static Sync†%s‡", date== null ? "" : date);
    }

    public static String transactionSyncInfo()
    {
        // The transaction date is stored per user, under the current user name, unlike the
        // reference and static dates.
        String date = DbSettings.getUserSetting("LastTransSyncDate", AppSettings.getUserName());
        return String.format("Last Transaction Sync†%s‡", date== null ? "" : date);
    }

    public static String deviceOsVersion()
    {
        // SDK_INT is the numeric API level, not the release string that deviceVersion reports.
        return String.format("Device OS Version†%d‡", Build.VERSION.SDK_INT);
    }

    public static String pdaId()
    {
        String androidId = Settings.Secure.getString(AutoCheck.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return String.format("PdaId†%s‡", androidId);
    }

    public static String password()
    {
        return String.format("Colour†%s‡", AppSettings.getPassword());
    }

    public static String photoCompression()
    {
        return String.format("Photo Compression†%d‡", AppSettings.getShrinkPhotos());
    }

    public static String ssoTempToken()
    {
        return String.format("ColourS†%s‡", SsoAuthenticator.getTempToken());
    }

    /**
     * Returns an empty string, not an empty field, when no SSO code is stored, so the SSOCode
     * field is then missing from the header.
     */
    public static String ssoCode()
    {
        String ssoCode = AppSettings.getSsoCode();
        return StringUtils.isEmpty(ssoCode) ? "" : String.format("SSOCode†%s‡", ssoCode);
    }

    public static String syncUrlSetting()
    {
        return String.format("SyncURL setting†%s‡", AppSettings.getServerAddress());
    }

    public  static String dumpTable(String table)
    {
        AutoCheckDatabase db = AutoCheckDatabase.getInstance();
        StringBuilder sb = new StringBuilder();
        StringBuilder colBuilder = new StringBuilder();
        int colCount = 0;

        Cursor cursor = db.rawQueryInstance(String.format("pragma table_info(%s)", table));

        sb.append(String.format("^#TABLE#^%s%s", table, "‡"));

        while(cursor.moveToNext())
        {
            // colCount sets how many values each data row writes. Rows are read by position, in
            // table_info order, which is the same order SELECT * returns.
            ++colCount;

            if(colBuilder.length() > 0)
                colBuilder.append("†");

            colBuilder.append(cursor.getString(1));
        }

        // The trailing ‡ is added even when the table has no columns, so the builder is never
        // empty and the final replace always has a character to swap.
        colBuilder.append("‡");
        sb.append(colBuilder);

        cursor.close();

        String sql = String.format("SELECT * FROM %s WHERE IsDirty = 1", table);

        try
        {
            cursor = db.rawQueryInstance(sql);

            while(cursor.moveToNext())
            {
                // The header builder is reused for each row. Clearing it is safe because the
                // column list was already copied into sb.
                colBuilder.setLength(0);

                for(int iCol = 0; iCol < colCount; ++iCol)
                {
                    String colValue = cursor.getString(iCol);

                    if (colBuilder.length() > 0)
                        colBuilder.append("†");

                    // « marks a SQL NULL, which keeps it distinct from an empty string.
                    if (colValue == null)
                        colBuilder.append("«");
                    else
                        colBuilder.append(colValue);
                }

                colBuilder.append("‡");

                sb.append(colBuilder);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // Replace the last item (the last ‡) with an '»'
        sb.replace(sb.length() - 1, sb.length(), "»");
        return sb.toString();
    }

    /**
     * Joins the dumps of each table. Each dump already ends with », and an empty array gives an
     * empty string.
     */
    public static String dumpTables(String[] tableNames)
    {
        StringBuilder sb = new StringBuilder();

        for (String table: tableNames)
            sb.append(dumpTable(table));

        return sb.toString();
    }

    public static String usedSso()
    {
        String ssocode = AppSettings.getSsoCode();
        String ssoSection = StringUtils.isEmpty(ssocode) ? "0" : "1";
        return String.format("UsedSSO†%s‡", ssoSection);
    }

    public static String userName()
    {
        return String.format("UserName†%s‡", AppSettings.getUserName());
    }

    /**
     * These setters write the keys that the matching sync info getters above read back.
     */
    public static void setLastReferenceSyncDate(String date)
    {
        DbSettings.saveSetting("LastRefSyncDate", date, null);
    }

    public static void setLastStaticSyncDate(String date)
    {
        DbSettings.saveSetting("LastStaticSyncDate", date, null);
    }

    public static void setLastTransactionSyncDate(String date)
    {
        DbSettings.saveSetting("LastTransSyncDate", date, AppSettings.getUserName());
    }

    /**
     * Splits on ‡ and returns the text after the first item whose first key.length()+1 characters
     * equal key† ignoring case. For example, key UserName against UserName†u1‡Action†Hello‡
     * returns u1. Returns null for an empty log or when nothing matches.
     */
    public static String extractField(String key, String log)
    {
        if (TextUtils.isEmpty(log))
            return null;

        String[] items = log.split("‡");
        int k = key.length() + 1;

        for (String item : items)
        {
            if (TextUtils.isEmpty(item) || item.length() < k)
                continue;

            if (item.substring(0, k).equalsIgnoreCase(String.format("%s†", key)))
                return  item.substring(k);
        }

        return null;
    }

    public static String activeInspectionGuid()
    {
        UUID guid = AppSession.getInstance().activeInspectionGuid;
        return String.format("ActiveInspectionGuid†%s‡", guid == null ? "" : guid.toString());
    }

    public static String appClient()
    {
        return String.format("AppClient†%s‡", AutoCheck.getAppContext().getString(R.string.app_header_app_client));
    }

    public static String appName()
    {
        return "AppName†AutoCheck‡";
    }

    public static String deviceApplicationBuild()
    {
        String build = AppVersionInfo.getBuildNumber();
        return String.format("Device Application Build†%s‡", build == null ? "unavailable" : build);
    }

    public static String deviceApplicationVersion()
    {
        return String.format("Device Application Version†%s‡", AppVersionInfo.getVersionName());
    }

    public static String connectionType()
    {
        // Anything other than a WiFi connection is reported as Cellular, including having no
        // connection.
        return String.format("Connection Type†%s‡", AutoCheck.isWifiConnected() ? "WiFi" : "Cellular");
    }

    public static String sendPhotosViaCellular()
    {
        return String.format("Send Photos via cellular†%s‡", AppSettings.getSyncPhotos());
    }

    public static String pdaDatabaseSize()
    {
        // Integer division by 1000 truncates, so 2,500,999 becomes 2500.
        return String.format("Pda Database Size†%d‡", AutoCheckDatabase.getDatabaseFileSize() / 1000L);
    }

    public static String daysOfHistory()
    {
        return String.format("Days Of History†%d‡", AppSettings.getDaysOfHistory());
    }

    public static String deviceName()
    {
        return String.format("DeviceName†%s‡", android.os.Build.MODEL);
    }

    public static String deviceType()
    {
        return "Device Type†Android‡";
    }

    public static String deviceVersion()
    {
        return String.format("Device Version†%s‡", android.os.Build.VERSION.RELEASE);
    }

    public static String usedHttps()
    {
        // Judged from the URL built from the setting. Bare database codes always resolve to https,
        // while an address without a scheme gets http and reports No.
        String serviceUrl = ServerUrls.buildSyncUrl(AppSettings.getServerAddress());
        String httpsDescription = serviceUrl.startsWith("https:") ? "Yes" : "No";
        return String.format("Used https†%s‡", httpsDescription);
    }

    /**
     * The order of fields is fixed here. ssoCode adds nothing when no code is stored, so the
     * header then has one field fewer.
     */
    public static String commonHeader()
    {
        String log = "";

        log += userName();
        log += password();
        log += ssoCode();
        log += ssoTempToken();
        log += appName();
        log += appClient();
        log += pdaId();
        log += deviceName();
        log += deviceType();
        log += deviceVersion();
        log += deviceApplicationVersion();
        log += deviceApplicationBuild();
        log += deviceOsVersion();
        log += daysOfHistory();
        log += pdaDatabaseSize();
        log += photoCompression();
        log += connectionType();
        log += sendPhotosViaCellular();
        log += usedHttps();
        log += usedSso();
        log += syncUrlSetting();

        return log;
    }

    public static String changePasswordLog(String newPassword)
    {
        String log = commonHeader();
        log += "Action†Change Password‡";
        log += String.format("Colour2†%s‡", newPassword);

        return log + "»";
    }

    public static String uploadLocationLog()
    {
        String log = commonHeader();
        log += "Action†Uploading Location To Sever‡";
        log += activeInspectionGuid();

        return log + "»";
    }

    public static String downloadAttachmentLog(UUID inspectionMediaGuid)
    {
        String log = commonHeader();
        log += "Action†Download Attachment To PDA‡";
        log += String.format("InspectionMediaGuid†%s‡", inspectionMediaGuid.toString());

        return log;
    }

    /**
     * Like downloadAttachmentLog, this returns without the closing », and a null guid throws.
     */
    public static String mediaUploadLog(UUID inspectionMediaGuid)
    {
        String log = commonHeader();
        log += "Action†Media Upload From PDA‡";
        log += String.format("InspectionMediaGuid†%s‡", inspectionMediaGuid.toString());

        return log;
    }

    /**
     * Always writes an SSOCode field, left empty when no code is stored. With a stored code the
     * header already holds one, and extractField returns that first one.
     */
    public static String validateUserLog()
    {
        String ssoCode = AppSettings.getSsoCode();
        String log = commonHeader();
        log += "Action†Validate User‡";
        log += String.format("SSOCode†%s‡", StringUtils.isEmpty(ssoCode) ? "" : ssoCode);
        log += String.format("LoggingIn†%s‡", "1");
        return log + "»";
    }

    public static String downloadToPdaLog()
    {
        String log = commonHeader();

        log += "Action†Download To PDA‡";
        log += referenceSyncInfo();

        return log;
    }

    /**
     * Reading the loggingOut flag also clears it, so only the first upload record built after the
     * flag is set carries LoggingOut†1.
     */
    public static String uploadFromPdaLog()
    {
        String log = commonHeader();

        if (AppSession.getInstance().loggingOut)
        {
            AppSession.getInstance().loggingOut = false;
            log += String.format("LoggingOut†%s‡", "1");
        }

        log += "Action†Upload From PDA‡";
        return log + "»";
    }

    public static String createInspectionLog()
    {
        String log = commonHeader();
        AppSession appSession = AppSession.getInstance();

        // Any pending inspection detail makes this a Create Inspection action
        if (!StringUtils.isEmpty(AppSession.getInstance().inspectionGuid) || !StringUtils.isEmpty(appSession.stockNumber) || !StringUtils.isEmpty(appSession.vehicleGuid)|| !StringUtils.isEmpty(appSession.productId) || !StringUtils.isEmpty(appSession.leadContactGuid))
        {
            log += "Action†Create Inspection‡";

            if (!StringUtils.isEmpty(AppSession.getInstance().inspectionGuid))
                log += String.format("InspectionGuid†%s‡", AppSession.getInstance().inspectionGuid);

            if (!StringUtils.isEmpty(appSession.stockNumber))
                log += String.format("StockNumber†%s‡", AppSession.getInstance().stockNumber);

            if (!StringUtils.isEmpty(appSession.productId))
                log += String.format("ProductId†%s‡", appSession.productId);

            // IsEdit is written only inside the Create Inspection branch, and on its own it does
            // not select that branch.
            if (!StringUtils.isEmpty(appSession.isEdit))
                log += String.format("IsEdit†%s‡", appSession.isEdit);

            if (!StringUtils.isEmpty(appSession.vehicleGuid))
                log += String.format("VehicleGuid†%s‡", appSession.vehicleGuid);

            if (!StringUtils.isEmpty(appSession.leadContactGuid))
                log += String.format("ContactGuid†%s‡", appSession.leadContactGuid);
            // Extra entries are added after the fixed fields, in the map's key iteration order,
            // with each key used as the field name.
            if (appSession.extraInfo != null)
            {
                for(String key : appSession.extraInfo.keySet())
                    log += String.format("%s†%s‡", key, appSession.extraInfo.get(key));
            }
        }
        else
        {
            // With no pending inspection detail, the same record describes a transactional
            // download instead.
            log += "Action†Download Transactional Data To PDA‡";
        }

        // The last transaction sync date is added in both branches.
        log += transactionSyncInfo();

        return log;
    }

    /**
     * Unlike commonHeader, this leaves out the user name, password, SSO, history, database size
     * and compression fields, and it puts the Action field last.
     */
    public static String helloLog()
    {
        String log = "";
        log += appName();
        log += appClient();
        log += pdaId();
        log += deviceName();
        log += deviceType();
        log += deviceVersion();
        log += deviceApplicationVersion();
        log += deviceApplicationBuild();
        log += deviceOsVersion();
        log += connectionType();
        log += sendPhotosViaCellular();
        log += usedHttps();
        log += syncUrlSetting();
        log += "Action†Hello‡";
        return log + "»";
    }

    public static String validateUserLoggingInLog()
    {
        String log = commonHeader();
        log += "Action†Validate User‡";
        log += String.format("LoggingIn†%s‡", "1");
        return log + "»";
    }

    public static String downloadVehiclesLog()
    {
        String log = commonHeader();
        log += "Action†Download Vehicles To PDA‡";
        log += staticSyncInfo();

        return log;
    }


}
