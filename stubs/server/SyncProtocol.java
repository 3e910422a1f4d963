// Stand-in for the product's own sync/web service and OpenID provider, which cannot be had here.
// This file: the byte formats of the sync protocol (notes/shell.md §7.2), as the client's
// SyncTask and SyncLogFormatter write and read them.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class SyncProtocol {
    static final Charset MAC_ROMAN = Charset.forName("x-MacRoman");
    static final String CELL = "\u2020";      // † (0xA0 in MacRoman)
    static final String ROW = "\u2021";       // ‡ (0xE0)
    static final String END = "\u00BB";       // » (0xC8)
    static final String NULL = "\u00AB";      // « (0xC7)
    static final String TABLE = "^#TABLE#^";

    private SyncProtocol() {
    }

    /** Decodes an Nrt-Parameters header: URL-decoded "Key†Value‡…»"; keys case-insensitive, first one wins. */
    static Map<String, String> parseParameters(String header) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (header == null)
            return params;
        String text = URLDecoder.decode(header, StandardCharsets.UTF_8);
        if (text.endsWith(END))
            text = text.substring(0, text.length() - 1);
        for (String item : text.split(ROW)) {
            int sep = item.indexOf(CELL);
            if (sep <= 0)
                continue;
            String key = item.substring(0, sep).trim();
            String value = item.substring(sep + 1);
            String old = params.get(key);
            if (old == null || old.isEmpty())
                params.put(key, value);
        }
        return params;
    }

    /** Builds the reply header value: "Key†Value‡…", URL-encoded as the client decodes it. */
    static String formatParameters(Map<String, String> reply) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : reply.entrySet())
            sb.append(e.getKey()).append(CELL).append(e.getValue() == null ? "" : e.getValue()).append(ROW);
        return URLEncoder.encode(sb.toString(), StandardCharsets.UTF_8);
    }

    static boolean isGzip(byte[] data) {
        return data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /** One table of a download: "^#TABLE#^Name:count‡col†col‡v†v‡…»" (the column line is always sent). */
    static void appendTable(StringBuilder sb, String table, List<String> columns, List<List<String>> rows) {
        sb.append(TABLE).append(table).append(':').append(rows.size()).append(ROW);
        sb.append(String.join(CELL, columns));
        for (List<String> row : rows) {
            sb.append(ROW);
            for (int i = 0; i < row.size(); i++) {
                if (i > 0)
                    sb.append(CELL);
                sb.append(row.get(i) == null ? NULL : clean(row.get(i)));
            }
        }
        sb.append(END);
    }

    /** The separators cannot be escaped in this format, so they are dropped from values. */
    private static String clean(String value) {
        return value.replace(CELL, "").replace(ROW, "").replace(END, "").replace(NULL, "");
    }

    static byte[] encodeDownload(String tableStream) {
        return tableStream.isEmpty() ? new byte[0] : gzip(tableStream.getBytes(MAC_ROMAN));
    }

    /** One table of an upload (SyncLogFormatter.dumpTable). */
    static final class UploadedTable {
        final String name;
        final List<String> columns = new ArrayList<>();
        final List<List<String>> rows = new ArrayList<>();

        UploadedTable(String name) {
            this.name = name;
        }
    }

    /** Parses "^#TABLE#^Name‡col†col‡v†v‡…»" repeated; rows whose cell count differs are an error. */
    static List<UploadedTable> parseUpload(String text) {
        List<UploadedTable> tables = new ArrayList<>();
        for (String segment : text.split(java.util.regex.Pattern.quote(TABLE))) {
            if (segment.isEmpty())
                continue;
            if (segment.endsWith(END))
                segment = segment.substring(0, segment.length() - 1);
            String[] lines = segment.split(ROW, -1);
            String name = lines[0];
            int colon = name.indexOf(':');
            UploadedTable table = new UploadedTable(colon >= 0 ? name.substring(0, colon) : name);
            if (lines.length < 2 || lines[1].isEmpty()) {
                tables.add(table);
                continue;
            }
            for (String c : lines[1].split(CELL, -1))
                table.columns.add(c);
            for (int i = 2; i < lines.length; i++) {
                String[] cells = lines[i].split(CELL, -1);
                if (cells.length != table.columns.size())
                    throw new IllegalArgumentException(String.format("Table %s row %d has %d cells for %d columns",
                            table.name, i - 1, cells.length, table.columns.size()));
                List<String> row = new ArrayList<>(cells.length);
                for (String cell : cells)
                    row.add(cell.equals(NULL) ? null : cell);
                table.rows.add(row);
            }
            tables.add(table);
        }
        return tables;
    }

    static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Parses the client's "yyyy-MM-dd HH:mm:ss" (or with 'T'); empty or bad text gives 0 (= everything). */
    static long parseDate(String text) {
        if (text == null || text.trim().isEmpty())
            return 0;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim().replace('T', ' ')).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static Map<String, String> reply() {
        return new LinkedHashMap<>();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
