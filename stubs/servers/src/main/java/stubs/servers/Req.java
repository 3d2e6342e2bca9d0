// Stand-in servers' common part: one HTTP(S) request as the stand-ins see it (host, path, query and
// form parameters) and its answer. Not part of any real server.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    /** A site behind one host name. */
    interface Site {
        void serve(Req r) throws Exception;
    }

    final HttpExchange ex;
    final String host;
    final String method;
    final String path;
    final Map<String, String> query;
    private Map<String, String> form;
    int status;

    Req(HttpExchange ex) {
        this.ex = ex;
        String h = ex.getRequestHeaders().getFirst("Host");
        h = h == null ? "" : h.toLowerCase();
        int colon = h.lastIndexOf(':');
        this.host = colon > 0 && !h.endsWith("]") ? h.substring(0, colon) : h;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        this.query = parse(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Parameters of an application/x-www-form-urlencoded body (what Volley's getParams posts). */
    Map<String, String> form() throws IOException {
        if (form == null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(buf);
            }
            form = parse(buf.toString(StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Path segment after a prefix, or null when the path does not start with it. */
    String after(String prefix) {
        return path.startsWith(prefix) && path.length() > prefix.length() ? decode(path.substring(prefix.length())) : null;
    }

    void send(int code, String type, byte[] body) throws IOException {
        status = code;
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(method);
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    void text(int code, String type, String body) throws IOException {
        send(code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    void json(int code, Object json) throws IOException {
        text(code, "application/json", json.toString());
    }

    void notFound() throws IOException {
        text(404, "text/plain", "Not Found: " + path + "\n");
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
