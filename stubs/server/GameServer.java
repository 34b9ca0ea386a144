/*
 * Stand-in for the game's server (the joshige API, the charge call-back and resource files), for the
 * tests and for running the app on this machine. JDK only; state in memory; JSON written by hand.
 *
 *   java stubs/server/GameServer.java [port] [--files DIR] [--app-version N] [--update-type N]
 *        [--agreement-version N] [--popups id,id]
 *
 * Any environment prefix is accepted (/staging/joshige/... is /joshige/...). J = /joshige.
 *   GET  J/api/app_version                {"version":appVersion,"update_type":updateType}
 *   GET  J/api/agreement_version          {"version":agreementVersion}
 *   GET  J/api/recovery_confirm?terminal_key=   known key: confirm_status "0" and its sns id;
 *                                         unknown: "1"; no key: status "1", confirm_status "2"
 *   POST J/api/user_regist terminal_key   {"status":"0","sns_id":..,"start_url":"<site>/top"}
 *   GET  J/api/check_session?sns_id=      known sns: Set-Cookie session_id=<token>, status "0"; else "1"
 *   GET  J/api/popup_ids?read_date=<ms>   {"popup_ids":"id,id"} published after read_date
 *   POST J/popup_banner/display popup_id  an HTML page for that banner
 *   POST J/api/charge_start_history, J/api/problem_report   {"status":"0"}
 *   POST J/api/charge_confirm             status "0" when purchase_data's productId is product_id and
 *                                         a signature is given, else "1"
 *   POST J/charge/callback                302 to http://joshige/chargeResult?status=0&action=3
 *                                         (response_code 0, purchase data), action=5 (response_code 1),
 *                                         else ?status=1
 *   GET/HEAD /resource/<rel>, /files/<rel>   the file DIR/<rel>
 * Anything else is 404. While `failing` is set every /api/ call answers 500. `requests` keeps
 * "METHOD /path?query body" of every call.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle(). The public fields are read fresh on each request, so a test
 * can change them between calls while the server runs.
 */
public class GameServer {

    public volatile int appVersion;
    public volatile int updateType;
    /**
     * The version fields are volatile because a test thread writes them while HttpServer's handler
     * threads read them; reset() and main's defaults both give 0, 0 and 1.
     */
    public volatile int agreementVersion = 1;
    /** popup id -> published (ms). */
    public final Map<String, Long> popups = new ConcurrentHashMap<>();
    /** terminal key -> sns id. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** sns id -> session token. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * Calls are recorded before the failing check and before routing, so calls answered with 500
     * or 404 are kept too; the copy-on-write list lets a test read it while handler threads
     * append.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Only routes containing /api/ are affected, so file downloads, the popup banner page and the
     * charge callback still answer normally.
     */
    public volatile boolean failing;
    public volatile File files;

    private final HttpServer http;
    /**
     * The id is incremented before use, so the first registered terminal gets "1000001"; reset()
     * does not rewind it, so ids keep rising across resets.
     */
    private int lastSnsId = 1000000;

