package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import javax.crypto.Mac;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the account server: an HTTP server on 127.0.0.1 that serves every path the account
 * SDK posts to. It checks each request's HMAC-SHA1 sign with the app key, keeps accounts in
 * memory, issues verify codes per phone, records game bindings and device activations, and serves
 * the advert config and the advert images. Answers are {"statusCode":..,"content":".."}.
 */
public class AccountServer {
    private final HttpServer server;
    private final String appId;
    private final String appKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final List<JSONObject> bindings = new ArrayList<>();
    private final List<String> adverts = new ArrayList<>();
    private int activations = 0;

    public AccountServer(String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/usr/", this::handle);
        server.createContext("/common/", this::handle);
        server.createContext("/adv/", this::serveImage);
        server.start();
    }

    /** The base address that AccountApi builds its URLs from. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** An account that exists before the run, such as one whose phone was bound on the web. */
    public synchronized void addAccount(String userName, String passwd, String tel) throws JSONException {
        createAccount(userName, passwd, tel);
    }

    /** Configures one advert; its image is served under /adv/. */
    public synchronized void addAdvert(String name) {
        adverts.add(name);
    }

    public synchronized String verifyCode(String tel) {
        return verifyCodes.get(tel);
    }

    public synchronized List<JSONObject> bindings() {
        return new ArrayList<>(bindings);
    }

    public synchronized int activations() {
        return activations;
    }

    private JSONObject createAccount(String userName, String passwd, String tel) throws JSONException {
        JSONObject account = new JSONObject();
        account.put("uid", String.valueOf(100000 + accounts.size() + 1));
        account.put("userName", userName);
        account.put("passwd", passwd);
        account.put("tel", tel);
        accounts.put(userName, account);
        return account;
    }

    private JSONObject findAccount(String nameOrTel) {
        if (accounts.containsKey(nameOrTel)) {
            return accounts.get(nameOrTel);
        }
        for (JSONObject account : accounts.values()) {
            if (!account.optString("tel").isEmpty() && account.optString("tel").equals(nameOrTel)) {
                return account;
            }
        }
        return null;
    }

    private static String publicView(JSONObject account) throws JSONException {
        JSONObject view = new JSONObject();
        view.put("uid", account.getString("uid"));
        view.put("userName", account.getString("userName"));
        view.put("tel", account.getString("tel"));
        return view.toString();
    }

    private synchronized String answer(String path, JSONObject json) throws JSONException {
        switch (path) {
            case "/usr/login.do": {
                JSONObject account = findAccount(json.optString("userName"));
                if (account == null) {
                    return reply(1002, "账号不存在");
                }
                if (!account.getString("passwd").equals(json.optString("passwd"))) {
                    return reply(1001, "密码错误");
                }
                JSONObject content = new JSONObject(publicView(account));
                content.put("password", account.getString("passwd"));
                return reply(200, content.toString());
            }
            case "/usr/registOne.do": {
                String userName;
                do {
                    userName = "yd" + (10000000 + random.nextInt(90000000));
                } while (accounts.containsKey(userName));
                String passwd = Long.toHexString(random.nextLong());
                JSONObject account = createAccount(userName, passwd, "");
                JSONObject content = new JSONObject(publicView(account));
                content.put("passwd", passwd);
                return reply(200, content.toString());
            }
            case "/usr/regist.do": {
                String userName = json.optString("userName");
                if (accounts.containsKey(userName)) {
                    return reply(1003, "账号已存在");
                }
                if (!json.optString("passwd").equals(json.optString("checkPass"))) {
                    return reply(1005, "二次密码不一致");
                }
                return reply(200, publicView(createAccount(userName, json.optString("passwd"), "")));
            }
            case "/common/sendVerifyCode.do": {
                String code = String.valueOf(100000 + random.nextInt(900000));
                verifyCodes.put(json.optString("tel"), code);
                return reply(200, "");
            }
            case "/usr/resetPasswd.do": {
                String tel = json.optString("tel");
                JSONObject account = findAccount(tel);
                if (account == null || !json.optString("verifyCode").equals(verifyCodes.get(tel))) {
                    return reply(1004, "业务码错误");
                }
                verifyCodes.remove(tel);
                account.put("passwd", json.optString("passwd"));
                return reply(200, publicView(account));
            }
            case "/usr/bindGame.do":
                bindings.add(json);
                return reply(200, "");
            case "/usr/deviceActive.do":
                activations++;
                return reply(200, "");
            case "/usr/getGameRlConfig.do": {
                JSONArray configs = new JSONArray();
                if (!adverts.isEmpty()) {
                    JSONArray icons = new JSONArray();
                    for (String name : adverts) {
                        JSONObject icon = new JSONObject();
                        icon.put("icon", baseUrl() + "adv/" + name + ".png");
                        icon.put("md5", name);
                        icon.put("url", baseUrl() + "adv/" + name + ".html");
                        icons.put(icon);
                    }
                    JSONObject config = new JSONObject();
                    config.put("frequency", 1);
                    config.put("urlIcons", icons);
                    configs.put(config);
                }
                return reply(200, configs.toString());
            }
            default:
                return reply(404, "no such path");
        }
    }

    private static String reply(int statusCode, String content) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("statusCode", statusCode);
        reply.put("content", content);
        return reply.toString();
    }

    /** Base64 of the HMAC-SHA1 of text, keyed with key + "&", as the SDKs sign their requests. */
    static String sign(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((key + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The request's URL-encoded form fields, as the SDKs post them. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String text;
        try {
            String signed = form.get("appID") + "&" + form.get("json") + "&" + form.get("ext");
            if (!appId.equals(form.get("appID")) || !sign(appKey, signed).equals(form.get("sign"))) {
                text = reply(401, "签名错误");
            } else {
                text = answer(exchange.getRequestURI().getPath(), new JSONObject(form.get("json")));
            }
        } catch (Exception e) {
            text = "{\"statusCode\":400,\"content\":\"bad request\"}";
        }
        send(exchange, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Each advert's image: a small solid PNG made here. */
    private void serveImage(HttpExchange exchange) throws IOException {
        sendPng(exchange, 64, 32, (x, y) -> 0x3366cc);
    }

    /** Sends a w by h PNG whose pixel colours come from rgb. */
    static void sendPng(HttpExchange exchange, int w, int h, IntBinaryOperator rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, rgb.applyAsInt(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, "image/png", out.toByteArray());
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
