/*
 * Stand-in for the platform's HTTP API, which can't be had here: a small server on 127.0.0.1
 * answering each route the SDK calls, with players, balances and orders kept in memory. A new
 * account starts with STARTING_POINTS points; an order paid with points lowers the balance.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {
    public static final BigDecimal STARTING_POINTS = new BigDecimal(100);
    private static final String REPORT_SIGN_KEY = "YOUR_REPORT_SIGN_KEY";

    private static class Player {
        final int uid;
        final String account;
        final String password;
        BigDecimal points = STARTING_POINTS;

        Player(int uid, String account, String password) {
            this.uid = uid;
            this.account = account;
            this.password = password;
        }
    }

    private static class Order {
        final String orderId;
        final String gameOrderNo;
        final Player player;
        final BigDecimal total;
        boolean paid;

        Order(String orderId, String gameOrderNo, Player player, BigDecimal total) {
            this.orderId = orderId;
            this.gameOrderNo = gameOrderNo;
            this.player = player;
            this.total = total;
        }
    }

    private interface Route {
        JSONObject answer(Map<String, String> params) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Player> accounts = new ConcurrentHashMap<>();
    private final Map<String, Player> tokens = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** The reports received, each as its form fields. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/baseUrl.json", p -> ok(new JSONObject().put("OpenBaseUrl", baseUrl())));
        route("/api/Open/quickLogin", this::quickLogin);
        route("/api/Open/getUserInfoByToken", this::userInfo);
        route("/api/Open/getPointByToken", p -> withPlayer(p, player -> ok(new JSONObject().put("point", player.points))));
        route("/api/Open/buyItemInit", this::buyItemInit);
        route("/api/Open/PayMethods", this::payMethods);
        route("/api/Open/Recharge", this::recharge);
        route("/api/Open/checkGameOrderAndroid", this::checkGameOrder);
        route("/api/Open/report", this::report);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject quickLogin(Map<String, String> p) throws JSONException {
        String account = p.get("account");
        String password = p.get("password");
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            return error(1001, "account and password are required");
        }
        Player player = accounts.computeIfAbsent(account, a -> new Player(accounts.size() + 1, a, password));
        if (!player.password.equals(password)) {
            return error(1002, "wrong password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, player);
        return new JSONObject().put("code", 0).put("message", "ok").put("data", token);
    }

    /** A token for a new account, as the login page hands one to the app. */
    public String newToken(String account) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", UUID.randomUUID().toString());
        return quickLogin(params).getString("data");
    }

    private JSONObject userInfo(Map<String, String> p) throws JSONException {
        return withPlayer(p, player -> ok(new JSONObject()
                .put("uid", String.valueOf(player.uid))
                .put("account", player.account)
                .put("point", player.points.toPlainString())
                .put("nickName", player.account)
                .put("email", "")
                .put("phone", "")
                .put("gender", "")));
    }

    private JSONObject buyItemInit(Map<String, String> p) throws JSONException {
        return withPlayer(p, player -> {
            BigDecimal total;
            try {
                total = new BigDecimal(p.get("price")).multiply(new BigDecimal(p.get("quantity")));
            } catch (RuntimeException e) {
                return error(1003, "price and quantity must be numbers");
            }
            int number = orders.size() / 2 + 1;
            Order order = new Order("P" + number, "G" + number, player, total);
            orders.put(order.orderId, order);
            orders.put(order.gameOrderNo, order);
            return ok(new JSONObject().put("point", player.points).put("orderId", order.orderId).put("gameOrderNo", order.gameOrderNo));
        });
    }

    private JSONObject payMethods(Map<String, String> p) throws JSONException {
        return withOrder(p, p.get("orderId"), order -> ok(new JSONArray()
                .put(method(1, "Credit card", 1))
                .put(method(2, "ATM transfer", 0.9))));
    }

    private static JSONObject method(int id, String name, double discount) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("rate", 1).put("min", 1).put("max", 100000)
                .put("fast", "100,500").put("is_fast", true).put("is_custom", false).put("discount", discount);
    }

    private JSONObject recharge(Map<String, String> p) throws JSONException {
        return withOrder(p, p.get("orderId"), order -> {
            String method = p.get("payMethod");
            if (!"1".equals(method) && !"2".equals(method)) {
                return error(1004, "unknown pay method");
            }
            return ok(new JSONObject().put("pay_url", baseUrl() + "/pay/" + order.orderId + "?method=" + method)
                    .put("qr_url", "").put("end_time", "").put("type", 2).put("order_id", order.orderId));
        });
    }

    private JSONObject checkGameOrder(Map<String, String> p) throws JSONException {
        return withOrder(p, p.get("gameOrderNo"), order -> {
            synchronized (order.player) {
                if (order.paid) {
                    return error(1005, "order already paid");
                }
                if (order.player.points.compareTo(order.total) < 0) {
                    return error(1006, "not enough points");
                }
                order.player.points = order.player.points.subtract(order.total);
                order.paid = true;
            }
            return ok(new JSONObject().put("gameOrderNo", order.gameOrderNo));
        });
    }

    private JSONObject report(Map<String, String> p) throws Exception {
        String signed = p.get("node") + p.get("gameId") + p.get("token") + p.get("deviceId") + p.get("randomStr") + REPORT_SIGN_KEY;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        if (!md5.toString().equals(p.get("sign"))) {
            return error(1007, "bad sign");
        }
        reports.add(p);
        return ok(null);
    }

    private interface PlayerAnswer {
        JSONObject answer(Player player) throws JSONException;
    }

    private interface OrderAnswer {
        JSONObject answer(Order order) throws JSONException;
    }

    private JSONObject withPlayer(Map<String, String> p, PlayerAnswer answer) throws JSONException {
        Player player = p.get("token") == null ? null : tokens.get(p.get("token"));
        return player == null ? error(401, "unknown token") : answer.answer(player);
    }

    private JSONObject withOrder(Map<String, String> p, String id, OrderAnswer answer) throws JSONException {
        return withPlayer(p, player -> {
            Order order = id == null ? null : orders.get(id);
            return order == null || order.player != player ? error(404, "order not found") : answer.answer(order);
        });
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject body = new JSONObject().put("code", 0).put("message", "ok");
        return data == null ? body : body.put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    send(exchange, 404, "not found");
                    return;
                }
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, route.answer(params).toString());
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            }
        });
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
