// Stands in for the liveness service, which can't be had here: opens sessions, judges a PGM
// image by its mean brightness and keeps uploaded videos.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessServer {
    public final Map<String, byte[]> videos = new ConcurrentHashMap<>();
    // session id -> token; the tokens handed out are the values
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LivenessServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        int code = 404;
        try {
            switch (exchange.getRequestMethod() + exchange.getRequestURI().getPath()) {
                case "POST/session":
                    String token = new JSONObject(text).optString("token", null), sessionId = UUID.randomUUID().toString();
                    code = token == null || sessions.containsValue(token) ? 200 : 401;
                    if (token == null) token = UUID.randomUUID().toString();
                    if (code == 200) sessions.put(sessionId, token);
                    answer.put("sessionId", sessionId).put("token", token);
                    break;
                case "POST/verify":
                    JSONObject request = new JSONObject(text);
                    if ((code = check(request)) != 200) break;
                    // MIME, for the line breaks android.util.Base64 puts in by default
                    String pgm = new String(Base64.getMimeDecoder().decode(request.getString("image")),
                            StandardCharsets.ISO_8859_1);
                    Matcher m = Pattern.compile("\\s*P5\\s+(\\d+)\\s+(\\d+)\\s+255\\s").matcher(pgm);
                    long pixels = m.lookingAt() ? (long) Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)) : 0;
                    if (pixels == 0 || pgm.length() < m.end() + pixels) throw new IllegalArgumentException();
                    boolean passed = pgm.chars().skip(m.end()).limit(pixels).average().getAsDouble() >= 128;
                    sessionId = request.getString("sessionId");
                    // synchronous upload mode sends the video with the verify request
                    String video = request.optString("video", null);
                    if (video != null) videos.put(sessionId, Base64.getMimeDecoder().decode(video));
                    answer.put("sessionId", sessionId).put("liveness", passed ? "PASSED" : "FAILED")
                            .put("final", passed).put("reasons", new JSONArray(passed ? "[]" : "[0,1]"));
                    break;
                case "POST/video":
                    request = new JSONObject();
                    for (String pair : Objects.toString(exchange.getRequestURI().getRawQuery(), "").split("&")) {
                        String[] parts = pair.split("=", 2);
                        request.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                    }
                    if ((code = check(request)) == 200) videos.put(request.getString("sessionId"), body);
            }
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
        }
        body = (code == 200 ? answer.toString() : "{\"error\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private int check(JSONObject request) {
        String owner = sessions.get(request.optString("sessionId"));
        return owner == null ? 404 : owner.equals(request.optString("token")) ? 200 : 403;
    }
}
