// The start command's host (README): runs the app the way Android does, under Robolectric —
// MyApplication, then StartPage from its launcher intent — against the replacement server. It
// answers a first run's privacy dialog, lets the countdown open Main, shows each of Main's tabs,
// saves a PNG of each screen into target/ and prints each one's visible texts.
package com.lanmenix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanmenix.easytong.Main;
import com.lanmenix.easytong.StartPage;
import com.lanmenix.nongzhi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity start = Robolectric.buildActivity(StartPage.class, launcher).setup().get();
            settle(3);
            show("start_page", start.getWindow().getDecorView());
            Dialog privacy = ShadowDialog.getLatestDialog();
            show("privacy_dialog", privacy.getWindow().getDecorView());
            privacy.findViewById(R.id.privacy_prompt_confirm).performClick();
            for (int i = 0; i < 10 && shadowOf(start).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            Intent toMain = shadowOf(start).getNextStartedActivity();
            Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
            TabHost tabs = main.findViewById(android.R.id.tabhost);
            for (int tab = 0; tab < 4; tab++) {
                tabs.getTabWidget().getChildTabViewAt(tab).performClick();
                settle(4);
                show("main_tab" + tab, main.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the app's worker threads answer and the main looper run what they post. */
    static void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void show(String name, View root) throws Exception {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 720, Math.max(root.getMeasuredHeight(), 1));
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + " (" + file + "): " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
