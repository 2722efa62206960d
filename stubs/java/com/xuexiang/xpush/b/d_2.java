// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.b;

import java.util.Map;

/** 推送消息：a() 正文，b() 附带的键值对 */
public class d_2 {
    private final String content;
    private final Map<String, String> keyValue;

    public d_2(String content, Map<String, String> keyValue) {
        this.content = content;
        this.keyValue = keyValue;
    }

    public String a() {
        return content;
    }

    public Map<String, String> b() {
        return keyValue;
    }

    @Override
    public String toString() {
        return "XPushMsg{content=" + content + ", keyValue=" + keyValue + "}";
    }
}
