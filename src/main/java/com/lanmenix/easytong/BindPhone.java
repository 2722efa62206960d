/*
 * Binds a phone number to the account through two gateway calls keyed by one operation id: id 2
 * sends a captcha to the entered number, and id 1 submits the number, the captcha and the "psd"
 * password. onClick validates the input and starts a task via ActivityHelper. runTask builds the
 * request for that id, and the two callbacks react to the same id. A 60-second countdown locks the
 * captcha button between requests, and a successful bind replaces this screen with
 * BindPhoneSucceed.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.ui.listener.ItemListener;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;

// 绑定手机
public class BindPhone extends BaseActivity implements ItemListener {

    /**
     * Runs 60 s in 1 s ticks and re-enables the button when it finishes; onTaskFailed cancels it
     * early when the captcha request fails.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onFinish() {
            setCodeButtonState(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left, e.g. 45300 ms remaining gives "重新获取(45)".
            getCodeButton.setText("重新获取(" + millisUntilFinished / 1000 + ")");
        }
    };
    private ActivityHelper helper;
    private EditText phoneInput;
    private EditText verCodeInput;
    private Button getCodeButton;
    /**
     * Comes from the "psd" extra and may be null; runTask turns null into an empty string.
     */
    private String password;
    private String phone;
    private String verCode;

    private void bindViews() {
        phoneInput = (EditText) findViewById(R.id.bind_phone_num);
        verCodeInput = (EditText) findViewById(R.id.bind_phone_ver_code);
        getCodeButton = (Button) findViewById(R.id.bind_phone_get_ver_code);
    }

    /**
     * Disabling leaves the label for onTick to overwrite each second.
     */
    private void setCodeButtonState(boolean enable) {
        if (enable) {
            getCodeButton.setText("获取验证码");
            getCodeButton.setEnabled(true);
            getCodeButton.setTextColor(getResources().getColor(R.color.state_font_color));
        } else {
            getCodeButton.setEnabled(false);
            getCodeButton.setTextColor(getResources().getColor(R.color.font_lite_grey));
        }
    }

    @Override
    public void onTaskFailed(int operateId) {
        helper.dismissLoadingDialog();
        switch (operateId) {
            case 1:
                String messageText = helper.getMessageText("/eusp-terminal-user-center/grxxpz/bindPhone");
                ToastUtils.showShort(messageText);
                break;
            case 2:
                String captchaMessage = helper.getMessageText("/eusp-terminal-user-center/grxxpz/sendPhoneCaptcha");
                ToastUtils.showShort(captchaMessage);
                countDownTimer.cancel();
                setCodeButtonState(true);
                break;
        }
    }

    @Override
    public void onTaskSucceeded(int operateId) {
        helper.dismissLoadingDialog();
        switch (operateId) {
            // A successful captcha request (id 2) needs no action here; the countdown keeps
            // running.
            case 1:
                // Finishing first keeps this form off the back stack.
                finish();
                Intent intent = new Intent(this, BindPhoneSucceed.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean runTask(int operateId) {
        String params = "";
        String checkUrl = "";
        switch (operateId) {
            case 1:
                if (password == null) {
                    password = "";
                }
                params = ApiRequest.buildPhoneResetParams(phone, verCode, password);

                checkUrl = "/eusp-terminal-user-center/grxxpz/bindPhone";
                break;
            case 2:
                params = ApiRequest.buildPhoneParams(phone);
                checkUrl = "/eusp-terminal-user-center/grxxpz/sendPhoneCaptcha";
                break;
            default:
                return false;
        }
        // The same path also keys the error text that onTaskFailed looks up.
        return helper.checkSecureFlag("https://gateway.campus.example", checkUrl, params);
    }

    public void onClick(View v) {
        int id = v.getId();
        // Both buttons need the number, so it is checked before dispatching on the view id.
        phone = phoneInput.getText().toString().trim();
        if ("".equals(phone)) {
            ToastUtils.showShort("请先输入手机号");
            return;
        }

        if (id == R.id.bind_phone_get_ver_code) {
            // Locking the button before the request stops repeated taps from sending several
            // captcha requests.
            setCodeButtonState(false);
            countDownTimer.start();
            helper.startTask(this, 2);
        } else if (id == R.id.bind_phone_next) {
            verCode = verCodeInput.getText().toString().trim();
            if ("".equals(verCode)) {
                ToastUtils.showShort("请先输入验证码");
                return;
            }
            helper.startTask(this, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone);
        helper = new ActivityHelper(this);
        helper.setTitleText("绑定手机");
        password = getIntent().getStringExtra("psd");
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks from touching the button after the activity is gone.
        countDownTimer.cancel();
    }
}
