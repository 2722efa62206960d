package com.lanmenix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanmenix.stub.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private static final String LOGIN = "/eusp-unify-terminal/app-user/login";
    private static final String USER_INFO = "/eusp-unify-terminal/app-user/userInfo";
    private ReplacementServer server;
    private ActivityHelper helper;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        helper = new ActivityHelper(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestState.reset();
    }

    @Test
    public void encryptedLoginThenUserInfoOnTheUrl() {
        assertTrue(helper.checkSecureValue("https://api.campus.example", LOGIN,
                ApiRequest.buildLoginParams(2, "20210001", "pass1234")));
        String loginToken = helper.getDataField(LOGIN, "login_token");
        assertFalse(loginToken.isEmpty());
        assertEquals("0", ResponseStatus.code);

        assertTrue(helper.checkSecureEmpty("https://api.campus.example", USER_INFO,
                ApiRequest.buildAuthQuery(loginToken)));
        assertEquals("张三", helper.getDataField(USER_INFO, "xm"));
        assertEquals("100001", helper.getDataField(USER_INFO, "etong_acc_no"));
    }

    @Test
    public void wrongPasswordStoresTheServersMessage() {
        assertFalse(helper.checkSecureValue("https://gateway.college.example", LOGIN,
                ApiRequest.buildLoginParams(2, "20210001", "wrong")));
        assertEquals("用户名或密码错误", helper.getMessageText(LOGIN));
        assertEquals("1", helper.getResultCode(LOGIN));
    }

    @Test
    public void expiredLoginTokenAnswers100041() {
        assertFalse(helper.checkSecureEmpty("https://api.campus.example", USER_INFO,
                ApiRequest.buildAuthQuery("no-such-token")));
        assertEquals("100041", ResponseStatus.code);
    }

    @Test
    public void xmlCallIsParsedAndReadBack() {
        assertTrue(helper.checkLocalValueWithKey("http://tc.university.example/tcxt_web_app/", "IsDealPerson",
                RequestBuilder.buildAccountRequest("200001")));
        assertEquals("是处理人", helper.getRemoteValue("IsDealPerson", "Msg"));

        assertFalse(helper.checkLocalValueWithKey("http://app.school.example/tcxt_web_app/", "IsDealPerson",
                RequestBuilder.buildAccountRequest("100001")));
        assertEquals("不是处理人", helper.getStoredAccount());
    }

    @Test
    public void unreachableServerFailsWithAMessage() {
        server.stop();
        System.setProperty(ApiRequest2.SERVER_SETTING, "http://127.0.0.1:1");
        assertFalse(helper.checkSecureValue("https://api.campus.example", LOGIN,
                ApiRequest.buildLoginParams(2, "20210001", "pass1234")));
        assertFalse(helper.getMessageText(LOGIN).isEmpty());
        assertFalse(helper.checkLocalValue("IsDealPerson", RequestBuilder.buildAccountRequest("200001")));
    }
}
