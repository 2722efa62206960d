/*
 * Exercises ActivityHelper's request layer against the replacement server. One test checks that an
 * account request is parsed and its fields can be read back by key. The other checks that a task
 * cancelled with Back reports nothing once a later task has started.
 */
package com.lanmenix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.listener.ItemListener;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest extends TestState {
    @Test
    public void xmlCallIsParsedAndReadBack() {
        ActivityHelper helper = new ActivityHelper(Robolectric.buildActivity(Activity.class).setup().get());
        // A true return means the reply was parsed, and getRemoteValue then reads its "Msg" field
        // under the same key.
        assertTrue(helper.checkLocalValueWithKey("http://tc.university.example/tcxt_web_app/", "IsDealPerson",
                RequestBuilder.buildAccountRequest("200001")));
        assertEquals("是处理人", helper.getRemoteValue("IsDealPerson", "Msg"));
    }

    @Test
    public void aTaskCancelledWithBackAnswersNothingAfterTheNextTaskStarts() throws Exception {
        ActivityHelper helper = new ActivityHelper(Robolectric.buildActivity(Activity.class).setup().get());
        List<Integer> answered = new ArrayList<>();
        // Success adds the id and failure adds its negative, so the list records which task
        // answered and how.
        ItemListener tasks = new ItemListener() {
            public boolean runTask(int id) {
                return helper.checkLocalValueWithKey("http://tc.university.example/tcxt_web_app/", "IsDealPerson",
                        RequestBuilder.buildAccountRequest("200001"));
            }

            public void onTaskSucceeded(int id) {
                answered.add(id);
            }

            public void onTaskFailed(int id) {
                answered.add(-id);
            }
        };
        helper.showLoadingDialog();
        // the server answers only once the second task has started
        synchronized (server) {
            helper.startTask(tasks, 1);
            // Back on the loading dialog cancels task 1 before task 2 starts.
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            helper.startTask(tasks, 2);
        }
        TestState.settle();
        // Only task 2 reports success, and task 1 reports neither success nor failure.
        assertEquals(Collections.singletonList(2), answered);
    }
}
