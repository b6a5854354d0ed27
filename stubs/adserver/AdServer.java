// Stand-in for the ad server: a small HTTP server on the loopback address that answers a
// placement's request with that placement's entry in the placement data it is given, and a
// placement it doesn't know with a no-ad response.
package adserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class AdServer {
    private static final String NO_AD = "{\"mediation\":true,\"adnws\":[]}";

    private final HttpServer server;

    public AdServer(JSONObject placements) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad", exchange -> {
            JSONObject entry = placements.optJSONObject(placementId(exchange.getRequestURI().getRawQuery()));
            byte[] body = (entry != null ? entry.toString() : NO_AD).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String placementId(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("placementId=")) {
                return URLDecoder.decode(pair.substring("placementId=".length()), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The URL that the library's server setting is to point at. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/ad";
    }

    public void stop() {
        server.stop(0);
    }
}
