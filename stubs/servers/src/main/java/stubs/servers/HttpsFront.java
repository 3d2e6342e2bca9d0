// Stand-in servers' HTTPS front on 127.0.0.1:443: one TLS server (certificate from the keystore named by the
// system property stubs.keystore, password changeit) that hands each request to the stand-in site of its
// Host header: app-backend.example, api.openweathermap.org, apps.example, vendor.example, yweather.example.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class HttpsFront {
    static void start(String keystore) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Map<String, Req.Site> sites = new LinkedHashMap<>();
        sites.put("app-backend.example", new AppBackend());
        sites.put("api.openweathermap.org", new OpenWeatherMap());
        sites.put("apps.example", new AppStore());
        sites.put("vendor.example", new Vendor());
        sites.put("yweather.example", new YWeather());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(server, sites);
    }

    /** Routes every request of a server to the site of its Host header, logging one line per request. */
    static void serve(HttpServer server, Map<String, Req.Site> sites) {
        server.createContext("/", (HttpExchange ex) -> {
            Req r = new Req(ex);
            Req.Site site = sites.get(r.host);
            try {
                if (site == null) {
                    r.text(421, "text/plain", "No stand-in for host " + r.host + "\n");
                } else {
                    site.serve(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    r.text(500, "text/plain", "Stand-in error: " + e + "\n");
                } catch (Exception ignored) {
                    ex.close();
                }
            }
            System.out.println("[stubs] " + r.method + " " + r.host + ex.getRequestURI() + " -> " + r.status);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
}
