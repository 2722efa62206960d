/*
 * Base for the app's activities. It sets up the status bar and grayscale on create, asks
 * BackgroundWarningManager to schedule a warning when paused, and cancels the last one on resume
 * and on destroy.
 */
package com.lanmenix.easytong;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lanmenix.utility.GrayscaleHelper;
import com.lanmenix.utility.StatusBarUtils;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, while the grayscale step needs the created activity and runs
        // after it.
        StatusBarUtils.applyDarkStatusBar(this);
        super.onCreate(savedInstanceState);
        GrayscaleHelper.applyGrayscale(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundWarningManager.getInstance().scheduleWarning(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundWarningManager.getInstance().cancelLastWarning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackgroundWarningManager.getInstance().cancelLastWarning();
    }
}
