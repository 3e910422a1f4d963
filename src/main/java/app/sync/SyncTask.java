/*
 * Runs the app's server sync work on a background thread and picks the job from the first string
 * argument: a full sync, user or URL validation, a password change, a vehicle search or an image
 * download. Requests are HTTP POSTs whose parameters travel URL-encoded in an Nrt-Parameters
 * header. Replies are judged from the decoded header of the same name, checking for a redirect,
 * then for an unauthorised reply, then the HTTP status. Downloads are buffered whole into
 * responseBuffer; processDownloadedData then parses the text stream and syncTable writes the rows
 * into the local database. Fields such as lastHeaders, responseBuffer, totalRows and the table and
 * query caches are shared between steps, so the steps run one after another on one instance.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import app.util.ErrorNotifier;
import app.util.StringUtils;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.transactional.ContactImage;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;

import database.AutoCheckDatabase;
import database.FlaggedText;

import session.AppSession;
import session.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Progress updates and final results are both SyncResult objects. Progress results go out through
 * publishProgress, and doInBackground returns the final one, or null for an unknown command.
 */
public abstract class SyncTask extends AsyncTask<String, SyncResult, SyncResult> {

    /**
     * Copied into the progress results built by publishStatus and syncTable; downloadData sets
     * progressKind 1 on its own progress results instead.
     */
    private int progressKind;
    private int syncId;
    /**
     * Cached sync endpoint. A null or empty value makes getServerUrl rebuild it from the stored
     * server address, which is how saveRedirectUrl moves the next request onto a new URL.
     */
    private String serverUrl;

    /**
     * Row total taken from the "Total Rows" header field of the latest download, 1 when that field
     * is absent; most request methods reset it to 0 before sending.
     */
    private int totalRows = 0;
    /**
     * Decoded Nrt-Parameters header of the most recent reply. saveServerSyncTime and the vehicle
     * search result read it after the request that set it and before the next request clears it.
     */
    private String lastHeaders = null;
    /**
     * Last non-empty message recorded by runStep, or a serverMessage field found by
     * checkServerResponse; the upload step returns it inside its success result.
     */
    private String errorMessage = null;
    /**
     * Tables dumped into one upload payload and, once the server accepts it, cleared of their
     * IsDirty flag in this order.
     */
    private final String[] tablesToUpload = new String[]{"Appointments", "Contacts",
            "InspectionImages", "InspectionMedia", "Inspections", "LoadNumbers",
            "Notifications", "TombStone", "Transactions", "Vehicle", "DeviceLog",
            "ViewedUserTutorial", "AppointmentLog", "Journey", "ContactLicence", "ContactImage", "InspectionAdditionalData"};

    /**
     * Raw gzip body of the last download, kept until processDownloadedData parses it. The next
     * download replaces it, so it has to be processed first.
     */
    private ByteArrayOutputStream responseBuffer;
    /**
     * Table whose column header row has been read. An empty value makes syncTable treat the first
     * row of the next batch as column names.
     */
    private String currentTable = "";

    /**
     * rowsDone counts rows of the current table for the "row x of y" text, rowCounter counts rows
     * across the whole task, and totalRowCount is the count given in the table's start marker.
     */
    private int rowsDone = 0;
    private int rowCounter = 0;
    private int totalRowCount = 0;

