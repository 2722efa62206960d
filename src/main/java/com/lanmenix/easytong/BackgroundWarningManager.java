/*
 * Keeps a stack of pending background warnings behind one shared Timer. scheduleWarning pushes a
 * task that the Timer thread fires after 500 ms. cancelLastWarning disables and pops only the
 * newest task, so when one activity pauses and the next one resumes, the second cancels the first
 * one's warning. A fired task moves to the UI thread and, if it is still enabled, shows the toast
 * and removes itself from the stack.
 */
package com.lanmenix.easytong;

import android.app.Activity;
import android.widget.Toast;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a warning toast when an activity stays paused for longer than 500 ms
 * without another activity of the app being resumed.
 */
public class BackgroundWarningManager {
        private static BackgroundWarningManager instance;
        private Timer timer ;
        private List<BackgroundWarningTask> warningTasks = new ArrayList<BackgroundWarningTask>();

    private BackgroundWarningManager() {
        timer = new Timer();
    }

    public static BackgroundWarningManager getInstance() {
            if (instance == null) {
                instance = new BackgroundWarningManager();
            }
            return instance;
        }

        public void scheduleWarning(Activity activity) {
            BackgroundWarningTask warningTask = new BackgroundWarningTask(activity);
            warningTasks.add(warningTask);
            timer.schedule(warningTask, 500);
        }

        public void cancelLastWarning() {
            // With nothing pending, such as on a first onResume, this does nothing.
            if (warningTasks.size()>0) {
                // Cancelling sets a flag rather than calling TimerTask.cancel. The flag is read on
                // the UI thread, so a task that has already fired but whose runnable has not yet
                // run still shows nothing.
                warningTasks.get(warningTasks.size() - 1).setEnabled(false);
                warningTasks.remove(warningTasks.size() - 1);
            }
        }

        class BackgroundWarningTask extends TimerTask {
            private Activity activity;
            private boolean enabled = true;

            public BackgroundWarningTask(Activity activity) {
                this.activity = activity;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (enabled) {
                            ToastUtils.show(activity.getResources().getString(R.string.background_warning), Toast.LENGTH_LONG);
                            warningTasks.remove(BackgroundWarningTask.this);
                        }
                    }
                });
            }
        }
    }
