// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.entity;

import java.util.Map;

/** 推送消息：getContent() 正文，getKeyValue() 附带的键值对 */
public class XPushMsg {
    private final String content;
    private final Map<String, String> keyValue;

    public XPushMsg(String content, Map<String, String> keyValue) {
        this.content = content;
        this.keyValue = keyValue;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getKeyValue() {
        return keyValue;
    }

    @Override
    public String toString() {
        return "XPushMsg{content=" + content + ", keyValue=" + keyValue + "}";
    }
}
