// Stand-in for the product's own sync/web service and OpenID provider, which cannot be had here.
// One small HTTP server on 127.0.0.1 that does the work of the protocol in notes/shell.md §7:
//   <base>/sync/comms2.aspx      sync actions (SyncService)
//   <base>/Api/Service.ashx      JSON web service (WebService)
//   /oidc/...                    OpenID Connect provider (OpenIdProvider)
// <base> is "" or any path prefix (so a RedirectUrl such as {base}/alt works on the same server).
// Data: an in-memory Store seeded from stubs/server/seed-data.txt (format described in Store.java).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.security.KeyStore;

public final class AutoCheckServer {
    /** System property naming the data file when none is given. */
    public static final String SEED_PROPERTY = "autocheck.server.seed";
    /** System property: "true" prints one line per request. */
    public static final String LOG_PROPERTY = "autocheck.server.log";
    static final String SYNC_PATH = "/sync/comms2.aspx";
    static final String SERVICE_PATH = "/api/service.ashx";
    static final String OIDC_PATH = "/oidc";

    /** What a handler answers; sync replies always carry the Nrt-Parameters header. */
    static final class Reply {
        int status = 200;
        Map<String, String> nrt;
        byte[] body = new byte[0];
        String contentType = "text/plain; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply text(int status, String message) {
            Reply r = new Reply();
            r.status = status;
            r.body = SyncProtocol.utf8(message + "\n");
            return r;
        }

