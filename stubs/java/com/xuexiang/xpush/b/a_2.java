// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.b;

/** 透传消息：a() 为消息正文（JSON） */
public class a_2 {
    private final String msg;

    public a_2(String msg) {
        this.msg = msg;
    }

    public String a() {
        return msg;
    }

    @Override
    public String toString() {
        return "CustomMessage{" + msg + "}";
    }
}
