/*
 * Stand-in server for the two backends that cannot be had here: the game SDK's server (under /sdk)
 * and the pay server (under /pay). It runs on the JDK's com.sun.net.httpserver on this machine and
 * answers in the SDK's JSON envelope {"code":0,"msg":"","data":{}} (code 1 for a refusal):
 *   /sdk/game/sdk/login     accounts it has seen: an unknown account is created, a wrong password refused
 *   /sdk/game/sdk/identify  keeps an identity record for the open id
 *   /sdk/game/sdk/crash     keeps the crash report
 *   /sdk/handle_request     performs the forwarded request and answers its body in Base64
 *   /pay/qr                 creates an order and its QR code image (/pay/qr.png), refuses a bad price
 *   /pay/query              tells whether an order is paid: every order stays unpaid until markPaid
 * The example and the tests start it on the port of the SDK's settings.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final String base;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> identities = new ConcurrentHashMap<>();
    private final List<String> crashReports = new ArrayList<>();
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastFields = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private String lastOrder;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + port;
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    //----------------------------------------------------------------------------------------------
    //                                 What the tests look at
    //----------------------------------------------------------------------------------------------
    public Map<String, String> lastFields(String path) {
        return lastFields.get(path);
    }

    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    public Map<String, String> identity(String openId) {
        return identities.get(openId);
    }

    public String lastOrder() {
        return lastOrder;
    }

    //the pay side never marks an order paid by itself
    public void markPaid(String orderId) {
        orders.put(orderId, true);
    }

    //----------------------------------------------------------------------------------------------
    //                                       Routes
    //----------------------------------------------------------------------------------------------
    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (Exception err) {
            throw new IOException(err);
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getPath();

        try {
            if (path.equals("/pay/qr.png")) {
                final String orderId = form(exchange.getRequestURI().getRawQuery()).get("orderId");

                if (!orders.containsKey(orderId)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                final BitMatrix qr = new QRCodeWriter().encode(base + "/pay/order/" + orderId, BarcodeFormat.QR_CODE, 200, 200);
                final BufferedImage image = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < qr.getHeight(); y++) {
                    for (int x = 0; x < qr.getWidth(); x++) {
                        image.setRGB(x, y, qr.get(x, y) ? 0x000000 : 0xFFFFFF);
                    }
                }
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "PNG", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }

            final Map<String, String> fields = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            lastFields.put(path, fields);
            hits.merge(path, 1, Integer::sum);
            reply(exchange, 0, "", route(path, fields));
        } catch (Refusal refusal) {
            reply(exchange, 1, refusal.getMessage(), new JSONObject());
        } catch (Exception err) {
            reply(exchange, 1, String.valueOf(err), new JSONObject());
        }
    }

    private JSONObject route(String path, Map<String, String> f) throws Exception {
        final JSONObject data = new JSONObject();

        switch (path) {
            case "/sdk/game/sdk/login": {
                final String account = f.get("account");
                final String password = f.get("password");

                if (empty(account) || empty(password)) {
                    throw new Refusal("账号和密码不能为空");
                }
                final String[] known = accounts.putIfAbsent(account, new String[]{password, "u" + (accounts.size() + 1)});
                if (known != null && !known[0].equals(password)) {
                    throw new Refusal("账号或密码错误");
                }
                return data.put("userId", accounts.get(account)[1]).put("token", UUID.randomUUID().toString())
                        .put("created", known == null);
            }
            case "/sdk/game/sdk/identify":
                if (empty(f.get("platformOpenId")) || empty(f.get("realName")) || empty(f.get("identify"))) {
                    throw new Refusal("实名信息不完整");
                }
                identities.put(f.get("platformOpenId"), f);
                return data;
            case "/sdk/game/sdk/crash":
                synchronized (this) {
                    crashReports.add(f.get("report"));
                }
                return data;
            case "/sdk/handle_request":
                return data.put("urlResData", Base64.getEncoder().encodeToString(forward(f)));
            case "/pay/qr": {
                BigDecimal price;
                try {
                    price = new BigDecimal(f.get("goodsPriceYuan"));
                } catch (RuntimeException err) {
                    price = BigDecimal.ZERO;
                }
                if (price.signum() <= 0) {
                    throw new Refusal("订单金额无效");
                }
                if (!"wx".equals(f.get("payType")) && !"ali".equals(f.get("payType"))) {
                    throw new Refusal("不支持的支付方式");
                }
                final String orderId = f.get("payType") + System.nanoTime();
                orders.put(orderId, false);
                lastOrder = orderId;
                return data.put("orderId", orderId).put("qrUrl", base + "/pay/qr.png?orderId=" + orderId);
            }
            case "/pay/query": {
                final Boolean paid = orders.get(f.get("orderId"));
                if (paid == null) {
                    throw new Refusal("订单不存在");
                }
                return data.put("paid", paid);
            }
            default:
                throw new Refusal("unknown path " + path);
        }
    }

    //performs the request that /handle_request forwards: get, postForm or postJson, with headers
    private byte[] forward(Map<String, String> f) throws Exception {
        final String heads = decode(f.get("headers"));
        final String args = decode(f.get("data"));
        final JSONObject params = args.isEmpty() ? new JSONObject() : new JSONObject(args);
        final String type = f.get("type");
        String url = decode(f.get("url"));
        String body = null;

        if ("postJson".equals(type)) {
            body = params.toString();
        } else {
            final StringBuilder query = new StringBuilder();
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
            }
            if ("postForm".equals(type)) {
                body = query.toString();
            } else if (query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
        }

        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (!heads.isEmpty()) {
            final JSONObject headers = new JSONObject(heads);
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                conn.setRequestProperty(key, headers.getString(key));
            }
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "postJson".equals(type)
                    ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return readAll(in);
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                        Wire
    //----------------------------------------------------------------------------------------------
    private static final class Refusal extends Exception {
        Refusal(String msg) {
            super(msg);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String decode(String base64) {
        return base64 == null ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        final Map<String, String> fields = new LinkedHashMap<>();

        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;

        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String msg, JSONObject data) throws Exception {
        final String json = new JSONObject().put("code", code).put("msg", msg).put("data", data).toString();
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
