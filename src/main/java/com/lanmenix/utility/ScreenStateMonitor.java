/*
 * Relays screen-on, screen-off and unlock broadcasts to a single listener. register stores the
 * listener and registers a new receiver on the given context; unregister removes that receiver, so
 * call it only after register. The receiver is an inner class that reads the listener from its
 * outer object on each broadcast.
 */
package com.lanmenix.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.log.Log;

public class ScreenStateMonitor {


    private Context context;
    private ScreenReceiver receiver;
    private ScreenStateListener listener;

    public ScreenStateMonitor(Context context) {
        this.context = context;
    }

    public void register(ScreenStateListener listener) {
        this.listener = listener;
        // Each call makes a new receiver and replaces the field, so unregister removes only the
        // most recent one.
        receiver = new ScreenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, intentFilter);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface ScreenStateListener {
        void onScreenOn();
        void onScreenOff();
        void onUserPresent();
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.debug("ScreenLockReceiver-->监听到系统广播：" + action);
            // A broadcast is logged even when no listener is set, and is then dropped.
            if (listener == null) {
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {  //开屏
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { //锁屏
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { //解锁
                listener.onUserPresent();
            }
        }
    }
}
