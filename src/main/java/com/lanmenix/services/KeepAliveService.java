/*
 * Foreground service that keeps the process alive during a run. onCreate registers for the app's
 * stop broadcast. Each start command posts an ongoing, low-importance notification and enters the
 * foreground as a location service. onDestroy unregisters the receiver and removes the
 * notification.
 */
package com.lanmenix.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmenix.keep.DeviceInfo;
import com.lanmenix.nongzhi.R;

import app.log.Log;

/**
 * 跑步时的前台服务（定位类型），保持进程在后台继续定位；收到停止广播后结束。
 */
public class KeepAliveService extends Service {
    private static final String CHANNEL_ID = "keep_alive";
    /**
     * Reusing one id means each start command replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1001;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate rather than onStartCommand, so repeated starts register only once
        // and onDestroy can always unregister.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(DeviceInfo.ACTION_STOP),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from API 26; creating the channel again on later starts with
        // the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "跑步记录",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在记录跑步轨迹")
                .setOngoing(true)
                .build();
        try {
            // The form that takes a foreground service type exists from API 29; older versions use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (SecurityException e) {
            // API 34 起未获定位权限时不能作为定位类前台服务运行
            Log.debug("前台服务启动失败：" + e);
            stopSelf();
            // Returned as not sticky after a failure, so the system does not restart a service
            // that cannot enter the foreground.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopReceiver);
        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
