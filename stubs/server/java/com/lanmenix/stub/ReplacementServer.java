// Replacement for the app's servers, written for this project (the real ones can't be had here):
// the JSON gateway, the XML tcxt_web_app service and the running API, answered from the state in
// stubs/server-data.json. It runs in the app's (Robolectric) process on a free loopback port and
// decrypts requests with the key the app builds (ActivityHelper.buildPrefix).
package com.lanmenix.stub;

import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReplacementServer {
    public static final String DATA_FILE = "stubs/server-data.json";

    /** One request as the server sees it: form or JSON parameters, the gateway token header. */
    public static class Request {
        public final Map<String, String> form = new LinkedHashMap<>();
        public JSONObject json = new JSONObject();
        public String token;

        public String get(String key) {
            String value = form.get(key);
            return value != null ? value : json.optString(key, "");
        }
    }

    interface Route {
        Object answer(Request request) throws Exception;
    }

    private final HttpServer http;
    public final JSONObject state;
    /** Every request received, as "path" strings, for tests. */
    public final List<String> log = new ArrayList<>();
    final Map<String, JSONObject> loginTokens = new HashMap<>();
    final Map<String, JSONObject> gatewayTokens = new HashMap<>();
    final Map<String, JSONObject> resetTokens = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();

    private ReplacementServer(String dataFile) throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (String array : Arrays.asList("bindings", "loginRecords", "userInfos")) {
            if (!state.has(array)) state.put(array, new JSONArray());
        }
        GatewayRoutes.add(this);
        ServiceRoutes.add(this);
        MessageRoutes.add(this);
        AccountRoutes.add(this);
        PayRoutes.add(this);
        FeedbackRoutes.add(this);
        RunningRoutes.add(this);
        H5Routes.add(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on a free loopback port and points the app's setting at it. */
    public static ReplacementServer start() throws Exception {
        ReplacementServer server = new ReplacementServer(DATA_FILE);
        System.setProperty(ApiRequest2.SERVER_SETTING, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(ApiRequest2.SERVER_SETTING);
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // no kept-alive connections: each request gets its own
        exchange.getResponseHeaders().set("Connection", "close");
        Object answer;
        String type = "application/json; charset=UTF-8";
        try {
            Request request = parse(exchange, !path.startsWith("/app_running/") && !path.startsWith("/tcxt_web_app/"));
            synchronized (this) {
                log.add(path);
                String name = path.startsWith("/eusp-") ? path : path.substring(path.lastIndexOf('/') + 1);
                if (path.startsWith("/tcxt_web_app/")) {
                    type = "text/xml; charset=UTF-8";
                    name = "xml:" + name;
                } else if (path.startsWith("/app_running/")) {
                    name = "run:" + name;
                } else if (path.startsWith("/apk/")) {
                    name = "apk";
                }
                Route route = routes.get(name);
                if (route == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                answer = route.answer(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = fail("500", "服务器错误：" + e);
        }
        if (answer instanceof byte[]) {
            type = "application/vnd.android.package-archive";
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request parse(HttpExchange exchange, boolean encrypted) throws Exception {
        Request request = new Request();
        request.token = exchange.getRequestHeaders().getFirst("token");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.form);
        }
        String body = read(exchange.getRequestBody());
        if (!body.isEmpty()) {
            if (encrypted) {
                body = decrypt(body);
            }
            if (body.startsWith("{")) {
                request.json = new JSONObject(body);
            } else {
                parseForm(body, request.form);
            }
        }
        return request;
    }

    static void parseForm(String text, Map<String, String> form) throws Exception {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** AES/CBC/PKCS5Padding, key = MD5 of the app's key string, IV before the cipher text, URL-safe Base64. */
    static String decrypt(String text) throws Exception {
        byte[] all = java.util.Base64.getUrlDecoder().decode(text.trim());
        byte[] key = MessageDigest.getInstance("MD5").digest(ActivityHelper.buildPrefix().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", "0").put("message", "成功").put("msg", "成功")
                .put("data", data == null ? JSONObject.NULL : data);
    }

    static JSONObject fail(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).put("msg", message)
                    .put("data", JSONObject.NULL);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String xml(String code, String msg, String fields) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><Code>" + code + "</Code><Msg>" + msg
                + "</Msg>" + fields + "</Result>";
    }

    JSONObject account(String field, String value) {
        JSONArray accounts = state.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (value.equals(account.optString(field))) {
                return account;
            }
        }
        return null;
    }

    /** The account the gateway token names, or null. */
    JSONObject user(Request request) {
        return request.token == null ? null : gatewayTokens.get(request.token);
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
