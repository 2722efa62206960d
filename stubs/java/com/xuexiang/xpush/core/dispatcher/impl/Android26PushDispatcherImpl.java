// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core.dispatcher.impl;

import android.content.Context;
import android.content.Intent;

/** Android 8.0 起隐式广播到不了清单里的接收器，改为显式发给指定的接收器类 */
public class Android26PushDispatcherImpl {
    private final Class<?> receiver;

    public Android26PushDispatcherImpl(Class<?> receiver) {
        this.receiver = receiver;
    }

    public void dispatch(Context context, Intent intent) {
        intent.setClass(context, receiver);
        context.sendBroadcast(intent);
    }
}
