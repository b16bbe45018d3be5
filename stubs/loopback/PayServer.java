package loopback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pay server: an HTTP server on 127.0.0.1 serving pay/initalVerify.do,
 * pay/getAllPayWay.do, pay/submitOrder.do and pay/query. Every request's HMAC-SHA1 sign is checked
 * with the developer key. It lists the channels configured on it, creates an order for each
 * submit and answers with the fields that the chosen channel kind needs; an order stays unpaid
 * unless a test marks it paid. Each order's QR code is drawn for it and served as an image under /qr/.
 */
public class PayServer {
    private final HttpServer server;
    private final String appId;
    private final String developerKey;
    private final Map<String, Integer> productPrices = new HashMap<>();
    private final Map<String, String[]> channels = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final List<String> paid = new ArrayList<>();
    private final List<String> served = new ArrayList<>();

    public PayServer(String appId, String developerKey) throws IOException {
        this.appId = appId;
        this.developerKey = developerKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay/", this::handle);
        server.createContext("/qr/", this::serveQr);
        server.start();
    }

    /** The address that the pay SDK's debug host setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The price in cents of a fixed-price product. */
    public synchronized void addProduct(String productNo, int price) {
        productPrices.put(productNo, price);
    }

    /**
     * Offers a channel: pcode is the pay way (Z Alipay, W WeChat, Q QQ, B bank), wapOrApp the kind
     * (APP, WAP, QR, WXAPP, WXWAP) and payChannel the route, such as WEAP or GLWX.
     */
    public synchronized void addChannel(String pcode, String name, String wapOrApp, String payChannel) {
        channels.put(pcode, new String[]{name, wapOrApp, payChannel});
    }

    public synchronized JSONObject order(String orderNo) {
        return orders.get(orderNo);
    }

    /** Whether a request to that path has been answered. */
    public synchronized boolean served(String path) {
        return served.contains(path);
    }

    public synchronized void markPaid(String orderNo) {
        paid.add(orderNo);
    }

    private synchronized JSONObject answer(String path, Map<String, String> form) throws Exception {
        served.add(path);
        JSONObject reply = new JSONObject();
        String signed = "/pay/query".equals(path)
                ? form.get("appID") + "&" + form.get("orders") + "&" + form.get("nonceStr")
                : form.get("appID") + "&" + form.get("json") + "&" + form.get("ext");
        if (!appId.equals(form.get("appID")) || !AccountServer.sign(developerKey, signed).equals(form.get("sign"))) {
            return reply.put("statusCode", 401).put("statusInfo", "sign error");
        }
        switch (path) {
            case "/pay/initalVerify.do":
                return reply.put("statusCode", 200).put("statusInfo", "ok");
            case "/pay/getAllPayWay.do": {
                JSONObject json = new JSONObject(form.get("json"));
                int amount = json.optInt("amount");
                if (amount <= 0 && productPrices.containsKey(json.optString("productNo"))) {
                    amount = productPrices.get(json.optString("productNo"));
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String[]> channel : channels.entrySet()) {
                    list.put(new JSONObject().put("pcode", channel.getKey()).put("name", channel.getValue()[0]));
                }
                return reply.put("statusCode", 200).put("amount", amount).put("content", list.toString());
            }
            case "/pay/submitOrder.do":
                return submit(new JSONObject(form.get("json")), reply);
            case "/pay/query": {
                JSONArray list = new JSONArray();
                for (String orderNo : form.get("orders").split(",")) {
                    if (orders.containsKey(orderNo)) {
                        list.put(new JSONObject().put("orderNo", orderNo).put("status", paid.contains(orderNo) ? "1" : "0"));
                    }
                }
                return reply.put("statusCode", 200).put("orders", list);
            }
            default:
                return reply.put("statusCode", 404).put("statusInfo", "no such path");
        }
    }

    private JSONObject submit(JSONObject order, JSONObject reply) throws JSONException {
        String payWay = order.optString("payWay");
        String[] channel = channels.get(payWay);
        if (channel == null) {
            return reply.put("statusCode", 400).put("statusInfo", "channel not offered");
        }
        String orderNo = order.getString("orderNo");
        orders.put(orderNo, order);
        String wapOrApp = channel[1];
        String payChannel = channel[2];
        reply.put("statusCode", 200).put("payWay", payWay).put("wapOrApp", wapOrApp).put("pay_channel", payChannel);
        String token = Long.toHexString(orderNo.hashCode() & 0xffffffffL);
        if ("APP".equals(wapOrApp) && "Z".equals(payWay)) {
            reply.put("reqParam", "out_trade_no=" + orderNo + "&total_amount=" + order.optString("amount"));
        } else if ("WXAPP".equals(wapOrApp) || ("APP".equals(wapOrApp) && "WEAP".equals(payChannel))) {
            reply.put("appId", "wx" + appId).put("partnerid", "p" + appId).put("prepayid", "prepay" + token)
                    .put("pack", "Sign=WXPay").put("noncestr", token).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("sign", token).put("selfSign", token);
        } else if ("APP".equals(wapOrApp) || ("WAP".equals(wapOrApp) && !"Z".equals(payWay) && !"B".equals(payWay))) {
            reply.put("token_id", token).put("appID", "wx" + appId);
        } else if ("WAP".equals(wapOrApp) || "WXWAP".equals(wapOrApp)) {
            reply.put("url", baseUrl() + "pay/page/" + orderNo + "?returnurl=" + order.optString("returnurl"));
        } else if ("QR".equals(wapOrApp)) {
            reply.put("codeImgUrl", baseUrl() + "qr/" + orderNo + ".png");
        }
        return reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = AccountServer.readForm(exchange);
        String text;
        try {
            text = answer(exchange.getRequestURI().getPath(), form).toString();
        } catch (Exception e) {
            text = "{\"statusCode\":400,\"statusInfo\":\"bad request\"}";
        }
        AccountServer.send(exchange, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The QR code of an order: it encodes the order's pay page, pay/page/<orderNo>. */
    private void serveQr(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/qr/".length());
        String orderNo = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(baseUrl() + "pay/page/" + orderNo, BarcodeFormat.QR_CODE, 200, 200);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        AccountServer.sendPng(exchange, code.getWidth(), code.getHeight(), (x, y) -> code.get(x, y) ? 0x000000 : 0xffffff);
    }
}
