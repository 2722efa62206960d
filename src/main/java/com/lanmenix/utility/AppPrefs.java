/*
 * Keeps the app's persistent settings as typed key-value pairs through the inherited getString,
 * getBoolean, getInt and put methods: device UDID, card binding, main-screen update popup state,
 * notification and push switches, the chosen push platform, privacy consent and the token. Each
 * getter shares one key literal with its setter, and the getter supplies the default returned when
 * nothing has been stored. Most callers reach it through the lazily created shared instance.
 */
package com.lanmenix.utility;

import android.content.Context;

public class AppPrefs extends PreferenceStore {

    /*单例*/
    private volatile static AppPrefs instance;

    /**
     * Public, so callers can still create separate instances besides the shared one.
     */
    public AppPrefs(Context context) {
        super(context);
    }

    public static AppPrefs getInstance() {
        // Double-checked locking. The outer test avoids locking after the first call, and the
        // inner test stops two threads that both saw null from each creating an instance. The
        // context comes from AppUtil.getContext().
        if (instance == null) {

            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs(AppUtil.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * 获取设备UDID
     *
     * @return 当前设备UDID
     */
    public String getDeviceUdid() {
        return getString("device_udid", null);
    }

    /**
     * 当前是否绑卡
     *
     * @return 当前是否绑卡
     */
    public boolean isBind() {
        return getBoolean("is_bind", false);
    }

    /**
     * 获取主界面最新的更新ID
     *
     * @return 主界面最新的更新ID 默认空
     */
    public String getMainNewUpdateId() {
        return getString("main_new_update_id", null);
    }

    /**
     * 获取主界面新的更新信息显示时间
     *
     * @return 最新的更新信息显示时间
     */
    public String getMainPopupShowTime() {
        return getString("main_popup_show_time", null);
    }

    /**
     * 获取 是否显示系统通知
     *
     * @return true 显示 false 不显示
     */
    public boolean isNotificationCanShow() {
        return getBoolean("notification_can_show", true);
    }

    /**
     * 获取 隐私政策是否已读
     *
     * @return true 已读, false 未读
     */
    public Boolean getPrivacyRead() {
        return getBoolean("privacy_read", false);
    }

    public boolean isPushOpen() {
        return getBoolean("push_open", true);
    }

    public int getPushPlatform() {
        return getInt("key_select_push_platform", 0);
    }

    public String getToken() {
        // A missing token reads back as an empty string, while the UDID and update fields default
        // to null.
        return getString("token", "");
    }

    /**
     * 保存设备UDID
     *
     * @param deviceUdid 设备UDID
     */
    public void setDeviceUdid(String deviceUdid) {
        putString("device_udid", deviceUdid);
    }

    /**
     * 保存当前是否绑卡
     *
     * @param isBind 是否绑卡
     */
    public void setBind(boolean isBind) {
        putBoolean("is_bind", isBind);
    }

    /**
     * 保存主界面最新的更新ID
     *
     * @param mainNewUpdateId 主界面最新的更新ID
     */
    public void setMainNewUpdateId(String mainNewUpdateId) {
        putString("main_new_update_id", mainNewUpdateId);
    }

    /**
     * 保存主界面新的更新信息显示时间
     *
     * @param mainPopupShowTime 最新的更新信息显示时间
     */
    public void setMainPopupShowTime(String mainPopupShowTime) {
        putString("main_popup_show_time", mainPopupShowTime);
    }

    public void setNotificationCanShow(boolean show) {
        putBoolean("notification_can_show", show);
    }

    public void setPrivacyRead(boolean read) {
        putBoolean("privacy_read", read);
    }

    public void setPushOpen(boolean open) {
        putBoolean("push_open", open);
    }

    public void setPushPlatform(int platform) {
        putInt("key_select_push_platform", platform);
    }

    public void setToken(String token) {
        putString("token", token);
    }

}
