package com.lanmenix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest extends TestState {
    @Test
    public void xmlCallIsParsedAndReadBack() {
        ActivityHelper helper = new ActivityHelper(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(helper.checkLocalValueWithKey("http://tc.university.example/tcxt_web_app/", "IsDealPerson",
                RequestBuilder.buildAccountRequest("200001")));
        assertEquals("是处理人", helper.getRemoteValue("IsDealPerson", "Msg"));
    }
}
