// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core.e.e;

import com.xuexiang.xpush.b.a_2;
import com.xuexiang.xpush.b.b_2;

/** 应用内推送观察者 */
public interface c_2 {
    void a(com.xuexiang.xpush.b.c_2 command);

    void b(b_2 notification);

    void c(int status);

    void d(a_2 message);
}