        static Reply json(int status, String json) {
            Reply r = new Reply();
            r.status = status;
            r.body = SyncProtocol.utf8(json);
            r.contentType = "application/json; charset=utf-8";
            return r;
        }
    }

    final Store store;
    final Map<String, byte[]> mediaFiles = new ConcurrentHashMap<>();
    final List<String> locationUploads = Collections.synchronizedList(new ArrayList<>());
    final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    /** The same routes over TLS, for the OpenID provider: AppAuth talks https only. */
    private final HttpsServer https;
    private final Path keyStore;
    /** Password of the generated key store. */
    static final char[] KEY_PASSWORD = "standin".toCharArray();
    private final ExecutorService executor;
    private final SyncService sync;
    private final WebService web;
    private final OpenIdProvider openId;
    private volatile boolean log = Boolean.getBoolean(LOG_PROPERTY);

    private AutoCheckServer(int port, Store store) throws IOException {
        this.store = store;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "autocheck-server");
            t.setDaemon(true);
            return t;
        });
        this.sync = new SyncService(this);
        this.web = new WebService(this);
        this.openId = new OpenIdProvider(this);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        this.keyStore = generateKeyStore();
        this.https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static Path generateKeyStore() throws IOException {
        File file = File.createTempFile("autocheck-standin", ".p12");
        file.delete();
        file.deleteOnExit();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD))
                .redirectErrorStream(true).start();
        try {
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0)
                throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return file.toPath();
    }

    /**
     * TLS with this server's certificate: as a server (keys), or as a client that trusts it, the
     * way a device trusts its company's provider.
     */
    public SSLContext sslContext(boolean server) throws IOException {
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, KEY_PASSWORD);
                context.init(keys.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                context.init(null, trust.getTrustManagers(), null);
            }
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port), seeded from the file (null = default data file) and its media/ folder. */
    public static AutoCheckServer start(int port, Path seedFile) throws IOException {
        Path file = seedFile != null ? seedFile : defaultSeedFile();
        AutoCheckServer server = new AutoCheckServer(port, Store.load(file, System.currentTimeMillis()));
        // Files that other devices uploaded before the start: media/<InspectionMediaGUID>.jpg beside the data file.
        Path media = file.toAbsolutePath().getParent().resolve("media");
        if (Files.isDirectory(media))
            try (DirectoryStream<Path> files = Files.newDirectoryStream(media)) {
                for (Path f : files)
                    server.putMediaFile(f.getFileName().toString().replaceFirst("\\..*$", ""), Files.readAllBytes(f));
            }
        server.http.start();
        server.https.start();
        return server;
    }

    /** args[0] = port (0 = any free port), args[1] = data file (optional). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: server.AutoCheckServer PORT [DATA_FILE]");
            System.exit(2);
        }
        AutoCheckServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        server.log = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("listening on 127.0.0.1:" + server.getPort());
    }

    /** -Dautocheck.server.seed, else stubs/server/seed-data.txt under the working directory. */
    public static Path defaultSeedFile() {
        String property = System.getProperty(SEED_PROPERTY);
        if (property != null && !property.isEmpty())
            return Paths.get(property);
        Path path = Paths.get("stubs", "server", "seed-data.txt");
        return Files.exists(path) ? path : Paths.get("server", "seed-data.txt");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": the address to type on the app's URL screen. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** "https://127.0.0.1:PORT2": the same server over TLS. */
    public String getSecureBaseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /** Changes a [config] value while running (e.g. RedirectUrl); null removes it. */
    public void setConfig(String key, String value) {
        synchronized (store) {
            if (value == null)
                store.config.remove(key);
            else
                store.config.put(key, value);
        }
    }

    /** A [config] value with {base} and {securebase} resolved; "" when unset. */
    public String getConfig(String key) {
        synchronized (store) {
            String value = store.config.get(key);
            return value == null ? "" : value.replace("{base}", getBaseUrl()).replace("{securebase}", getSecureBaseUrl());
        }
    }

    /** Changes a user's password on the server, as an administrator would. */
    public void setPassword(String logonName, String password) {
        synchronized (store) {
            store.account(logonName).password = password;
        }
    }

    /** Changes one value of a stored row, as an administrator would; the next download sends the row. */
    public void setValue(String table, String column, String value, String... keyValues) {
        synchronized (store) {
            Store.Row row = store.get(table, keyValues);
            row.values.put(column, value);
            Store.touch(row, System.currentTimeMillis());
        }
    }

    /** The bytes of a fully uploaded media file, or null. */
    public byte[] getMediaFile(String guid) {
        return mediaFiles.get(guid.toLowerCase(Locale.ROOT));
    }

    /** Puts a file where Download Attachment To PDA finds it. */
    public void putMediaFile(String guid, byte[] data) {
        mediaFiles.put(guid.toLowerCase(Locale.ROOT), data);
    }

    /** Payloads received by "Uploading Location To Sever", oldest first. */
    public List<String> getLocationUploads() {
        return new ArrayList<>(locationUploads);
    }

    /** "username|email" of each resetpassword request, oldest first. */
    public List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** A copy of one stored row (column → value), found by its key values; null if absent. */
    public Map<String, String> getRow(String table, String... keyValues) {
        synchronized (store) {
            Store.Row row = store.get(table, keyValues);
            return row == null ? null : new TreeMap<>(row.values);
        }
    }

    /** Copies of all stored rows of a table. */
    public List<Map<String, String>> getRows(String table) {
        synchronized (store) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Store.Row row : store.rows(table))
                list.add(new TreeMap<>(row.values));
            return list;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        String lower = path.toLowerCase(Locale.ROOT);
        String note = "";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                if (lower.endsWith(SYNC_PATH) || lower.endsWith(".aspx")) {
                    String prefix = lower.endsWith(SYNC_PATH) ? path.substring(0, path.length() - SYNC_PATH.length())
                            : path.substring(0, path.lastIndexOf('/'));
                    Map<String, String> params = SyncProtocol.parseParameters(ex.getRequestHeaders().getFirst("Nrt-Parameters"));
                    note = " Action=" + params.get("Action");
                    reply = sync.handle(prefix, params, body);
                    if (reply.nrt == null)
                        reply.nrt = SyncProtocol.reply();
                } else if (lower.endsWith(SERVICE_PATH)) {
                    Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                    note = " action=" + query.get("action");
                    reply = web.handle(query);
                } else if (lower.equals(OIDC_PATH) || lower.startsWith(OIDC_PATH + "/")) {
                    reply = openId.handle(ex.getRequestMethod(), path.substring(OIDC_PATH.length()),
                            parseQuery(ex.getRequestURI().getRawQuery()), body, ex.getRequestHeaders().getFirst("Authorization"));
                } else if (lower.equals("/")) {
                    reply = Reply.text(200, "AutoCheck stand-in server");
                } else {
                    reply = Reply.text(404, "Not found: " + path);
                }
            }
        } catch (Exception e) {
            reply = Reply.text(500, "Server error: " + e);
            if (lower.endsWith(".aspx")) {
                reply.nrt = SyncProtocol.reply();
                reply.nrt.put("ServerMessage", "Server error: " + e.getMessage());
            }
        }
        if (reply.nrt != null)
            ex.getResponseHeaders().set("Nrt-Parameters", SyncProtocol.formatParameters(reply.nrt));
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        if (log)
            System.out.println(ex.getRequestMethod() + " " + path + note + " -> " + reply.status + " (" + reply.body.length + " bytes)");
    }

    /** Query or form text to a case-insensitive map; values are decoded (%XX and '+'). */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            map.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The account a typed user name names: LogonName, or company code + LogonName when company login is on. */
    Store.Account accountForUserName(String userName) {
        if (userName == null || userName.trim().isEmpty())
            return null;
        Store.Account a = store.account(userName);
        String company = getConfig("CompanyCode");
        if (a == null && "1".equals(getConfig("UsesCompanyCode")) && !company.isEmpty()
                && userName.trim().toLowerCase(Locale.ROOT).startsWith(company.toLowerCase(Locale.ROOT)))
            a = store.account(userName.trim().substring(company.length()));
        return a;
    }

    /** A LogonName as the app knows the user (the typed name): company code + LogonName when company login is on. */
    String typedUserName(String logonName) {
        return "1".equals(getConfig("UsesCompanyCode")) ? getConfig("CompanyCode") + logonName : logonName;
    }

    /** The path of the configured RedirectUrl (no trailing '/'), or null when no redirect is configured. */
    String redirectPath() {
        String url = getConfig("RedirectUrl");
        if (url.isEmpty())
            return null;
        String p = URI.create(url).getPath();
        return p == null ? "" : p.replaceAll("/+$", "");
    }
}
