/*
 * Base activity that ties BackgroundWarningManager to the lifecycle: pausing schedules a delayed
 * background warning, while resuming or being destroyed cancels the most recently scheduled one.
 */
package com.lanmenix.easytong;

import androidx.fragment.app.FragmentActivity;

public class BackgroundWarningActivity extends FragmentActivity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackgroundWarningManager.getInstance().cancelLastWarning();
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
}
