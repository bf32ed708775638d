// Stands in for the liveness service, which can't be had here: opens sessions, judges a PGM
// image by its mean brightness and keeps uploaded videos.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessServer {
    public final Map<String, byte[]> videos = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public LivenessServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        JSONObject answer = new JSONObject();
        int code = 404;
        try {
            if (post && path.equals("/session")) {
                code = session(new JSONObject(new String(body, StandardCharsets.UTF_8)), answer);
            } else if (post && path.equals("/verify")) {
                code = verify(new JSONObject(new String(body, StandardCharsets.UTF_8)), answer);
            } else if (post && path.equals("/video")) {
                code = video(query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] text = (code == 200 ? answer.toString() : "{\"error\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, text.length);
        // closing the body ends the exchange
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }

    private int session(JSONObject request, JSONObject answer) throws JSONException {
        String token = request.optString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.add(token);
        } else if (!tokens.contains(token)) {
            return 401;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, token);
        answer.put("sessionId", sessionId).put("token", token);
        return 200;
    }

    private int verify(JSONObject request, JSONObject answer) throws JSONException {
        String sessionId = request.optString("sessionId", null);
        int code = check(sessionId, request.optString("token", null));
        if (code != 200) return code;
        double luma = meanLuma(request.optString("image", null));
        if (luma < 0) return 400;
        boolean passed = luma >= 128;
        answer.put("sessionId", sessionId).put("liveness", passed ? "PASSED" : "FAILED").put("final", passed)
                .put("reasons", passed ? new JSONArray() : new JSONArray().put(0).put(1));
        return 200;
    }

    private int video(Map<String, String> query, byte[] body) {
        String sessionId = query.get("sessionId");
        int code = check(sessionId, query.get("token"));
        if (code == 200) videos.put(sessionId, body);
        return code;
    }

    // 404 for an unknown session, 403 when the token isn't the session's
    private int check(String sessionId, String token) {
        String owner = sessionId == null ? null : sessions.get(sessionId);
        if (owner == null) return 404;
        return owner.equals(token) ? 200 : 403;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /**
     * Mean of a Base64 binary PGM's pixels, or -1 when the text isn't one.
     */
    private static double meanLuma(String base64) {
        if (base64 == null) return -1;
        try {
            // the MIME decoder also takes the line breaks android.util.Base64 puts in by default
            byte[] pgm = Base64.getMimeDecoder().decode(base64);
            String[] header = new String[4];
            int p = 0;
            for (int i = 0; i < header.length; i++) {
                while (p < pgm.length && Character.isWhitespace(pgm[p])) p++;
                int start = p;
                while (p < pgm.length && !Character.isWhitespace(pgm[p])) p++;
                header[i] = new String(pgm, start, p - start, StandardCharsets.US_ASCII);
            }
            int width = Integer.parseInt(header[1]);
            int height = Integer.parseInt(header[2]);
            long pixels = (long) width * height;
            // one whitespace byte ends the header
            if (!header[0].equals("P5") || !header[3].equals("255") || width <= 0 || height <= 0
                    || pgm.length < p + 1 + pixels) {
                return -1;
            }
            long sum = 0;
            for (int i = 0; i < pixels; i++) sum += pgm[p + 1 + i] & 0xff;
            return (double) sum / pixels;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
