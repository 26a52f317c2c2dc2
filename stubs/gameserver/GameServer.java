// Stand-in for the game's server (the real one can't be reached here): a local HTTP server that answers the client's calls from the request.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths: /pay/key, /pay/order, /pay/deliver (all three payment generations speak the same
 * protocol), /login, /login/check, /login/bind, /login/google, /pixel.jpg and
 * /index.php?r=CrashLog/Exception.
 */
public class GameServer implements HttpHandler {
    // Error codes the payment managers know (PaymentManager.GIAP_ERROR_*).
    static final int ERR_VERIFY_FAILED = 2, ERR_CAN_NOT_MAKE_ORDER = 4;

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, String> orders = new HashMap<String, String>();   // order id -> item
    private final Map<String, String> users = new HashMap<String, String>();    // device id -> user id
    private final Map<String, String> googleLinks = new HashMap<String, String>(); // Google id -> user id
    private int nextOrder = 1, nextUser = 10001;

    /** On a free port. */
    public static GameServer start() throws IOException {
        return start(0);
    }

    /** On the given port (e.g. 18080, the address the domain_pixel setting names: crash reports go there). */
    public static GameServer start(int port) throws IOException {
        GameServer s = new GameServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.server.start();
        System.out.println("[GameServer] listening on " + s.url(""));
        return s;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The list PaymentManager.init reads: order, key and deliver URL, one a line. */
    public String paymentUrls() {
        return url("/pay/order?v=1") + "\n" + url("/pay/key?v=1") + "\n" + url("/pay/deliver?v=1");
    }

    /** Each answered request as "METHOD /path?query body", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    // Requests are answered one at a time, on the server's own thread.
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String line = ex.getRequestMethod() + " " + target + (query == null ? "" : "?" + query) + " " + body;
        System.out.println("[GameServer] " + line);
        String answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (target.equals("/pay/key")) {
                answer = json("error_code", 0, "publicKey", "stand-in key");
            } else if (target.equals("/pay/order")) {
                answer = payOrder(new JSONObject(body).optString("transactionType"));
            } else if (target.equals("/pay/deliver")) {
                answer = payDeliver(new JSONObject(body));
            } else if (target.equals("/login")) {
                answer = login(form(body).get("deviceId"));
            } else if (target.equals("/login/check")) {
                // Form: googlePlayID (plus app parameters).
                String user = googleLinks.get(form(body).get("googlePlayID"));
                answer = user == null ? json("isAccountLinked", "0") : json("isAccountLinked", "1", "level", "1", "name", "Hero" + user);
            } else if (target.equals("/login/bind")) {
                // Form: googlePlayID, userId.
                Map<String, String> f = form(body);
                String google = f.get("googlePlayID"), user = f.get("userId");
                if (google == null || google.isEmpty() || user == null || user.isEmpty()) {
                    answer = json("isOk", 0, "error", "googlePlayID and userId are needed");
                } else {
                    googleLinks.put(google, user);
                    answer = json("isOk", 1);
                }
            } else if (target.equals("/login/google") && ex.getRequestMethod().equals("GET")) {
                // The Cocos login page: its body carries the answer GoogleAccountLogin.parseResponse reads.
                String code = form(query).get("code");
                String gpid = code == null || code.isEmpty() ? null : gpid(code);
                if (gpid != null) {
                    ex.getResponseHeaders().add("Set-Cookie", "UGPID=" + gpid + "; Path=/");
                }
                answer = "<html><body>SOLTADOR_SERVER_RESPONSE:" + (gpid == null
                        ? json("error_code", "1", "error", "no code")
                        : json("error_code", "0", "google_plus_id", gpid)) + "</body></html>";
                type = "text/html; charset=utf-8";
            } else if (target.equals("/login/google")) {
                String code = form(body).get("code");
                answer = code == null || code.isEmpty() ? json("error", "no code") : json("gpid", gpid(code));
            } else if (target.equals("/pixel.jpg")) {
                answer = "ok";
                type = "text/plain";
            } else if (target.equals("/index.php") && "CrashLog/Exception".equals(form(query).get("r"))) {
                answer = form(body).containsKey("msg") ? json("error_code", 0) : json("error_code", 1, "error", "no msg");
            } else {
                status = 404;
                answer = json("error_code", 404, "error", "unknown path " + target);
            }
        } catch (Exception e) {
            status = 500;
            answer = json("error_code", 500, "error", String.valueOf(e));
        }
        System.out.println("[GameServer]   -> " + status + " " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        synchronized (requests) {
            requests.add(line);
        }
    }

    // The engine's payment JSON carries the item as "transactionType".
    private String payOrder(String item) {
        if (item.isEmpty()) {
            return json("error_code", ERR_CAN_NOT_MAKE_ORDER, "error", "no transactionType");
        }
        String id = "order-" + (nextOrder++);
        orders.put(id, item);
        return json("error_code", 0, "orderId", id, "item", item);
    }

    // Google: {"purchaseData": "<purchase JSON>", "signature": ...}; the game's order id is the
    // purchase's obfuscatedAccountId or the orderId in its developerPayload.
    // Amazon: {"orderId", "receiptId", "requestId", "transactionType", ...}.
    private String payDeliver(JSONObject in) throws JSONException {
        String id = in.optString("orderId");
        if (in.has("purchaseData")) {
            JSONObject purchase = new JSONObject(in.getString("purchaseData"));
            String payload = purchase.optString("developerPayload");
            id = purchase.optString("obfuscatedAccountId", payload.isEmpty() ? "" : new JSONObject(payload).optString("orderId"));
        }
        String item = orders.get(id);
        return item == null ? json("error_code", ERR_VERIFY_FAILED, "error", "unknown order")
                : json("error_code", 0, "orderId", id, "transactionType", item);
    }

    // Form: the app parameters (deviceId among them).
    private String login(String device) {
        if (device == null || device.isEmpty()) {
            return json("isOk", 0, "error", "no deviceId");
        }
        String user = users.get(device);
        String newbie = user == null ? "1" : "0";
        if (user == null) {
            user = String.valueOf(nextUser++);
            users.put(device, user);
        }
        return json("isOk", 1, "session", "session-" + user, "uin", "uin-" + user, "userId", user,
                "serverId", "1", "serverIP", "127.0.0.1", "serverPort", String.valueOf(server.getAddress().getPort()),
                "isAutoUpdateOn", "0", "isEnableLog", "0", "isDeleteJson", "0", "isNewbie", newbie,
                "loginParam", "userId=" + user + "&serverId=1");
    }

    /** The Google id an auth code stands for: the same code always gives the same id. */
    private static String gpid(String code) {
        return String.format("1%010d", code.hashCode() & 0x7fffffff);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put(kv[i].toString(), kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }
}
