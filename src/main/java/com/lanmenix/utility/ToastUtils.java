/*
 * Shows toasts with the application context from AppUtil; show passes the toast's creation to
 * AppUtil.postToMain, and showShort fixes the short duration.
 */
package com.lanmenix.utility;

import android.widget.Toast;

/**
 * 使用应用上下文弹出吐司，可在任意线程调用。
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void show(String message, int duration) {
        AppUtil.postToMain(() -> Toast.makeText(AppUtil.getContext(), message, duration).show());
    }
}
