/*
 * Each test gets its own ReplacementServer before it runs. After it runs, the server is stopped
 * and reset clears the static state bound to the old application. settle, login and dialogWith are
 * shared by every test class that extends this one.
 */
package com.lanmenix.utility;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.nongzhi.R;
import com.lanmenix.stub.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application: drop the app's singletons bound to the last one.
 * A test class that extends this one runs each test against its own replacement server.
 */
public abstract class TestState {
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // reset runs after the server stops, so the next test's singletons are built afresh
        // against its new application.
        reset();
    }

    /** Lets the app's worker threads answer and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        // Fifteen rounds of 100 ms give the worker threads about 1.5 seconds. Each round runs
        // whatever they have posted by then.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs in through the login screen, as a user does. */
    public static void login(String name, String password) throws InterruptedException {
        AccountLogin login = Robolectric.buildActivity(AccountLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.account_login_usr_name)).setText(name);
        ((EditText) login.findViewById(R.id.account_login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.account_login_cb_privacy)).setChecked(true);
        login.findViewById(R.id.account_login_bt).performClick();
        settle();
    }

    /** The newest shown dialog that holds a view with this id. */
    public static Dialog dialogWith(int viewId) {
        // Walks from the newest dialog to the oldest and skips dismissed ones. It returns null
        // when no showing dialog holds the view.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    public static void reset() throws Exception {
        ScheduleDao.getInstance().closeDatabase();
        // Nulling the static instance makes the next getInstance build prefs for the new
        // application.
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ResultNotifier.getInstance().deleteObservers();
        Field locator = com.lanmenix.keep.BackgroundLocator.class.getDeclaredField("instance");
        locator.setAccessible(true);
        locator.set(null, null);
        // The observer list lives on the instance from get(), so it is cleared rather than
        // replaced.
        Field pushObservers = com.xuexiang.xpush.core.XPushManager.class.getDeclaredField("observers");
        pushObservers.setAccessible(true);
        ((java.util.List<?>) pushObservers.get(com.xuexiang.xpush.core.XPushManager.get())).clear();
        // FileProvider keeps each authority's roots, which name the last test's folders
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache makes the next lookup build its roots again for the current
        // application.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
