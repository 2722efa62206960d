package com.lanmenix.utility;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.log.Log;

/**
 * Process-wide helper; init must run in the Application before getContext is used.
 */
public final class AppUtil{
    private static volatile AppUtil instance = null;
    private static Context appContext;
    /**
     * Bound to the main looper at class load, so posted runnables run on the UI thread whichever
     * thread posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActivityStack activityStack = new ActivityStack();

    private AppUtil() {

    }

    public static void log(String packageName) {
        Log.configure(packageName);
    }

    /**
     * logAppPackage() - Configure logging output.
     *
     * @param logging - Will logs be printed?
     *                If true will be set to "com.lanmenix.easytong".
     */
    public static void logAppPackage(boolean logging) {
        log(logging ? "com.lanmenix.easytong" : "");
    }

    /**
     * getInstance() - Get an instance of AppUtil.
     *
     * @return an instance of AppUtil
     */
    public static AppUtil getInstance() {
        if (instance == null) {
            synchronized (AppUtil.class) {
                // Checked again inside the lock so two threads racing past the first check create
                // only one instance.
                if (instance == null)
                    instance = new AppUtil();
            }
        }
        return instance;
    }

    /**
     * getContext() - Get the context of application.
     *
     * @return context
     * @see #init(Application)
     */
    public static Context getContext() {
        checkInit();
        return appContext;
    }

    /**
     * getMainHandler() - Get main handler of Android.
     *
     * @return main handler
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * init() - Get the context of application
     * and register the context of activity life-cycle.
     *
     * @param application - used to get context of application
     * @see #getContext()
     */
    public static void init(Application application) {
        // Keeps the application context rather than an activity's, so the static field does not
        // hold an activity alive.
        appContext = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(AppUtil.getInstance().getActivityStack());
    }

    /**
     * postToMain() - Post a runnable into main handler's queue.
     *
     * @param runnable - runnable to be handled
     */
    public static boolean postToMain(Runnable runnable) {
        // Returns Handler.post's result: false when the runnable was not queued.
        return getMainHandler().post(runnable);
    }

    /**
     * checkInit() - If init() is not called, throw the exception.
     */
    private static void checkInit() {
        if (appContext == null)
            throw new ExceptionInInitializerError("请先在全局Application中调用 XUtil.init() 初始化！");
    }

    /**
     * exitApp() - Exit the current application and clean all activities.
     */
    public void exitApp() {
        // Finishes the tracked activities first; System.exit(0) then ends the process, so nothing
        // after this call runs.
        if (activityStack != null)
            this.activityStack.finishAllActivities();
        System.exit(0);
    }

    /**
     * getActivityStack() - Get the ActivityStack object.
     *
     * @return object of ActivityStack
     */
    public ActivityStack getActivityStack() {
        return this.activityStack;
    }
}
