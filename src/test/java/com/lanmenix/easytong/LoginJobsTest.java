/*
 * Drives the login, first-login password reset and automatic login at startup against the fake
 * server in TestState, whose request log counts the calls made. Manual logins fill the form and
 * press the button, then check which screen starts next and what was saved to the "AutoLogin"
 * preferences. Startup tests write those preferences first and then launch StartPage, which logs
 * in from them by itself. Form checks, a lock after repeated failures and the first-login reset
 * are all judged from toasts and the request log.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends TestState {
    /**
     * The login endpoint's path, used to count how many login requests reached the server.
     */
    private static final String LOGIN = "/eusp-unify-terminal/app-user/login";

    /**
     * Ticks the privacy box before pressing login, so no privacy dialog interrupts; then settles
     * the request before the caller reads the toast or the next intent.
     */
    private AccountLogin typeAndLogin(AccountLogin login, String name, String password) throws Exception {
        ((EditText) login.findViewById(R.id.account_login_usr_name)).setText(name);
        ((EditText) login.findViewById(R.id.account_login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.account_login_cb_privacy)).setChecked(true);
        login.findViewById(R.id.account_login_bt).performClick();
        TestState.settle();
        return login;
    }

    @Test
    public void loginAfterReadingThePrivacyNoticeOpensMainAndIsRemembered() throws Exception {
        // The privacy box is left unticked here, so pressing login first shows the privacy dialog;
        // confirming it ticks the box and lets the login go on.
        AccountLogin login = Robolectric.buildActivity(AccountLogin.class,
                new Intent().putExtra("LoginFrom", 2)).setup().get();
        ((EditText) login.findViewById(R.id.account_login_usr_name)).setText("t1001");
        ((EditText) login.findViewById(R.id.account_login_password)).setText("teach5678");
        ((CheckBox) login.findViewById(R.id.account_login_cb_auto)).setChecked(true);
        login.findViewById(R.id.account_login_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.read_privacy_confirm).performClick();
        TestState.settle();

        assertTrue(((CheckBox) login.findViewById(R.id.account_login_cb_privacy)).isChecked());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // The LoginFrom extra given to the login screen is passed on to Main unchanged.
        assertEquals(2, main.getIntExtra("LoginFrom", 0));
        assertEquals("1", main.getStringExtra("need_conf_security"));
        assertTrue(server.log.containsAll(java.util.Arrays.asList(LOGIN,
                "/eusp-unify-terminal/app-user/userInfo", "/tcxt_web_app/IsDealPerson")));
        // With auto-login ticked, a successful login stores IsAutoLogin as true.
        assertTrue(login.getSharedPreferences("AutoLogin", 0).getBoolean("IsAutoLogin", false));

        // the next start logs in by itself with the saved credentials
        server.log.clear();
        // A fresh StartPage reads the saved credentials and sends exactly one login request.
        Robolectric.buildActivity(StartPage.class).setup();
        TestState.settle();
        assertEquals(1, Collections.frequency(server.log, LOGIN));
        assertTrue(server.log.contains("/tcxt_web_app/IsDealPerson"));
    }

    @Test
    public void formMistakesAreRefusedBeforeAnyRequest() throws Exception {
        AccountLogin login = Robolectric.buildActivity(AccountLogin.class).setup().get();
        // Each mistake is checked in turn: an empty name, then a name with "@", then an empty
        // password. The name is checked before the password, which is why "" with "x" reports the
        // name.
        typeAndLogin(login, "", "x");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, "a@school.example", "x");
        assertEquals("用户名无需输入@及后缀", ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, "20210001", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // An empty log proves that none of the three refusals sent a request.
        assertTrue(server.log.isEmpty());
    }

    @Test
    public void threeWrongPasswordsLockTheAccount() throws Exception {
        AccountLogin login = Robolectric.buildActivity(AccountLogin.class).setup().get();
        for (int i = 0; i < 3; i++) {
            typeAndLogin(login, "20210001", "wrong");
            assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        }
        typeAndLogin(login, "20210001", "pass1234");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码错误次数过多，请"));
        // Only the three wrong attempts reached the server; the fourth, even with the right
        // password, was refused without a request being sent.
        assertEquals(3, Collections.frequency(server.log, LOGIN));
        // another user is not locked
        typeAndLogin(login, "t1001", "teach5678");
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLoginResetsThePasswordThenLogsInWithIt() throws Exception {
        AccountLogin login = Robolectric.buildActivity(AccountLogin.class).setup().get();
        // This account's first login opens the reset screen instead of Main.
        typeAndLogin(login, "20210002", "init0000");
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetLoginPwd.class.getName(), reset.getComponent().getClassName());

        ResetLoginPwd resetPage = Robolectric.buildActivity(ResetLoginPwd.class, reset).setup().get();
        ((EditText) resetPage.findViewById(R.id.reset_pwd_new)).setText("new12345");
        ((EditText) resetPage.findViewById(R.id.reset_pwd_confirm)).setText("new12346");
        resetPage.findViewById(R.id.reset_pwd_save).performClick();
        TestState.settle();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // Mismatched passwords are refused on the reset screen itself, which stays open.
        assertFalse(resetPage.isFinishing());

        ((EditText) resetPage.findViewById(R.id.reset_pwd_confirm)).setText("new12345");
        resetPage.findViewById(R.id.reset_pwd_save).performClick();
        TestState.settle();
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(resetPage.isFinishing());

        // Logging in with the new password reaches Main, so the reset changed the password on the
        // server.
        typeAndLogin(login, "20210002", "new12345");
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLoginOnAHuaweiPhoneBindsTheCardThatWasNeverBound() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        // Credentials are written through a bare activity that is only built, not set up, so
        // StartPage finds them at launch.
        Robolectric.buildActivity(Activity.class).get().getSharedPreferences("AutoLogin", 0).edit()
                .putString("UserName", "t1001").putString("Password", "teach5678").putBoolean("IsAutoLogin", true).commit();
        Robolectric.buildActivity(StartPage.class).setup(); // a feedback handler: the deal-person check succeeds
        TestState.settle();
        // With the manufacturer set above, auto-login binds the card on the server, keyed by the
        // user name.
        assertEquals("t1001", server.state.getJSONArray("bindings").getJSONObject(0).getString("compus_no"));
        assertTrue(AppPrefs.getInstance().isBind());
    }

    @Test
    public void failedAutoLoginClearsTheFlagsAndOpensLogin() throws Exception {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        any.getSharedPreferences("AutoLogin", 0).edit().putString("UserName", "20210001")
                .putString("Password", "changed").putBoolean("IsAutoLogin", true).putBoolean("IsLogin", true).commit();
        StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
        TestState.settle();
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // The default passed here is true, so these checks pass only if the flags were actually
        // written as false, not merely left missing.
        assertFalse(any.getSharedPreferences("AutoLogin", 0).getBoolean("IsAutoLogin", true));
        assertFalse(any.getSharedPreferences("AutoLogin", 0).getBoolean("IsLogin", true));
        // After the failure, StartPage opens the login screen.
        assertEquals(AccountLogin.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
