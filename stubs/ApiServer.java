/*
 * Stand-in for the site's API server, which can't be had here. It does the real work of the three
 * calls the app makes: issuing OAuth access tokens for client credentials, answering the
 * burger-menu config to holders of a live token, and serving the branding fonts.
 *
 *   java stubs/ApiServer.java stubs/config.json
 *
 * Listens on localhost:8080 (the app's hb_webview_home_url). Fonts come from the folder "fonts"
 * beside the config file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** Issued access tokens and when each expires, in milliseconds. */
    static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        Path configFile = Path.of(args.length > 0 ? args[0] : "stubs/config.json");
        byte[] config = Files.readAllBytes(configFile);
        Path fonts = configFile.toAbsolutePath().getParent().resolve("fonts");

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/oauth/token", exchange -> token(exchange));
        server.createContext("/api/burger-menu/config", exchange -> {
            Long expiresAt = tokens.get(query(exchange.getRequestURI().getRawQuery()).getOrDefault("access_token", ""));
            if (expiresAt != null && expiresAt > System.currentTimeMillis()) {
                send(exchange, 200, "application/json", config);
            } else {
                sendJson(exchange, 401, "{\"error\":\"invalid_token\"}");
            }
        });
        server.createContext("/fonts/", exchange -> {
            Path font = fonts.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(font)) {
                send(exchange, 200, "font/ttf", Files.readAllBytes(font));
            } else {
                sendJson(exchange, 404, "{\"error\":\"not_found\"}");
            }
        });
        server.start();
        System.out.println("API stand-in on http://localhost:8080 serving " + configFile);
    }

    /** POST grant_type=client_credentials with a client_id and client_secret: a new token. */
    static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!exchange.getRequestMethod().equals("POST")
                || !"client_credentials".equals(form.get("grant_type"))
                || form.getOrDefault("client_id", "").isEmpty()
                || form.getOrDefault("client_secret", "").isEmpty()) {
            sendJson(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        sendJson(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + TOKEN_LIFETIME_SECONDS + "}");
    }

    /** Decodes a query string or form body. */
    static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
