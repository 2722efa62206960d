/*
 * Started service that, on its first start command, registers for the app's stop broadcast and
 * takes one reference on BackgroundLocator; onDestroy releases both, whether the stop came from
 * that broadcast or from elsewhere.
 */
package com.lanmenix.keep;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * 跑步时的定位服务：运行期间通过 BackgroundLocator 广播位置，收到停止广播后结束。
 */
public class LocationService extends Service {
    private boolean started;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands must not register the receiver twice or take a second locator
        // reference, since onDestroy releases only one of each.
        if (!started) {
            started = true;
            ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(DeviceInfo.ACTION_STOP),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            BackgroundLocator.getInstance(this).start();
        }
        // START_STICKY asks the system to recreate the service if the process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (started) {
            unregisterReceiver(stopReceiver);
            BackgroundLocator.getInstance(this).stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
