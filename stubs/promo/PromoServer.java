/*
 * Stand-in for the app's promo server (the real one can't be had): a small HTTP server on
 * 127.0.0.1 that answers LibNet's "api/appcli.php?cmd=CMD&type=TYPE&app=APP" POST calls from its
 * data folder (CMD_TYPE.json: launch_tracking, checkver_version, getlist_newspromo) and serves the
 * files there (the promo images) by their path. In the replies "${base}" becomes this server's
 * address and "${time}" the current time in seconds. An unknown call gets 404.
 * Tests and the start run it and point LibNet.BASE_URL at baseUrl().
 */
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PromoServer {
    private static final String API_PATH = "/api/appcli.php";
    /** The data folder in the source tree, relative to the project root (the working directory of tests and the start). */
    private static final String DATA = "stubs/promo/data";

    private final HttpServer server;
    private final File dataDir;

    private PromoServer() throws IOException {
        dataDir = new File(DATA).getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free port. */
    public static PromoServer start() throws IOException {
        PromoServer ps = new PromoServer();
        ps.server.start();
        return ps;
    }

    /** What LibNet.BASE_URL takes: "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        File file;
        boolean api = path.equals(API_PATH);
        if (api) {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            file = new File(dataDir, q.get("cmd") + "_" + q.get("type") + ".json");
        } else {
            file = new File(dataDir, path).getCanonicalFile();
        }
        if (!file.isFile() || !file.getPath().startsWith(dataDir.getPath() + File.separator)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (api) {
            String text = new String(body, StandardCharsets.UTF_8)
                    .replace("${base}", baseUrl())
                    .replace("${time}", String.valueOf(System.currentTimeMillis() / 1000));
            send(ex, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
        } else {
            String type = Files.probeContentType(file.toPath());
            send(ex, 200, type != null ? type : "application/octet-stream", body);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
