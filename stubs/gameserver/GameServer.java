// Stand-in for the game's server (the real one can't be reached here): a local HTTP server that answers the client's calls from the request.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Paths: /pay/key, /pay/order, /pay/deliver (all three payment generations speak the same
 * protocol), /login, /login/check, /login/bind, /login/google, /pixel.jpg and
 * /index.php?r=CrashLog/Exception (r=hero/Google is the Google login page as well).
 */
public class GameServer implements HttpHandler {
    // Error codes the payment managers know (PaymentManager.GIAP_ERROR_* and 63).
    static final int ERR_BAD_CLIENT = 1, ERR_VERIFY_FAILED = 2, ERR_CAN_NOT_MAKE_ORDER = 4, ERR_PROCESSED = 63;
    private static KeyPair keys;

    private HttpServer server;
    private ExecutorService executor;
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, String> orders = new HashMap<String, String>();   // order id -> item
    private final Set<String> delivered = new HashSet<String>();
    private final Map<String, String> users = new HashMap<String, String>();    // device id -> user id
    private final Map<String, String> googleLinks = new HashMap<String, String>(); // Google id -> user id
    private final Map<String, Integer> userLogins = new HashMap<String, Integer>(); // user id -> logins
    private int nextOrder = 1, nextUser = 10001, logins = 0;

    /** On a free port. */
    public static GameServer start() throws IOException {
        return start(0);
    }

