/*
 * Robolectric tests drive the scan screen through a shadow camera and then check what the screen
 * starts, returns or shows. DeviceCamera replaces Camera.open so a test can reach the opened
 * camera, give it torch support, or make opening fail. openScan builds the activity and fires
 * surfaceCreated by hand. showCode renders a QR code into a preview frame and pushes it through
 * the camera's callback. The static camera state outlives each test, so tearDown resets it. The
 * last two tests confirm web logins against the replacement server's recorded state.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmenix.nongzhi.R;
import com.lanmenix.qr.ViewfinderView;
import com.lanmenix.stub.ReplacementServer;
import com.lanmenix.utility.TestState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Registering DeviceCamera here routes every Camera.open in this class through the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanJobsTest.DeviceCamera.class)
public class ScanJobsTest extends TestState {
    /**
     * The test expects scanning this to open the page at the value of the code parameter, not at
     * the outer address.
     */
    private static final String LINK = "https://campus.example/qr?code=https://campus.example/card/recharge";

    /** Robolectric's camera, with a torch, remembered when opened; or one the device refuses to open. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static because the shadowed open is static. It is set on each successful open and
         * cleared after each test, so showCode and the flash checks work only after openScan has
         * run.
         */
        static Camera opened;
        /**
         * While true, open throws as a device whose camera service refuses would.
         */
        static boolean refuses;

        @Implementation
        protected static Camera open() {
            if (refuses) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            opened = ShadowCamera.open();
            Camera.Parameters parameters = opened.getParameters();
            // Advertising both off and torch gives the light toggle a supported torch mode to
            // select, which the flash assertions then read back.
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            return opened;
        }
    }

    @After
    public void tearDown() throws Exception {
        // Both fields are static and would leak into the next test; a leftover refuses would make
        // every later open throw.
        DeviceCamera.opened = null;
        DeviceCamera.refuses = false;
    }

    private static Scan openScan(Intent intent) {
        Scan scan = Robolectric.buildActivity(Scan.class, intent).setup().get();
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The callbacks are iterated over a copy, so a callback that adds or removes callbacks
        // during the loop cannot disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            // The fake surface never reports creation by itself, so this mimics the preview
            // surface becoming ready after resume.
            callback.surfaceCreated(holder);
        }
        return scan;
    }

    /** The camera's next preview frame shows this text as a QR code (a one-shot callback is then spent). */
    private static void showCode(String text) throws Exception {
        Camera.Size size = DeviceCamera.opened.getParameters().getPreviewSize();
        // Encoding at the preview's own size maps each matrix cell to exactly one frame pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // Allocates a YUV 4:2:0 frame: width*height luma bytes, then half as many chroma bytes.
        // For example, 640x480 gives 307200 + 153600 = 460800 bytes. Only the luma plane is
        // filled, because QR decoding reads luminance.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255. The cast of 255 gives -1, which is
                // still 0xFF as an unsigned pixel.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(DeviceCamera.opened).invokePreviewCallback(frame);
        // Clears the one-shot callback as a camera does after one delivery, so a later showCode
        // decodes only if the screen asks for a frame again.
        DeviceCamera.opened.setOneShotPreviewCallback(null);
        // Lets the decode result and any requests it triggers finish before the caller asserts.
        TestState.settle();
    }

    /**
     * Aims at the light control inside the viewfinder frame. The frame's side is two thirds of the
     * shorter edge, and its top sits a third of the spare height down; the point is centred and
     * 34dp above the frame's bottom. For example, 480x800 at density 1 gives side 320, top
     * (800-320)/3 = 160, and y = 160 + 320 - 34 = 446.
     */
    private static void tapLight(ViewfinderView finder) {
        float density = finder.getResources().getDisplayMetrics().density;
        int side = Math.min(finder.getWidth(), finder.getHeight()) * 2 / 3;
        float x = finder.getWidth() / 2f;
        float y = (finder.getHeight() - side) / 3 + side - 34 * density;
        // A DOWN followed by an UP makes one tap, and each tap flips the torch.
        finder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        finder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Empties the queue of recorded starts, so the next getNextStartedActivity reports only what
     * later actions start.
     */
    private static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens' starts
        }
    }

    @Test
    public void scanFromHomeTogglesTheLightAndALinkOpensThePageWithATicket() throws Exception {
        TestState.login("20210001", "pass1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestState.settle();
        // After login, Main may start other screens first; those are discarded so the next start
        // seen is the scan screen.
        drainStarted(main);
        main.findViewById(R.id.main_iv_scan).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Scan.class.getName(), started.getComponent().getClassName());

        // Building Scan from Main's own intent carries over whatever extras Main put on it.
        Scan scan = openScan(started);
        ViewfinderView finder = scan.findViewById(R.id.viewfinder_view);
        tapLight(finder);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DeviceCamera.opened.getParameters().getFlashMode());
        tapLight(finder);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, DeviceCamera.opened.getParameters().getFlashMode());

        showCode(LINK);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://campus.example/card/recharge", page.getStringExtra("ScanURL"));
        // Opened from home, the page is marked as needing a ticket, and the scan fetched one from
        // the server before starting it.
        assertEquals("1", page.getStringExtra("need_cas_st"));
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/getSt"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aTextThatIsNoLinkLetsTheUserScanAgain() throws Exception {
        Scan scan = openScan(new Intent(RuntimeEnvironment.getApplication(), Scan.class));
        showCode("付款码 0001");
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(scan.isFinishing());

        // Advancing the looper one second lets any delayed re-arm of the scanner run before the
        // next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        showCode(LINK);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals("https://campus.example/card/recharge", page.getStringExtra("ScanURL"));
        // Opened without Main's intent and without a login, the page gets no ticket flag.
        assertNull(page.getStringExtra("need_cas_st"));
    }

    @Test
    public void startedForAResultItReturnsTheText() throws Exception {
        // With ScanType "1", the screen hands the decoded text back as its result and starts
        // nothing.
        Scan scan = openScan(new Intent(RuntimeEnvironment.getApplication(), Scan.class).putExtra("ScanType", "1"));
        showCode("付款码 0001");
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("付款码 0001", shadowOf(scan).getResultIntent().getStringExtra("data"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void anExpiredLoginOpensTheLoginScreen() throws Exception {
        TestState.login("20210001", "pass1234");
        Scan scan = openScan(new Intent(RuntimeEnvironment.getApplication(), Scan.class));
        drainStarted(scan);
        server.stop();
        // A freshly started server is expected not to know this session, so the ticket request for
        // the link fails the way an expired login does.
        server = ReplacementServer.start();
        showCode(LINK);
        Intent login = shadowOf(scan).getNextStartedActivity();
        assertEquals(AccountLogin.class.getName(), login.getComponent().getClassName());
        // LoginFrom 1 tells the login screen where it was opened from.
        assertEquals(1, login.getIntExtra("LoginFrom", 0));
    }

    @Test
    public void aCameraThatWillNotOpenShowsThePermissionDialog() {
        DeviceCamera.refuses = true;
        openScan(new Intent(RuntimeEnvironment.getApplication(), Scan.class));
        // Opening the camera throws, and the screen shows its permission dialog with the
        // camera-failure text instead.
        Dialog dialog = TestState.dialogWith(R.id.permission_alert_msg);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_camera_failed),
                ((TextView) dialog.findViewById(R.id.permission_alert_msg)).getText().toString());
    }

    @Test
    public void confirmingAWebLoginLogsTheCodeIn() throws Exception {
        TestState.login("20210001", "pass1234");
        ScanLogin page = Robolectric.buildActivity(ScanLogin.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanLogin.class).putExtra("qrcode_token", "qr-web-0001"))
                .setup().get();
        page.findViewById(R.id.scan_login_confirm).performClick();
        TestState.settle();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        // The server records the confirmed code together with the card number of the logged-in
        // user.
        JSONObject code = server.state.getJSONArray("qrLogins").getJSONObject(0);
        assertEquals("confirmed", code.getString("status"));
        assertEquals("20210001", code.getString("xykh"));
    }

    @Test
    public void aSpentCodeShowsTheServerMessageAndCancelCloses() throws Exception {
        TestState.login("20210001", "pass1234");
        ScanLogin page = Robolectric.buildActivity(ScanLogin.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanLogin.class).putExtra("qrcode_token", "qr-web-0000"))
                .setup().get();
        page.findViewById(R.id.scan_login_confirm).performClick();
        TestState.settle();
        assertEquals("二维码已失效，请刷新后重新扫码", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        ArrayList<View> cancel = new ArrayList<>();
        ((ViewGroup) page.findViewById(android.R.id.content)).findViewsWithText(cancel, "取消登录", View.FIND_VIEWS_WITH_TEXT);
        cancel.get(0).performClick();
        assertTrue(page.isFinishing());
    }
}