    /**
     * The key-lookup SELECT for the table seen last. It is reused until a table with a different
     * name arrives, with names compared case-insensitively.
     */
    private String cachedTable = null;
    private String cachedQuery = null;
    /**
     * columns holds the names from the header row, each flagged as a key or as missing locally;
     * keyColumns holds the local primary-key column names. Both are rebuilt when a new table
     * starts.
     */
    private List<FlaggedText> columns;
    private List<String> keyColumns;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Going through runStep lets a redirect reply be retried once against the new server URL.
     */
    private SyncResult uploadData() {

        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                return uploadChanges();
            }
        });
    }

    /**
     * Sends the dirty rows of the upload tables as one gzip body and clears their dirty flags only
     * after the server accepts it. On any failure the flags stay set, so the same rows go up again
     * on the next sync. Connection errors and exceptions come back as error results rather than
     * being thrown.
     */
    private SyncResult uploadChanges() {

        HttpURLConnection conn = null;

        try {

            // Clears state left by an earlier step, so a missing header or body here cannot be
            // mistaken for the previous reply.
            lastHeaders = null;
            responseBuffer = null;
            totalRows = 0;

            conn = openSyncConnection(SyncLogFormatter.uploadFromPdaLog(), true);

            String data = SyncLogFormatter.dumpTables(tablesToUpload);

            OutputStream conStream = new BufferedOutputStream(conn.getOutputStream());

            // The whole dump is compressed in memory first, so its length is known for progress. A
            // 5000-byte compressed body goes out as writes of 2048, 2048 and 904 bytes, with a
            // status update after each.
            ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zippedData);
            // Encoded as MacRoman, the same charset processDownloadedData uses to decode server
            // data.
            gz.write(data.getBytes("MacRoman"));
            gz.close();

            byte[] compressedBytes = zippedData.toByteArray();

            ByteArrayInputStream byteStream = new ByteArrayInputStream(compressedBytes);
            BufferedInputStream in = new BufferedInputStream(byteStream);
            byte[] buffer = new byte[2048];
            int len = 0;
            int done = 0;
            while ((len = in.read(buffer)) > 0) {
                conStream.write(buffer, 0, len);
                done += len;
                publishStatus("Uploading data to server", String.format("Sent %d bytes of %d", done, compressedBytes.length));
            }

            // Closing the stream ends the request body; the response header can only be read after
            // that.
            conStream.close();

            //Lets get the results
            String nrtParameters = readParameterHeader(conn);

            lastHeaders = nrtParameters;

            // A reply without the parameters header is not treated as coming from the sync server.
            if (nrtParameters == null) {
                return SyncResult.error("Invalid server reached");
            }

            // Non-null only for a redirect or an unauthorised reply. Otherwise any serverMessage
            // is kept in errorMessage and the checks go on.
            SyncResult result = checkServerResponse(nrtParameters);
            if (result != null)
                return result;

            SyncResult errorOutcome = checkErrorResponse(conn);
            if (errorOutcome != null && errorOutcome.error) {
                return errorOutcome;
            }

            // Reached only after the header and HTTP status checks pass.
            markTablesClean(tablesToUpload);

            return SyncResult.success(this.errorMessage);

        } catch (Exception ex) {

            return SyncResult.error(ex.getMessage());

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Table names are matched case-insensitively. In the two media tables only inactive dirty rows
     * are cleared, and uploadDirtyImages later loops over media rows while getIsDirty is true,
     * clearing them through unDirtyRow. Other tables clear every row with IsDirty = 1.
     */
    private void markTablesClean(String[] tables) {
        for (String table : tables) {

            ContentValues cv;

            if (table.equalsIgnoreCase("inspectionmedia") || (table.equalsIgnoreCase("contactimage"))) {
                cv = new ContentValues();
                //for media tables only deleted rows are marked as not dirty
                cv.put("IsDirty", 0);
                AutoCheckDatabase.updateRows(table, cv, "Inactive = 1 AND IsDirty = 1", null);
            } else {
                cv = new ContentValues();
                cv.put("IsDirty", 0);
                AutoCheckDatabase.updateRows(table, cv, "IsDirty = ?", new String[]{"1"});
            }
        }
    }

    private SyncResult syncReferential() {
        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                return downloadData("referential");
            }
        });
    }

    /**
     * Applies the single-retry redirect rule to one request. It then keeps a non-empty message
     * field from the result in errorMessage, so later results of the task can report it.
     */
    private SyncResult runStep(RequestStep request) {
        SyncResult result = runWithRedirectLimit(request);

        if (!StringUtils.isEmpty(result.message)) {
            errorMessage = result.message;
        }

        return result;
    }

    private SyncResult syncTransactional() {
        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                return downloadData("transactional");
            }
        });
    }

    private SyncResult syncVehicle() {
        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                return downloadData("vehicle");
            }
        });
    }

    private SyncResult searchVehicle() {
        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                return requestVehicleSearch();
            }
        });
    }

    private SyncResult downloadImagesTask() {
        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                return downloadImages();
            }
        });
    }

    /**
     * Login check, with the same single-retry redirect handling as the sync steps.
     */
    private SyncResult validateUser() {
        return runStep(new RequestStep() {
            @Override
            public SyncResult execute() {
                SyncResult result = validateCredentials();
                return result;
            }
        });
    }

    /**
     * The request carries nothing in its body; SyncLogFormatter builds its header. On success the
     * decoded reply header itself is returned as text, and doInBackground stores it as the
     * session's searchResult.
     */
    private SyncResult requestVehicleSearch() {

        HttpURLConnection conn = null;

        try {

            lastHeaders = null;
            responseBuffer = null;
            totalRows = 0;

            URL url = new URL(getServerUrl());

            conn = openSyncConnection(SyncLogFormatter.vehicleSearchLog(), false);

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());

            byte[] emptyBytes = new byte[0];

            out.write(emptyBytes);
            out.close();

            //Lets get the results
            String nrtParameters = readParameterHeader(conn);

            lastHeaders = nrtParameters;

            if (nrtParameters == null) {
                return SyncResult.error("Invalid server reached");
            }

            SyncResult result = checkServerResponse(nrtParameters);
            if (result != null)
                return result;

            SyncResult errorOutcome = checkErrorResponse(conn);
            if (errorOutcome != null && errorOutcome.error) {
                return errorOutcome;
            }

            SyncResult successOutcome = new SyncResult();
            successOutcome.error = false;
            successOutcome.text = lastHeaders;

            return successOutcome;

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;

            result.errorMessage = ex.getMessage();

            return result;

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Checks that the configured address answers the sync protocol and records what the server
     * supports. It bypasses runStep and reads no RedirectUrl. The outer catch handles failures
     * while opening the connection; the inner catch handles the exchange itself.
     */
    private SyncResult validateUrl() {

        HttpURLConnection conn = null;

        try {

            lastHeaders = null;
            conn = openSyncConnection(SyncLogFormatter.helloLog(), false);

            try {

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                byte[] emptyBytes = new byte[0];

                out.write(emptyBytes);
                out.close();

                int response = conn.getResponseCode();
                String responseString = conn.getResponseMessage();

                // The header is read straight from the connection rather than through
                // readParameterHeader, so a decoding failure lands in the inner catch as an error
                // result.
                lastHeaders = conn.getHeaderField("Nrt-Parameters");

                if (lastHeaders == null) {
                    SyncResult result = new SyncResult();
                    result.error = true;

                    result.errorMessage = "Invalid server reached";

                    return result;
                }

                lastHeaders = URLDecoder.decode(lastHeaders, "UTF-8");

                InputStream in = null;

                // Error statuses have to be read from the error stream, because getInputStream
                // throws for status 400 and above.
                if (response >= 400) {

                    in = new BufferedInputStream(conn.getErrorStream());

                } else {

                    in = new BufferedInputStream(conn.getInputStream());
                }

                if (response >= 400) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String message = reader.readLine();

                    SyncResult result = new SyncResult();
                    result.error = true;
                    result.errorMessage = message;

                    // A rejection whose first line contains "User Name" is accepted as a reachable
                    // sync server. The URL is marked valid, company code and website support are
                    // switched off, and success is returned.
                    if (message.contains("User Name")) {
                        AppSettings.setUrlValid(true);
                        AppSettings.setUsesCompanyCode(false);
                        AppSettings.setWebsiteSupported(false);
                        result = new SyncResult();
                        result.error = false;
                        return result;
                    } else {
                        reader.close();
                        return result;
                    }
                }

                //Lets save the company code
                final String UsesCompanyCode = SyncLogFormatter.extractField("UsesCompanyCode", lastHeaders);
                final String WebsiteVersion = SyncLogFormatter.extractField("WebsiteVersion", lastHeaders);
                final String SSOConfig = SyncLogFormatter.extractField("SSOConfig", lastHeaders);

                AppSettings.setUrlValid(true);
                // The company code setting is on only for the exact value "1", so "0", "true" or a
                // missing field turn it off. Any non-empty WebsiteVersion marks the website as
                // supported.
                boolean usesCompanyCode = !StringUtils.isEmpty(UsesCompanyCode) && UsesCompanyCode.equals("1");
                AppSettings.setUsesCompanyCode(usesCompanyCode);
                boolean isWebsiteSupported = !StringUtils.isEmpty(WebsiteVersion);
                AppSettings.setWebsiteSupported(isWebsiteSupported);
                AppSettings.setSsoConfig(SSOConfig);

                SyncResult result = new SyncResult();
                result.error = false;
                return result;


            } catch (Exception ex) {

                SyncResult result = new SyncResult();
                result.error = true;

                result.errorMessage = ex.getMessage();

                return result;

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;

            result.errorMessage = ex.getMessage();

            return result;
        }
    }

    /**
     * Checks the stored credentials against the server, using a different header message when no
     * user name is stored. The first line of the body becomes the error text for unauthorised or
     * failed replies. On success, a logon name and password returned by the server may replace the
     * stored ones.
     */
    private SyncResult validateCredentials() {

        HttpURLConnection conn = null;

        try {

            lastHeaders = null;
            responseBuffer = null;
            totalRows = 0;

            String message = StringUtils.isEmpty(AppSettings.getUserName())
                    ? SyncLogFormatter.validateUserLog()
                    : SyncLogFormatter.validateUserLoggingInLog();

            conn = openSyncConnection(message, false);

            try {

                OutputStream outStream = new BufferedOutputStream(conn.getOutputStream());

                byte[] emptyBytes = new byte[0];

                outStream.write(emptyBytes);
                outStream.close();

                int response = conn.getResponseCode();
                String responseString = conn.getResponseMessage();

                lastHeaders = conn.getHeaderField("Nrt-Parameters");

                if (lastHeaders == null) {
                    SyncResult result = new SyncResult();
                    result.error = true;

                    result.errorMessage = "Invalid server reached";

                    return result;
                }

                lastHeaders = URLDecoder.decode(lastHeaders, "UTF-8");

                // The redirect check comes before the body is read; runWithRedirectLimit then
                // repeats this method against the new URL.
                SyncResult redirectResult = checkRedirect(lastHeaders);
                if (redirectResult != null) {
                    return redirectResult;
                }

                InputStream in = null;
                if (response >= 400) {
                    in = new BufferedInputStream(conn.getErrorStream());
                } else {
                    in = new BufferedInputStream(conn.getInputStream());
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Read before the unauthorised check so the server's own text can become that
                // result's error message.
                message = reader.readLine();

                SyncResult unauthorisedResult = checkUnauthorised(lastHeaders);
                if (unauthorisedResult != null) {
                    // In this case the message from checkUnauthorised is kept: the server message,
                    // or the default change-password text.
                    if (unauthorisedResult.mustChangePassword) {
                        AppSession.getInstance().loggedOutByServer = false;
                        return unauthorisedResult;
                    }

                    // checkUnauthorised marked the session as logged out by the server; a refused
                    // login attempt resets that flag.
                    AppSession.getInstance().loggedOutByServer = false;
                    unauthorisedResult.errorMessage = message;
                    return unauthorisedResult;
                }

                if (response >= 400) {

                    SyncResult result = new SyncResult();
                    result.error = true;
                    result.errorMessage = message;
                    reader.close();
                    return result;
                }

                // Non-empty values replace the stored user name and password; an empty or missing
                // field leaves the stored value alone.
                if (AppSettings.isLogonNameEnabled()) {

                    final String LogonName = SyncLogFormatter.extractField("LogonName", lastHeaders);
                    final String password = SyncLogFormatter.extractField("Colour", lastHeaders);

                    if (!StringUtils.isEmpty(LogonName)) {
                        AppSettings.setUserName(LogonName);
                    }

                    if (!StringUtils.isEmpty(password)) {
                        AppSettings.setPassword(password);
                    }
                }

                SyncResult result = new SyncResult();
                result.error = false;
                return result;


            } catch (Exception ex) {

                SyncResult result = new SyncResult();

                result.error = true;
                result.errorMessage = ex.getMessage();
                return result;

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;
            result.errorMessage = ex.getMessage();
            return result;
        }
    }

    /**
     * Sends a new password and succeeds only when the reply's PasswordSet field is exactly "1". It
     * is not wrapped by runStep; the ChangePassword branch of doInBackground applies its own
     * single redirect retry.
     */
    private SyncResult changePassword(String newPassword) {

        HttpURLConnection conn = null;

        try {

            lastHeaders = null;
            responseBuffer = null;
            totalRows = 0;

            conn = openSyncConnection(SyncLogFormatter.changePasswordLog(newPassword), false);

            try {

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                byte[] emptyBytes = new byte[0];

                out.write(emptyBytes);
                out.close();

                int response = conn.getResponseCode();
                String responseString = conn.getResponseMessage();

                lastHeaders = conn.getHeaderField("Nrt-Parameters");

                if (lastHeaders == null) {
                    SyncResult result = new SyncResult();
                    result.error = true;

                    result.errorMessage = "Invalid server reached";

                    return result;
                }

                lastHeaders = URLDecoder.decode(lastHeaders, "UTF-8");

                SyncResult redirectResult = checkRedirect(lastHeaders);
                if (redirectResult != null) {
                    return redirectResult;
                }

                SyncResult unauthorisedResult = checkUnauthorised(lastHeaders);
                if (unauthorisedResult != null) {
                    return unauthorisedResult;
                }

                //Lets see if password was set
                final String PasswordSet = SyncLogFormatter.extractField("PasswordSet", lastHeaders);
                boolean passwordSet = false;

                if (!StringUtils.isEmpty(PasswordSet) && PasswordSet.equals("1")) {
                    passwordSet = true;
                }

                // When PasswordSet is missing or not "1", the ServerMessage field gives the error
                // text, with a fixed fallback message. This is checked before the HTTP status.
                if (!passwordSet) {

                    SyncResult result = new SyncResult();
                    result.error = true;

                    String serverMessage = SyncLogFormatter.extractField("ServerMessage", lastHeaders);
                    if (StringUtils.isEmpty(serverMessage)) {
                        serverMessage = "Unable to change password";
                    }

                    result.errorMessage = serverMessage;
                    return result;
                }

                InputStream in = null;

                if (response >= 400) {

                    in = new BufferedInputStream(conn.getErrorStream());

                } else {

                    in = new BufferedInputStream(conn.getInputStream());
                }

                if (response >= 400) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String message = reader.readLine();

                    SyncResult result = new SyncResult();
                    result.error = true;

                    result.errorMessage = message;
                    reader.close();
                    return result;
                }

                SyncResult result = new SyncResult();
                result.error = false;
                return result;


            } catch (Exception ex) {

                SyncResult result = new SyncResult();

                result.error = true;
                result.errorMessage = ex.getMessage();
                return result;

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;
            result.errorMessage = ex.getMessage();
            return result;
        }
    }

    /**
     * Prepares, without connecting, a POST to the current server URL; callers write the body and
     * read the reply afterwards. A null header text is rejected before any network work, which is
     * how an unknown downloadData mode ends up as an error result.
     */
    private HttpURLConnection openSyncConnection(String nrtHeaders, boolean isCompressed) throws IOException {
        if (nrtHeaders == null)
            throw new IllegalArgumentException("Null nrtHeaders passed as parameter");

        URL url = new URL(getServerUrl());

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty("Content-Type", "application/octet");
        conn.setRequestProperty("Nrt-Sync-Version", "01");

        // Only the table upload passes true here, and it is the only request with a gzip body.
        if (isCompressed) {
            conn.setRequestProperty("X-Sync-Compression", "ZIP");
        }

        // Request headers can only be set before the connection opens, so they are all set here,
        // before callers touch the output stream.
        conn.setRequestProperty("Nrt-Parameters", URLEncoder.encode(nrtHeaders, "utf-8"));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // A chunk length of 0 selects the default chunk size, so the body is streamed without a
        // declared length.
        conn.setChunkedStreamingMode(0);

        return conn;
    }


    /**
     * Returns a result only when the caller must stop: a redirect, checked first, or an
     * unauthorised reply. Otherwise it stores any serverMessage in errorMessage and returns null,
     * and the caller goes on to the HTTP status check.
     */
    private SyncResult checkServerResponse(String nrtHeader) {

        SyncResult redirectResult = checkRedirect(nrtHeader);
        if (redirectResult != null) {
            return redirectResult;
        }

        SyncResult unauthorisedResult = checkUnauthorised(nrtHeader);
        if (unauthorisedResult != null) {
            return unauthorisedResult;
        }

        String serverError = buildDebugMessage(nrtHeader);
        if (!StringUtils.isEmpty(serverError)) {
            errorMessage = serverError;
        }

        return null;
    }

    /**
     * Builds an unauthorised error result when the Unauthorised field is exactly "1"; otherwise it
     * returns null and leaves the session untouched. It also records in the session whether a
     * password change is required, the reason for it, and that the server logged the user out.
     * Example: Unauthorised 1, MustChangePassword 1 and no serverMessage give the error text "You
     * must change your password".
     */
    private SyncResult checkUnauthorised(String nrtHeader) {
        final String Unauthorised = SyncLogFormatter.extractField("Unauthorised", nrtHeader);

        SyncResult unauthorisedResult = null;

        if (Unauthorised != null && Unauthorised.contentEquals("1")) {

            String serverMessage = SyncLogFormatter.extractField("serverMessage", nrtHeader);

            boolean mustChangePassword = false;
            final String MustChangePassword = SyncLogFormatter.extractField("MustChangePassword", nrtHeader);

            if (MustChangePassword != null && MustChangePassword.equals("1")) {
                mustChangePassword = true;
            }

            AppSession.getInstance().passwordChangeRequired = mustChangePassword;

            String changePasswordMessage = null;

            if (mustChangePassword) {
                changePasswordMessage = StringUtils.isEmpty(serverMessage) ? "You must change your password" : serverMessage;
            }

            AppSession.getInstance().passwordChangeReason = changePasswordMessage;

            unauthorisedResult = new SyncResult();
            unauthorisedResult.error = true;
            unauthorisedResult.unauthorised = true;

            // When a change is required the error text is the change reason; otherwise it is the
            // raw serverMessage, which may be null.
            unauthorisedResult.errorMessage = mustChangePassword ? AppSession.getInstance().passwordChangeReason : serverMessage;
            unauthorisedResult.mustChangePassword = mustChangePassword;

            AppSession.getInstance().loggedOutByServer = true;
            AppSession.getInstance().logoutReason = serverMessage;
        }
        return unauthorisedResult;
    }

    private String buildDebugMessage(String nrtHeader) {

        return SyncLogFormatter.extractField("serverMessage", nrtHeader);
    }

    /**
     * getResponseCode waits for the reply status. For 400 and above, the first line of the error
     * body becomes the message; null means the status was below 400.
     */
    private SyncResult checkErrorResponse(HttpURLConnection conn) throws IOException {
        int response = conn.getResponseCode();
        String responseString = conn.getResponseMessage();

        if (response >= 400) {

            //Get the error catcher
            BufferedInputStream in = new BufferedInputStream(conn.getErrorStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String message = reader.readLine();

            SyncResult result = new SyncResult();
            result.error = true;
            result.errorMessage = message;

            reader.close();

            return result;
        }

        return null;
    }

    /**
     * A non-empty RedirectUrl field saves the new address and yields a non-error result flagged as
     * a redirect. runWithRedirectLimit, or the caller's own loop, uses that flag to repeat the
     * request.
     */
    private SyncResult checkRedirect(String nrtHeader) {

        final String RedirectUrl = SyncLogFormatter.extractField("RedirectUrl", nrtHeader);

        if (!StringUtils.isEmpty(RedirectUrl)) {
            saveRedirectUrl(RedirectUrl);

            SyncResult result = new SyncResult();
            result.error = false;
            result.redirect = true;
            return result;
        }

        return null;
    }

    /**
     * Clearing the cache makes the next getServerUrl call rebuild the URL from AppSettings.
     */
    public void saveRedirectUrl(String url) {
        serverUrl = null;
        AppSettings.setRedirectUrl(url);
    }

    /**
     * Returns the URL-decoded parameters header. It returns null when the connection is null, when
     * the header is missing, or when reading or decoding throws; callers turn null into "Invalid
     * server reached".
     */
    private String readParameterHeader(HttpURLConnection conn) {

        //Lets get the results
        if (conn == null) {
            return null;
        }

        String nrtParameters = null;

        try {

            nrtParameters = conn.getHeaderField("Nrt-Parameters");

            if (nrtParameters != null) {

                nrtParameters = URLDecoder.decode(nrtParameters, "UTF-8");
            }

            return nrtParameters;

        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Decompresses responseBuffer and parses it as MacRoman text in reads of 20480 bytes. A table
     * starts with "^#TABLE#^Name:count", rows end with ‡, cells are split on †, « stands for a
     * null cell and » ends a table. Completed rows go to syncTable in batches, while an unfinished
     * tail waits in leftover for the next read. Returns null on success or when there is nothing
     * to parse, and an error result otherwise.
     */
    public SyncResult processDownloadedData() {

        GZIPInputStream zip = null;

        try {

            // An empty buffer counts as success, since doInBackground treats a null result as no
            // error.
            if (responseBuffer == null || responseBuffer.size() == 0) {
                return null;
            }

            try {

                // Fails here with an error result when the body is not valid gzip.
                zip = new GZIPInputStream(new ByteArrayInputStream(responseBuffer.toByteArray()), 20480);

            } catch (IOException e) {

                String message = e.getMessage();

                zip = null;
                return SyncResult.error(message);
            }

            byte[] data = null;
            String leftover = "";
            String tableName = null;

            for (; ; ) {

                List<List<String>> rows = new ArrayList<List<String>>();

                String macRomanData = null;

                data = new byte[20480];

                int read = 0;
                try {

                    read = zip.read(data);

                } catch (IOException ex) {

                    SyncResult result = new SyncResult();
                    result.error = true;

                    result.errorMessage = ex.getMessage();

                    return result;
                }

                // At end of stream the loop goes on only while leftover still holds a row or table
                // end marker, so the remaining rows are flushed over further passes.
                if (read <= 0) {
                    //At End?
                    //There may be data contained in leftovers
                    if (leftover == null || leftover.isEmpty() || (leftover.indexOf("‡") == -1 && leftover.indexOf("»") == -1)) {
                        break;
                    }
                }

                if (read > 0) {

                    try {

                        // MacRoman is a single-byte charset, so decoding each read separately
                        // cannot split a character across reads.
                        macRomanData = new String(data, 0, read, "MacRoman");

                    } catch (UnsupportedEncodingException ex) {

                        SyncResult result = new SyncResult();
                        result.error = true;

                        result.errorMessage = ex.getMessage();

                        return result;
                    }

                    leftover += macRomanData;
                }

                if (leftover.isEmpty()) {
                    break;
                }

                int firstMarker = leftover.indexOf("‡");
                int lastMarker = leftover.indexOf("»");

                if (firstMarker == -1 && lastMarker == -1) {

                    //No Markers Yet, lets just stash the data and come back once we have more data
                    macRomanData = null;

                } else {
                    //There is data, but is it new?
                    if (leftover.startsWith("^#TABLE#^")) {
                        // A batch that starts with a table marker begins a new table, so the
                        // previous table name is dropped and the header below is parsed.
                        tableName = null;
                    }

                    // A LinkedList is needed because the table marker entry is removed below, and
                    // lists from Arrays.asList cannot shrink.
                    List<String> rowData = null;
                    if (lastMarker == -1) {
                        // Without a table end, only the text up to the last ‡ forms complete rows;
                        // the text after it is an unfinished row kept for the next read.
                        rowData = new LinkedList<String>(Arrays.asList(leftover.substring(0, leftover.lastIndexOf("‡")).split("‡")));
                        leftover = leftover.substring(leftover.lastIndexOf("‡") + 1);
                    } else {

                        // With a table end, everything before the first » is the rest of this
                        // table, and the text after it is kept for the next pass.
                        rowData = new LinkedList<String>(Arrays.asList(leftover.substring(0, lastMarker).split("‡")));
                        leftover = leftover.substring(lastMarker + 1);
                    }

                    if (tableName == null || tableName.isEmpty()) {

                        //New Table Starts
                        String[] tableStart = rowData.get(0).split(":");
                        // Worked example: "^#TABLE#^Cars:2‡Id†Name‡1†A‡2†«»" yields table name
                        // "Cars" and totalRowCount 2. syncTable receives the rows [Id, Name], [1,
                        // A] and [2, null], and reads the first of them as the column header.
                        tableName = tableStart[0].replace("^#TABLE#^", "");
                        currentTable = "";
                        totalRowCount = Integer.parseInt(tableStart[1]);
                        rowData.remove(0);
                    }

                    for (String row : rowData) {

                        // A limit of -1 keeps trailing empty cells, so "1†" gives ["1", ""] and
                        // the cell count still matches the header.
                        List<String> cells = Arrays.asList(row.split("†", -1));
                        for (int x = 0; x < cells.size(); x++) {
                            String cell = cells.get(x);

                            if (cell.equals("«")) {
                                cells.set(x, null);
                            }
                        }

                        rows.add(cells);
                    }

                    // A non-null result is a failure from syncTable and stops parsing.
                    SyncResult result = syncTable(rows, tableName);
                    if (result != null) {
                        return result;
                    }
                }
            }

            return null; //success


        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;

            result.errorMessage = ex.getMessage();

            return result;

        } finally {

            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Runs a request and repeats it once if the reply is a redirect. A second redirect in a row
     * becomes the error "Redirect Loop Error from Server". A null result counts as success, and
     * any other result is returned as it is.
     */
    private SyncResult runWithRedirectLimit(RequestStep request) {
        boolean retry = true;
        while (true) {
            SyncResult result = request.execute();

            if (result == null) {
                result = new SyncResult();
                result.error = false;
            }

            if (result.redirect) {
                if (retry) {
                    retry = false;
                    continue;
                } else {
                    result.error = true;
                    result.errorMessage = "Redirect Loop Error from Server";
                }
            }

            return result;
        }
    }

    /**
     * Writes one batch of parsed rows into the named local table inside a transaction. When the
     * table differs from currentTable, the batch's first row is the column header. Its names are
     * matched case-insensitively against the local columns and keys, and names missing locally are
     * flagged changed and left out of every write. Each data row is then looked up by its key
     * columns and either updated or inserted. Returns null on success, including when the local
     * table does not exist.
     */
    private SyncResult syncTable(List<List<String>> rows, String tableName) {

        AutoCheckDatabase db = AutoCheckDatabase.getInstance();

        if (!currentTable.equals(tableName)) {

            List<String> firstRow = rows.get(0);
            keyColumns = new ArrayList<String>();

            List<String> existingColumns = new ArrayList<String>();
            Cursor cursor = null;
            try {

                // Index 1 of each info row is read as the column name, and a positive value at
                // index 5 marks a key column.
                cursor = db.getTableInfo(tableName);

                while (cursor.moveToNext()) {

                    String _columnName = cursor.getString(1);
                    existingColumns.add(_columnName);
                    int PK = cursor.getInt(5);
                    if (PK > 0) {
                        keyColumns.add(_columnName);
                    }
                }

            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }

            currentTable = tableName;

            columns = new ArrayList<FlaggedText>();

            for (String column : firstRow) {

                FlaggedText ft = new FlaggedText(column, containsIgnoreCase(keyColumns, column));

                if (!containsIgnoreCase(existingColumns, column)) {
                    ft.changed = true;
                }
                columns.add(ft);
            }

            // The header row is dropped so only data rows are written, and the per-table row count
            // starts again.
            rowsDone = 0;
            rows.remove(0);
        }

        // A table the device does not have is skipped without error. Its header was still read, so
        // later batches of the same table are recognised.
        if (!db.tableExists(currentTable)) {
            return null;
        }

        // Bigger batches get fewer progress updates: 600 rows give a threshold of 50, 300 give 25,
        // and 250 or fewer give 1.
        int rowsBetweenDisplay = 1;

        if (rows.size() >= 500) {
            rowsBetweenDisplay = 50;
        } else if (rows.size() > 250) {
            rowsBetweenDisplay = 25;
        }

        int current = 0;
        int percentDone = 0;

        // Each return below commits first, so rows written before a failure stay in the table.
        db.beginTransaction();

        for (List<String> row : rows) {

            rowCounter++;
            rowsDone++;
            current++;

            if (current >= rowsBetweenDisplay) {

                percentDone = rowCounter / totalRows;

                SyncResult result = new SyncResult();
                result.complete = false;
                result.error = false;
                result.progressKind = progressKind;
                result.text = String.format("Updating table %s", currentTable);
                result.detail = String.format("Processing row %d of %d", rowsDone, totalRowCount);
                result.syncId = syncId;
                publishProgress(result);
            }

            Cursor exists = null;
            try {

                // The same cached query serves the whole table, and filterByKey supplies its
                // parameters in the same column order.
                String query = buildSelectQuery(row, columns, currentTable);

                exists = db.rawQueryWithList(query, filterByKey(row, columns));

                if (exists.getCount() > 0) {

                    //Row Exists
                    boolean hasNonKeyColumns = false;

                    exists.close();

                    for (FlaggedText c : columns) {
                        if (!c.isKey) {
                            hasNonKeyColumns = true;
                            break;
                        }
                    }

                    // A table made only of key columns has nothing to update, so an existing row
                    // is left as it is.
                    if (!hasNonKeyColumns) {
                        continue;
                    }

                    // The update sets the non-key columns that exist locally. Values are taken by
                    // position in the header, so index also advances past skipped columns.
                    ContentValues cv = new ContentValues();
                    int index = 0;
                    for (FlaggedText c : columns) {
                        if (!c.isKey && !c.changed) {

                            String value = row.get(index);
                            cv.put(c.text, value);

                        }
                        index++;
                    }

                    // Builds "Key1 = ? AND Key2 = ?" with values in column order, so the update
                    // hits the matched row.
                    String where = "";
                    List<String> values = new ArrayList<String>();

                    int paramCount = 0;
                    index = 0;

                    for (FlaggedText c : columns) {
                        if (c.isKey) {
                            if (paramCount > 0) {
                                where += " AND ";
                            }

                            where += String.format("%s = ?", c.text);
                            values.add(row.get(index));

                            paramCount++;
                        }
                        index++;
                    }

                    if (!db.updateRowsList(tableName, cv, where, values)) {
                        SyncResult result = new SyncResult();
                        result.error = true;
                        result.errorMessage = String.format("Update to table %s failed.", tableName);
                        db.commitTransaction();
                        return result;
                    }

                } else {

                    //Insert
                    exists.close();
                    // An insert writes every column that exists locally, keys included; null cells
                    // are stored as null.
                    ContentValues cv = new ContentValues();
                    int index = 0;

                    for (FlaggedText c : columns) {
                        if (!c.changed) {
                            cv.put(c.text, row.get(index));
                        }
                        index++;
                    }

                    if (!db.insertRowInstance(tableName, cv)) {
                        SyncResult result = new SyncResult();
                        result.error = true;
                        result.errorMessage = String.format("Insert in to table %s failed.", tableName);
                        db.commitTransaction();
                        return result;
                    }
                }

            } catch (Exception ex) {

                SyncResult result = new SyncResult();
                result.error = true;
                result.errorMessage = ex.getMessage();
                db.commitTransaction();
                return result;

            }
        }

        db.commitTransaction();

        return null;
    }

    /**
     * Status-only progress with a percent of 0, used for step titles and for upload and download
     * counts.
     */
    private void publishStatus(String title, String details) {
        SyncResult result = new SyncResult();
        result.error = false;
        result.progressPercent = 0;
        result.progressKind = progressKind;
        result.text = title;
        result.detail = details;
        result.syncId = syncId;

        publishProgress(result);
    }

    private boolean containsIgnoreCase(List<String> l, String s) {
        for (String string : l) {
            if (string.equalsIgnoreCase(s))
                return true;
        }
        return false;
    }

    /**
     * Returns the row's values for the key columns, in column order, matching the placeholders of
     * buildSelectQuery.
     */
    private List<String> filterByKey(List<String> row, List<FlaggedText> cs) {
        List<String> keys = new ArrayList<String>();

        for (int i = 0; i < row.size(); i++) {

            FlaggedText c = cs.get(i);

            if (!c.isKey) {
                continue;
            }

            keys.add(row.get(i));
        }

        return keys;
    }

    /**
     * Builds, once per table name, a SELECT that finds a row by its key columns; only the row's
     * length is used, not its values. For keys Id and Code in table Cars it gives "SELECT * FROM
     * Cars WHERE Id = ?  AND  Code = ?  LIMIT 1".
     */
    private String buildSelectQuery(List<String> row, List<FlaggedText> cs, String tableName) {
        if (this.cachedTable == null || !this.cachedTable.equalsIgnoreCase(tableName)) {

            if (this.cachedTable != null) {
                this.cachedTable = null;
            }

            if (cachedQuery != null) {
                cachedQuery = null;
            }

            String query = String.format("SELECT * FROM %s WHERE", tableName);

            int paramCount = 0;

            for (int i = 0; i < row.size(); i++) {

                FlaggedText c = cs.get(i);

                if (!c.isKey) {
                    continue;
                }

                if (paramCount > 0) {
                    query += " AND ";
                }

                query += String.format(" %s = ? ", c.text);
                paramCount++;
            }

            query += " LIMIT 1";

            this.cachedTable = tableName;
            this.cachedQuery = query;
        }

        return cachedQuery;
    }

    /**
     * Sends the next chunk of one media file or contact image file and records how far the server
     * has received it. The caller repeats the call until the row is no longer dirty. True means
     * progress was made or nothing is left to do, false means a failed reply, and exceptions
     * escape unchecked. When both arguments are given, media is used.
     */
    public boolean uploadFileChunk(InspectionMedia media, ContactImage contactImage, int filesToUpload, int fileProcessedIndex) {

        try {

            String chunkSize = "100000";
            HttpURLConnection conn = null;

            UUID guid = null;
            String extension = ".jpg";

            if (media != null) {

                guid = media.getInspectionMediaGUID();

                if (media.getMediaType().equalsIgnoreCase("video")) {
                    extension = ".mp4";
                }
            } else if (contactImage != null) {
                guid = contactImage.getContactImageGUID();
            }

            // Files live in the app's external files folder, named by GUID with .jpg, or .mp4 for
            // video media.
            File f = new File(AutoCheck.getAppContext().getExternalFilesDir(null), guid.toString() + extension);

            // A missing file cannot be sent, so the row is marked clean and the caller moves on.
            if (!f.exists()) {

                if (media != null) {
                    media.unDirtyRow();
                } else if (contactImage != null) {
                    contactImage.unDirtyRow();
                }

                return true;
            }

            RandomAccessFile imageReader = new RandomAccessFile(f, "r");
            Uri.fromFile(f);

            if (!f.exists()) {
                imageReader.close();
                return true;
            }

            long fileSize = f.length();

            URL url = new URL(getServerUrl());

            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Content-Type", "application/octet");
            conn.setRequestProperty("Nrt-Sync-Version", "01");

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setChunkedStreamingMode(0);

            try {

                // Chunk size comes from the ImageChunkSize setting, with 100000 used when it is
                // missing or empty; a non-numeric value throws.
                String flushString = SystemSettingsStore.getStringSetting("ImageChunkSize", chunkSize);

                flushString = !StringUtils.isEmpty(flushString) ? flushString : chunkSize;
                int fileBlockSize = Integer.parseInt(flushString);

                long bytesToSend = 0;
                int startIndex = 0;

                // The stored value is the index of the last byte sent, so sending resumes one past
                // it. Null and 0 both start at byte 0.
                if (media != null) {
                    if (media.getBytesIndexSentTo() != null && media.getBytesIndexSentTo() != 0) {
                        startIndex = media.getBytesIndexSentTo() + 1;
                    } else {
                        startIndex = 0;
                    }
                } else if (contactImage != null) {
                    if (contactImage.getBytesIndexSentTo() != null && contactImage.getBytesIndexSentTo() != 0) {
                        startIndex = contactImage.getBytesIndexSentTo() + 1;
                    } else {
                        startIndex = 0;
                    }
                }

                bytesToSend = startIndex;

                // Nothing is left to send, so the row is marked clean without a request.
                if (bytesToSend >= fileSize) {

                    //All Bytes Have been sent
                    if (media != null) {
                        media.unDirtyRow();
                        return true;
                    } else if (contactImage != null) {
                        contactImage.unDirtyRow();
                    }

                    return true;
                }

                // The whole file is read into memory and the chunk is copied out of it.
                byte[] fullFile = new byte[(int) imageReader.length()];

                imageReader.readFully(fullFile);

                int readCount = fileBlockSize;

                // Worked example: a 250000-byte file with 100000-byte chunks starts sends at 0,
                // 100000 and 200000. On the third call 200000 + 100000 exceeds the length, so
                // readCount becomes 50000 and the chunk is final.
                if (startIndex + fileBlockSize > imageReader.length()) {
                    readCount = (int) (imageReader.length() - bytesToSend);
                }

                byte[] buffer = new byte[readCount];

                imageReader.close();

                // Sizes are in thousands of bytes, so the final chunk of that example reports 250
                // of 250 kb.
                publishPhotoProgress(fileProcessedIndex, filesToUpload, (startIndex + readCount) / 1000, (int) (fileSize / 1000));

                ByteArrayOutputStream chunk = new ByteArrayOutputStream(readCount);

                chunk.write(fullFile, startIndex, readCount);

                buffer = chunk.toByteArray();

                int bytesSent = 0;

                if (media != null) {
                    bytesSent = media.getBytesIndexSentTo() == null ? 0 : media.getBytesIndexSentTo();
                } else if (contactImage != null) {
                    bytesSent = contactImage.getBytesIndexSentTo() == null ? 0 : contactImage.getBytesIndexSentTo();
                }

                boolean isLastChunk = startIndex + readCount >= f.length();

                String MediaFileMD5 = null;

                if (media != null) {
                    MediaFileMD5 = media.getMD5();
                } else if (contactImage != null) {
                    MediaFileMD5 = contactImage.getMD5();
                }

                //Lets upload the data
                String parameters = SyncLogFormatter.mediaUploadLog(guid);

                // Chunk fields are appended as name†value‡ pairs after the fields from
                // mediaUploadLog.
                parameters += String.format("IsFinalchunk†%s‡", isLastChunk ? "1" : "0");
                parameters += String.format("ByteStartIndex†%s‡", String.valueOf(startIndex));
                parameters += String.format("ChunkByteCount†%s‡", String.valueOf(buffer.length));
                parameters += String.format("TotalFileSize†%s‡", String.valueOf(fileSize));
                parameters += String.format("FileMD5†%s‡", StringUtils.isEmpty(MediaFileMD5) ? "" : MediaFileMD5);

                // Set here, once the chunk is known, but before getOutputStream opens the
                // connection, after which headers can no longer change.
                conn.setRequestProperty("Nrt-Parameters", URLEncoder.encode(parameters, "utf-8"));

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                out.write(buffer);

                out.close();

                int response = conn.getResponseCode();
                String responseString = conn.getResponseMessage();

                lastHeaders = conn.getHeaderField("Nrt-Parameters");

                if (lastHeaders == null) {
                    return false;
                }

                lastHeaders = URLDecoder.decode(lastHeaders, "UTF-8");

                // A redirect saves the new URL and returns true without progress, so the caller's
                // next call resends this chunk to the new server.
                SyncResult redirectResult = checkRedirect(lastHeaders);
                if (redirectResult != null) {
                    return true;
                }

                SyncResult unauthorisedResult = checkUnauthorised(lastHeaders);
                if (unauthorisedResult != null) {
                    return false;
                }

                // Checked after the redirect and unauthorised checks, so those replies are handled
                // even when they carry an error status.
                if (response >= 400) {
                    return false;
                }

                //Save Byte Index Sent
                String SBytesSent = SyncLogFormatter.extractField("ChunkByteCount", lastHeaders);
                // The server echoes the chunk it accepted, and the saved index is that chunk's
                // last byte. Start 0 with 100000 bytes stores 99999, so the next call starts at
                // 100000.
                String SByteSentIndex = SyncLogFormatter.extractField("ByteStartIndex", lastHeaders);
                String SIsFinalChunk = SyncLogFormatter.extractField("IsFinalchunk", lastHeaders);

                if (!StringUtils.isEmpty(SBytesSent) && !StringUtils.isEmpty(SByteSentIndex)) {
                    int chunkByteCount = Integer.parseInt(SBytesSent);
                    int byteStartIndex = Integer.parseInt(SByteSentIndex);

                    if (media != null) {
                        media.setBytesIndexSentTo(byteStartIndex + chunkByteCount - 1);
                    } else if (contactImage != null) {
                        contactImage.setBytesIndexSentTo(byteStartIndex + chunkByteCount - 1);
                    }
                } else if (!"1".equals(SIsFinalChunk)) {
                    // Without the echo nothing records progress, and the chunk would be sent again
                    // forever.
                    return false;
                }

                // Progress is saved before the final-chunk check, so a later failure still resumes
                // from this point.
                if (media != null) {
                    media.Save();
                } else if (contactImage != null) {
                    contactImage.Save();
                }

                // Within a chunk exchange, the server's final-chunk flag is what marks the row
                // clean and ends the caller's loop.
                if (!StringUtils.isEmpty(SIsFinalChunk) && SIsFinalChunk.equals("1")) {

                    if (media != null) {
                        media.unDirtyRow();
                    } else if (contactImage != null) {
                        contactImage.unDirtyRow();
                    }
                }

            } catch (Exception ex) {

                throw ex;

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }

                imageReader.close();
            }

            return true;

        } catch (Exception ex) {

            // Checked exceptions are rethrown unchanged, and the catch in uploadDirtyImages turns
            // them into an error result.
            throw sneakyThrow(ex);
        }
    }

    /**
     * completed and total are 1-based file positions; the kb values are sizes in thousands of
     * bytes.
     */
    public void publishPhotoProgress(int completed, int total, int kbCompleted, int kbTotal) {
        SyncResult result = new SyncResult();
        result.error = false;
        result.text = String.format("Uploading photo %d of %d", completed, total);
        result.detail = String.format("%d of %d kb uploaded", kbCompleted, kbTotal);
        result.syncId = syncId;

        publishProgress(result);
    }

    /**
     * Uploads the files of dirty inspection media first, then dirty contact images, chunk by
     * chunk. It stops at the first failed chunk with "Sending image failed". File positions in the
     * progress text run from 1 across both lists. It is not wrapped by runStep; after a redirect
     * the next chunk call simply uses the new URL.
     */
    public SyncResult uploadDirtyImages() {

        try {

            List<InspectionMedia> inspectionMediaImages = InspectionMedia.getDirtyImagesForSync();

            List<ContactImage> contactImagesImages = ContactImage.getDirtyImagesForSync();

            int filesToUpload = inspectionMediaImages.size() + contactImagesImages.size();
            int uploadCurrentIndex = 0;

            if (filesToUpload == 0) {
                SyncResult result = new SyncResult();
                result.error = false;

                return result;
            }

            uploadCurrentIndex = 1;

            if (inspectionMediaImages.size() > 0) {

                for (InspectionMedia im : inspectionMediaImages) {
                    // Each call sends one chunk; the loop ends once uploadFileChunk has marked the
                    // row clean.
                    while (im.getIsDirty()) {
                        if (!uploadFileChunk(im, null, filesToUpload, uploadCurrentIndex)) {
                            SyncResult result = new SyncResult();
                            result.error = true;
                            result.errorMessage = "Sending image failed";
                            return result;
                        }
                    }

                    uploadCurrentIndex++;
                }
            }

            if (contactImagesImages.size() > 0) {

                for (ContactImage im : contactImagesImages) {
                    while (im.getIsDirty()) {
                        if (!uploadFileChunk(null, im, filesToUpload, uploadCurrentIndex)) {
                            SyncResult result = new SyncResult();
                            result.error = true;
                            result.errorMessage = "Sending image failed";
                            return result;
                        }
                    }

                    uploadCurrentIndex++;
                }
            }

            SyncResult result = new SyncResult();
            result.error = false;
            return result;

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;
            result.errorMessage = ex.getMessage();
            return result;
        }
    }

    /**
     * For the session's current inspection, signatures included, downloads the stored image of
     * each media item that is not a video and not already on the device, then writes a thumbnail
     * next to it. The first failed request ends the step with its result, and images saved so far
     * stay in place.
     */
    private SyncResult downloadImages() {

        try {

            List<InspectionMedia> inspectionMedia = InspectionMedia.getInspectionMediaForInspectionIncludingSignatures(AppSession.getInstance().inspectionId);

            if (inspectionMedia.size() > 0) {

                int index = 0;

                for (InspectionMedia media : inspectionMedia) {

                    index++;

                    if (media.getMediaType().equalsIgnoreCase("video")) {
                        continue;
                    }

                    if (media.doesFileExistOnDevice()) {
                        continue;
                    }

                    HttpURLConnection conn = null;

                    lastHeaders = null;
                    responseBuffer = null;
                    totalRows = 0;

                    conn = openSyncConnection(SyncLogFormatter.downloadAttachmentLog(media.getInspectionMediaGUID()), false);

                    // index also counts skipped items, so the text shows the item's position in
                    // the full list, such as "Image 3 of 5".
                    publishStatus("Downloading images", String.format("Image %d of %d", index, inspectionMedia.size()));

                    try {

                        OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                        byte[] emptyBytes = new byte[0];

                        out.write(emptyBytes);
                        out.close();

                        int response = conn.getResponseCode();
                        String responseString = conn.getResponseMessage();

                        lastHeaders = conn.getHeaderField("Nrt-Parameters");

                        if (lastHeaders == null) {
                            SyncResult result = new SyncResult();
                            result.error = true;

                            result.errorMessage = "Invalid server reached";

                            return result;
                        }

                        lastHeaders = URLDecoder.decode(lastHeaders, "UTF-8");

                        SyncResult redirectResult = checkRedirect(lastHeaders);
                        if (redirectResult != null) {
                            return redirectResult;
                        }

                        SyncResult unauthorisedResult = checkUnauthorised(lastHeaders);
                        if (unauthorisedResult != null) {
                            return unauthorisedResult;
                        }

                        InputStream in = null;

                        if (response >= 400) {

                            in = new BufferedInputStream(conn.getErrorStream());

                        } else {

                            in = new BufferedInputStream(conn.getInputStream());
                        }

                        if (response >= 400) {

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String message = reader.readLine();

                            SyncResult result = new SyncResult();
                            result.error = true;

                            result.errorMessage = message;
                            reader.close();
                            return result;
                        }

                        // The body is streamed to GUID.jpg in 1 KB pieces. On a read error the
                        // partial file is closed and deleted before the error propagates.
                        FileOutputStream fos = new FileOutputStream(new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".jpg"));

                        int read = 0;
                        byte[] buffer = new byte[1024];
                        try {
                            while ((read = in.read(buffer)) > 0) {
                                fos.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            fos.close();
                            new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".jpg").delete();
                            throw e;
                        }
                        fos.close();

                        // generate and save thumbnail image
                        try {
                            // Thumbnail failures are reported through ErrorNotifier but do not
                            // fail the download.
                            Bitmap bitmap = InspectionMedia.createThumbnailFromImage(new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".jpg").getPath());
                            File f = new File(AutoCheck.getAppContext().getExternalFilesDir(null), media.getInspectionMediaGUID().toString() + ".thumb.jpg");
                            FileOutputStream fos2 = new FileOutputStream(f);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos2);
                                fos2.flush();
                            } finally {
                                fos2.close();
                            }
                        } catch (FileNotFoundException e) {
                            ErrorNotifier.showError(e);
                        } catch (IOException e) {
                            ErrorNotifier.showError(e);
                        }

                    } catch (Exception ex) {

                        SyncResult result = new SyncResult();

                        result.error = true;
                        result.errorMessage = ex.getMessage();
                        return result;

                    } finally {

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                // complete is set on both success paths, even when nothing needed downloading.
                SyncResult result = new SyncResult();
                result.error = false;
                result.complete = true;
                return result;

            } else {
                //Nothing to download
                SyncResult result = new SyncResult();
                result.error = false;
                result.complete = true;
                return result;

            }

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;
            result.errorMessage = ex.getMessage();
            return result;
        }
    }

    /**
     * Builds the sync URL lazily from the stored server address and caches it until
     * saveRedirectUrl clears it.
     */
    public String getServerUrl() {
        if (this.serverUrl == null || this.serverUrl.isEmpty()) {
            this.serverUrl = ServerUrls.buildSyncUrl(AppSettings.getServerAddress());
        }

        return this.serverUrl;
    }

    /**
     * Requests one data set, chosen by mode, and buffers its whole gzip body into responseBuffer
     * for processDownloadedData. Mode is matched case-insensitively against "transactional",
     * "vehicle" and "referential". Any other value leaves the header text null, which
     * openSyncConnection rejects, and comes back as an error result. A returned InspectionGuid is
     * stored in the session, and "Total Rows" sets totalRows, with 1 when it is missing.
     */
    public SyncResult downloadData(final String mode) {

        HttpURLConnection conn = null;

        try {

            lastHeaders = null;
            responseBuffer = null;
            totalRows = 0;

            String message = null;
            if (mode.equalsIgnoreCase("transactional")) {
                message = SyncLogFormatter.createInspectionLog();
            } else if (mode.equalsIgnoreCase("vehicle")) {
                message = SyncLogFormatter.downloadVehiclesLog();
            } else if (mode.equalsIgnoreCase("referential")) {
                message = SyncLogFormatter.downloadToPdaLog();
            }

            conn = openSyncConnection(message, false);

            try {

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                byte[] emptyBytes = new byte[0];

                out.write(emptyBytes);
                out.close();

                //Lets get the results
                String nrtParameters = readParameterHeader(conn);

                lastHeaders = nrtParameters;

                if (nrtParameters == null) {
                    return SyncResult.error("Invalid server reached");
                }

                SyncResult result = checkServerResponse(nrtParameters);
                if (result != null)
                    return result;

                SyncResult errorOutcome = checkErrorResponse(conn);
                if (errorOutcome != null && errorOutcome.error) {
                    return errorOutcome;
                }

                String returnedGuid = SyncLogFormatter.extractField("InspectionGuid", lastHeaders);
                if (!StringUtils.isEmpty(returnedGuid))
                    AppSession.getInstance().returnedInspectionGuid = returnedGuid;

                InputStream in = null;

                String compressionType = null;
                compressionType = conn.getHeaderField("X-Sync-Compression");

                String TotalRows = SyncLogFormatter.extractField("Total Rows", lastHeaders);

                if (TotalRows == null || TotalRows.isEmpty()) {
                    totalRows = 1;
                } else {
                    totalRows = Integer.parseInt(TotalRows);
                }

                // getContentLength gives -1 when the length is unknown, as with a chunked reply,
                // and progress then shows only the bytes read.
                int fileSize = conn.getContentLength();

                // A new buffer is assigned only after all checks pass, so a failed request leaves
                // it null and processing is skipped.
                responseBuffer = new ByteArrayOutputStream(0);

                byte[] data = new byte[1024 * 100];

                in = new BufferedInputStream(conn.getInputStream());

                int read = 0;
                int dataRead = 0;

                while ((read = in.read(data, 0, data.length)) >= 0) {

                    responseBuffer.write(data, 0, read);
                    dataRead += read;

                    SyncResult progress = new SyncResult();
                    progress.error = false;
                    // The product is computed as a long so large bodies cannot overflow an int:
                    // 30,000,000 bytes times 100 already exceeds 2,147,483,647. Half of a
                    // 1,024,000-byte body gives 50.
                    progress.progressPercent = fileSize > 0 ? (int) ((long) dataRead * 100 / fileSize) : 0;
                    progress.progressKind = 1;
                    progress.text = "Downloading data from server";
                    progress.detail = fileSize > 0 ? String.format("%d of %d downloaded", dataRead, fileSize) : String.format("%d downloaded", dataRead);
                    progress.syncId = syncId;

                    publishProgress(progress);
                }

                // The result carries no data; the caller checks its error flag and then reads
                // responseBuffer.
                return new SyncResult();

            } catch (Exception ex) {

                SyncResult result = new SyncResult();

                result.error = true;
                result.errorMessage = ex.getMessage();
                return result;

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        } catch (Exception ex) {

            SyncResult result = new SyncResult();
            result.error = true;

            result.errorMessage = ex.getMessage();

            return result;
        }
    }

    /**
     * Stores the "Server Sync Time" field of the last reply as the last sync date for the given
     * mode: transactional, vehicle (saved as the static date) or referential. It must run after
     * that mode's download and before the next request clears lastHeaders. Without the field,
     * nothing changes.
     */
    public void saveServerSyncTime(String mode) {
        if (lastHeaders == null || lastHeaders.isEmpty()) {
            return;
        }

        String serverSyncTime = SyncLogFormatter.extractField("Server Sync Time", lastHeaders);

        if (serverSyncTime == null || serverSyncTime.isEmpty()) {
            return;
        }

        if (mode.equalsIgnoreCase("transactional")) {
            SyncLogFormatter.setLastTransactionSyncDate(serverSyncTime);
        } else if (mode.equalsIgnoreCase("vehicle")) {
            SyncLogFormatter.setLastStaticSyncDate(serverSyncTime);
        } else if (mode.equalsIgnoreCase("referential")) {
            SyncLogFormatter.setLastReferenceSyncDate(serverSyncTime);
        }
    }

    /**
     * Dispatches on params[0]: "Sync", "ValidateUser", "ChangePassword" (with the new password in
     * params[1]), "ValidateUrl", "SearchVehicle" and "ImagesDown"; other values return null. Each
     * branch stops at the first error result and returns it.
     */
    @Override
    protected SyncResult doInBackground(String... params) {

        // The order is upload changes, then referential, vehicle and transactional data, then
        // dirty images, then purge. Each download is processed before the next starts, because the
        // next one replaces responseBuffer, and the sync time is saved only after processing
        // succeeds.
        if (params[0].equals("Sync")) {

            AppSession.getInstance().returnedInspectionGuid = null;

            responseBuffer = null;

            //Upload and then Download Data
            publishStatus("Sending data to server", "");

            // If the upload fails, nothing is downloaded.
            SyncResult outcome = uploadData();
            if (outcome.error) {
                return outcome;
            }

            publishStatus("Starting referential sync", "");

            outcome = syncReferential();
            if (outcome.error) {
                return outcome;
            }

            //Process The Downloaded Data
            outcome = processDownloadedData();

            // Null from processDownloadedData means success or nothing to process.
            if (outcome != null) {
                if (outcome.error) {
                    //Error Occurred
                    return outcome;
                }
            }

            saveServerSyncTime("referential");

            publishStatus("Starting vehicle sync", "");

            outcome = syncVehicle();
            if (outcome.error) {
                return outcome;
            }

            //Process The Downloaded Data
            outcome = processDownloadedData();

            if (outcome != null) {
                if (outcome.error) {
                    //Error Occurred
                    return outcome;
                }
            }

            saveServerSyncTime("vehicle");

            publishStatus("Starting transactional sync", "");

            outcome = syncTransactional();
            if (outcome.error) {
                return outcome;
            }

            //Process The Downloaded Data
            outcome = processDownloadedData();

            if (outcome != null) {
                if (outcome.error) {
                    //Error Occurred
                    return outcome;
                }
            }

            saveServerSyncTime("transactional");

            publishStatus("Sending photos to server", "");

            outcome = uploadDirtyImages();
            if (outcome.error) {
                return outcome;
            }

            publishStatus("Purging data", "");

            // The purge runs only after every earlier step has succeeded.
            Inspection.PurgeOldData();

            SyncResult result = new SyncResult();

            result.complete = true;

            return result;

        } else if (params[0].equals("ValidateUser")) {

            publishStatus("Validating user details", "");

            // The outcome is stored as the user-valid setting.
            SyncResult outcome = validateUser();
            if (outcome.error) {
                AppSettings.setUserValid(false);
                return outcome;
            } else {
                AppSettings.setUserValid(true);
            }

            SyncResult result = new SyncResult();
            result.complete = true;

            return result;

        } else if (params[0].equals("ChangePassword")) {

            publishStatus("Changing Password", "");

            SyncResult outcome = null;

            boolean shouldProceed = true;
            boolean retry = true;

            // The same rule as runWithRedirectLimit, written inline: one redirect repeats the
            // request, and a second becomes "Redirect Loop Error from Server".
            while (shouldProceed) {
                outcome = changePassword(params[1]);

                if (outcome == null) {
                    shouldProceed = false;
                    continue;
                }

                if (outcome.redirect) {
                    if (retry) {
                        retry = false;
                        continue;
                    } else {
                        outcome.errorMessage = "Redirect Loop Error from Server";
                        outcome.error = true;
                        return outcome;
                    }
                }

                if (outcome.error) {
                    shouldProceed = false;
                    return outcome;
                } else {
                    shouldProceed = false;
                }
            }

            SyncResult result = new SyncResult();
            result.complete = true;

            return result;

        } else if (params[0].equals("ValidateUrl")) {
            publishStatus("Validating URL", "");

            // The URL-valid setting follows the outcome; validateUrl also sets it itself on
            // success.
            SyncResult outcome = validateUrl();
            if (outcome != null && outcome.error) {
                AppSettings.setUrlValid(false);
                return outcome;
            } else {
                AppSettings.setUrlValid(true);
            }

            SyncResult result = new SyncResult();
            result.complete = true;

            return result;

        } else if (params[0].equals("SearchVehicle")) {

            publishStatus("Searching", "");

            SyncResult outcome = searchVehicle();
            if (outcome != null && outcome.error) {
                return outcome;
            }

            // searchVehicle cannot return null, because runWithRedirectLimit replaces null with a
            // success result, so text here is the decoded reply header.
            AppSession.getInstance().searchResult = outcome.text;

        } else if (params[0].equals("ImagesDown")) {

            publishStatus("Searching", "");

            SyncResult outcome = downloadImagesTask();
            if (outcome != null && outcome.error) {
                return outcome;
            }
        } else {
            return null;
        }

        // SearchVehicle and ImagesDown fall through to this completed result.
        SyncResult result = new SyncResult();
        result.complete = true;
        return result;
    }

    @Override
    protected void onProgressUpdate(SyncResult... values) {
        super.onProgressUpdate(values);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(ex); the method never
        // returns.
        throw (T) thrown;
    }

    /**
     * One request attempt, which runWithRedirectLimit may run twice.
     */
    private interface RequestStep {
        SyncResult execute();
    }

}
