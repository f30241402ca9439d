/*
 * Stand-in for the feed server at feed.example, which can't be had here. On 127.0.0.1 it answers
 * feed3.php's related feed (the items of stubs/feed/items.txt other than the given id) and view reports
 * (it counts them), and the videos and covers that the feed lists, from stubs/feed. The app's URLs stay:
 * start() points the JVM's http.proxyHost and http.proxyPort at this server.
 */
package app.funny.video;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class FeedServer {
    static final Path DIR = Paths.get("stubs/feed");
    /** Each request's URI and its Accept-Language header. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final Map<String, Integer> views = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri + " " + exchange.getRequestHeaders().getFirst("Accept-Language"));
        String query = String.valueOf(uri.getQuery());
        byte[] body;
        if (query.contains("opt=related")) {
            String id = "\"id\":\"" + param(query, "id") + "\"";
            body = Files.readAllLines(DIR.resolve("items.txt")).stream().filter(item -> !item.contains(id))
                    .collect(Collectors.joining(",", "{\"items\":[", "]}")).getBytes();
        } else if (query.contains("vue=")) {
            body = String.valueOf(views.merge(param(query, "vue"), 1, Integer::sum)).getBytes();
        } else {
            Path file = DIR.resolve(Paths.get(uri.getPath()).getFileName().toString());
            body = Files.exists(file) ? Files.readAllBytes(file) : null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }
}
