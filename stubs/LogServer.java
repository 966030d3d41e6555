// Stand-in for the app's log server, which can't be had here: it takes the uploads that
// net.ApiModel posts to log/inner and log/ad, prints each event, and answers how many it took.
// Run: java stubs/LogServer.java [port]   (default 8077)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both paths share one handler, and the server listens only on localhost. Each request body is
 * read as URL-encoded form fields, and the "json" field is split into top-level array elements at
 * commas that sit outside strings and brackets, without further parsing. Each element is printed
 * with the path and the token field. The reply is always status 200 with code 0, so an absent or
 * malformed array just gives count 0.
 */
public class LogServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/log/inner", LogServer::handle);
        server.createContext("/log/ad", LogServer::handle);
        server.start();
        System.out.println("log server on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = formFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        List<String> events = arrayElements(fields.getOrDefault("json", ""));
        for (String event : events) {
            System.out.println(path + " token=" + fields.get("token") + " " + event);
        }
        answer(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"count\":" + events.size() + "}");
    }

    private static Map<String, String> formFields(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The top-level elements of a JSON array, as text. */
    private static List<String> arrayElements(String json) {
        List<String> elements = new ArrayList<>();
        String text = json.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return elements;
        }
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                elements.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start, text.length() - 1).trim();
        if (!last.isEmpty()) {
            elements.add(last);
        }
        return elements;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
