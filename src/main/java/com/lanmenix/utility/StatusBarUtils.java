/*
 * Switches the status bar's icon colour between light and dark and makes the bar transparent
 * across device families. applyLightStatusBar and applyDarkStatusBar try the MIUI route first,
 * then Flyme, and fall back to standard system UI flags on Android 6.0+, returning a code that
 * says which route took effect. The vendor routes reflect on fields and methods that exist only on
 * those systems, so any reflection failure is read as "not this system".
 */
package com.lanmenix.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     *
     * @param window    需要设置的窗口
     * @param dark      是否把状态栏文字及图标颜色设置为深色
     * @return  boolean 成功执行返回true
     */
    public static boolean setMeizuStatusBarDark(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Reads the Flyme-only bit constant (static, hence getInt(null)) and the
                // per-window meizuFlags field. Where these fields don't exist, getDeclaredField
                // throws and the method returns false. For example, with a bit of 1 and flags of
                // 4, dark gives 5 and not-dark gives 4 again.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // setAttributes is what pushes the changed params to the window.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                // 非Flyme系统
            }
        }
        return result;
    }

    /**
     * 设置MIUI状态栏文字及图标颜色
     *
     * @param activity 需要设置的activity
     * @param dark       是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     *
     */
    public static boolean setMiuiStatusBarDark(Activity activity, boolean dark) {
        boolean result = false;
        if (activity.getWindow() != null) {
            Class<? extends Window> clazz = activity.getWindow().getClass();
            try {
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                // setExtraFlags(value, mask) changes only the masked bits. Dark passes the flag as
                // both value and mask to set it; light passes 0 with the flag as mask to clear it.
                // Any failure here returns false before the standard flags are touched.
                int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(activity.getWindow(), darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(activity.getWindow(), 0, darkModeFlag);
                }
            } catch (Exception e) {
                // 非MIUI系统
                return false;
            }

            // Success is decided by the MIUI call alone. The 6.0+ flags below are extra, so their
            // failure still leaves true.
            result=true;
            try {
                // 6.0以上同时设置系统的状态栏图标颜色
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if (dark) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            } catch (Exception e) {
                // MIUI标志已设置成功，忽略此处异常
            }
        }
        return result;
    }

    /**
     * 设置状态栏文字及图标为浅色，并使状态栏透明
     *
     * @param activity 需要设置的activity
     * @return 4.4以下返回0，MIUI返回1，Flyme返回2，6.0以上的其他系统返回3，否则返回0
     */
    public static int applyLightStatusBar(Activity activity) {
        int result=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (activity == null) {
                return result;
            }
            // MIUI is tried first and Flyme only if MIUI fails. setMiuiStatusBarDark already fails
            // on non-MIUI systems, so each device ends on exactly one route.
            if(setMiuiStatusBarDark(activity,false)){
                result=1;
            }else if(setMeizuStatusBarDark(activity.getWindow(),false)){
                result=2;
            }else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // setSystemUiVisibility replaces the whole flag set, so the call two lines
                    // down leaves LAYOUT_STABLE | LAYOUT_FULLSCREEN without LIGHT_STATUS_BAR,
                    // keeping the icons light. The translucent flag is cleared and bar-background
                    // drawing is enabled because setStatusBarColor only applies with
                    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
                    result=3;
                }
            }
        }
        return result;
    }

    /**
     * 设置状态栏文字及图标为深色，并使状态栏透明
     *
     * @param activity 需要设置的activity
     * @return 4.4以下返回0，MIUI返回1，Flyme返回2，6.0以上的其他系统返回3，否则返回0
     */
    public static int applyDarkStatusBar(Activity activity) {
        int result=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(setMiuiStatusBarDark(activity,true)){
                result=1;
            }else if(setMeizuStatusBarDark(activity.getWindow(),true)){
                result=2;
            }else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // Same sequence as the light variant but with LIGHT_STATUS_BAR set, which
                    // requests dark icons. On other systems between 4.4 and 6.0, nothing changes
                    // and 0 is returned.
                    activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
                    result=3;
                }
            }
        }
        return result;
    }

    /**
     * 设置状态栏全透明
     * @param activity 需要设置的activity
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatusBar(Activity activity) {
        // From 5.0 on, the bar becomes fully transparent with content laid out beneath it. On 4.4
        // only the translucent flag is available, which gives a semi-transparent bar. Below 4.4
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21表示5.0
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19表示4.4
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

}
