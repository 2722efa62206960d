package com.lanmenix.utility;

import java.lang.reflect.Field;

/** Robolectric gives each test a new application: drop the app's singletons bound to the last one. */
public final class TestState {
    private TestState() {
    }

    public static void reset() throws Exception {
        ScheduleDao.getInstance().closeDatabase();
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ResultNotifier.getInstance().deleteObservers();
    }
}
