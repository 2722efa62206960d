/*
 * Robolectric tests walk the account-security screens against a replacement server, checking both
 * the widgets and the server's JSON state: profiles, an outbox of sent codes, and login records.
 * Screens are chained the way the app chains them. open takes the intent the previous screen
 * started and builds the next activity from it. close taps the finishing button and then runs the
 * lifecycle down, so listeners registered on ResultNotifier are exercised. Helpers find unlabelled
 * controls by visible text, read the newest code back from the outbox, and settle pending work
 * after each click. The opened, started and text helpers come from MineJobsTest.
 */
package com.lanmenix.easytong;

import static com.lanmenix.easytong.MineJobsTest.opened;
import static com.lanmenix.easytong.MineJobsTest.started;
import static com.lanmenix.easytong.MineJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.TestState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest extends TestState {
    /**
     * Searches depth-first from root and returns the first clickable TextView whose text equals
     * the given text exactly; it returns null when nothing matches. contentEquals compares the
     * text as a CharSequence, so styled text matches too.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && root.hasOnClickListeners() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the control showing this text (by text: these have no id). */
    private static void tap(Activity activity, String text) {
        // If no control matches, find returns null and this call throws, which fails the test.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Activity from) {
        // The next recorded start must target the expected class; if nothing was started, the
        // intent is null and the test fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent hands its extras, such as the phone or the password, to
        // the new screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Closes a screen the way the user does: its button, then the system ends it. */
    private static void close(ActivityController<?> controller, String button) throws InterruptedException {
        tap(controller.get(), button);
        assertTrue(controller.get().isFinishing());
        // Finishing alone does not run the lifecycle under Robolectric, so the controller drives
        // it down to destroy, where screens can stop listening.
        controller.pause().stop().destroy();
        TestState.settle();
    }

    private JSONObject profile(String xykh) throws Exception {
        JSONArray profiles = server.state.getJSONArray("securityProfiles");
        // The loop has no bound: past the end, getJSONObject throws a JSONException, so an unknown
        // card number fails the test instead of returning null.
        for (int i = 0; ; i++) {
            if (profiles.getJSONObject(i).getString("xykh").equals(xykh)) return profiles.getJSONObject(i);
        }
    }

    private String lastCode(String to) throws Exception {
        JSONArray outbox = server.state.getJSONArray("outbox");
        // Scans from the newest entry backwards, so after a resend the latest code for that
        // recipient wins; it returns null if nothing was sent there.
        for (int i = outbox.length() - 1; i >= 0; i--) {
            if (outbox.getJSONObject(i).getString("to").equals(to)) return outbox.getJSONObject(i).getString("code");
        }
        return null;
    }

    private ActivityController<AccountSecurity> security() throws InterruptedException {
        ActivityController<AccountSecurity> controller = Robolectric.buildActivity(AccountSecurity.class).setup();
        // Lets the page's load requests finish before the caller reads its rows.
        TestState.settle();
        return controller;
    }

    @Test
    public void accountSecurityShowsTheStateAndOpensEachRow() throws Exception {
        TestState.login("20210001", "pass1234");
        AccountSecurity page = security().get();
        View root = page.getWindow().getDecorView();
        // The phone 13800000001 is shown masked: the first five and last two digits stay, and the
        // middle four become stars.
        assertEquals("13800****01", text(root, R.id.account_security_phone_set));
        assertEquals("未设置", text(root, R.id.account_security_mail_set));
        assertEquals("未设置", text(root, R.id.account_security_pwd_protect_set));
        // Collects, and so clears, the starts made during setup, so the clicks below are checked
        // one by one.
        started(page);
        page.findViewById(R.id.account_security_bind_phone).performClick();
        Intent modify = shadowOf(page).getNextStartedActivity();
        assertEquals(ModifyPhone.class.getName(), modify.getComponent().getClassName());
        // The row passes the unmasked number on to ModifyPhone.
        assertEquals("13800000001", modify.getStringExtra("phone"));
        page.findViewById(R.id.account_security_mail).performClick();
        assertEquals(BindMail.class.getName(), opened(page));
        page.findViewById(R.id.account_security_pwd_question).performClick();
        assertEquals(PasswordProtect.class.getName(), opened(page));
        page.findViewById(R.id.account_security_login_record).performClick();
        assertEquals(LoginRecord.class.getName(), opened(page));
    }

    @Test
    public void anExpiredGatewayTokenIsRenewedOnce() throws Exception {
        TestState.login("20210001", "pass1234");
        // A token the server treats as expired makes the first request fail.
        AppPrefs.getInstance().setToken("expired");
        ActivityController<AccountSecurity> controller = security();
        assertEquals("网关令牌已失效", ShadowToast.getTextOfLatestToast());
        // The page fetches a new gateway token exactly once and stores it in place of the expired
        // one.
        assertEquals(1, Collections.frequency(server.log, "/eusp-unify-terminal/app-user/getGatewayToken"));
        assertNotEquals("expired", AppPrefs.getInstance().getToken());
        // Resuming reloads the page, and with the renewed token the data now shows.
        controller.pause().resume();
        TestState.settle();
        assertEquals("13800****01", text(controller.get().getWindow().getDecorView(), R.id.account_security_phone_set));
    }

    @Test
    public void aNewPasswordLogsOutOnceAndLogsInAfterwards() throws Exception {
        TestState.login("t1001", "teach5678");
        // Main opened the security page after this login and listens too
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Mimics Main opening the security page after this login, so Main also listens for the
        // password result.
        main.newIntent(new Intent(main.get(), Main.class).putExtra("need_conf_security", "1"));
        ActivityController<MyCenter> center = Robolectric.buildActivity(MyCenter.class).setup();
        started(center.get());
        center.get().findViewById(R.id.my_center_security).performClick();
        // Each screen in the chain is built from the intent its predecessor started, as in the
        // app.
        ActivityController<AccountSecurity> security = open(AccountSecurity.class, center.get());
        TestState.settle();
        security.get().findViewById(R.id.account_security_pwd).performClick();
        ModifyLoginPwd modify = open(ModifyLoginPwd.class, security.get()).get();
        type(modify, R.id.modify_pwd_original, "teach5678");
        type(modify, R.id.modify_pwd_new, "better99");
        type(modify, R.id.modify_pwd_confirm, "better99");
        modify.findViewById(R.id.modify_pwd_save).performClick();
        TestState.settle();
        ActivityController<ModifyPwdSucceed> succeed = open(ModifyPwdSucceed.class, modify);
        close(succeed, "完成");

        // Closing the success screen finishes every screen in the chain.
        assertTrue(modify.isFinishing() && security.get().isFinishing() && center.get().isFinishing());
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/logout"));
        long logins = started(modify).stream()
                .filter(i -> i.getComponent().getClassName().equals(AccountLogin.class.getName())).count();
        // Although several screens listen, exactly one login screen is started after the logout.
        assertEquals(1, logins);
        TestState.login("t1001", "teach5678");
        // The old password is refused by the server, and the new one logs in and reaches Main.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        TestState.login("t1001", "better99");
        assertEquals(Main.class.getName(), opened(modify));
    }

    @Test
    public void screensLeftBeforeTheNotifierReportsStopListening() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<MyCenter> center = Robolectric.buildActivity(MyCenter.class).setup();
        center.get().findViewById(R.id.my_center_security).performClick();
        ActivityController<AccountSecurity> security = security();
        security.get().findViewById(R.id.account_security_pwd).performClick();
        security.get().findViewById(R.id.account_security_login_record).performClick();
        // The screens are built directly rather than from started intents; only their registration
        // with the notifier matters here.
        ActivityController<LoginRecord> record = Robolectric.buildActivity(LoginRecord.class).setup();
        record.get().findViewById(R.id.login_record_modify_pwd).performClick();
        ActivityController<ModifyLoginPwd> modify = Robolectric.buildActivity(ModifyLoginPwd.class).setup();
        type(modify.get(), R.id.modify_pwd_original, "pass1234");
        type(modify.get(), R.id.modify_pwd_new, "better99");
        type(modify.get(), R.id.modify_pwd_confirm, "better99");
        modify.get().findViewById(R.id.modify_pwd_save).performClick();
        TestState.settle();
        // Each of the four screens has registered one observer on the shared notifier.
        assertEquals(4, ResultNotifier.getInstance().countObservers());
        for (ActivityController<?> screen : Arrays.asList(center, security, record, modify)) {
            screen.pause().stop().destroy();
        }
        // Destroying each screen removes its observer, so none is left for the notifier to report
        // to.
        assertEquals(0, ResultNotifier.getInstance().countObservers());
    }

    @Test
    public void passwordMistakesAreRefused() throws Exception {
        TestState.login("20210001", "pass1234");
        ModifyLoginPwd modify = Robolectric.buildActivity(ModifyLoginPwd.class).setup().get();
        started(modify);
        type(modify, R.id.modify_pwd_original, "pass1234");
        type(modify, R.id.modify_pwd_new, "better99");
        modify.findViewById(R.id.modify_pwd_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The missing confirmation is refused on the device, and no password request reaches the
        // server.
        assertEquals("请先输入密码", ShadowToast.getTextOfLatestToast());
        assertFalse(server.log.contains("/eusp-terminal-user-center/grxxpz/setPassWord"));
        type(modify, R.id.modify_pwd_original, "wrong");
        type(modify, R.id.modify_pwd_confirm, "better99");
        modify.findViewById(R.id.modify_pwd_save).performClick();
        TestState.settle();
        // With all three fields filled, the wrong original password is refused by the server, and
        // no screen is started.
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(started(modify).isEmpty());
    }

    @Test
    public void aPhoneIsChangedWithThePasswordAndTheCodeSentToIt() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<AccountSecurity> security = security();
        started(security.get());
        security.get().findViewById(R.id.account_security_bind_phone).performClick();
        ModifyPhone modify = open(ModifyPhone.class, security.get()).get();
        assertEquals("13800****01", text(modify.getWindow().getDecorView(), R.id.bind_phone_succeed_num));
        tap(modify, "更换手机号");
        CheckPassword check = open(CheckPassword.class, modify).get();
        type(check, R.id.check_pwd_pwd, "wrong");
        tap(check, "确定");
        TestState.settle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        type(check, R.id.check_pwd_pwd, "pass1234");
        tap(check, "确定");
        TestState.settle();
        BindPhone bind = open(BindPhone.class, check).get();
        // CheckPassword passes the verified password on to BindPhone as "psd".
        assertEquals("pass1234", bind.getIntent().getStringExtra("psd"));

        Button getCode = bind.findViewById(R.id.bind_phone_get_ver_code);
        // A six-digit number is refused on the device before any code is sent, and the button
        // stays usable.
        type(bind, R.id.bind_phone_num, "139000");
        getCode.performClick();
        TestState.settle();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(getCode.isEnabled());
        type(bind, R.id.bind_phone_num, "13900000002");
        getCode.performClick();
        TestState.settle();
        // Once a code is sent, the button is disabled and shows a countdown.
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().startsWith("重新获取("));
        // Picks a code that surely differs from the one sent, so the wrong-code path is taken.
        type(bind, R.id.bind_phone_ver_code, "000000".equals(lastCode("13900000002")) ? "111111" : "000000");
        bind.findViewById(R.id.bind_phone_next).performClick();
        TestState.settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.bind_phone_ver_code, lastCode("13900000002"));
        bind.findViewById(R.id.bind_phone_next).performClick();
        TestState.settle();
        assertEquals("13900000002", profile("20210001").getString("sjh"));
        ActivityController<BindPhoneSucceed> succeed = open(BindPhoneSucceed.class, bind);
        assertEquals("13900000002", text(succeed.get().getWindow().getDecorView(), R.id.bind_phone_succeed_num));
        close(succeed, "完成");
        // Closing the success screen also finishes the earlier ModifyPhone screen.
        assertTrue(modify.isFinishing());
        security.pause().resume();
        TestState.settle();
        // After a resume, the security page shows the new number masked the same way.
        assertEquals("13900****02", text(security.get().getWindow().getDecorView(), R.id.account_security_phone_set));

        // the countdown gives the button back after 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void aMailIsBoundThenChangedAndBadAddressesAreRefused() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<AccountSecurity> security = security();
        started(security.get());
        security.get().findViewById(R.id.account_security_mail).performClick();
        BindMail bind = open(BindMail.class, security.get()).get();
        View prompt = bind.findViewById(R.id.bind_mail_prompt);
        type(bind, R.id.bind_mail_num, "张三@school.example");
        // While typing, the prompt shows for an address with non-ASCII characters before the @ and
        // hides for zs@school.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        type(bind, R.id.bind_mail_num, "zs@school");
        assertEquals(View.GONE, prompt.getVisibility());
        bind.findViewById(R.id.bind_mail_get_ver_code).performClick();
        TestState.settle();
        // The check made on request refuses zs@school, shows the prompt again and sends nothing.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertFalse(server.log.contains("/eusp-terminal-user-center/grxxpz/sendMailCaptcha"));

        type(bind, R.id.bind_mail_num, "zs@school.example");
        bind.findViewById(R.id.bind_mail_get_ver_code).performClick();
        TestState.settle();
        type(bind, R.id.bind_mail_ver_code, lastCode("zs@school.example"));
        bind.findViewById(R.id.bind_mail_next).performClick();
        TestState.settle();
        ActivityController<BindMailSucceed> succeed = open(BindMailSucceed.class, bind);
        assertEquals("zs@school.example", text(succeed.get().getWindow().getDecorView(), R.id.bind_mail_succeed_num));
        close(succeed, "完成");
        security.pause().resume();
        TestState.settle();
        assertEquals("zs@school.example", text(security.get().getWindow().getDecorView(), R.id.account_security_mail_set));

        // a bound mail is changed through the password check
        security.get().findViewById(R.id.account_security_mail).performClick();
        ModifyMail modify = open(ModifyMail.class, security.get()).get();
        tap(modify, "更换邮箱");
        CheckPassword check = open(CheckPassword.class, modify).get();
        type(check, R.id.check_pwd_pwd, "pass1234");
        tap(check, "确定");
        TestState.settle();
        BindMail again = open(BindMail.class, check).get();
        type(again, R.id.bind_mail_num, "zhang.san@school.example");
        again.findViewById(R.id.bind_mail_get_ver_code).performClick();
        TestState.settle();
        type(again, R.id.bind_mail_ver_code, lastCode("zhang.san@school.example"));
        again.findViewById(R.id.bind_mail_next).performClick();
        TestState.settle();
        close(open(BindMailSucceed.class, again), "完成");
        assertTrue(modify.isFinishing());
        // The server keeps the mail in the profile's "xwyx" field.
        assertEquals("zhang.san@school.example", profile("20210001").getString("xwyx"));
    }

    @Test
    public void threeQuestionsAreAnsweredAndARetrySendsThree() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<AccountSecurity> security = security();
        started(security.get());
        security.get().findViewById(R.id.account_security_pwd_question).performClick();
        PasswordProtect protect = open(PasswordProtect.class, security.get()).get();
        TestState.settle();
        protect.findViewById(R.id.pwd_protect_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving before choosing any question is refused on the device.
        assertEquals("请先选择密保问题", ShadowToast.getTextOfLatestToast());

        int[] questions = {R.id.pwd_protect_question_1, R.id.pwd_protect_question_2, R.id.pwd_protect_question_3};
        for (int i = 0; i < 3; i++) {
            protect.findViewById(questions[i]).performClick();
            // Each question field opens a dialog holding the shared question list.
            ListView list = TestState.dialogWith(R.id.pwd_question_list).findViewById(R.id.pwd_question_list);
            shadowOf(list).populateItems();
            // questions already picked are hidden from the next pickers
            for (int j = 0; j < i; j++) {
                assertEquals(View.GONE, list.getChildAt(j).findViewById(R.id.pwd_question_item_content).getVisibility());
            }
            // Picking item i for field i fills the three fields with the list's first three
            // questions in order.
            list.performItemClick(list.getChildAt(i), i, i);
        }
        // The second field therefore holds the list's second question.
        assertEquals("您父亲的姓名是？", ((EditText) protect.findViewById(R.id.pwd_protect_question_2)).getText().toString());
        type(protect, R.id.pwd_protect_answer_1, "王芳");
        type(protect, R.id.pwd_protect_answer_2, "张");
        type(protect, R.id.pwd_protect_answer_3, "兰州");
        protect.findViewById(R.id.pwd_protect_save).performClick();
        TestState.settle();
        // A one-character answer is refused; the server only receives the answers once all three
        // are accepted.
        assertEquals("密保答案至少2个字", ShadowToast.getTextOfLatestToast());
        type(protect, R.id.pwd_protect_answer_2, "张伟");
        protect.findViewById(R.id.pwd_protect_save).performClick();
        TestState.settle();
        JSONArray saved = profile("20210001").getJSONArray("mbda");
        assertEquals(3, saved.length());
        // Answers are stored in field order, so the second one sits at index 1.
        assertEquals("张伟", saved.getJSONObject(1).getString("mbda"));

        close(open(PasswordProtectSucceed.class, protect), "完成");
        security.pause().resume();
        TestState.settle();
        assertEquals("已设置", text(security.get().getWindow().getDecorView(), R.id.account_security_pwd_protect_set));
        security.get().findViewById(R.id.account_security_pwd_question).performClick();
        // Once questions are set, the row asks CheckPassword for check type 3 instead of opening
        // PasswordProtect.
        assertEquals(3, shadowOf(security.get()).getNextStartedActivity().getIntExtra("check_type", 0));
    }

    @Test
    public void loginRecordListsThisUsersLoginsNewestFirst() throws Exception {
        TestState.login("t1001", "teach5678");
        TestState.login("20210001", "pass1234");
        TestState.login("20210001", "pass1234");
        LoginRecord record = Robolectric.buildActivity(LoginRecord.class).setup().get();
        TestState.settle();
        ListView list = record.findViewById(R.id.login_record_list);
        // Three logins by two users leave two records for the logged-in user, so the other user's
        // login is filtered out.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("账号密码登录", text(first, R.id.login_rec_type));
        assertEquals("Android", text(first, R.id.login_rec_device));
        assertEquals("127.0.0.1", text(first, R.id.login_rec_ip));
        JSONArray records = server.state.getJSONArray("loginRecords");
        // The first row matches the server's last record, which shows the list is newest first.
        assertEquals(records.getJSONObject(records.length() - 1).getString("login_time"), text(first, R.id.login_rec_time));
        started(record);
        record.findViewById(R.id.login_record_modify_pwd).performClick();
        assertEquals(ModifyLoginPwd.class.getName(), opened(record));

        // An expired gateway token on this page also produces the expiry toast.
        AppPrefs.getInstance().setToken("expired");
        Robolectric.buildActivity(LoginRecord.class).setup();
        TestState.settle();
        assertEquals("网关令牌已失效", ShadowToast.getTextOfLatestToast());
    }
}
