package com.lanmenix.easytong;

import static com.lanmenix.easytong.CardTabJobsTest.grant;
import static com.lanmenix.easytong.H5PageJobsTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.lanmenix.feedback.AdviceListActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.TestState;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

/** H5Activity's JavaScript bridge: the jsbridge handlers and the "jsBridge" interface. */
@RunWith(RobolectricTestRunner.class)
public class H5BridgeJobsTest extends TestState {
    /**
     * Every jsbridge answer starts with this text; the JSON message follows and a closing
     * parenthesis ends it.
     */
    private static final String ANSWER = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
    private ActivityController<H5Activity> controller;
    private H5Activity page;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TestState.login("20210001", "pass1234");
        // setup runs create, start and resume; the url extra gives the page the screen opens on,
        // which later checks expect as the last loaded URL.
        controller = Robolectric.buildActivity(H5Activity.class,
                new Intent().putExtra("url", "https://campus.example/apply")).setup();
        page = controller.get();
        web = web(page);
        while (shadowOf(page).getNextStartedActivityForResult() != null) {
            // the started-activity list is global: drop the login's start of Main
        }
    }

    /** A page's bridge message, as the bridge's iframe sends it. */
    private void send(String handler, String data) throws Exception {
        // The handler name goes in the path and the URL-encoded payload in data, with callbackId
        // cb_1 so that answer can match the reply.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "yy://handler/" + handler + "?callbackId=cb_1&data=" + URLEncoder.encode(data, "UTF-8"));
    }

    private String answer() throws Exception {
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith(ANSWER));
        // Drops the prefix and the final ")" and parses the rest as the message object;
        // responseData comes back as a string for each test to parse.
        JSONObject message = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
        assertEquals("cb_1", message.getString("responseId"));
        return message.getString("responseData");
    }

    /** A call of the page's "jsBridge" object, which runs on the WebView's JavaBridge thread. */
    private void fromPage(ThrowingCall call) throws Exception {
        H5Activity.JsInterface js = (H5Activity.JsInterface) shadowOf(web).getJavascriptInterface("jsBridge");
        Throwable[] failure = new Throwable[1];
        // Runs the call on a thread named JavaBridge and joins it, so the interface's code runs
        // off the main thread as in a real WebView. A failure there is rethrown on the test
        // thread, and settle then runs whatever the call posted to the main thread.
        Thread bridge = new Thread(() -> {
            try {
                call.run(js);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        TestState.settle();
    }

    interface ThrowingCall {
        void run(H5Activity.JsInterface js) throws Exception;
    }

    /** The next screen started for a result, past the system's permission requests. */
    private ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
        // Permission requests are recorded as started activities with this action, so they are
        // skipped to reach the real screen; null means nothing else was started.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
            next = shadowOf(page).getNextStartedActivityForResult();
        }
        return next;
    }

    private static void allow(String... permissions) {
        // Grants at once, without any request, so the code under test finds the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the lookup by type and the active network then report wifi as connected or
        // disconnected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private Uri image(String name) throws Exception {
        // Writes a real 40×30 PNG into the app's files directory, so code that reads or encodes
        // the picture has data to work on.
        File file = new File(page.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The text a javascript:fn('...') call hands the page. */
    private static String argument(String js, String function) {
        assertTrue(js, js.startsWith("javascript:" + function + "('") && js.endsWith("')"));
        // Cuts "javascript:" (11 characters), the function name and "('" (2 characters) from the
        // front and "')" from the end; for getPhotoAlbum, 13 letters long, the argument starts at
        // index 26.
        return js.substring(function.length() + 13, js.length() - 2);
    }

    @Test
    public void chooseImageAsksForTheSourceAndAnswersWithThePickedImages() throws Exception {
        send("chooseImage", "{\"count\":1}");
        // Picks the gallery option in the source dialog.
        TestState.dialogWith(R.id.picture_take_picker_choose).findViewById(R.id.picture_take_picker_choose).performClick();
        ShadowActivity.IntentForResult picker = started();
        assertEquals(ImageGridActivity.class.getName(), picker.intent.getComponent().getClassName());
        ImageItem item = new ImageItem();
        item.path = image("a.png").getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // The picker's answer is played back with result code 1004 and the chosen items under
        // extra_result_items.
        shadowOf(page).receiveResult(picker.intent, 1004, new Intent().putExtra("extra_result_items", items));
        // The answer is a JSON array with one entry per image, each holding its path and a
        // non-empty base64 text.
        JSONObject chosen = new JSONArray(answer()).getJSONObject(0);
        assertEquals(item.path, chosen.getString("path"));
        assertFalse(chosen.getString("base64").isEmpty());

        send("chooseImage", "{\"count\":1}");
        TestState.dialogWith(R.id.picture_take_picker_camera).findViewById(R.id.picture_take_picker_camera).performClick();
        // The camera option requests permission first and starts nothing until it is granted; the
        // camera screen then gets TAKE set to true.
        assertNull(started());
        grant(page);
        assertTrue(started().intent.getBooleanExtra("TAKE", false));
    }

    @Test
    public void deviceTitleAndBackHandlersAnswer() throws Exception {
        wifi(true);
        // With wifi connected the network handler answers "wifi", and getPhoneInfo reports the
        // device model and the same network type.
        send("getNetworkType", "");
        assertEquals("wifi", answer());
        send("getPhoneInfo", "");
        JSONObject phone = new JSONObject(answer());
        assertEquals(Build.MODEL, phone.getString("model"));
        assertEquals("wifi", phone.getString("networkType"));

        send("setTitle", "{\"title\":\"报名表\"}");
        // A setTitle without a title leaves the earlier title in place.
        send("setTitle", "{}");
        assertEquals("报名表", ((TextView) page.findViewById(R.id.title_second_text)).getText().toString());

        shadowOf(web).pushEntryToHistory("https://campus.example/apply");
        shadowOf(web).pushEntryToHistory("https://campus.example/apply/2");
        // While an earlier page is in history, goBack moves back in the WebView and keeps the
        // screen open; once none is left, it finishes the screen.
        send("goBack", "");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        send("goBack", "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void getLocationOpensTheMapAfterPermissionAndAnswersThePlace() throws Exception {
        send("getLocation", "");
        // getLocation waits for the permission grant before opening the map screen.
        assertNull(started());
        grant(page);
        ShadowActivity.IntentForResult map = started();
        assertEquals(LocationMap.class.getName(), map.intent.getComponent().getClassName());
        shadowOf(page).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("Longitude", "103.86")
                .putExtra("Latitude", "36.05").putExtra("name", "图书馆"));
        // The map's extras come back as strings in a JSON answer holding longitude, latitude and
        // name.
        assertEquals("{\"longitude\":\"103.86\",\"latitude\":\"36.05\",\"name\":\"图书馆\"}", answer());
    }

    @Test
    public void scanQRCodeOpensTheScannerAndAnswersItsText() throws Exception {
        allow(Manifest.permission.CAMERA);
        send("scanQRCode", "{}");
        // Without needResult the scanner is not opened.
        assertNull(started());
        send("scanQRCode", "{\"needResult\":1}");
        ShadowActivity.IntentForResult scan = started();
        assertEquals(Scan.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("1", scan.intent.getStringExtra("ScanType"));
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("data", "SEAT-12"));
        // The scanned text goes back both as the bridge answer and, once the main looper runs, to
        // setOpenCameraQRcode inside double quotes.
        assertEquals("{\"result\":\"SEAT-12\"}", answer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setOpenCameraQRcode(\"SEAT-12\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void openCameraQRcodeAnswersThePageWithoutABridgeCallback() throws Exception {
        allow(Manifest.permission.CAMERA);
        fromPage(H5Activity.JsInterface::openCameraQRcode);
        shadowOf(page).receiveResult(started().intent, Activity.RESULT_OK, new Intent().putExtra("data", "Tom's seat 7"));
        shadowOf(Looper.getMainLooper()).idle();
        // An apostrophe in the text passes through unchanged, because the argument is quoted with
        // double quotes.
        assertEquals("javascript:setOpenCameraQRcode(\"Tom's seat 7\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageCallsOpenTheDialerTheComplaintsAndCloseThePage() throws Exception {
        // The dialer is opened with the number; no call is placed.
        fromPage(js -> js.callPhone("0931-8912345"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0931-8912345", dial.getDataString());
        fromPage(H5Activity.JsInterface::jumpVomitSlotController);
        Intent advice = shadowOf(page).getNextStartedActivity();
        assertEquals(AdviceListActivity.class.getName(), advice.getComponent().getClassName());
        // The complaint call opens the advice list with Type "2".
        assertEquals("2", advice.getStringExtra("Type"));

        shadowOf(web).pushEntryToHistory("https://campus.example/apply");
        shadowOf(web).pushEntryToHistory("https://campus.example/apply/2");
        fromPage(H5Activity.JsInterface::backByTouch);
        assertTrue(page.isFinishing());
        // backByTouch finishes the screen even with an earlier page in history, without going
        // back.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void albumCallsAnswerTheChosenImagesAsAddressesOrBase64() throws Exception {
        fromPage(H5Activity.JsInterface::openPhotoAlbum);
        // The album waits for the permission grant, then opens ACTION_GET_CONTENT.
        assertNull(started());
        grant(page);
        ShadowActivity.IntentForResult album = started();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri first = image("b.png");
        Uri second = image("c.png");
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Two images picked through ClipData reach getPhotoAlbum as a JSON array of their URI
        // strings, in order.
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray urls = new JSONArray(argument(shadowOf(web).getLastLoadedUrl(), "getPhotoAlbum"));
        assertEquals(first.toString(), urls.getString(0));
        assertEquals(second.toString(), urls.getString(1));

        // The interface's chooseImage with the album source opens the same picker.
        fromPage(js -> js.chooseImage("1", "compressed", "album"));
        assertEquals(Intent.ACTION_GET_CONTENT, started().intent.getAction());

        allow(Manifest.permission.CAMERA);
        fromPage(H5Activity.JsInterface::openBase64Album);
        // A single image returned as the intent's data reaches getPhotoAlbumBase64 as a one-item
        // array of encoded text.
        shadowOf(page).receiveResult(started().intent, Activity.RESULT_OK, new Intent().setData(first));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray images = new JSONArray(argument(shadowOf(web).getLastLoadedUrl(), "getPhotoAlbumBase64"));
        assertEquals(1, images.length());
        assertFalse(images.getString(0).isEmpty());
    }

    @Test
    public void nfcReadsACardIntoJsCallbackUntilClosed() throws Exception {
        // Both the system feature and the shadow's hardware flag are set, so the activity finds an
        // adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        fromPage(H5Activity.JsInterface::openNFC);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(page);
        // openNFC enables dispatch for this screen.
        assertEquals(page, ((ShadowNfcAdapter) Shadow.extract(nfc)).getEnabledActivity());
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        // A tech intent that carries no tag leaves the page untouched.
        assertEquals("https://campus.example/apply", shadowOf(web).getLastLoadedUrl());
        // Builds a mock tag with a four-byte id and tech code 3; the page's jsCallback receives
        // the id as upper-case hex and the type IsoDep.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x0A, 0x1B, 0x2C, 0x3D}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("javascript:jsCallback({\"cardId\":\"0A1B2C3D\",\"cardType\":\"IsoDep\"})",
                shadowOf(web).getLastLoadedUrl());

        fromPage(H5Activity.JsInterface::closeNFC);
        // closeNFC disables dispatch for this screen, and a second close must not throw.
        assertEquals(page, ((ShadowNfcAdapter) Shadow.extract(nfc)).getDisabledActivity());
        // a second close (or one on a phone without NFC) leaves the app running
        fromPage(H5Activity.JsInterface::closeNFC);
    }

    @Test
    public void downloadsGoThroughTheDownloadManagerAndPdfsNeedWifi() throws Exception {
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager downloads = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        // With storage allowed, fileDownload queues one DownloadManager request, and the
        // completion broadcast shows a toast naming the saved file under Download.
        fromPage(js -> js.fileDownload("https://campus.example/files/form.docx", "form.docx"));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestState.settle();
        assertEquals("下载成功，文件保存于Download/form.docx", ShadowToast.getTextOfLatestToast());

        wifi(false);
        // With wifi disconnected, upDataPDF only shows a toast asking for wifi and queues nothing.
        fromPage(js -> js.upDataPDF("https://campus.example/files/rules.pdf", "rules.pdf"));
        assertEquals("请先打开WIFI", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // a phone without wifi is told the same
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        fromPage(js -> js.upDataPDF("https://campus.example/files/rules.pdf", "rules.pdf"));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        wifi(true);
        // With wifi connected the PDF is queued, bringing the count to two requests.
        fromPage(js -> js.upDataPDF("https://campus.example/files/rules.pdf", "rules.pdf"));
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void accountCallsAnswerTheNameCardKeptDataAndEncryption() throws Exception {
        fromPage(H5Activity.JsInterface::getAccInfo);
        // getAccInfo calls updataNameCard with the logged-in user's name and card number.
        assertEquals("javascript:updataNameCard('张三','20210001')", shadowOf(web).getLastLoadedUrl());

        fromPage(js -> js.saveData("note", "5 km"));
        // saveData keeps a value by key, and getData hands it back through setData.
        fromPage(js -> js.getData("note"));
        assertEquals("javascript:setData('note','5 km')", shadowOf(web).getLastLoadedUrl());

        fromPage(H5Activity.JsInterface::validationEncryption);
        // The expected text is the hex MD5 of the card number joined to "|1". %032x restores the
        // leading zeros that BigInteger drops, so a digest that starts with a 0x00 byte still
        // gives 32 digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("20210001|1".getBytes("UTF-8"));
        assertEquals("javascript:getEncryption('" + String.format("%032x", new BigInteger(1, md5)) + "')",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void locationCallsAnswerTheAddressAndTheCampusFence() throws Exception {
        // getPeripheralInformation waits for a permission grant, opens ShareLocation and passes
        // the returned address to getinfowzxx.
        fromPage(H5Activity.JsInterface::getPeripheralInformation);
        grant(page);
        ShadowActivity.IntentForResult share = started();
        assertEquals(ShareLocation.class.getName(), share.intent.getComponent().getClassName());
        shadowOf(page).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("address", "兰州市城关区天水南路"));
        TestState.settle();
        assertEquals("javascript:getinfowzxx('兰州市城关区天水南路')", shadowOf(web).getLastLoadedUrl());

        fromPage(H5Activity.JsInterface::initGeoLocation);
        AMapLocation here = new AMapLocation("gps");
        here.setLatitude(36.0471);
        here.setLongitude(103.8591);
        // the location client hands its listener the user's place
        ((AMapLocationListener) ReflectionHelpers.getField(page, "locationListener")).onLocationChanged(here);
        fromPage(H5Activity.JsInterface::signInWithLocation);
        // Only the fence broadcast with event 1 names the campus in updataLocation, which lists
        // longitude before latitude.
        fence("示例高校分部校区", 2);
        fence("示例高校本部校区", 1);
        assertEquals("javascript:updataLocation('103.8591','36.0471','示例高校本部校区')", shadowOf(web).getLastLoadedUrl());

        fromPage(H5Activity.JsInterface::signInWithLocation);
        for (String name : new String[]{"示例高校本部校区", "示例高校分部校区", "示例高校医学院校区", "示例高校附小", "护理学院"}) {
            // When every fence arrives with event 2, the page is given the unknown-area label.
            fence(name, 2);
        }
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(",'未知区域')"));
    }

    private void fence(String name, int event) throws Exception {
        // setPackage makes the broadcast explicit to the app, and idling the main looper delivers
        // it before the test continues.
        page.sendBroadcast(new Intent("com.location.apis.geofencedemo.broadcast").setPackage(page.getPackageName())
                .putExtra("customId", name).putExtra("event", event));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
