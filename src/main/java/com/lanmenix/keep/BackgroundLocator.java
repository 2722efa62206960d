/*
 * Keeps one shared AMap location client for the app process, counted by start and stop calls. The
 * first start creates and starts the client, later starts only raise the count, and the client is
 * destroyed when the count falls back to zero. Each good fix is broadcast inside the app package,
 * with the coordinates as double extras.
 */
package com.lanmenix.keep;

import android.content.Context;
import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import app.log.Log;

/**
 * 进程内唯一的后台定位：start/stop 按次数计，全部 stop 后才停止定位。
 * 每个有效位置以广播 "location_in_background"（double 附加值 Latitude、Longitude）发给本应用。
 */
public class BackgroundLocator implements AMapLocationListener {
    public static final String ACTION_LOCATION = "location_in_background";

    private static BackgroundLocator instance;
    private final Context context;
    private AMapLocationClient client;
    /**
     * Number of start calls not yet matched by stop; stop never takes it below zero.
     */
    private int users;

    private BackgroundLocator(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized BackgroundLocator getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundLocator(context);
        }
        return instance;
    }

    public static BackgroundLocator create(Context context) {
        return getInstance(context);
    }

    public synchronized void start() {
        users++;
        if (client != null) {
            return;
        }
        // Privacy display and consent are reported to the SDK before the client is created.
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        try {
            client = new AMapLocationClient(context);
        } catch (Exception e) {
            Log.debug("后台定位启动失败：" + e);
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Requests a fix every 2000 ms in high-accuracy mode, with no address lookup and no cached
        // positions.
        option.setInterval(2000);
        option.setNeedAddress(false);
        option.setLocationCacheEnable(false);
        client.setLocationOption(option);
        client.setLocationListener(this);
        client.startLocation();
    }

    public synchronized void stop() {
        if (users > 0) {
            users--;
        }
        if (users == 0 && client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Failed fixes, those with a nonzero error code, are dropped rather than broadcast.
        if (location == null || location.getErrorCode() != 0) {
            return;
        }
        Intent intent = new Intent(ACTION_LOCATION);
        intent.putExtra("Latitude", location.getLatitude());
        intent.putExtra("Longitude", location.getLongitude());
        // Limiting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
