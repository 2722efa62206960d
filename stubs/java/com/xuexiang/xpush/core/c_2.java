// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core;

import android.os.Handler;
import android.os.Looper;

import com.xuexiang.xpush.b.a_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 推送管理：保存观察者，在主线程把消息和命令结果分发给它们 */
public class c_2 {
    private static final c_2 instance = new c_2();

    private final List<com.xuexiang.xpush.core.e.e.c_2> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static c_2 j() {
        return instance;
    }

    public void b(com.xuexiang.xpush.core.e.e.c_2 observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void g(com.xuexiang.xpush.core.e.e.c_2 observer) {
        observers.remove(observer);
    }

    public void a(final a_2 message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (com.xuexiang.xpush.core.e.e.c_2 o : observers) o.d(message);
            }
        });
    }

    public void a(final com.xuexiang.xpush.b.c_2 command) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (com.xuexiang.xpush.core.e.e.c_2 o : observers) o.a(command);
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }
}
