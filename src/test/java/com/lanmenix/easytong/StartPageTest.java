/*
 * Covers the launch screen: the first-run privacy dialog, the prompt that follows a refusal, and
 * the move to Main either by countdown or by the skip button. Each test starts as a first run,
 * because TestState.reset nulls the AppPrefs instance. A test that wants a later run sets the
 * privacy flag before building StartPage.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest extends TestState {
    @Test
    public void firstRunAgreesToPrivacyThenCountsDownIntoMain() {
        // A launcher intent, the kind the home screen sends.
        StartPage start = Robolectric.buildActivity(StartPage.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());

        privacy.findViewById(R.id.privacy_prompt_confirm).performClick();
        assertTrue(AppPrefs.getInstance().getPrivacyRead());
        // Agreeing starts the countdown instead of opening Main at once.
        assertNull(shadowOf(start).peekNextStartedActivity());
        // Moves the main looper's clock three seconds ahead, so the countdown's delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Main built from the started intent shows four tabs.
        assertEquals(4, tabs.getTabWidget().getTabCount());
    }

    @Test
    public void refusingAsksAgainAndAgreeingReturnsToThePrivacyDialog() {
        Robolectric.buildActivity(StartPage.class).setup();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.privacy_prompt_refuse).performClick();
        // Refusing opens a second dialog whose confirm button reads "去同意".
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("去同意", ((TextView) ask.findViewById(R.id.common_alert_confirm_bt)).getText().toString());
        ask.findViewById(R.id.common_alert_confirm_bt).performClick();
        // This button closes only the prompt. The privacy dialog stays up and the flag stays
        // unset, so the user must still agree.
        assertFalse(ask.isShowing());
        assertTrue(privacy.isShowing());
        assertFalse(AppPrefs.getInstance().getPrivacyRead());
    }

    @Test
    public void laterRunShowsNoDialogAndSkipPassesThePushExtrasToMain() {
        // The flag is set before StartPage is built, so no privacy dialog is shown.
        AppPrefs.getInstance().setPrivacyRead(true);
        StartPage start = Robolectric.buildActivity(StartPage.class,
                new Intent().putExtra("type", "1").putExtra("target", "https://campus.example/n/1")).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Skip starts Main at once, and the push extras ride along on the intent.
        start.findViewById(R.id.start_ll_cancel).performClick();
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("https://campus.example/n/1", main.getStringExtra("target"));

        // Main receiving these extras immediately opens H5Activity, with the target passed as its
        // url.
        Main opened = Robolectric.buildActivity(Main.class, main).setup().get();
        Intent page = shadowOf(opened).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://campus.example/n/1", page.getStringExtra("url"));
    }
}
