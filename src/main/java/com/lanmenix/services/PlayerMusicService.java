/*
 * Keeps the CPU awake for as long as the service lives. onCreate takes a partial wake lock and
 * registers a non-exported receiver for DeviceInfo.ACTION_STOP, whose broadcast calls stopSelf;
 * onDestroy undoes both. Because onStartCommand returns START_STICKY, the system may recreate the
 * service after killing it, and that runs onCreate again and takes the lock again.
 */
package com.lanmenix.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.lanmenix.keep.DeviceInfo;

/**
 * 保活服务：运行期间持有 CPU 唤醒锁（无音频文件可播，不做静音播放）；收到停止广播后结束。
 */
public class PlayerMusicService extends Service {
    private PowerManager.WakeLock wakeLock;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "easytong:PlayerMusicService");
        // The lock is not reference counted, so the single release in onDestroy frees it however
        // many times acquire has run.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(DeviceInfo.ACTION_STOP),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopReceiver);
        wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
