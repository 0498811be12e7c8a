// Stand-in for the school's web server, which can't be had here: HTTPS on localhost with the
// self-signed localhost key in stubs/localhost.p12, serving the two paths the app calls.
// Run it from the project root with: java stubs/SchoolServer.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SchoolServer {
    public static final int PORT = 8443;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private SchoolServer() {
    }

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("School server stand-in on https://localhost:" + PORT);
    }

    public static HttpsServer start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));

        // The attendance received, per token and day.
        Map<String, List<String>> submissions = new ConcurrentHashMap<>();
        server.createContext("/api/teacher/put/class/student-attendance-process.php", exchange -> {
            String token = token(exchange);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (token == null) {
                send(exchange, 401, "success", false, "Not signed in");
            } else if (!exchange.getRequestMethod().equals("POST") || !body.startsWith("{") || !body.endsWith("}")) {
                send(exchange, 400, "success", false, "Attendance must be a JSON object");
            } else {
                List<String> today = submissions.computeIfAbsent(token + " " + LocalDate.now(), k -> new CopyOnWriteArrayList<>());
                today.add(body);
                send(exchange, 200, "success", true, "Attendance saved: " + today.size() + " submission(s) today");
            }
        });
        server.createContext("/api/teacher/self-attendance.php", exchange -> {
            String token = token(exchange);
            if (token == null) {
                send(exchange, 401, "success", false, "Not signed in");
            } else if (!"view=reminder".equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 400, "success", false, "Unknown view");
            } else {
                boolean remind = submissions.containsKey(token + " " + LocalDate.now());
                send(exchange, 200, "remind", remind, remind ? "Remember to record your departure before you leave." : "No attendance submitted today.");
            }
        });
        server.start();
        return server;
    }

    /** The token of "Authentication: Bearer <token>", or null when it is missing or empty. */
    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authentication");
        if (header == null || !header.startsWith("Bearer ") || header.substring(7).isBlank()) return null;
        return header.substring(7).trim();
    }

    /** Answers {"field": value, "message": "..."}. */
    private static void send(HttpExchange exchange, int status, String field, Object value, String message) throws IOException {
        String json = "{\"" + field + "\": " + value + ", \"message\": \"" + message + "\"}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
