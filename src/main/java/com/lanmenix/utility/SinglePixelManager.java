/*
 * Starts and finishes SinglePixelActivity from anywhere through one lazily built instance.
 * setActivity records the running activity, and finish closes it only if that activity is still
 * reachable.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import app.log.Log;

public class SinglePixelManager {

    private Context context;
    private static SinglePixelManager singlePixelManager;
    private WeakReference<Activity> activityRef;

    private SinglePixelManager(Context context){
        this.context = context;
    }

    /**
     * The first context passed is kept for good; contexts passed on later calls are ignored.
     */
    public static SinglePixelManager getInstance(Context context){
        if (singlePixelManager == null){
            singlePixelManager = new SinglePixelManager(context);
        }
        return singlePixelManager;
    }

    public void finish(){
        Log.debug("准备结束SinglePixelActivity...");
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public void setActivity(Activity activity) {
        // A weak reference, so this long-lived singleton does not keep a finished activity in
        // memory.
        activityRef = new WeakReference<>(activity);
    }

    public void start(){
        Log.debug("准备启动SinglePixelActivity...");
        Intent intent = new Intent(context, SinglePixelActivity.class);
        // NEW_TASK is required when the stored context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