    /** On the given port (e.g. 18080, the address the domain_pixel setting names: crash reports go there). */
    public static GameServer start(int port) throws IOException {
        GameServer s = new GameServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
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

    /** Each request as "METHOD /path?query body", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static synchronized KeyPair keys() throws Exception {
        if (keys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keys = g.generateKeyPair();
        }
        return keys;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String target = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        // The Amazon managers append "&isAmazon=1" even to a URL without a query.
        int amp = target.indexOf('&');
        if (amp >= 0) {
            query = target.substring(amp + 1) + (query == null ? "" : "&" + query);
            target = target.substring(0, amp);
        }
        String line = ex.getRequestMethod() + " " + target
                + (query == null ? "" : "?" + query) + " " + body;
        System.out.println("[GameServer] " + line);
        synchronized (requests) {
            requests.add(line);
        }
        Map<String, String> q = form(query);
        if (target.equals("/index.php") && q.containsKey("r")) {
            target = "/index.php?r=" + q.get("r");
        }
        String answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            synchronized (this) {
                if (target.equals("/pay/key")) {
                    answer = payKey(body);
                } else if (target.equals("/pay/order")) {
                    answer = payOrder(body);
                } else if (target.equals("/pay/deliver")) {
                    answer = payDeliver(body);
                } else if (target.equals("/login")) {
                    answer = login(form(body));
                } else if (target.equals("/login/check")) {
                    answer = check(form(body));
                } else if (target.equals("/login/bind")) {
                    answer = bind(form(body));
                } else if ((target.equals("/login/google") || target.equals("/index.php?r=hero/Google"))
                        && ex.getRequestMethod().equals("GET")) {
                    // The Cocos login page: its body carries the answer GoogleAccountLogin.parseResponse reads.
                    String code = q.get("code");
                    String gpid = code == null || code.isEmpty() ? null : gpid(code);
                    if (gpid != null) {
                        ex.getResponseHeaders().add("Set-Cookie", "UGPID=" + gpid + "; Path=/");
                    }
                    answer = "<html><body>SOLTADOR_SERVER_RESPONSE:" + (gpid == null
                            ? json("error_code", "1", "error", "no code")
                            : json("error_code", "0", "google_plus_id", gpid)) + "</body></html>";
                    type = "text/html; charset=utf-8";
                } else if (target.equals("/login/google") || target.equals("/index.php?r=hero/Google")) {
                    String code = form(body).get("code");
                    answer = code == null || code.isEmpty() ? json("error", "no code") : json("gpid", gpid(code));
                } else if (target.equals("/pixel.jpg")) {
                    answer = "ok";
                    type = "text/plain";
                } else if (target.equals("/index.php?r=CrashLog/Exception")) {
                    answer = form(body).containsKey("msg") ? json("error_code", 0) : json("error_code", 1, "error", "no msg");
                } else {
                    status = 404;
                    answer = json("error_code", 404, "error", "unknown path " + target);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = json("error_code", 500, "error", String.valueOf(e));
        }
        System.out.println("[GameServer]   -> " + status + " " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    // Body: {"packageName": ...}.
    private String payKey(String body) throws Exception {
        Object pkg = object(body).get("packageName");
        if (pkg == null || pkg.toString().isEmpty()) {
            return json("error_code", ERR_BAD_CLIENT, "error", "no packageName");
        }
        return json("error_code", 0, "publicKey", Base64.getEncoder().encodeToString(keys().getPublic().getEncoded()));
    }

    // Body: the engine's payment JSON with "transactionType" (the item); a form body works too.
    private String payOrder(String body) {
        Object item = body.trim().startsWith("{") ? object(body).get("transactionType") : form(body).get("transactionType");
        if (item == null || item.toString().isEmpty()) {
            return json("error_code", ERR_CAN_NOT_MAKE_ORDER, "error", "no transactionType");
        }
        String id = "order-" + (nextOrder++);
        orders.put(id, item.toString());
        return json("error_code", 0, "orderId", id, "item", item.toString());
    }

    // Google: {"purchaseData": "<purchase JSON>", "signature": ...}; the game's order id is the
    // purchase's obfuscatedAccountId, the orderId in its developerPayload, or its orderId.
    // Amazon: {"orderId", "receiptId", "requestId", "transactionType", ...}.
    private String payDeliver(String body) {
        Map<String, Object> in = object(body);
        List<String> ids = new ArrayList<String>();
        String product = str(in.get("transactionType"));
        if (in.get("purchaseData") != null) {
            Map<String, Object> p = object(str(in.get("purchaseData")));
            ids.add(str(p.get("obfuscatedAccountId")));
            String payload = str(p.get("developerPayload"));
            ids.add(payload.trim().startsWith("{") ? str(object(payload).get("orderId")) : payload);
            ids.add(str(p.get("orderId")));
            product = str(p.get("productId"));
            if (product.isEmpty() && p.get("productIds") instanceof List && !((List<?>) p.get("productIds")).isEmpty()) {
                product = str(((List<?>) p.get("productIds")).get(0));
            }
        } else {
            ids.add(str(in.get("orderId")));
        }
        for (String id : ids) {
            String item = orders.get(id);
            if (item == null) {
                continue;
            }
            if (!product.isEmpty() && !product.equals(item)) {
                return json("error_code", ERR_VERIFY_FAILED, "error", "product " + product + " is not the item of " + id);
            }
            if (!delivered.add(id)) {
                return json("error_code", ERR_PROCESSED, "error", "order " + id + " was delivered already");
            }
            return json("error_code", 0, "orderId", id, "transactionType", item);
        }
        return json("error_code", ERR_VERIFY_FAILED, "error", "unknown order");
    }

    // Form: the app parameters (deviceId among them).
    private String login(Map<String, String> f) {
        String device = f.get("deviceId");
        if (device == null || device.isEmpty()) {
            return json("isOk", 0, "error", "no deviceId");
        }
        String user = users.get(device);
        String newbie = user == null ? "1" : "0";
        if (user == null) {
            user = String.valueOf(nextUser++);
            users.put(device, user);
        }
        logins++;
        userLogins.put(user, userLogins.containsKey(user) ? userLogins.get(user) + 1 : 1);
        return json("isOk", 1, "session", "session-" + user + "-" + logins, "uin", "uin-" + user, "userId", user,
                "serverId", "1", "serverIP", "127.0.0.1", "serverPort", String.valueOf(server.getAddress().getPort()),
                "isAutoUpdateOn", "0", "isEnableLog", "0", "isDeleteJson", "0", "isNewbie", newbie,
                "loginParam", "userId=" + user + "&serverId=1");
    }

    // Form: googlePlayID (plus app parameters).
    private String check(Map<String, String> f) {
        String user = googleLinks.get(f.get("googlePlayID"));
        if (user == null) {
            return json("isAccountLinked", "0");
        }
        // The level grows with the user's logins here (a user never seen logging in is level 1).
        Integer n = userLogins.get(user);
        return json("isAccountLinked", "1", "level", String.valueOf(n == null ? 1 : n), "name", "Hero" + user);
    }

    // Form: googlePlayID, userId.
    private String bind(Map<String, String> f) {
        String gp = f.get("googlePlayID"), user = f.get("userId");
        if (gp == null || gp.isEmpty() || user == null || user.isEmpty()) {
            return json("isOk", 0, "error", "googlePlayID and userId are needed");
        }
        googleLinks.put(gp, user);
        return json("isOk", 1);
    }

    /** The Google id an auth code stands for: the same code always gives the same id. */
    private static String gpid(String code) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("1");
            for (int i = 0; i < 10; i++) {
                sb.append(String.format("%02d", (d[i] & 0xff) % 100));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                m.put(pair, "");
            }
        }
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    // --- a little JSON: objects from key/value pairs, and a parser to maps, lists, strings, numbers ---

    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(kv[i].toString())).append(':');
            sb.append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : quote(String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** The object a JSON text holds; empty when the text is no JSON object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        try {
            Object o = new Parser(text).value();
            if (o instanceof Map) {
                return (Map<String, Object>) o;
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        return new HashMap<String, Object>();
    }

    private static class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= s.length()) {
                throw new IllegalArgumentException("end of JSON");
            }
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                if (peek() == '}') {
                    i++;
                    return m;
                }
                do {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (peek() == ',' && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                if (peek() == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                } while (peek() == ',' && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) {
                return Boolean.valueOf(w);
            }
            if (w.equals("null")) {
                return null;
            }
            return w.contains(".") || w.contains("e") || w.contains("E") ? (Object) Double.valueOf(w) : (Object) Long.valueOf(w);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }
    }
}
