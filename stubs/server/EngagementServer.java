/*
 * A stand-in, on this machine, for the servers that the engagement SDK (io.selvedex.sdk) talks to:
 * its event, in-app message, GDPR, web API and config servers (an engagement service that is not
 * rebuilt here). It answers the endpoints of ApiUrls from files in a data folder, read again at
 * each request, so a test can change a file between requests:
 *
 *   GET    /{any}/sdk.config/{appKey}/config.json       config.json (missing: 404)
 *   POST   /api/v6/event/bulk/{appKey}                   {}
 *   POST   /api/v6/init/{appKey}                         {} (initialize, restart and delete)
 *   POST   /api/opengdpr_requests                        {}
 *   GET    /api/v6/deferred-deeplink/{appKey}?os=&adid=  deferred_deeplink.json (missing: {"data":{}})
 *   POST   /api/v6/drworks/{appKey}                      {"data":{"dfn_id":"dfn-{adid of the body's identity}"}}
 *   POST   /api/v6/inappmessage/campaigns/get            campaigns.json (missing: {"checksum":"","campaigns":[]})
 *   POST   /api/v6/ActionHistory/List                    action_histories.json (missing: {"histories":[]})
 *   DELETE /api/v6/actionhistory/{appKey}/device/{id}    {} (also .../user/{id}, and ?history_id=&timestamp=)
 *   GET    /images/{name}                                images/{name} (missing: 404)
 *
 * Anything else gets 404. The host is ignored; it listens on 127.0.0.1 only. Each request is
 * printed to stdout as one line, "<METHOD> <path-with-query> <body on one line, or empty>", followed
 * by " Authorization=<value>" when the request has that header.
 *
 * Run (no build): java stubs/server/EngagementServer.java <port> <dataDir>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngagementServer {

    private static final Pattern ADID = Pattern.compile("\"identity\"\\s*:\\s*\\{[^}]*?\"adid\"\\s*:\\s*\"([^\"]*)\"");

    private static Path dataDir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        dataDir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EngagementServer::handle);
        server.start();
        System.err.println("Listening on http://127.0.0.1:" + port + ", data from " + dataDir.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " " + body.replaceAll("\\R", " ")
                + (authorization == null ? "" : " Authorization=" + authorization));
        System.out.flush();

        String route = method + " " + path;
        if (route.matches("GET /.+/sdk\\.config/[^/]+/config\\.json")) {
            sendFile(exchange, "config.json", null);
        } else if (route.matches("POST /api/v6/event/bulk/[^/]+")
                || route.matches("POST /api/v6/init/[^/]+")
                || route.equals("POST /api/opengdpr_requests")
                || route.matches("DELETE /api/v6/actionhistory/[^/]+/(device|user)/[^/]+")) {
            send(exchange, 200, "{}");
        } else if (route.matches("GET /api/v6/deferred-deeplink/[^/]+")) {
            sendFile(exchange, "deferred_deeplink.json", "{\"data\":{}}");
        } else if (route.matches("POST /api/v6/drworks/[^/]+")) {
            Matcher adid = ADID.matcher(body);
            send(exchange, 200, "{\"data\":{\"dfn_id\":\"dfn-" + (adid.find() ? adid.group(1) : "none") + "\"}}");
        } else if (route.equals("POST /api/v6/inappmessage/campaigns/get")) {
            sendFile(exchange, "campaigns.json", "{\"checksum\":\"\",\"campaigns\":[]}");
        } else if (route.equals("POST /api/v6/ActionHistory/List")) {
            sendFile(exchange, "action_histories.json", "{\"histories\":[]}");
        } else if (route.matches("GET /images/[^/]+")) {
            Path image = dataDir.resolve("images").resolve(path.substring("/images/".length()));
            if (Files.isRegularFile(image)) {
                send(exchange, 200, Files.readAllBytes(image), URLConnection.guessContentTypeFromName(image.toString()));
            } else {
                send(exchange, 404, new byte[0], null);
            }
        } else {
            send(exchange, 404, new byte[0], null);
        }
    }

    /** Answers with the data file, or with the fallback (404 when there is none) if it is missing. */
    private static void sendFile(HttpExchange exchange, String name, String fallback) throws IOException {
        Path file = dataDir.resolve(name);
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file), "application/json; charset=utf-8");
        } else if (fallback != null) {
            send(exchange, 200, fallback);
        } else {
            send(exchange, 404, new byte[0], null);
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