    public GameServer(int port, File files) throws IOException {
        this.files = files;
        // The server binds to loopback only, so it is reachable just from this machine; a backlog
        // of 0 lets the JDK use its system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context at "/" takes every path, and handle() does all the routing.
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Leaves files, lastSnsId and the running HTTP server as they are.
     */
    public void reset() {
        appVersion = 0;
        updateType = 0;
        agreementVersion = 1;
        popups.clear();
        users.clear();
        sessions.clear();
        requests.clear();
        failing = false;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The body is read fully even for GET, so the request log and the form merge below see
            // it.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            // Body fields are merged after the query, so a body field replaces a query parameter
            // with the same name.
            p.putAll(form(body));
            String path = ex.getRequestURI().getPath();
            // For "/staging/joshige/api/app_version", at is 8 and route becomes
            // "/joshige/api/app_version".
            int at = routeStart(path);
            String route = path.substring(at);
            if (failing && route.contains("/api/")) {
                send(ex, 500, null, "");
                return;
            }
            // /files/ is matched on the raw path, so it takes no prefix, while /resource/ is
            // matched on the route. For example, "/files/img/a.png" gives "img/a.png" and
            // "/staging/resource/x.png" gives "x.png".
            String rel = path.startsWith("/files/") ? path.substring(7)
                    : route.startsWith("/resource/") ? route.substring(10) : null;
            if (rel != null) {
                sendFile(ex, rel);
                return;
            }
            // Matching is on the exact route, so a trailing slash or any /makai/ route falls
            // through to 404.
            switch (route) {
                case "/joshige/api/app_version":
                    json(ex, "{\"version\":" + appVersion + ",\"update_type\":" + updateType + "}");
                    break;
                case "/joshige/api/agreement_version":
                    json(ex, "{\"version\":" + agreementVersion + "}");
                    break;
                case "/joshige/api/recovery_confirm": {
                    String key = p.getOrDefault("terminal_key", "");
                    String sns = users.get(key);
                    // A missing or empty key gives confirm_status "2". A key that was never
                    // registered gives "1" with an empty recovery_sns_id.
                    json(ex, key.isEmpty() ? obj("status", "1", "confirm_status", "2", "recovery_sns_id", "")
                            : obj("status", "0", "confirm_status", sns != null ? "0" : "1",
                                    "recovery_sns_id", sns != null ? sns : ""));
                    break;
                }
                case "/joshige/api/user_regist": {
                    String key = p.getOrDefault("terminal_key", "");
                    if (key.isEmpty()) {
                        json(ex, obj("status", "1"));
                        break;
                    }
                    // Registration is idempotent: the same terminal key returns the same sns id
                    // and does not use up a new number.
                    String sns = users.computeIfAbsent(key, k -> String.valueOf(++lastSnsId));
                    String site = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, at) + "/makai";
                    json(ex, obj("status", "0", "sns_id", sns, "start_url", site + "/top"));
                    break;
                }
                case "/joshige/api/check_session": {
                    String sns = p.getOrDefault("sns_id", "");
                    // Sessions are given only to registered sns ids. Each call makes a fresh token
                    // that replaces the previous one.
                    if (users.containsValue(sns)) {
                        String token = UUID.randomUUID().toString();
                        sessions.put(sns, token);
                        ex.getResponseHeaders().add("Set-Cookie", "session_id=" + token + "; Path=/");
                        json(ex, obj("status", "0"));
                    } else {
                        json(ex, obj("status", "1"));
                    }
                    break;
                }
                case "/joshige/api/popup_ids": {
                    String readDate = p.getOrDefault("read_date", "");
                    // With no read_date every popup is listed. A value that is not a number throws
                    // NumberFormatException, which the catch below turns into 500.
                    long after = readDate.isEmpty() ? Long.MIN_VALUE : Long.parseLong(readDate);
                    StringBuilder ids = new StringBuilder();
                    // Copying into a TreeMap sorts the ids, so the order is stable. The comparison
                    // is strict, so with {b:200, a:100} and read_date=100 only "b" is listed.
                    for (Map.Entry<String, Long> e : new TreeMap<>(popups).entrySet()) {
                        if (e.getValue() > after) {
                            ids.append(ids.length() > 0 ? "," : "").append(e.getKey());
                        }
                    }
                    json(ex, obj("popup_ids", ids.toString()));
                    break;
                }
                case "/joshige/popup_banner/display": {
                    String id = p.getOrDefault("popup_id", "");
                    if (popups.containsKey(id)) {
                        send(ex, 200, "text/html; charset=utf-8",
                                "<html><body><h1>Popup banner " + id + "</h1></body></html>");
                    } else {
                        send(ex, 404, null, "");
                    }
                    break;
                }
                case "/joshige/api/charge_start_history":
                case "/joshige/api/problem_report":
                    json(ex, obj("status", "0"));
                    break;
                case "/joshige/api/charge_confirm": {
                    // Only the first "productId" string field in purchase_data is read. If
                    // product_id is absent, p.get gives null and equals() is false.
                    Matcher m = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"")
                            .matcher(p.getOrDefault("purchase_data", ""));
                    // For example, purchase_data {"productId":"gem100"}, product_id=gem100 and
                    // signature=x give status "0".
                    boolean ok = m.find() && m.group(1).equals(p.get("product_id"))
                            && !p.getOrDefault("signature", "").isEmpty();
                    json(ex, obj("status", ok ? "0" : "1"));
                    break;
                }
                case "/joshige/charge/callback": {
                    String code = p.getOrDefault("response_code", "");
                    // A response_code of 0 with empty purchase_data matches neither success case
                    // and redirects with status=1.
                    String result = code.equals("0") && !p.getOrDefault("purchase_data", "").isEmpty()
                            ? "status=0&action=3" : code.equals("1") ? "status=0&action=5" : "status=1";
                    ex.getResponseHeaders().add("Location", "http://joshige/chargeResult?" + result);
                    send(ex, 302, null, "");
                    break;
                }
                default:
                    send(ex, 404, null, "");
            }
        } catch (RuntimeException e) {
            // Only RuntimeExceptions become 500. An IOException from sending leaves handle() and
            // goes to HttpServer.
            send(ex, 500, null, "");
        }
    }

    /** Where the route starts: at /joshige/, /makai/ or /resource/ after any environment prefix. */
    private static int routeStart(String path) {
        // The earliest occurrence of any base wins.
        int at = path.length();
        for (String base : new String[] {"/joshige/", "/makai/", "/resource/"}) {
            int i = path.indexOf(base);
            if (i >= 0 && i < at) {
                at = i;
            }
        }
        // When no base is found, 0 makes the route the whole path, which is the same result as a
        // path that begins with a base.
        return at == path.length() ? 0 : at;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            // A pair without '=' maps to "". Later duplicates overwrite earlier ones. URLDecoder
            // also turns '+' into a space.
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A JSON object of string values from key, value pairs. */
    private static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        // Arguments are read as key, value pairs, so callers pass an even count.
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        // Only backslashes and double quotes are escaped.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void sendFile(HttpExchange ex, String rel) throws IOException {
        File file = new File(files, rel);
        // Any rel containing ".." gets 404, as does a missing file or a directory.
        if (rel.contains("..") || !file.isFile()) {
            send(ex, 404, null, "");
        } else if (ex.getRequestMethod().equals("HEAD")) {
            // HEAD sets Content-Length by hand because a length of -1 in sendResponseHeaders means
            // no body is sent.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        // In the JDK HttpServer a length of 0 means chunked output, so an empty body is passed as
        // -1 (no body) and any other body is sent with a fixed length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        Map<String, String> opt = new HashMap<>();
        // Each "--name" takes the next argument as its value. A bare argument is the port, and the
        // last bare argument wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                opt.put(args[i], args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        GameServer server = new GameServer(port, new File(opt.getOrDefault("--files", "files")));
        server.appVersion = Integer.parseInt(opt.getOrDefault("--app-version", "0"));
        server.updateType = Integer.parseInt(opt.getOrDefault("--update-type", "0"));
        server.agreementVersion = Integer.parseInt(opt.getOrDefault("--agreement-version", "1"));
        // Popups named on the command line are stamped with the start time, so popup_ids lists
        // them for any earlier read_date.
        for (String id : opt.getOrDefault("--popups", "").split(",")) {
            if (!id.isEmpty()) {
                server.popups.put(id, System.currentTimeMillis());
            }
        }
        server.start();
        System.out.println("GameServer on http://localhost:" + port + "/ serving " + server.files.getAbsolutePath());
    }
}
