/*
 * Typed reads and writes against the app's default SharedPreferences. Reads fall back to the given
 * default if the lookup throws, for instance when the key holds a value of another type. Writes
 * commit synchronously and return whether the value reached storage.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    private Context appContext;
    private SharedPreferences prefs;

    public PreferenceStore( Context context) {
        // Keeps the application context, so holding this object does not hold an activity.
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return this.prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return this.prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            return this.prefs.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public boolean putBoolean(String key, boolean value) {
        // commit blocks until the write finishes, so a false return means the value may not be
        // saved.
        return this.prefs.edit().putBoolean(key, value).commit();
    }

    public boolean putInt(String key, int value) {
        return this.prefs.edit().putInt(key, value).commit();
    }

    public boolean putString(String key, String value) {
        return this.prefs.edit().putString(key, value).commit();
    }
}
