package com.tellaro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tellaro.api.encrypt.GatewayUtils;
import com.tellaro.api.encrypt.MD5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the api.php service at AppConstants.getHttpBaseUrl()), which
 * can't be had: a plain store (Store, seeded from stubs/server/seed.json) behind the app's own wire
 * format, on 127.0.0.1 only.
 *
 * Wire format: the route is the query's c and a ("/api.php?c=User&a=login"), and la where given
 * ("livetwo/server/usersig"), or else the path ("sso/open/login"); the parameters are
 * the JSON body, or {"safejson": GatewayUtils text} carrying them (then the reply is wrapped the
 * same way), or a form body, or the query of a GET. Fields that HttpSignInterceptor adds (sign,
 * timestamp) are checked: a wrong sign gives error_code 100010105. A request with a userid and a
 * token that is not that user's current one gives 450 (logged in elsewhere). The reply is
 * {"error_code": 0, "message": "...", "data": ...}; an unknown route is HTTP 404.
 *
 * A GET of /files/NAME answers the file NAME of the folder "files" beside the seed file (the texts,
 * audio and video that the seed's records point at, see fileUrl); a GET of /index.php answers the
 * app's web page that its a= (or the last part of its s=) names, a small HTML page saying what it
 * is (PAGES, COUNTER_PAGES).
 *
 * Routes are a table from "controller/action" (lower case) to a Route; see the *Routes classes.
 */
public class StubServer {

    /** The setting that AppConstants.getHttpBaseUrl() reads. */
    public static final String BASE_URL_PROPERTY = "buddhas.http.baseUrl";

    /** The setting that AppConstants.getYouzanLoginUrl() reads. */
    public static final String YOUZAN_LOGIN_PROPERTY = "buddhas.youzan.loginUrl";

    /** One route: answers with a Result, or throws for an HTTP 500. */
    public interface Route {
        Result handle(StubServer server, JSONObject params) throws Exception;
    }

    /** What a route answers: error_code, message and data (a JSON value, or null). */
    public static class Result {
        final int code;
        final String message;
        final Object data;

        public Result(int code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }

        public static Result ok(Object data) {
            return new Result(0, "成功", data);
        }

        public static Result error(int code, String message) {
            return new Result(code, message, null);
        }
    }

    private static final List<String> SIGNED_FIELDS = List.of("sign", "timestamp", "accessToken");

    /** The web pages of index.php: the page's a= (or s= name) to its title. */
    private static final Map<String, String> PAGES = Map.of("zcysShuoming", "隐私政策", "zc_protocol", "用户协议",
            "rechargeProtocol", "充值协议", "aboutUs", "关于我们", "closeAccountTxt", "注销账号须知", "zb_operation", "主播操作指南",
            "inviteRules", "邀请规则", "shiyongzhinan", "使用指南", "qiandao", "签到", "huizhi", "什么是慧值");
    /** The pages of the home pages' counters (huizhi is among PAGES) and of the room's 愿力值. */
    private static final Map<String, String> COUNTER_PAGES = Map.of("fubi", "什么是福币", "yuanlizhi", "什么是愿力值",
            "renqi", "什么是人气值", "qinjinzhi", "什么是亲近值", "fuzhi", "什么是福值", "yuyuezhi", "什么是愉悦值");

    /** The folder that GET /files/... serves: "files" beside the seed file. */
    private final Path files = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"))
            .toAbsolutePath().getParent().resolve("files").normalize();

    private final HttpServer server;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

    public StubServer(Store store, int port) throws IOException {
        this.store = store;
        StartRoutes.addTo(routes);
        UserRoutes.addTo(routes);
        LiveRoutes.addTo(routes);
        ProfileRoutes.addTo(routes);
        DiscoverRoutes.addTo(routes);
        WorshipRoutes.addTo(routes);
        TopicRoutes.addTo(routes);
        CharityRoutes.addTo(routes);
        AccountRoutes.addTo(routes);
        MoneyRoutes.addTo(routes);
        HomeRoutes.addTo(routes);
        TempleRoutes.addTo(routes);
        PracticeRoutes.addTo(routes);
        LibraryRoutes.addTo(routes);
        YouzanRoutes.addTo(routes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    /**
     * Starts a server with the seed data on a free port and points the app at it (the system
     * properties BASE_URL_PROPERTY and YOUZAN_LOGIN_PROPERTY). The seed file is the system
     * property stubserver.seed, else stubs/server/seed.json under the working directory.
     */
    public static StubServer start() throws Exception {
        Path seed = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        StubServer stubServer = new StubServer(new Store(seed), 0);
        stubServer.server.start();
        System.setProperty(BASE_URL_PROPERTY, stubServer.getBaseUrl());
        System.setProperty(YOUZAN_LOGIN_PROPERTY, stubServer.getBaseUrl() + "/sso/open/login");
        return stubServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address of a path on this server (a seed record's "files/..."), "" for none. */
    public String fileUrl(String path) {
        return path.isEmpty() ? "" : getBaseUrl() + "/" + path;
    }

    public Store getStore() {
        return store;
    }

    /**
     * The requests received so far, oldest first: {"route", "params", "signed": the sign fields}.
     */
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Runs the server until the process ends; args: [port]. */
    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        StubServer stubServer = new StubServer(new Store(seed), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stubServer.server.start();
        System.out.println("stand-in server at " + stubServer.getBaseUrl());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> query = parseForm(rawQuery);
            String path = exchange.getRequestURI().getPath();
            String route = (query.containsKey("c") ? query.get("c") + "/" + query.getOrDefault("a", "")
                    + (query.containsKey("la") ? "/" + query.get("la") : "") : path.substring(1)).toLowerCase(Locale.ROOT);
            if (path.startsWith("/files/") || path.equals("/index.php")) {
                serveFileOrPage(exchange, path, query);
                return;
            }
            Route handler = routes.get(route);
            if (handler == null) {
                send(exchange, 404, "text/plain", "no route " + route);
                return;
            }

            // The parameters, and the fields the sign covers (sorted; the sign itself aside)
            JSONObject params;
            TreeMap<String, String> signed = new TreeMap<>();
            boolean safe = false;
            String signUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                    + (rawQuery == null ? "" : "?" + rawQuery);
            if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                params = new JSONObject(query);
                signed.putAll(query);
                signUrl = withoutSignFields(signUrl);
            } else {
                String body = readBody(exchange.getRequestBody());
                String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                JSONObject bodyJson = contentType.contains("json") && !body.isEmpty() ? new JSONObject(body)
                        : new JSONObject(parseForm(body));
                for (Iterator<String> keys = bodyJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    signed.put(key, bodyJson.get(key).toString());
                }
                safe = bodyJson.has("safejson");
                params = safe ? new JSONObject(GatewayUtils.jsonDecrypt(bodyJson.getString("safejson"))) : bodyJson;
            }
            String sign = signed.remove("sign");
            JSONObject record = new JSONObject().put("route", route).put("params", params).put("signed", new JSONObject(signed));
            if (sign != null) {
                record.getJSONObject("signed").put("sign", sign);
            }
            received.add(record);

            Result result;
            if (sign != null && !sign.equals(sign(signUrl, signed))) {
                result = Result.error(100010105, "签名错误");
            } else {
                result = checkToken(params);
                if (result == null) {
                    result = handler.handle(this, params);
                }
            }

            JSONObject reply = new JSONObject().put("error_code", result.code).put("message", result.message)
                    .put("data", result.data == null ? "" : result.data);
            String text = safe ? new JSONObject().put("safejson", GatewayUtils.jsonEncryption(reply.toString())).toString()
                    : reply.toString();
            send(exchange, 200, "application/json; charset=utf-8", text);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "stand-in server error: " + e);
        }
    }

    private void serveFileOrPage(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/index.php")) {
            String name = query.containsKey("s") ? query.get("s").replaceAll(".*/|\\.html$", "") : query.getOrDefault("a", "");
            String title = PAGES.getOrDefault(name, COUNTER_PAGES.get(name));
            if (title == null) {
                send(exchange, 404, "text/plain", "no page " + name);
            } else {
                send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>“" + title + "”页面（本机替身服务器）。</p></body></html>");
            }
            return;
        }
        Path file = files.resolve(path.substring("/files/".length())).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no file " + path);
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".txt") ? "text/plain; charset=utf-8"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * HttpSignInterceptor's sign: MD5 of the URL-decoded "POST" + url + "k=v&" for each field.
     */
    private static String sign(String url, TreeMap<String, String> fields) throws Exception {
        StringBuilder text = new StringBuilder("POST").append(url);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        return MD5.GetMD5Code(URLDecoder.decode(text.toString(), "UTF-8"));
    }

    /** A GET's url as it was before the sign fields were added to its query. */
    private static String withoutSignFields(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder kept = new StringBuilder();
        for (String pair : url.substring(q + 1).split("&")) {
            String name = pair.split("=", 2)[0];
            if (!SIGNED_FIELDS.contains(name)) {
                kept.append(kept.length() == 0 ? "" : "&").append(pair);
            }
        }
        return url.substring(0, q) + (kept.length() == 0 ? "" : "?" + kept);
    }

    /** 450 when params name a user and a token that is not that user's current one. */
    private Result checkToken(JSONObject params) {
        String userid = params.optString("userid");
        String token = params.optString("token");
        if (userid.isEmpty() || token.isEmpty()) {
            return null;
        }
        JSONObject user = store.find("users", "userid", userid);
        if (user == null) {
            return Result.error(420, "用户不存在");
        }
        return token.equals(user.optString("token")) ? null : Result.error(450, "账号在别的设备登录");
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return fields;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
