// Stand-in for the CloudFront CDN: an HTTPS file server on localhost:47443 that checks signed URLs.
package com.cydafen.birdsongsringtones.host;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.*;

/**
 * Serves the files of one folder (default stubs/cdn/files) to CloudFront signed URLs, canned or
 * custom, checked with stubs/cdn/public_key.der: 403 for a bad signature, key pair id or date,
 * 404 for a missing file. The running server and its folder live in the system properties, so
 * every class loader (e.g. each Robolectric sandbox) sees the same one server per JVM.
 */
public class CdnServer {
    public static final int PORT = 47443;
    public static final String ORIGIN = "https://localhost:" + PORT;
    public static final String KEY_PAIR_ID = "KCDNSTANDIN01";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String SERVER_KEY = "cdn.standin.server";
    private static final String FOLDER_KEY = "cdn.standin.files";
    private static final String REQUESTS_KEY = "cdn.standin.requests";

    /** The project dir: Maven's basedir, else the working dir. */
    private static File projectFile(String relative) {
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), relative);
    }

    public static synchronized HttpServer start() {
        return start(projectFile("stubs/cdn/files"));
    }

    /** Starts the server unless it runs; in both cases it then serves from folder. */
    public static synchronized HttpServer start(File folder) {
        System.setProperty(FOLDER_KEY, folder.getAbsolutePath());
        HttpServer running = (HttpServer) System.getProperties().get(SERVER_KEY);
        if (running != null) return running;
        try {
            return startServer();
        } catch (Exception e) {
            throw new IllegalStateException("CDN stand-in did not start", e);
        }
    }

    private static HttpServer startServer() throws Exception {
        final PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Files.readAllBytes(projectFile("stubs/cdn/public_key.der").toPath())));
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), PASSWORD);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try { handle(exchange, publicKey); } finally { exchange.close(); }
        });
        // Started from a daemon thread, so its dispatcher thread is a daemon and never holds the JVM.
        final Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.getProperties().put(SERVER_KEY, server);
        return server;
    }

    public static synchronized void stop() {
        HttpServer running = (HttpServer) System.getProperties().remove(SERVER_KEY);
        if (running != null) running.stop(0);
    }

    /**
     * Makes HttpsURLConnection trust the CDN's certificate besides the JDK's own CAs (on a device
     * the CDN's certificate is trusted system-wide).
     */
    public static SSLSocketFactory installTrust() {
        try {
            final SSLSocketFactory factory = trustingFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            return factory;
        } catch (Exception e) {
            throw new IllegalStateException("CDN certificate not trusted", e);
        }
    }

    private static SSLSocketFactory trustingFactory() throws Exception {
        final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        final File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            try (InputStream in = new FileInputStream(cacerts)) { trusted.load(in, null); }
        } else trusted.load(null, null);
        trusted.setCertificateEntry("cdn", loadKeyStore().getCertificate("cdn"));
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    private static KeyStore loadKeyStore() throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(projectFile("stubs/cdn/localhost.p12"))) { ks.load(in, PASSWORD); }
        return ks;
    }

    /** How many requests the server has had in this JVM. */
    public static int requests() {
        return requestCounter().get();
    }

    private static AtomicInteger requestCounter() {
        return (AtomicInteger) System.getProperties().computeIfAbsent(REQUESTS_KEY, key -> new AtomicInteger());
    }

    private static void handle(HttpExchange exchange, PublicKey publicKey) throws IOException {
        requestCounter().incrementAndGet();
        if (!"GET".equals(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        if (!signedUrlValid(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), publicKey)) { exchange.sendResponseHeaders(403, -1); return; }

        final File folder = new File(System.getProperty(FOLDER_KEY)).getCanonicalFile();
        final File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(folder.toPath())) { exchange.sendResponseHeaders(404, -1); return; }

        final byte[] bytes = Files.readAllBytes(file.toPath());
        final String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg"
                : name.endsWith(".webp") ? "image/webp" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Checks a canned (Expires) or custom (Policy) signed URL for the resource ORIGIN + rawPath. */
    private static boolean signedUrlValid(String rawPath, String rawQuery, PublicKey publicKey) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        final String signature = query.get("Signature");
        if (signature == null || !KEY_PAIR_ID.equals(query.get("Key-Pair-Id"))) return false;

        final String resource = ORIGIN + rawPath;
        final long now = System.currentTimeMillis() / 1000;
        final String policy;
        try {
            if (query.containsKey("Expires")) {
                final long expires = Long.parseLong(query.get("Expires"));
                if (now >= expires) return false;
                policy = "{\"Statement\":[{\"Resource\":\"" + resource + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
            } else if (query.containsKey("Policy")) {
                policy = new String(fromUrlSafe(query.get("Policy")), StandardCharsets.UTF_8);
                final Matcher res = Pattern.compile("\"Resource\"\\s*:\\s*\"([^\"]*)\"").matcher(policy);
                // Only an exact match of the first Resource passes here, while CloudFront also
                // accepts * wildcards in a custom policy's Resource.
                if (!res.find() || !res.group(1).equals(resource)) return false;
                final long lessThan = epochOf(policy, "DateLessThan");
                final long greaterThan = epochOf(policy, "DateGreaterThan");
                // Only the two date conditions are checked; an IpAddress condition in the policy
                // is ignored, unlike CloudFront, which enforces it.
                if (lessThan < 0 || now >= lessThan || (greaterThan >= 0 && now < greaterThan)) return false;
            } else return false;

            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(policy.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(fromUrlSafe(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** The AWS:EpochTime of a policy condition, -1 when it is absent. */
    private static long epochOf(String policy, String condition) {
        final Matcher m = Pattern.compile("\"" + condition + "\"\\s*:\\s*\\{\\s*\"AWS:EpochTime\"\\s*:\\s*(\\d+)").matcher(policy);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private static byte[] fromUrlSafe(String value) {
        return Base64.getDecoder().decode(value.replace('-', '+').replace('_', '=').replace('~', '/'));
    }
}
