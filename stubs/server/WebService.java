// Stand-in for the product's own sync/web service and OpenID provider, which cannot be had here.
// This file: <base>/Api/Service.ashx (notes/shell.md §7.3), GET with a query string, JSON object
// replies, as ForgottenPasswordActivity, LeadSearchCreateEditActivity (via dialogs.ServerRequest),
// EditRegoWithServerCheckActivity and ServerCheckControl call it.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebService {
    private final AutoCheckServer server;
    private final Store store;

    WebService(AutoCheckServer server) {
        this.server = server;
        this.store = server.store;
    }

    AutoCheckServer.Reply handle(Map<String, String> q) {
        String action = q.getOrDefault("action", "").trim();
        switch (action.toLowerCase(Locale.ROOT)) {
            case "resetpassword":
                return resetPassword(q);
            case "searchcontacts2":
                return searchContacts(q);
            case "regocheck":
                return regoCheck(q);
            default:
                Map<String, String> service = store.serviceReplies.get(action);
                if (service != null)
                    return configured(service, q);
                return failure(400, action.isEmpty() ? "No action was sent." : "Unknown action " + action + ".");
        }
    }

    private static AutoCheckServer.Reply failure(int status, String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("isSuccess", false);
        json.put("errorMessage", message);
        return AutoCheckServer.Reply.json(status, toJson(json));
    }

    // ---- user key (Users.getUserKey) ----

    /** The client's own derivation (Users.getUserKey), so the server can check key / idkey parameters. */
    static String userKey(String passwordHash, String keySeed) {
        final String salt = "USER_KEY_SALT_PLACEHOLDER";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String signature = keySeed == null ? "" : keySeed.toLowerCase();
        for (int i = 0; i < passwordHash.length() - 1; i += 2)
            bytes.write((byte) (charValue(passwordHash.charAt(i)) | charValue(passwordHash.charAt(i + 1)) << 4));
        bytes.write(0);
        bytes.write(0);
        byte[] name = signature.getBytes(StandardCharsets.UTF_8);
        bytes.write(name, 0, name.length);
        bytes.write((byte) name.length);
        byte[] rv = bytes.toByteArray();
        for (int i = 1; i < rv.length; i++)
            rv[i] ^= rv[i - 1];
        for (int i = 1; i < rv.length; i++)
            rv[i] ^= (byte) salt.charAt(i % salt.length());
        StringBuilder key = new StringBuilder(rv.length * 2);
        for (byte b : rv) {
            int v = b & 0xff;
            key.append(hexDigit(v & 0xf)).append(hexDigit(v >> 4));   // low nibble first, as the client
        }
        return key.toString();
    }

    private static int charValue(char c) {
        return c >= 'A' && c <= 'Z' ? c - 'A' + 10 : c - '0';
    }

    private static char hexDigit(int v) {
        return (char) (v < 10 ? '0' + v : 'A' + v - 10);
    }

    /**
     * The Users row whose key matches. The client's seed is AppSettings.getKeySeed() = the typed user
     * name, i.e. LogonName, or company code + LogonName with company login; [config] KeySeeds lists
     * the seeds tried (comma-separated; {LogonName} and {CompanyCode} are replaced).
     */
    Store.Row userForKey(String key) {
        if (key == null || key.trim().isEmpty())
            return null;
        String seeds = store.config.getOrDefault("KeySeeds", "{LogonName},{CompanyCode}{LogonName}");
        for (Store.Row user : store.rows("Users")) {
            String hash = user.get("PasswordHash");
            if (hash == null)
                continue;
            for (String seed : seeds.split(",", -1)) {
                String s = seed.trim().replace("{LogonName}", String.valueOf(user.get("LogonName")))
                        .replace("{CompanyCode}", server.getConfig("CompanyCode"));
                if (userKey(hash, s).equalsIgnoreCase(key.trim()))
                    return user;
            }
        }
        return null;
    }

    // ---- actions ----

    private AutoCheckServer.Reply resetPassword(Map<String, String> q) {
        String userName = q.getOrDefault("companyid", "") + q.getOrDefault("username", "");
        String email = q.getOrDefault("email", "").trim();
        Store.Account account = server.accountForUserName(userName);
        Store.Row user = account == null ? null : store.find("Users", "LogonName", account.logonName);
        if (user == null || email.isEmpty() || !email.equalsIgnoreCase(String.valueOf(user.get("Email")).trim()))
            return failure(200, "The user name and e-mail address do not match an account.");
        server.passwordResets.add(userName + "|" + email);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("isSuccess", true);
        json.put("message", "Password reset instructions have been sent to " + email + ".");
        return AutoCheckServer.Reply.json(200, toJson(json));
    }

    private static final String[][] CONTACT_SEARCH = {
            {"firstname", "FirstName", "FullName"},
            {"lastname", "LastName", "FullName"},
            {"company", "CompanyName"},
            {"phone", "DayTimePhone", "Mobile", "Work", "AfterHoursPhone"},
            {"email", "Email"},
            {"address", "Address", "Address2", "Address3", "Suburb", "City", "PostCode"}};

    private AutoCheckServer.Reply searchContacts(Map<String, String> q) {
        if (userForKey(q.get("key")) == null)
            return failure(403, "The user key was not accepted.");
        String licence = q.getOrDefault("licence", "").replaceAll("\\s+", "");
        boolean any = !licence.isEmpty();
        for (String[] field : CONTACT_SEARCH)
            any |= !q.getOrDefault(field[0], "").trim().isEmpty();
        List<Object> found = new ArrayList<>();
        Map<String, Object> json = new LinkedHashMap<>();
        if (!any) {
            json.put("Contacts", found);
            json.put("serverMessage", "Enter at least one search value.");
            return AutoCheckServer.Reply.json(200, toJson(json));
        }
        Store.Table contacts = store.table("Contacts");
        for (Store.Row c : store.rows("Contacts")) {
            if ("1".equals(c.get("InActive")) || !matches(c, q) || (!licence.isEmpty() && !hasLicence(c, licence)))
                continue;
            Map<String, Object> item = new LinkedHashMap<>();
            for (String column : contacts.columns)
                item.put(column, typed(column, c.get(column)));
            found.add(item);
            if (found.size() >= 50)
                break;
        }
        json.put("Contacts", found);
        if (found.isEmpty())
            json.put("serverMessage", "No contacts were found.");
        return AutoCheckServer.Reply.json(200, toJson(json));
    }

    /** Every search value given must occur (ignoring case) in one of its columns. */
    private static boolean matches(Store.Row contact, Map<String, String> q) {
        for (String[] field : CONTACT_SEARCH) {
            String wanted = q.getOrDefault(field[0], "").trim().toLowerCase(Locale.ROOT);
            if (wanted.isEmpty())
                continue;
            boolean hit = false;
            for (int i = 1; i < field.length && !hit; i++) {
                String v = contact.get(field[i]);
                hit = v != null && v.toLowerCase(Locale.ROOT).contains(wanted);
            }
            if (!hit)
                return false;
        }
        return true;
    }

    private boolean hasLicence(Store.Row contact, String licence) {
        if (sameLicence(contact.get("LicenceNumber"), licence))
            return true;
        for (Store.Row l : store.rows("ContactLicence"))
            if (String.valueOf(l.get("ContactGUID")).equalsIgnoreCase(contact.get("ContactGUID"))
                    && !"1".equals(l.get("InActive")) && sameLicence(l.get("LicenceNumber"), licence))
                return true;
        return false;
    }

    private static boolean sameLicence(String a, String b) {
        return a != null && a.replaceAll("\\s+", "").equalsIgnoreCase(b);
    }

    /** Contact values as BaseEditableObject.populateObjectFromJSONObject reads them: flags as booleans, ids as numbers. */
    private static Object typed(String column, String value) {
        if (value == null)
            return null;
        if (column.startsWith("Is") || column.equalsIgnoreCase("InActive"))
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        if (value.matches("-?\\d{1,9}") && !column.toLowerCase(Locale.ROOT).contains("phone")
                && !column.equalsIgnoreCase("PostCode") && !column.equalsIgnoreCase("Mobile"))
            return Integer.parseInt(value);
        return value;
    }

    private AutoCheckServer.Reply regoCheck(Map<String, String> q) {
        String userName = q.getOrDefault("username", "");
        if (server.accountForUserName(userName) == null)
            return failure(200, "Unknown user " + userName + ".");
        String plate = q.getOrDefault("plate", "").replaceAll("\\s+", "");
        String region = q.getOrDefault("region", "");
        if (plate.isEmpty())
            return failure(200, "No plate was sent.");
        Store.Row vehicle = null;
        for (Store.Row v : store.rows("Vehicle"))
            if (v.get("Registration") != null && v.get("Registration").replaceAll("\\s+", "").equalsIgnoreCase(plate))
                vehicle = v;
        if (vehicle == null)
            return failure(200, "No vehicle is registered with plate " + plate + " in " + region.toUpperCase(Locale.ROOT) + ".");
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("isSuccess", true);
        json.put("plate", plate);
        json.put("region", region);
        json.put("Make", lookup("VehicleTypes", "VehicleDescription", vehicle.get("MakeID")));
        json.put("Model", lookup("VehicleTypes", "VehicleDescription", vehicle.get("ModelID")));
        json.put("Variant", lookup("VehicleTypes", "VehicleDescription", vehicle.get("VariantID")));
        json.put("Year", lookup("LookupValues", "LookupValue", vehicle.get("YearOfManufactureID")));
        json.put("Colour", lookup("LookupValues", "LookupValue", vehicle.get("ExtColour1ID")));
        json.put("VIN", vehicle.get("VINNumber"));
        json.put("Description", vehicle.get("FullDescription"));
        for (String column : vehicle.values.keySet())
            json.putIfAbsent(column, vehicle.get(column));
        return AutoCheckServer.Reply.json(200, toJson(json));
    }

    private String lookup(String table, String column, String id) {
        Store.Row row = id == null ? null : store.get(table, id);
        return row == null ? null : row.get(column);
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    private static final Pattern LOOKUP = Pattern.compile("(\\w+)\\.(\\w+)=(\\w+)");

    /**
     * A [service] action (ServerCheckControl's WSAction): with a Lookup, the row it names (else
     * isSuccess false and the NotFound text, which ServerCheckControl shows through WSErrMsg); the
     * reply template with {name} filled from that row, else the query.
     */
    private AutoCheckServer.Reply configured(Map<String, String> service, Map<String, String> q) {
        String key = q.containsKey("idkey") ? q.get("idkey") : q.get("key");
        Store.Row user = userForKey(key);
        if (user == null)
            return failure(403, "The user key was not accepted.");
        Store.Row found = null;
        Matcher lookup = LOOKUP.matcher(String.valueOf(service.get("Lookup")));
        if (lookup.matches()) {
            found = store.find(lookup.group(1), lookup.group(2), q.getOrDefault(lookup.group(3), ""));
            if (found == null)
                return failure(200, fill(service.get("NotFound"), q, user, null, false));
        }
        return AutoCheckServer.Reply.json(200, fill(service.get("Reply"), q, user, found, true));
    }

    private static String fill(String template, Map<String, String> q, Store.Row user, Store.Row found, boolean json) {
        Matcher m = PLACEHOLDER.matcher(template == null ? "" : template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = name.equals("now") ? SyncProtocol.formatDate(System.currentTimeMillis())
                    : name.equals("user") ? user.get("LogonName")
                    : found != null && found.values.containsKey(name) ? found.get(name) : q.getOrDefault(name, "");
            value = value == null ? "" : value;
            m.appendReplacement(out, Matcher.quoteReplacement(json ? escape(value) : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ---- JSON text ----

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Boolean || value instanceof Number) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first)
                    sb.append(',');
                first = false;
                sb.append('"').append(escape(String.valueOf(e.getKey()))).append("\":");
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first)
                    sb.append(',');
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else {
            sb.append('"').append(escape(value.toString())).append('"');
        }
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
