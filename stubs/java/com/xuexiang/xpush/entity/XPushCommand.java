// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.entity;

/** 命令结果：注册、绑定/解绑别名 */
public class XPushCommand {
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_BIND_ALIAS = 2;
    public static final int TYPE_UNBIND_ALIAS = 3;
    public static final int RESULT_OK = 0;

    public final int type;
    public final int resultCode;
    public final String content;

    public XPushCommand(int type, int resultCode, String content) {
        this.type = type;
        this.resultCode = resultCode;
        this.content = content;
    }

    @Override
    public String toString() {
        return "XPushCommand{type=" + type + ", resultCode=" + resultCode + ", content=" + content + "}";
    }
}
