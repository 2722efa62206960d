/*
 * Sends one HTTP request to base + path (plus an optional query) and saves the raw response text
 * through AccountStore under the path, so readers can fetch it later by the same key. The public
 * post methods differ in content type and in how they judge success: XML Code, JSON code, any
 * reply at all, or a complete stream handed to a sink. send and postStream both go through open,
 * which rewrites the host through resolve, adds the optional token header and writes a POST body
 * only when one is given. On network failure some methods store a fixed error JSON and others
 * leave the saved content as it was.
 */
package com.lanmenix.utility;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.log.Log;
import app.ui.listener.DataListener;

/**
 * 与后台通信：向 base + path 发送请求，按 path（或方法名）保存返回的原始内容（失败时也保存），
 * 供 ActivityHelper 的读取方法使用。
 */
public class ApiRequest2 {
    /**
     * 设置：系统属性 nongzhi.server（如 http://127.0.0.1:8080）。设置后所有请求的协议与主机
     * 换成该地址，路径不变；未设置时使用代码中的地址。
     */
    public static final String SERVER_SETTING = "nongzhi.server";
    //一卡通 XML 服务
    private static final String LEGACY_BASE = "https://tc.school.example/tcxt_web_app/";
    private static final String NETWORK_ERROR = "网络连接失败，请稍后重试";
    //网络失败时保存的返回内容，读取方从中取提示
    private static final String NETWORK_ERROR_JSON =
            "{\"code\":\"-1\",\"message\":\"" + NETWORK_ERROR + "\",\"msg\":\"" + NETWORK_ERROR + "\"}";

    //本线程最近一次 JSON 接口的 code，随结果交给主线程（ActivityHelper）
    static final ThreadLocal<String> LAST_CODE = new ThreadLocal<>();

    private final Context context;
    private final String url;
    /**
     * The storage key is the path alone, without base or query, so requests that differ only in
     * their query share one saved result.
     */
    private final String key;
    private final boolean withToken;
    /**
     * Must be set through setSink before postStream, which calls it for every chunk read.
     */
    private DataListener sink;

    public ApiRequest2(Context context, String method) {
        this(context, LEGACY_BASE, method);
    }

    public ApiRequest2(Context context, String base, String method) {
        this(context, base, method, null, false);
    }

    public ApiRequest2(Context context, String base, String path, boolean withToken) {
        this(context, base, path, null, withToken);
    }

    public ApiRequest2(Context context, String base, String path, String query) {
        // An empty query becomes null so that no trailing '?' is appended.
        this(context, base, path, StringUtils.isEmpty(query) ? null : query, false);
    }

    public ApiRequest2(Context context, String base, String path, String query, boolean withToken) {
        this.context = context.getApplicationContext();
        // Example: base "B/", path "a.do" and query "x=1" give "B/a.do?x=1"; a null query gives
        // "B/a.do".
        this.url = base + path + (query == null ? "" : "?" + query);
        this.key = path;
        this.withToken = withToken;
    }

    //按设置替换请求地址的协议与主机
    public static String resolve(String address) {
        String server = System.getProperty(SERVER_SETTING);
        if (StringUtils.isEmpty(server)) {
            return address;
        }
        int slash = address.indexOf('/', address.indexOf("://") + 3);
        return server + (slash < 0 ? "" : address.substring(slash));
    }

    //XML 接口：解析返回内容（更新 Msg），Code 为 0 时成功
    public boolean callApi(String params) {
        String text = send(params, "application/x-www-form-urlencoded");
        if (text == null) {
            // With no response, nothing is stored and only the parser's message is set.
            XmlResponseParser.setMsg(NETWORK_ERROR);
            return false;
        }
        store(text);
        return "0".equals(new XmlResponseParser(context, key, true).getCode());
    }

    //JSON 接口：code 为 0 时成功
    public boolean postJsonCode(String body) {
        return postJson(body, "text/plain; charset=UTF-8");
    }

    protected boolean postJson(String body, String contentType) {
        String text = send(body, contentType);
        if (text == null) {
            // On network failure the fixed error JSON is stored in place of a reply, so readers
            // see code -1 and the message instead of an older saved result.
            text = NETWORK_ERROR_JSON;
        }
        store(text);
        String code;
        try {
            code = new JSONObject(text).getString("code");
        } catch (JSONException e) {
            // Text that cannot be parsed, or that has no code field (getString throws), counts as
            // -1, which means failure.
            code = "-1";
        }
        // Recorded for this thread only, so the worker that made the call can hand it on. The next
        // postJson on the same thread overwrites it.
        LAST_CODE.set(code);
        return "0".equals(code);
    }

    //跑步接口：收到返回即成功，调用方再判断 code
    public boolean postAndStore(String body) {
        String text = send(body, "application/x-www-form-urlencoded");
        if (text == null) {
            // A failure stores the error JSON so that the caller's later code check sees -1.
            store(NETWORK_ERROR_JSON);
            return false;
        }
        store(text);
        return true;
    }

    //获取页面原文并保存
    public boolean postEncryptedAndStore(String body) {
        String text = send(body, "text/plain; charset=UTF-8");
        // Unlike the other post methods, a network failure here leaves the previously saved
        // content untouched.
        if (text == null) {
            return false;
        }
        store(text);
        return true;
    }

    public void setSink(DataListener sink) {
        this.sink = sink;
    }

    //下载：内容按块交给 sink，完整收到时返回 true
    public boolean postStream(String body) {
        HttpURLConnection connection = null;
        try {
            // A null content type means no Content-Type header is set for the download request.
            connection = open(body, null);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long expected = connection.getContentLengthLong();
            long received = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // The buffer is reused for every chunk, so the sink must consume or copy the
                    // first len bytes before it returns.
                    sink.onDataReceived(buffer, len);
                    received += len;
                }
            }
            // When the server sends no length (-1), any amount received is accepted. Otherwise the
            // count must match exactly: for example, 10000 expected but 8192 read returns false.
            return expected < 0 || received == expected;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void store(String text) {
        new AccountStore(context, key).saveResult(text);
    }

    //返回响应原文；网络失败时返回 null
    private String send(String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = open(body, contentType);
            // Statuses of 400 and above read the error stream, so server error bodies are still
            // returned and stored. getErrorStream can give null, which is handled below like a
            // network failure.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ActivityHelper.copyStream(in, out);
            String text = out.toString("UTF-8");
            Log.debug(key + " -> " + text);
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (withToken) {
            connection.setRequestProperty("token", AppPrefs.getInstance().getToken());
        }
        // An empty body means a plain GET. A body switches the request to POST and is written as
        // UTF-8 before the status is read.
        if (!StringUtils.isEmpty(body)) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }
}
