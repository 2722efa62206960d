/*
 * Handles XPush callbacks and routes a tapped notification into the app. onNotificationClick
 * copies the message's "type" and "target" values into an Intent and then checks the running
 * tasks. If the Main activity is found there, it starts Main directly; otherwise it starts the
 * package's launcher activity so the app boots normally. The static helpers build such intents and
 * start them from the application context after confirming that they resolve.
 */
package com.lanmenix.easytong;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import app.log.Log;
import com.lanmenix.utility.AppUtil;
import com.xuexiang.xpush.core.receiver.impl.XPushReceiver;

public class CustomPushReceiver extends XPushReceiver {

    /**
     * A null activity or action leaves that part unset. The flag adds FLAG_ACTIVITY_NEW_TASK,
     * which Android requires when an activity is started from a non-activity context.
     */
    public static Intent getIntent(Context context, Class<?> activity, String action, boolean flag) {
        Intent intent = new Intent();
        if (activity != null) {
            intent.setClass(context, activity);
        }
        if (action != null) {
            intent.setAction(action);
        }
        if (flag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Matches when the name is either the top or the base activity of any of up to 100 running
     * tasks.
     */
    private boolean isMainActivityAlive(Context context, String activityName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity.getShortClassName().equals(activityName) || task.baseActivity.getShortClassName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only if the intent resolves to a default-category activity and starting it
     * throws nothing. Otherwise it logs and returns false, which also covers a null intent.
     */
    public static boolean startActivity(Intent intent) {
        if (intent != null) {
            if (AppUtil.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                try {
                    AppUtil.getContext().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Log.debug(e.toString());
                } catch (Exception e) {
                    Log.debug(e.toString());
                }
            } else {
                Log.debug("[resolveActivity failed]: "
                        + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())
                        + " do not register in manifest");
            }
        }
        return false;
    }

    @Override
    public void onCommandResult(Context context, com.xuexiang.xpush.entity.XPushCommand commandResult) {
        super.onCommandResult(context, commandResult);
    }

    @Override
    public void onMessageReceived(Context context, com.xuexiang.xpush.entity.XPushMsg message) {
        super.onMessageReceived(context, message);
    }

    @Override
    public void onNotificationClick(Context context, com.xuexiang.xpush.entity.XPushMsg message) {
        super.onNotificationClick(context, message);
        if (isMainActivityAlive(context, "com.lanmenix.easytong.Main")) {
            Intent intent = CustomPushReceiver.getIntent(context, Main.class, null, true);
            intent.putExtra("type", message.getKeyValue().get("type"));
            intent.putExtra("target", message.getKeyValue().get("target"));
            startActivity(intent);
        } else {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.lanmenix.nongzhi");
            // NEW_TASK is required for the receiver's context; RESET_TASK_IF_NEEDED lets Android
            // reset an existing app task when it is brought forward, as a launcher tap does.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("type", message.getKeyValue().get("type"));
            intent.putExtra("target", message.getKeyValue().get("target"));
            context.startActivity(intent);
        }
    }

}
