/*
 * Singleton that classifies the ROM by searching the lowercased manufacturer and brand for maker
 * names. The first matching group wins, and anything unmatched is "other". getRomName returns
 * exactly what getRomType does.
 */
package com.lanmenix.utility;

import android.os.Build;

/**
 * 按厂商判断系统类型："emui"（华为/荣耀）、"miui"（小米/红米）或 "other"。
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getRomType() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
        if (maker.contains("huawei") || maker.contains("honor")) {
            return "emui";
        }
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            return "miui";
        }
        return "other";
    }

    public String getRomName() {
        return getRomType();
    }
}
