// Stand-in for the SDK's own backends (account, pay, statistics and credentials, cloud phone,
// update, hot-fix, streaming APIs) and the cloud log services, none of which can be had here.
// One small in-process HTTP server on 127.0.0.1 and a free port; each area registers the paths
// its code calls in its own *Paths class, and each path computes its answer from the request and
// the area's own state. Tests and the example start it before the SDK's init and stop it after.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {

    /** One area's paths: registers its handlers and keeps its own state. */
    public interface Paths {
        void register(StandInServer server);
    }

    private final HttpServer http;
    private final Map<Class<?>, Paths> areas = new LinkedHashMap<>();

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // each area of the SDK adds its paths here
        Paths[] all = {
                new CorePaths(),
                new HotFixPaths(),
                new StreamPaths(),
                new PayPaths(),
                new UpdatePaths(),
                new TripartitePaths(),
                new CloudPhonePaths(),
                new AccountPaths(),
                new StatsPaths(),
        };
        for (Paths p : all) {
            areas.put(p.getClass(), p);
            p.register(this);
        }
        http.start();
    }

    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The registered area of that class, so a run can read back what it stored. */
    @SuppressWarnings("unchecked")
    public <T extends Paths> T area(Class<T> type) {
        return (T) areas.get(type);
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Decodes an application/x-www-form-urlencoded body or query string. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The backends' answer: {"code", "msg", "data"} as JSON. */
    public static void answer(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("data", data);
        json(exchange, new Gson().toJson(map));
    }
}
