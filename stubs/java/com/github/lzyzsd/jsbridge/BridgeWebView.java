// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), written for this app.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面消息格式：yy://handler/<handlerName>?callbackId=<id>&data=<url 编码的数据>；
 * 回复经 WebViewJavascriptBridge._handleMessageFromNative({"responseId":id,"responseData":data})。
 */
public class BridgeWebView extends WebView {
    public static final String MESSAGE_PREFIX = "yy://handler/";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    /**
     * Neither constructor turns on JavaScript or installs a BridgeWebViewClient, unlike jsbridge's
     * BridgeWebView, which does both when it is built.
     */
    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** 解析页面发来的消息 URL，交给同名处理器 */
    void handleMessage(String url) {
        Uri uri = Uri.parse(url);
        BridgeHandler handler = handlers.get(uri.getLastPathSegment());
        if (handler == null) return;
        final String callbackId = uri.getQueryParameter("callbackId");
        String data = uri.getQueryParameter("data");
        handler.handler(data, new CallBackFunction() {
            @Override
            public void onCallBack(String responseData) {
                if (callbackId == null || callbackId.isEmpty()) return;
                respond(callbackId, responseData);
            }
        });
    }

    private void respond(String callbackId, String responseData) {
        JSONObject json = new JSONObject();
        try {
            json.put("responseId", callbackId);
            json.put("responseData", responseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // javascript: 地址会被 URL 解码，% 须转义
        final String script = "javascript:WebViewJavascriptBridge._handleMessageFromNative("
                + json.toString().replace("%", "\\u0025") + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }
}
