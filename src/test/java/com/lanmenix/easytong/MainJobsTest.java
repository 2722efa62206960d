/*
 * Robolectric tests that drive Main against the replacement server in the inherited server field,
 * each starting logged in. They check the unread dot on the second tab, the update dialog that
 * downloads a package and starts its installer, a forced update whose decline finishes Main, a
 * saved schedule reminder fired by the looper clock, and how a LoginFrom extra picks the tab and
 * back presses close the app.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.stub.ReplacementServer;
import com.lanmenix.utility.ScheduleDao;
import com.lanmenix.utility.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends TestState {
    @Before
    public void setUp() throws Exception {
        TestState.login("20210001", "pass1234");
    }

    @Test
    public void unreadCountsShowTheDotAndANewVersionIsDownloadedAndInstalled() throws Exception {
        // External storage is reported as mounted before Main starts, because the downloaded
        // package is later looked up in the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        TestState.settle();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(1).findViewById(R.id.tab_item_dot1).getVisibility());

        Dialog update = TestState.dialogWith(R.id.update_alert_dialog_version);
        // Everything except digits and dots is stripped, so only the offered version number is
        // compared, whatever label surrounds it in the dialog.
        assertEquals("6.5.23.0601", ((TextView) update.findViewById(R.id.update_alert_dialog_version)).getText().toString().replaceAll("[^0-9.]", ""));
        // getNextStartedActivity removes each queued intent, so this empty loop drains the queue
        // and the next intent read is the one caused by the confirm click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the login screen's start of Main
        }
        update.findViewById(R.id.update_alert_dialog_confirm_bt).performClick();
        // peekNextStartedActivity leaves the intent queued; up to 20 settle rounds give the
        // download time to finish before the install intent is taken.
        for (int i = 0; i < 20 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            TestState.settle();
        }
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(65536, new File(main.getExternalCacheDir(), "lzu.apk").length());

        // the server forgets the session: the counts answer "10004" and the dot stays
        server.stop();
        server = ReplacementServer.start();
        // Pausing and resuming makes Main ask for the counts again, now from a restarted server
        // that no longer knows the session.
        controller.pause().resume();
        TestState.settle();
        assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(1).findViewById(R.id.tab_item_dot1).getVisibility());
    }

    @Test
    public void aForcedUpdateIsOfferedByEachPartOfTheVersionAndDecliningItClosesTheApp() throws Exception {
        // Raising the second version entry to 6.6.0.0101, above the 6.5.22.0505 that About
        // reports, is what makes the offered update a forced one.
        server.state.getJSONArray("versions").getJSONObject(1).put("versionCode", "6.6.0.0101");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestState.settle();
        TestState.dialogWith(R.id.update_alert_dialog_version).findViewById(R.id.update_alert_dialog_close_bt).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedScheduleRemindsAtItsTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String remind = format.format(new Date(System.currentTimeMillis() + 5000));
        // The activity is only built, not created, so it serves purely as a context for writing
        // the schedule row before any Main runs.
        ScheduleDao.getInstance().replaceValues(Robolectric.buildActivity(Main.class).get(), "scheduleInfo",
                new String[]{"ScheduleId", "Title", "StartTime", "EndTime", "RemindTime", "Location"},
                new String[]{"s9", "班会", remind, remind, remind, "教一101"});
        // A first Main is created and destroyed before a second one starts; the count of exactly
        // one reminder dialog below shows the destroyed instance does not also remind.
        Robolectric.buildActivity(Main.class).setup().destroy();
        Robolectric.buildActivity(Main.class).setup();
        // Advancing the main looper clock by eight seconds passes the five-second remind time
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.schedule_remind_tv_title) != null).count());
        Dialog reminder = TestState.dialogWith(R.id.schedule_remind_tv_title);
        assertEquals("班会", ((TextView) reminder.findViewById(R.id.schedule_remind_tv_title)).getText().toString());
    }

    @Test
    public void loginFromPicksTheTabAndTwoBackPressesClose() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // A LoginFrom of 3 selects tab index 2, one less than the extra.
        controller.newIntent(new Intent(main, Main.class).putExtra("LoginFrom", 3));
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(2, tabs.getCurrentTab());

        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(false, main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
