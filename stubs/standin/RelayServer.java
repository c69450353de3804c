// Stand-in for the relay server that the paired computer answers through, which can't be had
// here: a small loopback HTTP server. /api/status answers from the threads and task events that a
// run gives it, with a revision that long polls wait on; /api/connection-events takes the posted
// metrics when they carry the CSRF token that /api/status handed out.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayServer implements AutoCloseable {
    private final HttpServer server;
    private final String csrf = UUID.randomUUID().toString();
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> received = new ArrayList<>();
    private long revision = 1;
    /** When set, /api/status answers 401 to a request without this cookie. */
    public volatile String sessionCookie;

    public RelayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/status", this::status);
        server.createContext("/api/connection-events", this::connectionEvents);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setThread(String id, String title, String status) {
        threads.put(id, new JSONObject(Map.of("id", id, "title", title, "status", status)));
        changed();
    }

    public synchronized void addEvent(String id, String threadId, String title, String status, long completedAt) {
        events.add(new JSONObject(Map.of("id", id, "threadId", threadId, "title", title, "status", status, "completedAt", completedAt)));
        changed();
    }

    public synchronized List<JSONObject> receivedMetrics() {
        return new ArrayList<>(received);
    }

    private void changed() {
        revision++;
        notifyAll();
    }

    private void status(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (sessionCookie != null && (cookie == null || !cookie.contains(sessionCookie))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        long wait = 0;
        String since = null;
        if (query != null) {
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2);
                if (pair[0].equals("wait") && pair.length == 2) wait = Math.min(25000, Long.parseLong(pair[1]));
                if (pair[0].equals("since") && pair.length == 2) since = pair[1];
            }
        }
        long started = System.currentTimeMillis();
        JSONObject body;
        synchronized (this) {
          try {
            try {
                while (since != null && since.equals(String.valueOf(revision)) && System.currentTimeMillis() - started < wait) {
                    wait(Math.max(1, wait - (System.currentTimeMillis() - started)));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body = new JSONObject();
            body.put("online", true);
            body.put("live", true);
            body.put("at", System.currentTimeMillis());
            body.put("threads", new JSONArray(threads.values()));
            body.put("taskEvents", new JSONObject().put("supported", true).put("events", new JSONArray(events)));
            body.put("statusWatch", new JSONObject().put("supported", true).put("revision", String.valueOf(revision))
                    .put("heldMs", System.currentTimeMillis() - started));
            body.put("connectionMetrics", new JSONObject().put("csrf", csrf));
          } catch (JSONException e) {
            throw new IOException(e);
          }
        }
        send(exchange, 200, body.toString());
    }

    private void connectionEvents(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            send(exchange, 403, "{\"ok\":false}");
            return;
        }
        JSONArray posted;
        try {
            posted = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
            synchronized (this) {
                for (int i = 0; i < posted.length(); i++) received.add(posted.getJSONObject(i));
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"ok\":false}");
            return;
        }
        send(exchange, 200, "{\"ok\":true,\"accepted\":" + posted.length() + "}");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            notifyAll();
        }
        server.stop(0);
    }
}
