package cn.solverio.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The desktop or update server: HTTPS on 127.0.0.1 with a self-signed certificate made by the JDK's keytool. */
final class LocalHttps implements AutoCloseable {
    /**
     * Custom handler for one path; the server closes the exchange after it returns.
     */
    interface Route {
        void handle(HttpExchange exchange) throws IOException;
    }

    /**
     * Cached across instances so keytool runs at most once per JVM; only keyStore() reads or
     * writes it, under the class lock.
     */
    private static KeyStore keyStore;
    private final HttpsServer server;
    private final SSLContext context;
    /**
     * Exact-path lookup, so "/sync" does not match "/sync/x"; later on() calls for a path replace
     * the earlier route.
     */
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** "METHOD path body" of each request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    LocalHttps() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password must match the -storepass and -keypass given to keytool.
        keys.init(keyStore(), "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
        // system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // The body is read before routing, so even a 404 request is recorded with its body,
            // for example "GET /gone ".
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(body));
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) reply(exchange, 404, "text/plain", "not here".getBytes());
            else route.handle(exchange);
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Writes desk.p12 into a fresh temp directory and loads it with the same password; a non-zero
     * keytool exit aborts before anything is cached, so the next call tries again.
     */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        File file = Files.createTempDirectory("local-https").resolve("desk.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "desk", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
            "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "secret".toCharArray());
        }
        keyStore = store;
        return store;
    }

    /**
     * headers are name/value pairs, so an odd count throws on the last name. A zero-length body
     * sends length -1, which tells HttpServer there is no response body.
     */
    static void reply(HttpExchange exchange, int status, String contentType, byte[] body, String... headers) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Fixed reply: the same status, type, body and headers for every request on path.
     */
    void on(String path, int status, String contentType, byte[] body, String... headers) {
        routes.put(path, exchange -> reply(exchange, status, contentType, body, headers));
    }

    void on(String path, Route route) {
        routes.put(path, route);
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** SHA-256 of the leaf certificate's encoding, as colon-separated hex. */
    String fingerprint() throws Exception {
        // The 32-byte digest becomes 32 uppercase hex pairs joined by colons, 95 characters in
        // all.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyStore().getCertificate("desk").getEncoded());
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(out.length() == 0 ? "" : ":").append(String.format("%02X", b));
        return out.toString();
    }

    /** Makes the device trust this server's certificate, as if its store held it. */
    void trustedByDevice() {
        // JVM-wide: every HttpsURLConnection created afterwards uses this context's trust managers
        // until something replaces the default.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Override
    public void close() {
        // Delay 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
