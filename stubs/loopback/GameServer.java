package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server on 127.0.0.1: it creates an order for POST /service/pay/<function>
 * (answering ret 0 and order_id, or ret 1 without an openid), keeps the user-data records posted to
 * /service/user/<record>, and serves a new package at /update/<name>.
 */
public class GameServer {
    private final HttpServer server;
    private final List<String> records = new ArrayList<>();
    private final byte[] updateFile = new byte[256 * 1024];
    private int orderCount = 0;

    public GameServer(int port) throws IOException {
        for (int i = 0; i < updateFile.length; i++) {
            updateFile[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/pay/", this::order);
        server.createContext("/service/user/", this::record);
        server.createContext("/update/", exchange -> AccountServer.send(exchange, "application/vnd.android.package-archive", updateFile));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int updateFileLength() {
        return updateFile.length;
    }

    /** Each record received, as "<record> <json>", such as "login {"openid":"100001"}". */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    private synchronized void order(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (request.optString("openid").isEmpty()) {
                reply.put("ret", 1).put("order_id", "");
            } else {
                orderCount++;
                reply.put("ret", 0).put("order_id", "G" + request.optString("serverid") + "-" + orderCount);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AccountServer.send(exchange, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void record(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/service/user/".length());
        records.add(name + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        AccountServer.send(exchange, "application/json", "{\"ret\":0}".getBytes(StandardCharsets.UTF_8));
    }
}
