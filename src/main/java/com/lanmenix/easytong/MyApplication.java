/*
 * Sets up app-wide utilities when a process starts, and starts the XPush push library only in the
 * main process or its ":channel" process. On Android O and above, a dispatcher bound to
 * CustomPushReceiver is set before XPush.register.
 */
package com.lanmenix.easytong;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.lanmenix.utility.AppUtil;
import com.lanmenix.utility.PushInitializer;
import com.xuexiang.xpush.XPush;
import com.xuexiang.xpush.core.dispatcher.impl.Android26PushDispatcherImpl;

public class MyApplication extends Application {

    private void initXPush() {
        XPush.debug(false);
        PushInitializer.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            XPush.setIPushDispatcher(new Android26PushDispatcherImpl(CustomPushReceiver.class));
        }

        XPush.register();
    }

    /**
     * 判断当前进程是否为主进程或 :channel 进程
     * @return
     */
    private boolean isMainProcess() {
        // getCurrentProcessName may return null; equals on null gives false, so push is not
        // started then.
        String processName = getCurrentProcessName();
        return "com.lanmenix.nongzhi".equals(processName) ||
                ("com.lanmenix.nongzhi" + ":channel").equals(processName);
    }

    /**
     * 获取进程号对应的进程名
     *
     * @return 进程名
     */
    public String getCurrentProcessName() {
        // Matches this process's pid against the running processes ActivityManager lists, and
        // returns null when none matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.init(this);
        // Runs in every process, before the process check.
        AppUtil.logAppPackage(false);
        // 仅在主进程或 :channel 进程中初始化推送
        if (isMainProcess()) {
            initXPush();
        }
    }
}
