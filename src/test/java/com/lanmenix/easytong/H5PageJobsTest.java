/*
 * Drives the in-app web page screen through Robolectric and checks which address it loads for each
 * kind of launch extra, how it behaves once a page is open, and how it handles special links.
 * Every test starts from the login done in setUp, so the person ID "20210001" appears in the
 * expected URLs. Services are tapped on the home grid or the all-services grid, and drain picks up
 * the intent that each tap started. The web page is then opened from that intent and its shadow
 * WebView reports the last URL and headers it received. The grid helpers Chosen, drain, fileInput
 * and grant are shared with the card-tab tests.
 */
package com.lanmenix.easytong;

import static com.lanmenix.easytong.CardTabJobsTest.Chosen;
import static com.lanmenix.easytong.CardTabJobsTest.drain;
import static com.lanmenix.easytong.CardTabJobsTest.fileInput;
import static com.lanmenix.easytong.CardTabJobsTest.grant;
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
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** H5Activity: which page it loads for its extras, its title bar, links and file input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class H5PageJobsTest extends TestState {
    @Before
    public void setUp() throws Exception {
        // Logs in before each test, because the ticket and PersonID parameters the pages add come
        // from that signed-in user.
        TestState.login("20210001", "pass1234");
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView has been given
     * its first URL by the time this returns.
     */
    static H5Activity open(Intent intent) {
        return Robolectric.buildActivity(H5Activity.class, intent).setup().get();
    }

    /**
     * The same WebView id serves every H5 page, whatever service opened it.
     */
    static WebView web(Activity page) {
        return page.findViewById(R.id.wv_bus_appointment);
    }

    /**
     * Opens a fresh page for the intent and returns the URL its WebView loaded last, so each
     * assertion reflects only that one launch.
     */
    private static String loaded(Intent intent) {
        return shadowOf(web(open(intent))).getLastLoadedUrl();
    }

    private static Intent extra(String name, String value) {
        return new Intent().putExtra(name, value);
    }

    /**
     * Taps the service whose name matches and returns the intent the screen started. A GridView is
     * searched through its adapter's HashMap items by the "service_name" key, and performItemClick
     * passes the position as both position and id. A RecyclerView is searched through its child
     * views by label text, which finds only rows that are laid out; the tall screen set in Config
     * makes room for more of them.
     */
    private static Intent tapService(Activity screen, View list, String name) throws Exception {
        if (list instanceof GridView) {
            GridView grid = (GridView) list;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("service_name"))) {
                    grid.performItemClick(grid.getChildAt(i), i, i);
                }
            }
        } else {
            RecyclerView grid = (RecyclerView) list;
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView label = grid.getChildAt(i).findViewById(R.id.home_item_name);
                if (label != null && name.contentEquals(label.getText())) {
                    grid.getChildAt(i).performClick();
                }
            }
        }
        // Settles the work the click started before drain collects the resulting intent.
        TestState.settle();
        return drain(screen);
    }

    @Test
    public void servicesOpenTheirPagesAndTicketsAndPersonIdAreAdded() throws Exception {
        // Builds the main screen and settles its startup loads, then drains whatever intent
        // startup fired so it is not mistaken for a tap's intent.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestState.settle();
        drain(main);
        GridView home = main.findViewById(R.id.main_fragment_grid);
        assertEquals("http://self.campus.example/results/checkclass/academic_build", loaded(tapService(main, home, "上课信息")));
        String bus = loaded(tapService(main, home, "校车预约"));
        // The bus page carries a service ticket "ST-" followed by word characters; the same ticket
        // is reused in the expected URLs below.
        assertTrue(bus, bus.matches("https://bus\\.campus\\.example/order\\?st=ST-\\w+"));
        // "st=" is three characters long, so this takes everything after the equals sign, for
        // example "ST-abc" from "...order?st=ST-abc".
        String st = bus.substring(bus.indexOf("st=") + 3);
        main.findViewById(R.id.main_iv_ad).performClick();
        H5Activity ad = open(drain(main));
        assertEquals("http://110.university.example/", shadowOf(web(ad)).getLastLoadedUrl());
        // The ad page is loaded with an extra Referer header, read back from the shadow's last
        // additional headers.
        assertEquals("http://android.campus.example", shadowOf(web(ad)).getLastAdditionalHttpHeaders().get("Referer"));

        // With need_cas_st set to "1", the scan URL gets PersonID and then st appended; without
        // that extra, only PersonID is added.
        assertEquals("https://pay.campus.example/pay?code=9&PersonID=20210001&st=" + st,
                loaded(extra("ScanURL", "https://pay.campus.example/pay?code=9").putExtra("need_cas_st", "1")));
        assertEquals("https://pay.campus.example/pay?code=9&PersonID=20210001",
                loaded(extra("ScanURL", "https://pay.campus.example/pay?code=9")));
        // An app URL gets st first and then PersonID, the opposite order to the scan URL.
        assertEquals("https://my.campus.example/app?id=3&st=" + st + "&PersonID=20210001",
                loaded(extra("AppURL", "https://my.campus.example/app?id=3")));
        // A plain "url" extra is loaded unchanged.
        assertEquals("https://campus.example/news/1", loaded(extra("url", "https://campus.example/news/1")));

        AllItem all = Robolectric.buildActivity(AllItem.class).setup().get();
        TestState.settle();
        RecyclerView grid = all.findViewById(R.id.all_item_grid);
        assertEquals("http://checkin.campus.example/gx/app/gywq/dkqd.html", loaded(tapService(all, grid, "宿舍晚签")));
        assertEquals("http://checkin.campus.example/gx/app/hddk/hddk.html", loaded(tapService(all, grid, "活动打卡")));
        assertEquals("https://repair.campus.example/report", loaded(tapService(all, grid, "网络报修")));
    }

    @Test
    public void serviceWithoutItsAddressSaysSoInsteadOfCrashing() {
        // Opened with only a service name, and no service list loaded in this test, the page shows
        // the fetch-failure toast and stays open instead of finishing.
        H5Activity page = open(extra("service_name", "网络报修"));
        assertEquals("数据获取失败，请重试！", ShadowToast.getTextOfLatestToast());
        assertTrue(!page.isFinishing());
    }

    @Test
    public void titleShowsThePageTitleBackGoesBackAndCloseCloses() {
        H5Activity page = open(extra("url", "https://campus.example/news/1"));
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the page's own WebViewClient callbacks by hand, because the shadow WebView does
        // not fire them itself.
        client.onPageStarted(web, "https://campus.example/news/1", null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.title_close).getVisibility());
        client.onPageFinished(web, "https://campus.example/news/1");
        assertEquals(web.getTitle(), ((TextView) page.findViewById(R.id.title_second_text)).getText().toString());

        // Two history entries make the WebView able to go back, so the back button calls goBack
        // once instead of closing the page.
        shadowOf(web).pushEntryToHistory("https://campus.example/news/1");
        shadowOf(web).pushEntryToHistory("https://campus.example/news/2");
        page.findViewById(R.id.title_second_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!page.isFinishing());
        page.findViewById(R.id.title_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksGoToTheSystemOrTheDialerAndTheFileInputTakesAPhoto() throws Exception {
        H5Activity page = open(extra("url", "https://campus.example/news/1"));
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL with a non-web scheme is intercepted (true) and handed to the system as an
        // activity whose data is that exact URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?a=1"));
        assertEquals("alipays://platformapi/startapp?a=1", shadowOf(page).getNextStartedActivity().getDataString());
        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        // This payment URL is intercepted too, but it is loaded in the same WebView with its own
        // Referer header rather than handed to another app.
        assertTrue(client.shouldOverrideUrlLoading(web, tenpay));
        assertEquals("https://paygray.xiaofubao.com", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        // An ordinary https link is not intercepted, and no permission is asked for it.
        assertTrue(!client.shouldOverrideUrlLoading(web, "https://hotel.campus.example/rooms"));
        assertNull(shadowOf(page).getLastRequestedPermission());
        // A tel: link asks for a permission first; the call intent is only started after grant
        // answers the request.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0931-1234567"));
        grant(page);
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0931-1234567", call.getDataString());

        Chosen photo = new Chosen();
        // Opening the file input with fileInput(true) asks only for the camera permission, then
        // starts ACTION_IMAGE_CAPTURE for a result.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, photo, fileInput(true));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        grant(page);
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // An Intent with no data is returned as the result.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, new Intent()); // a camera's empty answer
        // The photo's URI still comes back through the callback, taken from the EXTRA_OUTPUT the
        // page put in the capture intent.
        assertArrayEquals(new Uri[]{camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, photo.value);
    }
}
