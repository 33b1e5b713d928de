/*
 * Stand-in for the server serv1.meterdata.example, which can't be had here: a small HTTPS
 * server on 127.0.0.1:443 with the key that the build makes, reached through the JVM settings
 * (stubs/hosts and the trust store). It keeps each posted trip line and answers "A"; it answers
 * driver.php and mi_update_req.php from the drivers and updates that it holds, and nothing when
 * it holds none.
 */
package fi.jalrevik.mitax300.mitaxajot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
    final Map<String, String> drivers = new HashMap<>();
    final Map<String, String> updates = new HashMap<>();
    final List<String> posted = Collections.synchronizedList(new ArrayList<>());
    final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    /** Reads "driver QUERY REPLY" and "update SN DATA" lines; '#' starts a comment. */
    static ServerStandIn fromFile(String path) throws IOException {
        ServerStandIn s = new ServerStandIn();
        for (String l : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] f = l.split(" ", 3);
            if (f.length < 3 || l.startsWith("#")) continue;
            (f[0].equals("driver") ? s.drivers : s.updates).put(f[1], f[2]);
        }
        return s;
    }

    void start() throws Exception {
        installAndroidHttp();
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/serv/miupd/mi_kuitti_data_mjo.php", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            reply(ex, "A");
        });
        server.createContext("/serv/miupd/driver.php", ex -> {
            asked.add("driver.php?" + ex.getRequestURI().getRawQuery());
            reply(ex, drivers.getOrDefault(ex.getRequestURI().getRawQuery(), ""));
        });
        server.createContext("/serv/miupd/mi_update_req.php", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            asked.add("mi_update_req.php?" + query);
            String sn = "";
            for (String p : query.split("&")) if (p.startsWith("sn=")) sn = p.substring(3);
            reply(ex, updates.getOrDefault(sn, ""));
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * The host's part: inside Robolectric java.net.URL would give the JVM's HTTP stack; a phone
     * gives Android's, which android-all holds. Installed once per JVM (a second call throws).
     */
    static void installAndroidHttp() {
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
        }
    }
}
