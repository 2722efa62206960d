/*
 * Robolectric tests for Main's third tab, the campus-card web page. Each test opens the tab
 * through openCardTab and drives the page's WebViewClient or WebChromeClient by hand. It then
 * checks what was loaded, which screens were started and how often the stub server's log shows the
 * ticket request. Helpers build the page's custom-scheme calls, answer permission requests and
 * supply the file-input parameters a page would pass.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.stub.ReplacementServer;
import com.lanmenix.utility.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.Collections;

/** The campus-card tab (NewsH5Fragment in Main's third tab). */
@RunWith(RobolectricTestRunner.class)
public class CardTabJobsTest extends TestState {
    /**
     * The address prefix the tab loads; when a ticket is fetched it follows st=, and the tests
     * recognise it by its "ST-" start.
     */
    static final String SSO = "https://ecardapp.campus.example/easytong_app/h5/h5FunctionList/SSO2H5?st=";
    /**
     * The ticket request path, counted in server.log to prove how many times a ticket was fetched.
     */
    private static final String GET_ST = "/eusp-unify-terminal/app-user/getSt";
    private ActivityController<Main> controller;
    private Main main;

    private WebView openCardTab() throws Exception {
        // setup runs Main through create, start and resume; settle and drain then clear whatever
        // the launch started, so later checks see only what the tab does.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        TestState.settle();
        drain(main);
        android.widget.TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Index 2 is the third tab, the card page.
        tabs.getTabWidget().getChildAt(2).performClick();
        TestState.settle();
        return main.findViewById(R.id.wv_h5_news);
    }

    static Intent drain(Activity activity) {
        Intent last = null;
        // Pulls every queued start and keeps the last one, leaving the queue empty; null means
        // nothing was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    static String h5call(String action, String callBack) throws Exception {
        // The page's call is a custom-scheme URL whose paramjson holds action and callBack,
        // URL-encoded the way the WebViewClient receives it.
        return "com.lzu.h5call://run?paramjson=" + URLEncoder.encode(
                "{\"action\":\"" + action + "\",\"callBack\":\"" + callBack + "\"}", "UTF-8");
    }

