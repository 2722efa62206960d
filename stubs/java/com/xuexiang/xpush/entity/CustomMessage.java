// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.entity;

/** 透传消息：getMsg() 为消息正文（JSON） */
public class CustomMessage {
    private final String msg;

    public CustomMessage(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "CustomMessage{" + msg + "}";
    }
}
