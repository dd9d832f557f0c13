/*
 * Each request is read into an Exchange, its path logged for requests(), then offered to the
 * routes whose suffix ends the path, in the order they were first added; the first non-null reply
 * wins, else the file under root answers, and any exception becomes a 500 carrying the exception
 * text. Adding a suffix again replaces its route but keeps its place, and the suffix "" takes
 * every path.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.conscrypt.Conscrypt;

/**
 * The base of the local stand-ins for the servers the app talks to: an HTTP server on 127.0.0.1
 * with a free port, or the port given. GET requests that no route takes are answered with the file of that path
 * under the root directory, when there is one. With tls it serves HTTPS under a self-signed certificate for
 * 127.0.0.1, one per JVM, kept in a PKCS12 file that is made the JVM's trust store: the clients of this JVM
 * trust it with their usual certificate and host checks.
 */
public class LocalServer {
    /** One request: its method, path, query and form parameters, body and the reply to give. */
    public static class Exchange {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final byte[] body;
        public final HttpExchange http;

        Exchange(HttpExchange http) throws IOException {
            this.http = http;
            method = http.getRequestMethod();
            path = http.getRequestURI().getPath();
            body = readAll(http.getRequestBody());
            parse(http.getRequestURI().getRawQuery(), params);
            String type = http.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                // Form fields are parsed after the query, so a form field overrides a query
                // parameter of the same name.
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    public interface Route {
        /** Returns the reply, or null when this route does not answer. */
        Reply handle(Exchange exchange) throws Exception;
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected final File root;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final HttpServer server;

    public LocalServer(File root) throws IOException {
        this(root, 0);
    }

    public LocalServer(File root, int port) throws IOException {
        this(root, port, false);
    }

    public LocalServer(File root, int port, boolean tls) throws IOException {
        this.root = root;
        if (tls) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    /** Adds a route for the paths that end in this suffix. */
    public void route(String pathSuffix, Route route) {
        routes.put(pathSuffix, route);
    }

    /** How many requests have come for paths that end in this suffix. */
    public int requests(String pathSuffix) {
        int n = 0;
        synchronized (log) {
            for (String p : log) {
                n += p.endsWith(pathSuffix) ? 1 : 0;
            }
        }
        return n;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port, as the app's settings take it. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https://" : "http://") + address() + path;
    }

    private static synchronized SSLContext tls() throws IOException {
        char[] password = "localserver".toCharArray();
        String file = System.getProperty("javax.net.ssl.trustStore");
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (file != null && file.endsWith("-localserver-tls.p12")) {
                try (FileInputStream in = new FileInputStream(file)) {
                    store.load(in, password);
                }
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                KeyPair key = generator.generateKeyPair();
                X500Name name = new X500Name("CN=127.0.0.1, O=localserver");
                long now = System.currentTimeMillis();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                        new Date(now - 60000), new Date(now + 86400000L), name, key.getPublic());
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
                Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
                store.load(null, null);
                store.setKeyEntry("key", key.getPrivate(), password, new Certificate[]{cert});
                store.setCertificateEntry("trusted", cert);
                File f = File.createTempFile("stand-in", "-localserver-tls.p12");
                f.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    store.store(out, password);
                }
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
                System.setProperty("javax.net.ssl.trustStore", f.getPath());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            // Conscrypt, the TLS that Robolectric gives the app: the JDK's own cannot start once
            // Conscrypt serves the JVM's EC parameters
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("no TLS for the stand-in", e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange http) throws IOException {
        Reply reply;
        try {
            Exchange exchange = new Exchange(http);
            log.add(exchange.path);
            reply = null;
            for (Map.Entry<String, Route> r : routes.entrySet()) {
                if (exchange.path.endsWith(r.getKey())) {
                    reply = r.getValue().handle(exchange);
                    if (reply != null) {
                        break;
                    }
                }
            }
            if (reply == null) {
                reply = file(exchange.path);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        http.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpServer that no body follows, for an empty reply.
        http.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = http.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply file(String path) throws IOException {
        File f = new File(root, path);
        if (root == null || path.contains("..") || !f.isFile()) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = Files.probeContentType(f.toPath());
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                // A pair with no "=" becomes a key with the empty value, and a repeated key keeps
                // its last value.
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
