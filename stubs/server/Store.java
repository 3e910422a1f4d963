// Stand-in for the product's own sync/web service and OpenID provider, which cannot be had here.
// This file: the server's own data store, in memory, seeded from a plain text data file.
//
// Data file format (UTF-8; lines starting with '#' and blank lines are skipped):
//   [config]     key=value lines; "{base}" in a value is replaced by http://127.0.0.1:PORT; "{securebase}" by https://127.0.0.1:PORT2 (the TLS port)
//   [passwords]  tab-separated, header line first: LogonName, Password, SsoCode, MustChangePassword
//   [service]    tab-separated, header line first: Action, Lookup, Reply, NotFound. Reply: JSON object,
//                "{name}" = column of the looked-up row, else query value. Lookup (\N = none):
//                Table.Column=param, the row whose Column equals the query value; none found answers
//                {"isSuccess":false,"errorMessage":NotFound}. Tables not in [tables] are never downloaded.
//   [tables]     tab-separated, header line first: Table, Group (referential|vehicle|transactional|none), Keys
//   [<Table>]    rows of one app table: a tab-separated header line of column names, then rows.
// In table cells: \N = NULL, \t \n \\ = tab, newline, backslash; {now} and {today+N HH:mm} are dates
// relative to the server's start ("yyyy-MM-dd HH:mm:ss").
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final String[] GROUPS = {"referential", "vehicle", "transactional"};

    static final class Row {
        final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long changedAt;
        String changedBy;   // PdaId of the device that last sent the row; null = changed on the server

        String get(String column) {
            return values.get(column);
        }
    }

    static final class Table {
        final String name;
        String group;
        final List<String> keys;
        final List<String> columns = new ArrayList<>();
        final Map<String, Row> rows = new LinkedHashMap<>();

        Table(String name, String group, List<String> keys) {
            this.name = name;
            this.group = group;
            this.keys = keys;
        }

        boolean hasColumn(String column) {
            for (String c : columns)
                if (c.equalsIgnoreCase(column))
                    return true;
            return false;
        }

        /** Key columns' values joined, lower-cased (the app's key columns are COLLATE NOCASE); null if one is missing. */
        String keyOf(Map<String, String> values) {
            StringBuilder sb = new StringBuilder();
            for (String k : keys) {
                String v = values.get(k);
                if (v == null || v.isEmpty())
                    return null;
                sb.append(v.trim().toLowerCase(Locale.ROOT)).append('\u0001');
            }
            return sb.toString();
        }
    }

    static final class Account {
        String logonName;
        String password;
        String ssoCode;
        boolean mustChangePassword;
    }

    final Map<String, String> config = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Map<String, String>> serviceReplies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Table> tables = new LinkedHashMap<>();

    Table table(String name) {
        return tables.get(name.toLowerCase(Locale.ROOT));
    }

    Table declare(String name, String group, List<String> keys) {
        Table t = new Table(name, group, keys);
        tables.put(name.toLowerCase(Locale.ROOT), t);
        return t;
    }

    /** A table the data file did not declare is kept (keyed by its first column) but never downloaded. */
    private Table tableFor(String name, List<String> columns) {
        Table t = table(name);
        if (t == null)
            t = declare(name, "none", new ArrayList<>(columns.subList(0, 1)));
        return t;
    }

    boolean hasColumn(String table, String column) {
        Table t = table(table);
        return t != null && t.hasColumn(column);
    }

    /** Adds the columns a table lacks, in the given order (creating the table if need be). */
    void addColumns(String table, List<String> columns) {
        Table t = tableFor(table, columns);
        for (String c : columns)
            if (!t.hasColumn(c))
                t.columns.add(c);
    }

    List<Table> tablesInGroup(String group) {
        List<Table> list = new ArrayList<>();
        for (Table t : tables.values())
            if (t.group.equalsIgnoreCase(group))
                list.add(t);
        return list;
    }

    List<Row> rows(String table) {
        Table t = table(table);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.rows.values());
    }

    Row get(String table, String... keyValues) {
        Table t = table(table);
        if (t == null || keyValues.length != t.keys.size())
            return null;
        Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < keyValues.length; i++)
            values.put(t.keys.get(i), keyValues[i]);
        String key = t.keyOf(values);
        return key == null ? null : t.rows.get(key);
    }

    /** First row whose column equals the value, ignoring case and surrounding blanks. */
    Row find(String table, String column, String value) {
        if (value == null)
            return null;
        for (Row r : rows(table)) {
            String v = r.get(column);
            if (v != null && v.trim().equalsIgnoreCase(value.trim()))
                return r;
        }
        return null;
    }

    /** Inserts or merges a row by the table's key; new columns join the table. Null if a key value is missing. */
    Row upsert(String table, Map<String, String> values, long now, String changedBy) {
        Table t = tableFor(table, new ArrayList<>(values.keySet()));
        String key = t.keyOf(values);
        if (key == null)
            return null;
        for (String c : values.keySet())
            if (!t.hasColumn(c))
                t.columns.add(c);
        Row row = t.rows.get(key);
        if (row == null) {
            row = new Row();
            t.rows.put(key, row);
        }
        row.values.putAll(values);
        row.changedAt = now;
        row.changedBy = changedBy;
        return row;
    }

    boolean delete(String table, String keyValue) {
        Table t = table(table);
        if (t == null || t.keys.size() != 1)
            return false;
        return t.rows.remove(keyValue.trim().toLowerCase(Locale.ROOT) + '\u0001') != null;
    }

    static void touch(Row row, long now) {
        row.changedAt = now;
        row.changedBy = null;
    }

    Account account(String logonName) {
        return logonName == null ? null : accounts.get(logonName.trim());
    }

    // ---- seed file ----

    static Store load(Path file, long now) throws IOException {
        Store store = new Store();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String section = null;
        List<String> header = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                section = line.trim().substring(1, line.trim().length() - 1).trim();
                header = null;
                continue;
            }
            if (section == null)
                throw new IOException(String.format("%s:%d: data before the first [section]", file, n + 1));
            if (section.equalsIgnoreCase("config")) {
                int eq = line.indexOf('=');
                if (eq <= 0)
                    throw new IOException(String.format("%s:%d: expected key=value", file, n + 1));
                store.config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                continue;
            }
            List<String> cells = new ArrayList<>();
            for (String raw : line.split("\t", -1))
                cells.add(unescape(raw, now));
            if (header == null) {
                header = cells;
                continue;
            }
            if (cells.size() != header.size())
                throw new IOException(String.format("%s:%d: %d cells for %d columns in [%s]", file, n + 1,
                        cells.size(), header.size(), section));
            Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < header.size(); i++)
                row.put(header.get(i), cells.get(i));
            store.addSeedRow(section, header, row, now, file + ":" + (n + 1));
        }
        return store;
    }

    private void addSeedRow(String section, List<String> header, Map<String, String> row, long now, String where)
            throws IOException {
        if (section.equalsIgnoreCase("passwords")) {
            Account a = new Account();
            a.logonName = row.get("LogonName");
            a.password = row.get("Password") == null ? "" : row.get("Password");
            a.ssoCode = row.get("SsoCode");
            a.mustChangePassword = "1".equals(row.get("MustChangePassword"));
            accounts.put(a.logonName, a);
        } else if (section.equalsIgnoreCase("service")) {
            serviceReplies.put(row.get("Action"), row);
        } else if (section.equalsIgnoreCase("tables")) {
            declare(row.get("Table"), row.get("Group"), new ArrayList<>(Arrays.asList(row.get("Keys").split(","))));
        } else {
            addColumns(section, header);
            if (upsert(section, row, now, null) == null)
                throw new IOException(where + ": a key column of " + section + " is empty");
        }
    }

    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?\\}");

    private static String unescape(String raw, long now) {
        if (raw.equals("\\N"))
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char e = raw.charAt(++i);
                sb.append(e == 't' ? '\t' : e == 'n' ? '\n' : e);
            } else {
                sb.append(c);
            }
        }
        String text = sb.toString().replace("{now}", SyncProtocol.formatDate(now));
        Matcher m = TODAY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.add(Calendar.DAY_OF_MONTH, m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
            cal.set(Calendar.HOUR_OF_DAY, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
            cal.set(Calendar.MINUTE, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
            cal.set(Calendar.SECOND, 0);
            m.appendReplacement(out, SyncProtocol.formatDate(cal.getTimeInMillis()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
