/*
 * Read-only static lookups of device facts for reporting. They draw mostly on Build, the system
 * display metrics, and system services reached through AppUtil.getContext(). Only getUdid writes
 * state: it stores a random UUID in AppPrefs on first use, and synchronization keeps two
 * concurrent first calls from saving different IDs.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备信息：型号、系统版本、网络、屏幕尺寸、运营商及设备 UDID。
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 当前网络的 IPv4 地址（调用方作为 ipAddress 上报），无网络时返回 ""
     */
    public static String getIpAddress(Activity activity) {
        try {
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in enumeration order. When several networks are up, that order decides which address
            // is reported, and IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any error, including a null interface list passed to Collections.list, ends in the
            // empty-string result.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 网络类型："wifi"、"mobile"、"ethernet"、"other" 或 "none"
     */
    public static String getNetworkTypeName() {
        ConnectivityManager cm = (ConnectivityManager) AppUtil.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Decides "none" on whether the network is connected, not only on whether one is present.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenWidth() {
        // System resources report the display metrics without needing an activity or window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static String getOperatorName() {
        TelephonyManager tm = (TelephonyManager) AppUtil.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service yields "".
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * 首次调用时生成并保存在 AppPrefs（device_udid）中，之后不变
     */
    public static synchronized String getUdid(Activity activity) {
        AppPrefs prefs = AppPrefs.getInstance();
        String udid = prefs.getDeviceUdid();
        // An empty stored value counts as unset, so a blank ID is replaced and saved.
        if (StringUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            prefs.setDeviceUdid(udid);
        }
        return udid;
    }
}
