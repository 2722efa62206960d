/*
 * Splash screen that shows a server-configured image and a countdown, then opens Main. Until the
 * privacy agreement is accepted, the countdown waits on PrivacyDialog, whose answer comes back
 * through onToggled. Alongside it runs an auto-login chain through ActivityHelper. Each startTask
 * id is the id runTask dispatches on and the success and failure callbacks react to. Login (2)
 * leads to user info (15), which leads to task 8, a user-info submission and, on EMUI devices not
 * yet bound, push binding (16).
 */
package com.lanmenix.easytong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.PrivacyDialog;
import app.log.Log;
import app.ui.listener.ItemListener;
import app.ui.listener.ToggleListener;

import com.bumptech.glide.Glide;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.AppUtil;
import com.lanmenix.utility.DeviceInfo;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.utility.ToastUtils;

public class StartPage extends Activity implements ItemListener, ToggleListener {
    /**
     * Fields of earlier responses are read back from it by API path with getDataField, which is
     * how one task's result feeds the next.
     */
    private ActivityHelper apiHelper;
    private String userName, password;
    private SplashCountDownTimer countDownTimer;
    private int splashDuration = 2000;

    private TextView countView;
    private LinearLayout cancelLayout;

    private void initViews() {
        cancelLayout = (LinearLayout) findViewById(R.id.start_ll_cancel);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip control: it leaves straight for Main, and finish() also cancels the
                // countdown so that onFinish cannot open Main a second time.
                openMainPage();
                finish();
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.start_bg);
        countView = (TextView) findViewById(R.id.start_tv_count);
        //获取欢迎界面图片
        String imageFromUrl = apiHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "loading_pic");
        //获取欢迎界面停留时间
        String durationText = apiHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "loading_pic_extra");
        if (!StringUtils.isEmpty(durationText)) {
            try {
                // The server value is in seconds, so "3" becomes 3000 ms; non-numeric text leaves
                // the 2000 ms default in place.
                this.splashDuration = Integer.parseInt(durationText) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // An empty URL falls back to the bundled splash drawable; otherwise Glide fetches the
        // configured image.
        if ("".equals(imageFromUrl)) {
            imageView.setImageResource(R.drawable.start_page_bg);
        } else {
            Glide.with(this).load(imageFromUrl).into(imageView);
        }
    }

    private void openMainPage() {
        Intent intent = new Intent(StartPage.this, Main.class);
        if (getIntent().getStringExtra("type") != null) {
            intent.putExtra("type", getIntent().getStringExtra("type"));
            intent.putExtra("target", getIntent().getStringExtra("target"));
        }
        startActivity(intent);
        finish();
    }

    private class SplashCountDownTimer extends CountDownTimer {

        private SplashCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            openMainPage();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division of the remaining milliseconds, so 2999 ms shows 2 and anything
            // under 1000 ms shows 0.
            countView.setText("" + millisUntilFinished / 1000);
        }
    }

    @Override
    public void onTaskFailed(int eventId) {
        // Failures of the binding (16) and of tasks 7 and 8 all clear the stored bind flag, so the
        // next time user info loads on an EMUI device, binding is attempted again.
        if (eventId == 16) {
            AppPrefs.getInstance().setBind(false);
        }else if(eventId==8 ||eventId==7){
            AppPrefs.getInstance().setBind(false);
        } else if (eventId == 2) {
            // A failed auto-login turns off auto-login, which onCreate checks before starting task
            // 2. It then shows the server's message, if there is one, and replaces the splash with
            // AccountLogin.
            apiHelper.setLoggedIn(false);
            apiHelper.setAutoLogin(false);
            String errMsg = apiHelper.getMessageText("/eusp-unify-terminal/app-user/login");
            if (!StringUtils.isEmpty(errMsg)) {
                ToastUtils.showShort(errMsg);
            }
            startActivity(new Intent(StartPage.this, AccountLogin.class));
            StartPage.this.finish();
        }
    }

    @Override
    public void onTaskSucceeded(int eventId) {
        // User info has loaded, and task 8 reads etong_acc_no from that response, so task 8 can
        // only start now.
        if (eventId == 15){
            apiHelper.startTask(StartPage.this, 8);
            ServiceItemDispatcher serviceItemDispatcher = new ServiceItemDispatcher(this);
            serviceItemDispatcher.submitUserInfo();
            serviceItemDispatcher.recordTerminal(StatEvents.loginClickEventName,StatEvents.loginSuccessEventTitle);
            String phoneSystem=DeviceInfo.getInstance().getRomName();
            boolean bindStatus= AppPrefs.getInstance().isBind();
            // Push binding is attempted only on an EMUI ROM and only while the stored bind flag is
            // false; success of task 16 sets the flag, so later runs skip it.
            if(phoneSystem.equals("emui")&&!bindStatus){
                apiHelper.startTask(StartPage.this, 16);
            }
        } else if (eventId == 2) {
            // The gateway_token from the login response is stored, while task 15 separately reads
            // login_token from the same response to query user info.
            String token = apiHelper.getDataField("/eusp-unify-terminal/app-user/login", "gateway_token");
            //保存token
            AppPrefs.getInstance().setToken(token);
            apiHelper.startTask(StartPage.this, 15);
        } else if (eventId == 16){
            AppPrefs.getInstance().setBind(true);
        }
    }

    @Override
    public boolean runTask(int eventId) {
        // Each branch builds the request body for one event id and returns the helper's result; an
        // unhandled id returns false.
        boolean isOpen = false;
        if (eventId == 1) {
            isOpen = apiHelper.checkSecureFlag("https://gateway.college.example", "/eusp-unify-terminal/static-resourcre/indexStatic", "");
        } else if (eventId == 2) {
            // userName and password are the saved credentials read in onCreate.
            String data = ApiRequest.buildLoginParams(2, userName, password);
            isOpen = apiHelper.checkSecureValue("https://gateway.college.example", "/eusp-unify-terminal/app-user/login", data);
        } else if (eventId == 7) {
            String data = RequestBuilder.buildPlainRequest();
            isOpen = apiHelper.checkLocalValue("GetRefundmentAuth", data);
        } else if (eventId == 8) {
            String custId = apiHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no");
            String data = RequestBuilder.buildAccountRequest(custId);
            isOpen = apiHelper.checkLocalValueWithKey("https://tc.university.example/tcxt_web_app/", "IsDealPerson", data);
        } else if (eventId == 15) {
            String token = apiHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
            String data = ApiRequest.buildAuthQuery(token);
            isOpen = apiHelper.checkSecureEmpty("https://gateway.college.example", "/eusp-unify-terminal/app-user/userInfo", data);
        }else if (eventId==16){
            // The xykh field of the user-info response and the XPush registration token are sent
            // together to the bindTerminalCampusNo endpoint.
            String studentNo=apiHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
            String token=com.xuexiang.xpush.XPush.getPushToken();
            Log.debug("XPush token:"+token);
            String data= ApiRequest.buildRegistrationInfoParams(studentNo,token,1);
            isOpen=apiHelper.checkSecureValue("https://gateway.college.example","/eusp-terminal-message/message-terminal-campusno/bindTerminalCampusNo",data);
        }
        return isOpen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiHelper = new ActivityHelper(StartPage.this);
        setContentView(R.layout.start_page);
        // Task 1 requests the indexStatic path; initViews, called right after, reads the splash
        // image and duration fields for that same path.
        apiHelper.startTask(StartPage.this, 1);
        initViews();

        StatusBarUtils.setTranslucentStatusBar(this);


        //隐私协议//
        if (AppPrefs.getInstance().getPrivacyRead()) {
            cancelLayout.setVisibility(View.VISIBLE);
            countDownTimer = new SplashCountDownTimer(splashDuration, 1000);
            countDownTimer.start();
        } else {
            cancelLayout.setVisibility(View.GONE);
            new PrivacyDialog(this, this);
        }

        // 如果本Activity不是root Activity，则不重复进入
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        //获取保存在本地的用户名密码并尝试自动登录
        if (apiHelper.isAutoLogin()) {
            // The credentials must be in these fields before task 2 starts, because runTask(2)
            // builds the login body from them.
            userName = apiHelper.getSavedUserName();
            password = apiHelper.getSavedPassword();
            apiHelper.startTask(StartPage.this, 2);
        }

    }

    @Override
    public void finish() {
        // Every exit, including openMainPage and the skip control, comes through here, so the
        // countdown is cancelled wherever the page leaves from.
        super.finish();
        // the timer only exists once the privacy agreement has been accepted
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onToggled(boolean isOn) {
        // Accepting records the agreement, so later launches start the countdown at once, and then
        // starts it with the same duration as onCreate; declining exits the app.
        if (isOn) {
            AppPrefs.getInstance().setPrivacyRead(true);
            cancelLayout.setVisibility(View.VISIBLE);
            countDownTimer = new SplashCountDownTimer(splashDuration, 1000);
            countDownTimer.start();
        } else {
            AppUtil.getInstance().exitApp();
        }
    }
}
