// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core;

import android.os.Handler;
import android.os.Looper;

import com.xuexiang.xpush.core.queue.impl.IMessageObserver;
import com.xuexiang.xpush.entity.CustomMessage;
import com.xuexiang.xpush.entity.XPushCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 推送管理：保存观察者，在主线程把消息和命令结果分发给它们 */
public class XPushManager {
    private static final XPushManager instance = new XPushManager();

    private final List<IMessageObserver> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static XPushManager get() {
        return instance;
    }

    public void register(IMessageObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void unregister(IMessageObserver observer) {
        observers.remove(observer);
    }

    public void notifyCustomMessage(final CustomMessage message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (IMessageObserver o : observers) o.onMessageReceived(message);
            }
        });
    }

    public void notifyCommandResult(final XPushCommand command) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (IMessageObserver o : observers) o.onCommandResult(command);
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }
}
