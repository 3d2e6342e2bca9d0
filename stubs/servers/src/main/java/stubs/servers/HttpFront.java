// Stand-in servers' plain HTTP front on 127.0.0.1:80, for the http:// names the code has: the vendor's
// update pages on www.vendor.example (see Vendor).
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

final class HttpFront {
    static HttpServer start() throws Exception {
        Map<String, Req.Site> sites = new LinkedHashMap<>();
        sites.put("www.vendor.example", new Vendor());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.http.port", 80)), 64);
        HttpsFront.serve(server, sites);
        return server;
    }
}
