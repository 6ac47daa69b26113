/*
 * Stand-in for the payment platform that the SDK talks to (it can't be had here): a small HTTP
 * server on loopback that keeps its orders in memory. Point the SDK's `bravitor.host` at url().
 *   POST /api                    data=<ensign text>: get_order_info, get_order_status
 *   GET  /wap/pay?token_id=...   the cashier page, with a link to /wap/return
 *   GET  /downloads/apk/<name>   a placeholder file
 * Every order is unpaid until paid(token), which only tests call.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Platform {

    /** the key and format that libbravitor uses */
    private static final byte[] KEY = "Brv7tQ2xL9mK4wZc".getBytes(StandardCharsets.US_ASCII);
    private static final String[] ORDER_FIELDS =
            {"mch_id", "app_id", "order_id", "subject", "remark", "quantity", "price", "total_fee", "reserve"};
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public Platform() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", this::api);
        server.createContext("/wap/pay", this::cashier);
        server.createContext("/downloads/apk/", this::download);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** a merchant's order: mch_id, app_id, order_id, subject, remark, quantity, price, total_fee, reserve, pay_type */
    public String order(Map<String, String> fields) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++)
            token.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        Map<String, String> order = new LinkedHashMap<>();
        for (String key : ORDER_FIELDS)
            order.put(key, fields.get(key));
        order.put("token_id", token.toString());
        order.put("pay_type", fields.get("pay_type"));
        orders.put(token.toString(), order);
        return token.toString();
    }

    /** marks an order paid */
    public void paid(String token) {
        paid.add(token);
    }

    private void api(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = pairs(design(body.substring(body.indexOf("data=") + 5)));
        Map<String, String> order = orders.get(request.get("token_id"));
        Map<String, String> answer = new LinkedHashMap<>();
        if (order == null) {
            answer.put("code", "0");
            answer.put("message", "订单不存在");
        } else if ("get_order_info".equals(request.get("action"))) {
            answer.put("code", "1");
            answer.put("message", "ok");
            answer.putAll(order);
        } else if ("get_order_status".equals(request.get("action"))) {
            boolean done = paid.contains(request.get("token_id"));
            answer.put("code", done ? "1" : "0");
            answer.put("message", done ? "支付成功" : "订单未支付");
        } else {
            answer.put("code", "0");
            answer.put("message", "未知操作");
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> pair : answer.entrySet())
            text.append(text.length() == 0 ? "" : "&").append(pair.getKey()).append('=')
                    .append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
        send(exchange, "text/plain", ensign(text.toString()).getBytes(StandardCharsets.US_ASCII));
    }

    private void cashier(HttpExchange exchange) throws IOException {
        String token = pairs(exchange.getRequestURI().getRawQuery()).get("token_id");
        Map<String, String> order = orders.get(token);
        String page = order == null ? "<html><body>订单不存在</body></html>"
                : "<html><body><p>" + order.get("subject") + "</p><p>金额：" + order.get("total_fee")
                  + "</p><a href=\"/wap/return?token_id=" + token + "\">支付</a></body></html>";
        send(exchange, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        send(exchange, "application/vnd.android.package-archive", new byte[64 * 1024]);
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    public static String ensign2(String text) {
        return HexFormat.of().formatHex(aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String deaes(String hex) {
        return new String(aes(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    public static String ensign(String text) {
        return Base64.getEncoder().encodeToString(ensign2(text).getBytes(StandardCharsets.US_ASCII));
    }

    public static String design(String text) {
        return deaes(new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.US_ASCII));
    }

    public static String sign(String text) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(text.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md5.digest(KEY));
    }

    private static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
