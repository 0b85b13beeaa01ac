// Stand-in, on 127.0.0.1:8080, for the two servers the app calls and that cannot be had here:
// the status service (GET /status) and the SoundCloud API's track search (GET /tracks/?q=WORD&limit=N,
// and each track's art, GET /artwork/<id>.png). It answers from stubs/catalogue.tsv.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StandInServer {

    /** What GET /status answers; a test may set another status, or null for a service that is down (503). */
    public static String status;
    public static String clientID;
    private static final List<String[]> tracks = new ArrayList<String[]>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields[0].equals("status")) {
                status = fields[1];
                clientID = fields[2];
            } else if (!line.startsWith("#"))
                tracks.add(fields);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", StandInServer::answer);
        server.start();
    }

    /** The catalogue's duration of the track that a stream URL names. */
    public static int duration(String streamUrl) {
        for (String[] track : tracks)
            if (streamUrl.contains("/tracks/" + track[0] + "/stream"))
                return Integer.parseInt(track[2]);
        throw new IllegalArgumentException("no track streams at " + streamUrl);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/status") && status == null) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        } else if (path.equals("/status")) {
            sendJson(exchange, "{\"status\": " + quote(status) + ", \"clientID\": " + quote(clientID) + "}");
        } else if (path.equals("/tracks/")) {
            String word = "";
            int limit = Integer.MAX_VALUE;
            for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair[0].equals("q"))
                    word = URLDecoder.decode(pair[1], "UTF-8").toLowerCase(Locale.ROOT);
                else if (pair[0].equals("limit"))
                    limit = Integer.parseInt(pair[1]);
            }
            StringBuilder json = new StringBuilder();
            for (String[] track : tracks) {
                if (limit > 0 && (track[1] + " " + track[3]).toLowerCase(Locale.ROOT).contains(word)) {
                    limit--;
                    json.append(json.length() == 0 ? "" : ", ").append("{\"title\": ").append(quote(track[1]))
                            .append(", \"duration\": ").append(track[2])
                            .append(", \"stream_url\": ").append(quote(host + "/tracks/" + track[0] + "/stream"))
                            .append(", \"artwork_url\": ")
                            .append(track[4].equals("yes") ? quote(host + "/artwork/" + track[0] + ".png") : "null")
                            .append("}");
                }
            }
            sendJson(exchange, "[" + json + "]");
        } else {
            for (String[] track : tracks) {
                if (path.equals("/artwork/" + track[0] + ".png") && track[4].equals("yes")) {
                    send(exchange, "image/png", Files.readAllBytes(Paths.get("stubs/artwork.png")));
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream body = exchange.getResponseBody();
        body.write(bytes);
        body.close();
    }

    /** JSON goes as UTF-8 with a Content-Type that names no charset, as the API sent it. */
    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