    /** Answers the screen's last permission request with a grant, as the system does. */
    static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the application makes later permission checks pass, and the zero-filled
        // results array equals PERMISSION_GRANTED for every entry, so the screen sees a full
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static WebChromeClient.FileChooserParams fileInput(boolean capture) {
        // Only the mode, the image accept type and the capture flag matter to these tests; every
        // other getter returns null.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The value a page's file input receives. */
    static class Chosen implements ValueCallback<Uri[]> {
        Uri[] value;
        /**
         * Separates an answer of null, as after a cancel, from no answer at all.
         */
        boolean answered;

        public void onReceiveValue(Uri[] value) {
            this.value = value;
            answered = true;
        }
    }

    @Test
    public void loggedInTabLoadsTheTicketPageAndAnswersTheCardCall() throws Exception {
        TestState.login("20210001", "pass1234");
        WebView web = openCardTab();
        String page = shadowOf(web).getLastLoadedUrl();
        // A logged-in tab loads the prefix with a ticket and starts no other screen.
        assertTrue(page, page.startsWith(SSO + "ST-"));
        assertNull(drain(main));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client takes over the page's account call, and once the work settles the named
        // callback receives the logged-in user's name and card number.
        assertTrue(client.shouldOverrideUrlLoading(web, h5call("getAccInfo", "showCard")));
        TestState.settle();
        assertEquals("javascript:showCard('张三','20210001')", shadowOf(web).getLastLoadedUrl());

        // the page's title shows; back goes back in the page's history
        shadowOf(web).pushEntryToHistory(page);
        shadowOf(web).pushEntryToHistory("https://ecardapp.campus.example/easytong_app/h5/bill");
        // The start of a page load copies the WebView's title into the title bar, and the back
        // button goes back once in the page's history.
        client.onPageStarted(web, "https://ecardapp.campus.example/easytong_app/h5/bill", null);
        assertEquals(web.getTitle(), ((TextView) main.findViewById(R.id.title_second_text)).getText().toString());
        main.findViewById(R.id.title_second_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // leaving the app and coming back loads the page again with a new ticket
        controller.pause().stop().restart().start().resume();
        TestState.settle();
        // server.log now holds two ticket requests, one from opening and one from the return, and
        // the reloaded URL must differ from the first.
        assertEquals(2, Collections.frequency(server.log, GET_ST));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(SSO + "ST-"));
        assertTrue(!page.equals(shadowOf(web).getLastLoadedUrl()));
        client.shouldOverrideUrlLoading(web, h5call("getAccInfo", "showCard"));
        TestState.settle();
        assertEquals("javascript:showCard('张三','20210001')", shadowOf(web).getLastLoadedUrl());
        // a page of another site making the same call is given nothing
        web.loadUrl("https://hotel.campus.example/rooms");
        client.shouldOverrideUrlLoading(web, h5call("getAccInfo", "showCard"));
        TestState.settle();
        // The other host's page is still the last URL, so no javascript answer was loaded.
        assertEquals("https://hotel.campus.example/rooms", shadowOf(web).getLastLoadedUrl());

        // so does leaving the tab and coming back
        android.widget.TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(0).performClick();
        tabs.getTabWidget().getChildAt(2).performClick();
        TestState.settle();
        // A third ticket request shows that the revisit loaded the page again.
        assertEquals(3, Collections.frequency(server.log, GET_ST));
        assertTrue(shadowOf((WebView) main.findViewById(R.id.wv_h5_news)).getLastLoadedUrl().startsWith(SSO + "ST-"));
    }

    @Test
    public void loggedOutTabLoadsThePageWithoutTicketAndAsksForLogin() throws Exception {
        WebView web = openCardTab();
        // Without a login the prefix is loaded with no ticket, login is requested with LoginFrom
        // 3, and the ticket path is never called.
        assertEquals(SSO, shadowOf(web).getLastLoadedUrl());
        Intent login = drain(main);
        assertEquals(AccountLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(3, login.getIntExtra("LoginFrom", 0));
        assertTrue(!server.log.contains(GET_ST));
    }

    @Test
    public void expiredLoginAsksForLoginAgain() throws Exception {
        TestState.login("20210001", "pass1234");
        // After the stub server is replaced by a fresh one, the saved login no longer passes; the
        // tab then asks for login with LoginFrom 1 and loads nothing.
        server.stop();
        server = ReplacementServer.start();
        WebView web = openCardTab();
        Intent login = drain(main);
        assertEquals(AccountLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("LoginFrom", 0));
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void payLinksGoToTheSystemAndTenpayGetsItsReferer() throws Exception {
        TestState.login("20210001", "pass1234");
        WebView web = openCardTab();
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String link : new String[]{"weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp?a=1",
                "pay.xiaofubao.com://pay?order=1"}) {
            // Each payment-app scheme is handed to the system as an ACTION_VIEW intent that
            // carries the link unchanged.
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        // This payment page is loaded inside the WebView instead, with a Referer header added.
        assertTrue(client.shouldOverrideUrlLoading(web, tenpay));
        assertEquals(tenpay, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://paygray.xiaofubao.com", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // An ordinary page of the card site is left to the WebView.
        assertTrue(!client.shouldOverrideUrlLoading(web, "https://ecardapp.campus.example/easytong_app/h5/bill"));
    }

    @Test
    public void fileInputTakesAPhotoAfterTheCameraIsAllowedOrAChosenFile() throws Exception {
        TestState.login("20210001", "pass1234");
        WebView web = openCardTab();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        Chosen photo = new Chosen();
        // A capture input first asks for the camera permission; the camera starts only after the
        // grant.
        chrome.onShowFileChooser(web, photo, fileInput(true));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        grant(main);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A null result intent still answers with the EXTRA_OUTPUT address the screen set for the
        // photo.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, photo.value);
        // a camera that answers with an empty intent
        Chosen again = new Chosen();
        chrome.onShowFileChooser(web, again, fileInput(true));
        camera = shadowOf(main).getNextStartedActivityForResult();
        // An empty result intent is treated the same as a null one.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, again.value);

        // With storage already allowed, a non-capture input goes straight to a system chooser and
        // answers with the picked URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Chosen file = new Chosen();
        chrome.onShowFileChooser(web, file, fileInput(false));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, file.value);

        Chosen cancelled = new Chosen();
        chrome.onShowFileChooser(web, cancelled, fileInput(false));
        // A cancelled chooser still answers, with null, so the page's input is not left waiting.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }
}
