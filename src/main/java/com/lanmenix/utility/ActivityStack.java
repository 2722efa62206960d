/*
 * Tracks live activities by being registered as ActivityLifecycleCallbacks: onActivityCreated adds
 * an activity and onActivityDestroyed removes it. The finish methods close the tracked screens.
 * The most recently constructed instance is the one getInstance returns, and it is null until one
 * is built. All access to the list is synchronized on the instance.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录存活的 Activity。由 AppUtil 创建并注册，构造时记为全局实例。
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {
    private static ActivityStack instance;
    private final List<Activity> activities = new ArrayList<>();

    public ActivityStack() {
        instance = this;
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void finishActivity(Activity activity) {
        activities.remove(activity);
        // Skips finish when the activity is already finishing, so a repeated call only drops it
        // from the list.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public synchronized void finishAllActivities() {
        // Iterates over a copy so that changes to the list cannot disturb the loop. The clear
        // afterwards empties the list at once, before any destroy callbacks arrive.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
