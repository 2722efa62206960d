/*
 * Small static helpers for keeping the app alive: the device brand from Build.BRAND, and an intent
 * for the stop action that is limited to this app's package, so only its own receivers get it.
 */
package com.lanmenix.keep;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanmenix.utility.AppUtil;

/**
 * 保活相关的设备信息与停止广播。
 */
public final class DeviceInfo {
    /** 保活服务（定位、前台、播放）收到后自行停止 */
    public static final String ACTION_STOP = "com.lanmenix.keep.STOP";

    private DeviceInfo() {
    }

    public static String getDeviceBrand(Context context) {
        return Build.BRAND;
    }

    public static Intent createStopIntent() {
        Intent intent = new Intent(ACTION_STOP);
        intent.setPackage(AppUtil.getContext().getPackageName());
        return intent;
    }
}
