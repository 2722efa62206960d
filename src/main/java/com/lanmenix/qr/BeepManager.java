/*
 * Gives scan feedback by vibration only: updatePrefs looks up the vibrator,
 * playBeepSoundAndVibrate buzzes once for 200 ms if a vibrator exists, and close cancels and drops
 * it, so updatePrefs must run again before the next buzz.
 */
package com.lanmenix.qr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 扫码成功时的提示：振动一次（没有提示音文件，不播放声音）。
 */
public class BeepManager {
    private static final long VIBRATE_MS = 200L;
    private final Activity activity;
    private Vibrator vibrator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void updatePrefs() {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // API 26 and later use a one-shot VibrationEffect at default amplitude; older versions use
        // the call that takes only a duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    public synchronized void close() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
