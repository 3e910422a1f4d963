// Stand-in for the product's own sync/web service and OpenID provider, which cannot be had here.
// This file: the actions of <base>/sync/comms2.aspx (notes/shell.md §7.2), read from the client's
// SyncTask, SyncLogFormatter and UploadTask.
package server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class SyncService {
    /** Keys of SyncLogFormatter.commonHeader() and of the actions themselves, i.e. not search or extra fields. */
    private static final Set<String> KNOWN_KEYS = new HashSet<>(Arrays.asList(
            "username", "colour", "colour2", "ssocode", "colours", "appname", "appclient", "pdaid", "devicename",
            "device type", "device version", "device application version", "device application build",
            "device os version", "days of history", "pda database size", "photo compression", "connection type",
            "send photos via cellular", "used https", "usedsso", "syncurl setting", "action", "loggingin", "loggingout",
            "last transaction sync", "last static sync", "last reference sync", "inspectionguid", "stocknumber",
            "productid", "isedit", "vehicleguid", "contactguid"));

    private final AutoCheckServer server;
    private final Store store;
    private final Map<String, byte[]> partialUploads = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    SyncService(AutoCheckServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** The signed-in user of one request. */
    private static final class Caller {
        Store.Account account;
        Store.Row user;
        String pdaId;
    }

    AutoCheckServer.Reply handle(String prefix, Map<String, String> p, byte[] body) throws IOException {
        String action = p.getOrDefault("Action", "").trim();
        if (action.isEmpty())
            return error(400, "No Action parameter was sent.");
        if (action.equalsIgnoreCase("Hello"))
            return hello();

        String redirect = server.redirectPath();
        if (redirect != null && !prefix.replaceAll("/+$", "").equalsIgnoreCase(redirect)) {
            AutoCheckServer.Reply r = new AutoCheckServer.Reply();
            r.nrt = SyncProtocol.reply();
            r.nrt.put("RedirectUrl", server.getConfig("RedirectUrl"));
            return r;
        }

        // An expired password still logs in; the next sync action demands the change.
        Caller caller = new Caller();
        AutoCheckServer.Reply refused = authenticate(p, action.equalsIgnoreCase("Change Password") || action.equalsIgnoreCase("Validate User"), caller);
        if (refused != null)
            return refused;

        switch (action.toLowerCase(Locale.ROOT)) {
            case "validate user":
                return validateUser(caller);
            case "change password":
                return changePassword(p, caller);
            case "upload from pda":
                return uploadFromPda(p, body, caller);
            case "download to pda":
                return download("referential", p.get("Last Reference Sync"), caller, Collections.emptySet());
            case "download vehicles to pda":
                return download("vehicle", p.get("Last Static Sync"), caller, Collections.emptySet());
            case "download transactional data to pda":
                return download("transactional", p.get("Last Transaction Sync"), caller, Collections.emptySet());
            case "create inspection":
                return createInspection(p, caller);
            case "vehicle search":
                return vehicleSearch(p, caller);
            case "media upload from pda":
                return mediaUpload(p, body, caller);
            case "download attachment to pda":
                return downloadAttachment(p);
            case "uploading location to sever":
                return uploadLocation(p, body, caller);
            default:
                return error(400, "Unknown action: " + action);
        }
    }

    private static AutoCheckServer.Reply error(int status, String message) {
        AutoCheckServer.Reply r = AutoCheckServer.Reply.text(status, message);
        r.nrt = SyncProtocol.reply();
        r.nrt.put("ServerMessage", message);
        return r;
    }

    private static AutoCheckServer.Reply ok(String message) {
        AutoCheckServer.Reply r = AutoCheckServer.Reply.text(200, message);
        r.nrt = SyncProtocol.reply();
        return r;
    }

    /** Refusal as the client reads it: Unauthorised†1‡ServerMessage†…‡ plus the message as the body's first line. */
    private static AutoCheckServer.Reply unauthorised(String message, boolean mustChangePassword) {
        AutoCheckServer.Reply r = AutoCheckServer.Reply.text(403, message);
        r.nrt = SyncProtocol.reply();
        r.nrt.put("Unauthorised", "1");
        r.nrt.put("ServerMessage", message);
        if (mustChangePassword)
            r.nrt.put("MustChangePassword", "1");
        return r;
    }

    // ---- Hello, credentials ----

    private AutoCheckServer.Reply hello() {
        AutoCheckServer.Reply r = ok("Hello");
        r.nrt.put("UsesCompanyCode", "1".equals(server.getConfig("UsesCompanyCode")) ? "1" : "0");
        r.nrt.put("WebsiteVersion", server.getConfig("WebsiteVersion"));
        r.nrt.put("SSOConfig", ssoConfigJson());
        return r;
    }

    /** The JSON OpenIdConfig.fromJson reads, pointing at this server's own provider; "" when SSO is off. */
    private String ssoConfigJson() {
        if (!"1".equals(server.getConfig("SsoEnabled")))
            return "";
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("endpoint", server.getConfig("SsoEndpoint"));
        json.put("clientid", server.getConfig("SsoClientId"));
        json.put("clientsecret", server.getConfig("SsoClientSecret"));
        json.put("redirecturl", server.getConfig("SsoRedirectUrl"));
        json.put("discovery", "1".equals(server.getConfig("SsoDiscovery")));
        json.put("claimkey", server.getConfig("SsoClaimKey"));
        json.put("allowregularlogin", "1".equals(server.getConfig("SsoAllowRegularLogin")));
        json.put("scopes", server.getConfig("SsoScopes"));
        return WebService.toJson(json);
    }

    private AutoCheckServer.Reply authenticate(Map<String, String> p, boolean allowExpired, Caller caller) {
        String userName = p.getOrDefault("UserName", "");
        String ssoCode = p.getOrDefault("SSOCode", "");
        Store.Account account = null;
        if (!ssoCode.isEmpty()) {
            for (Store.Account a : store.accounts.values())
                if (ssoCode.equals(a.ssoCode))
                    account = a;
            if (account != null && !userName.isEmpty() && server.accountForUserName(userName) != account)
                account = null;
            if (account == null)
                return unauthorised("The single sign-on code was not accepted.", false);
        } else {
            if (userName.isEmpty())
                return unauthorised("A user name is required.", false);
            account = server.accountForUserName(userName);
            if (account == null || !account.password.equals(p.getOrDefault("Colour", "")))
                return unauthorised("Invalid user name or password.", false);
        }
        Store.Row user = store.find("Users", "LogonName", account.logonName);
        if (user == null)
            return unauthorised("The user " + account.logonName + " is not set up.", false);
        if ("1".equals(user.get("AccountDisabled")))
            return unauthorised("This account is disabled.", false);
        if (account.mustChangePassword && !allowExpired)
            return unauthorised("Your password has expired. Please choose a new password.", true);
        caller.account = account;
        caller.user = user;
        caller.pdaId = p.getOrDefault("PdaId", "");
        return null;
    }

    private AutoCheckServer.Reply validateUser(Caller caller) {
        AutoCheckServer.Reply r = ok("User validated");
        r.nrt.put("LogonName", server.typedUserName(caller.account.logonName));
        r.nrt.put("Colour", caller.account.password);   // the app keeps it after a single sign-on, for its idle lock
        return r;
    }

    private AutoCheckServer.Reply changePassword(Map<String, String> p, Caller caller) {
        String newPassword = p.getOrDefault("Colour2", "");
        AutoCheckServer.Reply r = ok("");
        if (newPassword.trim().isEmpty()) {
            r.nrt.put("ServerMessage", "The new password must not be empty.");
            return r;
        }
        if (newPassword.equals(caller.account.password)) {
            r.nrt.put("ServerMessage", "The new password must differ from the current one.");
            return r;
        }
        caller.account.password = newPassword;
        caller.account.mustChangePassword = false;
        caller.user.values.put("PasswordHash", passwordHash(newPassword));
        Store.touch(caller.user, System.currentTimeMillis());
        r.nrt.put("PasswordSet", "1");
        return r;
    }

    /** Users.PasswordHash as the seed data holds it: upper-case hex MD5 (Users.getUserKey reads upper-case hex). */
    static String passwordHash(String password) {
        return String.format("%032X", new BigInteger(1, md5(SyncProtocol.utf8(password))));
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tables ----

    private AutoCheckServer.Reply uploadFromPda(Map<String, String> p, byte[] body, Caller caller) {
        List<SyncProtocol.UploadedTable> tables;
        try {
            byte[] data = SyncProtocol.isGzip(body) ? SyncProtocol.gunzip(body) : body;
            tables = SyncProtocol.parseUpload(new String(data, SyncProtocol.MAC_ROMAN));
        } catch (IOException | RuntimeException e) {
            return error(400, "The upload could not be read: " + e);
        }
        long now = System.currentTimeMillis();
        int count = 0;
        for (SyncProtocol.UploadedTable t : tables) {
            if (t.columns.isEmpty())
                continue;
            store.addColumns(t.name, t.columns);
            for (List<String> cells : t.rows) {
                Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < cells.size(); i++)
                    values.put(t.columns.get(i), cells.get(i));
                if (values.containsKey("IsDirty"))
                    values.put("IsDirty", "0");
                if (t.name.equalsIgnoreCase("Tombstone") && values.get("TableName") != null && values.get("RecordGuid") != null)
                    store.delete(values.get("TableName"), values.get("RecordGuid"));
                if (store.upsert(t.name, values, now, caller.pdaId) != null)
                    count++;
            }
        }
        AutoCheckServer.Reply r = ok("Received " + count + " rows");
        r.nrt.put("Rows Received", String.valueOf(count));
        if ("1".equals(p.get("LoggingOut")))
            r.nrt.put("LoggedOut", "1");
        return r;
    }

    /**
     * Rows of the group's tables changed since the client's last sync date, in [tables] order, leaving
     * out rows this device sent itself (else an uploaded photo row would come back with IsDirty=0)
     * and transactional rows of other users. Rows in "always" are sent whatever their dates.
     */
    private AutoCheckServer.Reply download(String group, String lastSync, Caller caller, Set<Store.Row> always) {
        long now = System.currentTimeMillis();
        long since = SyncProtocol.parseDate(lastSync);
        Set<String> own = group.equals("transactional") ? ownRecords(caller) : null;
        StringBuilder stream = new StringBuilder();
        int total = 0;
        for (Store.Table t : store.tablesInGroup(group)) {
            List<List<String>> rows = new ArrayList<>();
            for (Store.Row row : t.rows.values()) {
                boolean ownRow = row.changedBy != null && row.changedBy.equalsIgnoreCase(caller.pdaId);
                if (!always.contains(row) && (row.changedAt < since || ownRow || (own != null && !isUsers(t.name, row, own, caller))))
                    continue;
                List<String> cells = new ArrayList<>();
                for (String c : t.columns)
                    cells.add(t.name.equalsIgnoreCase("Users") && c.equals("LogonName") ? server.typedUserName(row.get(c)) : row.get(c));
                rows.add(cells);
            }
            if (rows.isEmpty())
                continue;
            SyncProtocol.appendTable(stream, t.name, t.columns, rows);
            total += rows.size();
        }
        AutoCheckServer.Reply r = new AutoCheckServer.Reply();
        r.nrt = SyncProtocol.reply();
        r.nrt.put("Server Sync Time", SyncProtocol.formatDate(now));
        if (total > 0)
            r.nrt.put("Total Rows", String.valueOf(total));
        r.body = SyncProtocol.encodeDownload(stream.toString());
        r.contentType = "application/octet-stream";
        return r;
    }

    /** Columns that tie a transactional row to an appointment, inspection, contact or user. */
    private static final String[] LINKS = {"AppointmentGUID", "NotificationAppointmentGUID", "InspectionAppointmentGUID",
            "InspectionGUID", "ContactGUID", "UserID"};

    /**
     * GUIDs of the caller's appointments (InspectorID), of their inspections, and of the contacts those
     * name, plus the caller's UserID.
     */
    private Set<String> ownRecords(Caller caller) {
        String userId = caller.user.get("UserID");
        Set<String> own = new HashSet<>(Collections.singleton(userId));
        for (Store.Row a : store.rows("Appointments")) {
            if (userId.equals(a.get("InspectorID")))
                addAll(own, a.get("AppointmentGuid"), a.get("PrimaryContactGUID"), a.get("LocationContactGUID"));
        }
        for (Store.Row i : store.rows("Inspections")) {
            if (own.contains(lower(i.get("AppointmentGUID"))) || userId.equals(i.get("InspectorID")))
                addAll(own, i.get("InspectionGUID"), i.get("ContactGUID"));
        }
        for (Store.Row c : store.rows("Contacts")) {
            if (own.contains(lower(c.get("AppointmentGuid"))) || userId.equals(c.get("UserID")))
                addAll(own, c.get("ContactGUID"));
        }
        return own;
    }

    private static void addAll(Set<String> set, String... values) {
        for (String v : values)
            if (v != null)
                set.add(lower(v));
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether a transactional row is the caller's: an appointment assigned to the caller, a contact
     * among the caller's (or tied to nobody), any other row linked to something of the caller's or
     * to nothing at all (a notice for everyone).
     */
    private static boolean isUsers(String table, Store.Row row, Set<String> own, Caller caller) {
        if (table.equalsIgnoreCase("Appointments"))
            return caller.user.get("UserID").equals(row.get("InspectorID"));
        if (table.equalsIgnoreCase("Contacts"))
            return own.contains(lower(row.get("ContactGUID")))
                    || (isNothing(row.get("AppointmentGuid")) && isNothing(row.get("UserID")));
        boolean linked = false;
        for (String column : LINKS) {
            String value = row.get(column);
            if (isNothing(value))
                continue;
            if (own.contains(lower(value)))
                return true;
            linked = true;
        }
        return !linked;
    }

    private static boolean isNothing(String value) {
        return value == null || value.trim().isEmpty() || value.trim().equals("00000000-0000-0000-0000-000000000000");
    }

    // ---- inspections, vehicles ----

    private AutoCheckServer.Reply createInspection(Map<String, String> p, Caller caller) {
        long now = System.currentTimeMillis();
        String inspectionGuid = p.getOrDefault("InspectionGuid", "").trim().toLowerCase(Locale.ROOT);
        Store.Row named = inspectionGuid.isEmpty() ? null : store.get("Inspections", inspectionGuid);
        String productId = p.getOrDefault("ProductId", "").trim();
        Store.Row inspection = named;
        // An inspection is continued only where it is the caller's own of the product asked for: the one
        // named, else the caller's own current one of that product on the named one's vehicle.
        if (named != null && (!caller.user.get("UserID").equals(named.get("InspectorID"))
                || !productId.isEmpty() && !productId.equals(named.get("ProductID")))) {
            inspection = null;
            for (Store.Row i : store.rows("Inspections"))
                if (named.get("VehicleGuid") != null && named.get("VehicleGuid").equalsIgnoreCase(String.valueOf(i.get("VehicleGuid")))
                        && isOwnCurrent(i, caller) && productId.equals(i.get("ProductID")))
                    inspection = i;
        }
        Store.Row appointment;
        if (inspection != null) {
            appointment = store.get("Appointments", inspection.get("AppointmentGUID"));
        } else {
            Store.Row product = productId.isEmpty() ? null : store.get("Products", productId);
            if (product == null)
                return error(400, productId.isEmpty() ? "The inspection was not found." : "Unknown product " + productId + ".");
            String vehicleGuid = p.getOrDefault("VehicleGuid", "").trim();
            if (vehicleGuid.isEmpty() && named != null) {
                // A product run for another inspection: on its vehicle, for its contact unless a lead is sent.
                vehicleGuid = named.get("VehicleGuid") == null ? "" : named.get("VehicleGuid");
                p.putIfAbsent("ContactGuid", named.get("ContactGUID"));
            }
            Store.Row vehicle = vehicleGuid.isEmpty() ? store.find("Vehicle", "StockNumber", p.get("StockNumber"))
                    : store.get("Vehicle", vehicleGuid);
            if (!vehicleGuid.isEmpty() && vehicle == null)
                return error(400, "Unknown vehicle " + vehicleGuid + ".");
            inspectionGuid = named == null && !inspectionGuid.isEmpty() ? inspectionGuid : UUID.randomUUID().toString();
            appointment = store.upsert("Appointments", newAppointment(product, vehicle, p, caller, now), now, null);
            inspection = store.upsert("Inspections", newInspection(inspectionGuid, appointment, product, vehicle, p, caller),
                    now, null);
        }
        // Extra fields (XI<Column>: extra information for the inspection's <Column> where it has one)
        // go to the Appointments column of that name if there is one, else to the inspection (as a
        // new column when need be; the client ignores columns it does not have).
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (KNOWN_KEYS.contains(e.getKey().toLowerCase(Locale.ROOT)))
                continue;
            String column = e.getKey();
            if (column.toUpperCase(Locale.ROOT).startsWith("XI") && store.hasColumn("Inspections", column.substring(2)))
                column = column.substring(2);
            boolean toAppointment = appointment != null && !store.hasColumn("Inspections", column)
                    && store.hasColumn("Appointments", column);
            if (toAppointment) {
                appointment.values.put(column, e.getValue());
            } else {
                store.addColumns("Inspections", Collections.singletonList(column));
                inspection.values.put(column, e.getValue());
            }
        }
        Store.touch(inspection, now);
        if (appointment != null)
            Store.touch(appointment, now);
        Set<Store.Row> created = new HashSet<>(Arrays.asList(inspection, appointment));
        AutoCheckServer.Reply r = download("transactional", p.get("Last Transaction Sync"), caller, created);
        r.nrt.put("InspectionGuid", inspection.get("InspectionGUID"));
        return r;
    }

    private Map<String, String> newAppointment(Store.Row product, Store.Row vehicle, Map<String, String> p, Caller caller, long now) {
        Map<String, String> a = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String date = SyncProtocol.formatDate(now);
        a.put("AppointmentGuid", UUID.randomUUID().toString());
        a.put("AppointmentStatusCode", "PNDG");
        a.put("BookingRef", "WEB" + (store.rows("Appointments").size() + 1001));
        a.put("GoodGUID", vehicle == null ? null : vehicle.get("VehicleGUID"));
        a.put("ProductID", product.get("ProductID"));
        a.put("InspectorID", caller.user.get("UserID"));
        a.put("InspectorLogonName", caller.account.logonName);
        a.put("BranchGUID", caller.user.get("BranchGUID"));
        a.put("CompanyGuid", vehicle != null && vehicle.get("CompanyGUID") != null ? vehicle.get("CompanyGUID") : caller.user.get("CompanyGUID"));
        a.put("CallDate", date);
        a.put("AppointmentDateTime", date);
        a.put("PrimaryContactGUID", emptyToNull(p.get("ContactGuid")));
        a.put("LocationContactGUID", emptyToNull(p.get("ContactGuid")));
        a.put("NumberOfVehicles", "1");
        a.put("MadeByUser", caller.account.logonName);
        a.put("MadeByUserID", caller.user.get("UserID"));
        for (String flag : new String[]{"ReportIsPrinted", "ReportIsFaxed", "ReportIsEmailed", "ReportIsPosted",
                "ReportBranchPickup", "HasChanged", "IsDirty"})
            a.put(flag, "0");
        return a;
    }

    private Map<String, String> newInspection(String guid, Store.Row appointment, Store.Row product, Store.Row vehicle,
                                              Map<String, String> p, Caller caller) {
        int ref = 1000;
        for (Store.Row r : store.rows("Inspections")) {
            try {
                ref = Math.max(ref, Integer.parseInt(r.get("InspectionRef")));
            } catch (RuntimeException ignored) {
            }
        }
        Map<String, String> i = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        i.put("InspectionGUID", guid);
        i.put("AppointmentGUID", appointment.get("AppointmentGuid"));
        i.put("InspectionStatus", "PNDG");
        i.put("IsCurrent", "1");
        i.put("InspectionRef", String.valueOf(ref + 1));
        i.put("ProductID", product.get("ProductID"));
        i.put("InspectorID", caller.user.get("UserID"));
        i.put("CompanyGuid", appointment.get("CompanyGuid"));
        i.put("ContactGUID", emptyToNull(p.get("ContactGuid")));
        i.put("StockNumber", emptyToNull(p.get("StockNumber")));
        if (vehicle != null) {
            i.put("VehicleGuid", vehicle.get("VehicleGUID"));
            i.put("Registration", vehicle.get("Registration"));
            i.put("VIN", vehicle.get("VINNumber"));
            i.put("MakeId", vehicle.get("MakeID"));
            i.put("ModelId", vehicle.get("ModelID"));
            i.put("VariantId", vehicle.get("VariantID"));
            i.put("YearId", vehicle.get("YearOfManufactureID"));
            i.put("BodyTypeId", vehicle.get("BodyTypeID"));
            i.put("VehicleDataCode", vehicle.get("RedBookCode"));
            if (i.get("StockNumber") == null)
                i.put("StockNumber", vehicle.get("StockNumber"));
        }
        for (String flag : new String[]{"InspectionRefrevision", "HasBookInspection", "IsDirty", "Uneditable", "IsRecheck", "Discount"})
            i.put(flag, "0");
        return i;
    }

    private static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** Search keys the client may send, mapped to Vehicle columns; other keys are tried as Vehicle column names. */
    private static final Map<String, String> SEARCH_ALIASES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        SEARCH_ALIASES.put("Rego", "Registration");
        SEARCH_ALIASES.put("Plate", "Registration");
        SEARCH_ALIASES.put("VIN", "VINNumber");
        SEARCH_ALIASES.put("Stock", "StockNumber");
        SEARCH_ALIASES.put("Chassis", "ChassisNumber");
    }

    private AutoCheckServer.Reply vehicleSearch(Map<String, String> p, Caller caller) {
        AutoCheckServer.Reply r = ok("");
        Store.Row found = null;
        boolean criteria = false;
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (KNOWN_KEYS.contains(e.getKey().toLowerCase(Locale.ROOT)) && !e.getKey().equalsIgnoreCase("VehicleGuid")
                    && !e.getKey().equalsIgnoreCase("StockNumber"))
                continue;
            String column = SEARCH_ALIASES.getOrDefault(e.getKey(), e.getKey());
            if (!store.hasColumn("Vehicle", column) || e.getValue().trim().isEmpty())
                continue;
            criteria = true;
            found = store.find("Vehicle", column, e.getValue());
            if (found != null)
                break;
        }
        if (!criteria) {
            r.nrt.put("ServerMessage", "No vehicle search criteria were sent.");
            return r;
        }
        if (found == null) {
            r.nrt.put("ServerMessage", "No vehicle was found.");
            return r;
        }
        r.nrt.put("VehicleGuid", found.get("VehicleGUID"));
        if (found.get("StockNumber") != null)
            r.nrt.put("StockNumber", found.get("StockNumber"));
        // Only the caller's own current inspection of the vehicle is named, for the caller to continue.
        for (Store.Row i : store.rows("Inspections")) {
            if (found.get("VehicleGUID").equalsIgnoreCase(String.valueOf(i.get("VehicleGuid"))) && isOwnCurrent(i, caller)) {
                r.nrt.put("InspectionGuid", i.get("InspectionGUID"));
                break;
            }
        }
        r.nrt.put("InspectionTypes", productsFor(caller, found));
        return r;
    }

    /** The caller's own current inspection, neither completed nor cancelled. */
    private static boolean isOwnCurrent(Store.Row inspection, Caller caller) {
        String status = inspection.get("InspectionStatus") == null ? "" : inspection.get("InspectionStatus");
        return "1".equals(inspection.get("IsCurrent")) && caller.user.get("UserID").equals(inspection.get("InspectorID"))
                && !status.equals("CMPL") && !status.equals("CANC");
    }

    /**
     * The user's InspectorProducts, else every active mobile product; of them, one not
     * AvailableToAllCustomers only where [CustomerProducts] gives it to the vehicle's customer.
     */
    private String productsFor(Caller caller, Store.Row vehicle) {
        String own = caller.user.get("InspectorProducts");
        List<String> ids = new ArrayList<>();
        for (Store.Row product : store.rows("Products")) {
            String id = product.get("ProductID");
            boolean offered = own != null && !own.trim().isEmpty()
                    ? Arrays.asList(own.replace(" ", "").split(",")).contains(id)
                    : "1".equals(product.get("IsMobile")) && !"1".equals(product.get("InActive"));
            Store.Row customers = store.find("CustomerProducts", "ProductID", id);
            if (offered && ("1".equals(product.get("AvailableToAllCustomers")) || customers != null
                    && customers.get("CompanyGUIDs").toLowerCase(Locale.ROOT).contains(String.valueOf(vehicle.get("CompanyGUID")).toLowerCase(Locale.ROOT))))
                ids.add(id);
        }
        return String.join(",", ids);
    }

    // ---- media ----

    /** One chunk of a photo or video: chunks must follow on; the final one is checked against FileMD5. */
    private AutoCheckServer.Reply mediaUpload(Map<String, String> p, byte[] body, Caller caller) throws IOException {
        String guid = p.getOrDefault("InspectionMediaGuid", "").trim().toLowerCase(Locale.ROOT);
        if (guid.isEmpty())
            return error(400, "No InspectionMediaGuid was sent.");
        long start, count, total;
        try {
            start = Long.parseLong(p.getOrDefault("ByteStartIndex", "").trim());
            count = Long.parseLong(p.getOrDefault("ChunkByteCount", "").trim());
            String size = p.getOrDefault("TotalFileSize", "").trim();
            total = size.isEmpty() ? -1 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return error(400, "ByteStartIndex and ChunkByteCount must be numbers.");
        }
        if (count != body.length)
            return error(400, String.format("ChunkByteCount %d does not match the %d bytes sent.", count, body.length));
        byte[] sofar = start == 0 ? new byte[0] : partialUploads.getOrDefault(guid, new byte[0]);
        if (start > sofar.length)
            return error(400, String.format("Chunk starts at %d but %d bytes have been received.", start, sofar.length));
        byte[] joined = Arrays.copyOf(sofar, (int) start + body.length);   // a resent chunk replaces what followed it
        System.arraycopy(body, 0, joined, (int) start, body.length);
        boolean complete = total >= 0 ? joined.length >= total : "1".equals(p.get("IsFinalchunk"));
        AutoCheckServer.Reply r = ok("");
        if (complete) {
            partialUploads.remove(guid);
            String md5 = p.getOrDefault("FileMD5", "").trim();
            String actual = String.format("%032x", new BigInteger(1, md5(joined)));
            if (!md5.isEmpty() && !md5.equalsIgnoreCase(actual))
                return error(400, "The file's MD5 " + actual + " does not match FileMD5 " + md5 + "; send it again.");
            server.putMediaFile(guid, joined);
            saveMediaFile(guid, joined);
            Store.Row media = store.get("InspectionMedia", guid);
            if (media == null)
                media = store.get("ContactImage", guid);
            if (media != null) {
                media.values.put("BytesIndexSentTo", String.valueOf(joined.length - 1));
                media.changedAt = System.currentTimeMillis();
                media.changedBy = caller.pdaId;
            }
        } else {
            partialUploads.put(guid, joined);
        }
        // [config] EchoChunks=0 plays a server that does not echo the chunk (the client must give up).
        if ("0".equals(server.getConfig("EchoChunks")))
            return r;
        r.nrt.put("ByteStartIndex", String.valueOf(start));
        r.nrt.put("ChunkByteCount", String.valueOf(count));
        // Only a whole file is final.
        r.nrt.put("IsFinalchunk", complete ? "1" : "0");
        return r;
    }

    /** Also writes the file to [config] MediaDir when one is set. */
    private void saveMediaFile(String guid, byte[] data) throws IOException {
        String dir = server.getConfig("MediaDir");
        if (dir.isEmpty())
            return;
        Path folder = Paths.get(dir);
        Files.createDirectories(folder);
        Files.write(folder.resolve(guid), data);
    }

    private AutoCheckServer.Reply downloadAttachment(Map<String, String> p) {
        String guid = p.getOrDefault("InspectionMediaGuid", "").trim();
        byte[] data = guid.isEmpty() ? null : server.getMediaFile(guid);
        if (data == null)
            return error(404, "No attachment " + guid + " is held.");
        AutoCheckServer.Reply r = new AutoCheckServer.Reply();
        r.nrt = SyncProtocol.reply();
        r.body = data;
        r.contentType = "image/jpeg";
        return r;
    }

    /** UploadTask's gzip(MacRoman) payload: its format is not in the client, so it is kept as text. */
    private AutoCheckServer.Reply uploadLocation(Map<String, String> p, byte[] body, Caller caller) {
        String text;
        try {
            text = new String(SyncProtocol.isGzip(body) ? SyncProtocol.gunzip(body) : body, SyncProtocol.MAC_ROMAN);
        } catch (IOException e) {
            return error(400, "The location upload could not be read: " + e);
        }
        server.locationUploads.add(caller.account.logonName + "|" + p.getOrDefault("ActiveInspectionGuid", "") + "|" + text);
        AutoCheckServer.Reply r = ok("Location received");
        r.nrt.put("Received", "1");
        return r;
    }
}
