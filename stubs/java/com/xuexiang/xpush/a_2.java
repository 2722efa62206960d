// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush;

/** XPush 的另一个名字：o 解绑别名，a 绑定别名，e 取令牌 */
public class a_2 {
    public static void o(String alias) {
        XPush.o(alias);
    }

    public static void a(String alias) {
        XPush.a(alias);
    }

    public static String e() {
        return XPush.e();
    }
}
