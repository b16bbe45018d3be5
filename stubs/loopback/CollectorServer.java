package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tracking collector: an HTTP server on 127.0.0.1 that takes the SDK's upload
 * batches at POST /tracking/async, decodes them and keeps them for whoever started it.
 */
public class CollectorServer {
    private final HttpServer server;
    private final List<JSONObject> batches = new ArrayList<>();

    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tracking/async", this::handle);
        server.start();
    }

    /** host:port, as the SDK's collector host setting takes it. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> batches() {
        return new ArrayList<>(batches);
    }

    /** Every event of every batch received, in arrival order. */
    public synchronized List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : batches) {
            JSONArray array = batch.optJSONArray("events");
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !batch.has("appId") || !batch.has("events")) {
                throw new JSONException("not an upload batch");
            }
            synchronized (this) {
                batches.add(batch);
            }
            answer = "{\"code\":0}";
        } catch (JSONException e) {
            answer = "{\"code\":1,\"msg\":\"undecodable batch\"}";
        }
        AccountServer.send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }
}
