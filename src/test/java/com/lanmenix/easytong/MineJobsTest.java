/*
 * Robolectric tests for the mine tab, MyCenter, AccountDetail, About, VersionList, VersionDetail
 * and SupportCenter, run against the replacement server in the inherited server field. Static
 * helpers open Main on the mine tab, drain started intents and read the name of the last screen
 * started, so each click can be checked by the activity it opens. Clearing server.log before an
 * action ties the later log checks to that action alone. Restarting the server drops its sessions,
 * which the tests use to check how each screen answers an ended login.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.stub.ReplacementServer;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MineJobsTest extends TestState {
    /** A 16x16 PNG, as a gallery would hand it over. */
    private static final String PICKED = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGM4YaNBEmIY1TCqYfhqAAAeBCwQMwPSngAAAABJRU5ErkJggg==";

    /** Opens Main on the mine tab and returns the tab's view. */
    static View mineTab(ActivityController<Main> controller) throws InterruptedException {
        Main main = controller.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        TestState.settle();
        // The mine tab is index 3 and its fragment is looked up by the tag 3; its view exists only
        // after the tab switch and settle.
        return main.getSupportFragmentManager().findFragmentByTag("3").getView();
    }

    /** Every activity started since the last call, in order. */
    static List<Intent> started(Activity any) {
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedActivity call removes one intent, so the loop stops at the first null
        // and leaves the queue empty.
        for (Intent i = shadowOf(any).getNextStartedActivity(); i != null; i = shadowOf(any).getNextStartedActivity()) {
            intents.add(i);
        }
        return intents;
    }

    static String opened(Activity any) {
        List<Intent> intents = started(any);
        // Returns null when nothing was started, otherwise the class of the last intent, so
        // earlier starts in the same step are ignored.
        return intents.isEmpty() ? null : intents.get(intents.size() - 1).getComponent().getClassName();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int bitmapWidth(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void mineTabShowsTheUserAndOpensItsServices() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        View tab = mineTab(controller);
        assertEquals("张三", text(tab, R.id.mine_name));
        assertEquals("20210001", text(tab, R.id.mine_perCode));
        assertEquals("信息工程学院", text(tab, R.id.mine_dep));
        assertEquals(View.GONE, tab.findViewById(R.id.mine_login).getVisibility());
        // The avatar bitmap is 8 pixels wide, telling the picture from the server apart from the
        // 16-pixel gallery image and 24-pixel photo used later.
        assertEquals(8, bitmapWidth(tab.findViewById(R.id.mine_pic)));

        ListView services = tab.findViewById(R.id.mine_lv_service);
        assertEquals(3, services.getAdapter().getCount());
        // Draining first and clearing the log make the next checks see only the intent and
        // requests caused by the service click.
        started(main);
        server.log.clear();
        // AdapterView.performItemClick calls the item listener directly with position 2 and id 2,
        // without any row view.
        services.performItemClick(null, 2, 2);
        TestState.settle();
        Intent page = started(main).get(0);
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://campus.example/bill", page.getStringExtra("AppURL"));
        // The web service is opened with a ticket, so getSt and addServiceRecord must both appear
        // in the log.
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/getSt"));
        assertTrue(server.log.contains("/eusp-terminal-management/api/v2/addServiceRecord"));

        services.performItemClick(null, 0, 0);
        assertEquals(AccountDetail.class.getName(), opened(main));
        services.performItemClick(null, 1, 1);
        assertEquals(AccountSecurity.class.getName(), opened(main));
        tab.findViewById(R.id.mine_setting).performClick();
        assertEquals(MyCenter.class.getName(), opened(main));
        tab.findViewById(R.id.mine_name).performClick();
        assertEquals(MyCenter.class.getName(), opened(main));

        // the avatar: a picture picked from the gallery becomes the header picture
        tab.findViewById(R.id.mine_pic).performClick();
        TestState.dialogWith(R.id.picture_take_picker_choose).findViewById(R.id.picture_take_picker_choose).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content uri is backed by the decoded PNG, so the app reads a 16-pixel-wide
        // image when handling the result.
        shadowOf(main.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Base64.getDecoder().decode(PICKED)));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(16, bitmapWidth(tab.findViewById(R.id.mine_pic)));

        // a photo taken from the same dialog is read back through the FileProvider
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab.findViewById(R.id.mine_pic).performClick();
        TestState.dialogWith(R.id.picture_take_picker_camera).findViewById(R.id.picture_take_picker_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The image is written under the last path segment of the output uri in the external cache
        // directory, where the app reads the photo back after the result arrives.
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png",
                new File(main.getExternalCacheDir(), photo.getLastPathSegment()));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(24, bitmapWidth(tab.findViewById(R.id.mine_pic)));
    }

    @Test
    public void loggedOutOrExpiredTheHeaderAsksForLogin() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        View tab = mineTab(controller);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mine_login).getVisibility());
        // Logged out, the header swaps the name for the login prompt.
        assertEquals(View.GONE, tab.findViewById(R.id.mine_name).getVisibility());
        started(main);
        tab.findViewById(R.id.ll_acc_info).performClick();
        assertEquals(AccountLogin.class.getName(), opened(main));
        // logged out, a web service opens without a ticket
        server.log.clear();
        ((ListView) tab.findViewById(R.id.mine_lv_service)).performItemClick(null, 2, 2);
        assertEquals(H5Activity.class.getName(), opened(main));
        // Settling before the log check gives any ticket request the chance to run, so its absence
        // shows none was made.
        TestState.settle();
        assertFalse(server.log.contains("/eusp-unify-terminal/app-user/getSt"));

        // the server forgets the session: userImg answers 100041 and the header logs out
        TestState.login("20210001", "pass1234");
        server.stop();
        server = ReplacementServer.start();
        // After logging in again the restarted server no longer knows the session; resuming makes
        // the tab ask again and fall back to the logged-out header.
        controller.pause().resume();
        TestState.settle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mine_login).getVisibility());
        assertEquals("", text(tab, R.id.mine_dep));
        // The default of true makes the check strict: only a stored false passes.
        assertFalse(main.getSharedPreferences("AutoLogin", 0).getBoolean("IsLogin", true));
    }

    @Test
    public void myCenterOpensItsRowsSwitchesPushAndLogsOut() throws Exception {
        // The reported device manufacturer is set before login, as the push binding tested below
        // may depend on it.
        ShadowBuild.setManufacturer("HUAWEI");
        TestState.login("20210001", "pass1234");
        assertEquals(1, server.state.getJSONArray("bindings").length());
        MyCenter center = Robolectric.buildActivity(MyCenter.class).setup().get();
        assertEquals("版本号 6.5.22.0505", text(center.getWindow().getDecorView(), R.id.my_center_version));
        started(center);
        // Rows and screens are parallel arrays; each click must open the screen at the same index.
        int[] rows = {R.id.my_center_personal_info, R.id.my_center_security, R.id.my_center_support, R.id.my_center_about};
        Class<?>[] screens = {AccountDetail.class, AccountSecurity.class, SupportCenter.class, About.class};
        for (int i = 0; i < rows.length; i++) {
            center.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), opened(center));
        }

        Switch push = center.findViewById(R.id.my_center_push_switch);
        // With push on, the login's account id is stored as alias in the xpush preferences;
        // turning the switch off removes it, turning it on restores it.
        assertTrue(push.isChecked());
        assertEquals("20210001", center.getSharedPreferences("xpush", 0).getString("alias", null));
        push.setChecked(false);
        assertFalse(AppPrefs.getInstance().isPushOpen());
        assertNull(center.getSharedPreferences("xpush", 0).getString("alias", null));
        push.setChecked(true);
        assertTrue(AppPrefs.getInstance().isPushOpen());
        assertEquals("20210001", center.getSharedPreferences("xpush", 0).getString("alias", null));

        // cancelling the question changes nothing
        server.log.clear();
        center.findViewById(R.id.my_center_logout).performClick();
        TestState.dialogWith(R.id.common_alert_cancle_bt).findViewById(R.id.common_alert_cancle_bt).performClick();
        TestState.settle();
        // Cancelling sends no request at all, and the stored login flag, read with a default of
        // false, stays true.
        assertTrue(server.log.isEmpty());
        assertTrue(center.getSharedPreferences("AutoLogin", 0).getBoolean("IsLogin", false));

        center.findViewById(R.id.my_center_logout).performClick();
        Dialog ask = TestState.dialogWith(R.id.common_alert_confirm_bt);
        assertEquals("确定要退出当前账号吗？", text(ask.getWindow().getDecorView(), R.id.common_alert_msg));
        ask.findViewById(R.id.common_alert_confirm_bt).performClick();
        TestState.settle();
        // Confirming finishes MyCenter, calls logout, removes the server binding and the alias,
        // and clears the stored login and token.
        assertTrue(center.isFinishing());
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/logout"));
        assertEquals(0, server.state.getJSONArray("bindings").length());
        assertNull(center.getSharedPreferences("xpush", 0).getString("alias", null));
        assertFalse(center.getSharedPreferences("AutoLogin", 0).getBoolean("IsLogin", true));
        assertEquals("", AppPrefs.getInstance().getToken());
    }

    @Test
    public void accountDetailShowsBothTablesAndOpensTheSettingsWithTheTicket() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        View tab = mineTab(controller);
        started(controller.get());
        ((ListView) tab.findViewById(R.id.mine_lv_service)).performItemClick(null, 0, 0);
        AccountDetail detail = Robolectric.buildActivity(AccountDetail.class, started(controller.get()).get(0)).setup().get();

        TableLayout personal = detail.findViewById(R.id.account_detail_per_area);
        List<String> values = new ArrayList<>();
        // Values sit at every second child from index 2 in the second column; child 0 holds the
        // avatar image checked below.
        for (int i = 2; i < personal.getChildCount(); i += 2) {
            values.add(((TextView) ((TableRow) personal.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals(8, bitmapWidth((ImageView) ((TableRow) personal.getChildAt(0)).getChildAt(1)));
        assertEquals(java.util.Arrays.asList("张三", "信息工程学院", "zhangsan@school.example", "13800000001",
                "2002-03-04", "20210001"), values);
        TableLayout id = detail.findViewById(R.id.account_detail_id_area);
        assertEquals("天天向上", ((TextView) ((TableRow) id.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("zs2021", ((TextView) ((TableRow) id.getChildAt(2)).getChildAt(1)).getText().toString());

        detail.findViewById(R.id.my_setting).performClick();
        TestState.settle();
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals("http://testmy.campus.example/set", settings.getStringExtra("url"));
        Robolectric.buildActivity(H5Activity.class, settings).setup();
        // Building H5Activity from the settings intent is expected to set the ticket cookie for
        // the settings host.
        assertTrue(CookieManager.getInstance().getCookie("testmy.campus.example").contains("CASTGC=TGT-"));

        // an expired session gets the server's message instead
        server.stop();
        server = ReplacementServer.start();
        detail.findViewById(R.id.my_setting).performClick();
        TestState.settle();
        // With the session gone the click shows the server's message and starts nothing.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndTheVersionListOpensItsDetail() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("版本号 6.5.22.0505", text(about.getWindow().getDecorView(), R.id.about_version));
        about.findViewById(R.id.about_version_list).performClick();
        Intent list = shadowOf(about).getNextStartedActivity();
        ActivityController<VersionList> controller = Robolectric.buildActivity(VersionList.class, list).setup();
        TestState.settle();
        ListView versions = controller.get().findViewById(R.id.list_version);
        assertEquals(2, versions.getAdapter().getCount());
        // back on the page the list is loaded again, not appended
        controller.pause().resume();
        TestState.settle();
        // The count stays two after resume, so reloading replaces the list instead of adding to
        // it.
        assertEquals(2, versions.getAdapter().getCount());

        // Clicking the first version opens VersionDetail, whose title and notes come from that
        // entry.
        versions.performItemClick(null, 0, 0);
        VersionDetail detail = Robolectric.buildActivity(VersionDetail.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        assertEquals("6.5.23.0601版本介绍", text(detail.getWindow().getDecorView(), R.id.title_second_text));
        assertEquals("1. 新增跑步记录\n2. 优化消息列表", text(detail.getWindow().getDecorView(), R.id.version_detail_content));

        SupportCenter support = Robolectric.buildActivity(SupportCenter.class).setup().get();
        assertEquals("帮助中心", text(support.getWindow().getDecorView(), R.id.title_second_text));
    }
}
