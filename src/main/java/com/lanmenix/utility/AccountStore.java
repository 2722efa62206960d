/*
 * Wraps LocalDataStore and ScheduleDao calls around the application context and a key fixed at
 * construction. The key selects which saved response getSavedResult and saveResult touch.
 * Login-failure counters are keyed by user name and web data by name. ApiRequest2 stores each
 * response through this class under its request path.
 */
package com.lanmenix.utility;

import android.content.Context;

/**
 * 按键保存接口返回的原始内容、登录错误次数及网页数据（数据库表 postResult / accRreference / webData）。
 */
public class AccountStore {
    private final Context context;
    private final String key;

    public AccountStore(Context context, String key) {
        // Holds the application context, so a store kept by a worker thread does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.key = key;
    }

    public AccountStore(Context context) {
        this(context, "");
    }

    public String getSavedResult() {
        return LocalDataStore.getInstance().getPostResult(context, key);
    }

    public void saveResult(String content) {
        LocalDataStore.getInstance().savePostResult(context, key, content);
    }

    public int getWrongTimes(String userName) {
        String times = LocalDataStore.getInstance().getRefValue(context, userName + "_wrong_times");
        // A missing or empty count reads as 0; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        return StringUtils.isEmpty(times) ? 0 : Integer.parseInt(times);
    }

    public long getLastWrongTime(String userName) {
        String time = LocalDataStore.getInstance().getRefValue(context, userName + "_wrong_time");
        return StringUtils.isEmpty(time) ? 0 : Long.parseLong(time);
    }

    /**
     * Writes the count and stamps the current time into the sibling _wrong_time entry, so
     * getLastWrongTime moves even when times is 0.
     */
    public void setWrongTimes(String userName, int times) {
        LocalDataStore.getInstance().saveAccReference(context, userName + "_wrong_times", String.valueOf(times));
        LocalDataStore.getInstance().saveAccReference(context, userName + "_wrong_time",
                String.valueOf(System.currentTimeMillis()));
    }

    //登录名保存在 AutoLogin 首选项中（ActivityHelper.saveCredentials）
    public String getUserName() {
        return context.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE).getString("UserName", "");
    }

    //清空保存的接口返回内容
    public void clear() {
        ScheduleDao.getInstance().clearTable(context, "postResult");
    }

    public String getValue(String name) {
        return LocalDataStore.getInstance().getWebData(context, name);
    }

    public void putValue(String name, String value) {
        LocalDataStore.getInstance().saveWebData(context, name, value);
    }
}
