/*
 * Binds a mailbox to the account in two steps. The code button validates the address, disables
 * itself for a sixty-second countdown and starts task 2 to send a code. The next button then
 * starts task 1 with the address, the entered code and the psd extra. A failed task 2 stops the
 * countdown and re-enables the button, and a successful task 1 opens BindMailSucceed with the
 * address and closes this screen.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;

public class BindMail extends BaseActivity implements ItemListener,
        TextWatcher {
    private ActivityHelper apiHelper;
    private EditText mailInput, verCodeInput;
    private Button getCodeButton;
    private TextView promptView;
    /**
     * mail and verCode are read in onClick and used later by runTask. psd comes from the starting
     * intent and may be absent.
     */
    private String mail, verCode, psd;

    /**
     * Counts down 60 seconds in one-second ticks, and the label shows whole seconds left, so 42500
     * ms remaining shows 42. onFinish restores the button.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            getCodeButton.setText("重新获取(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            setCodeButtonState(true);
        }
    };

    /**
     * Disabling leaves the text alone, since onTick rewrites it each second. Enabling restores the
     * default label.
     */
    private void setCodeButtonState(boolean enable) {
        if (enable) {
            getCodeButton.setText("获取验证码");
            getCodeButton.setEnabled(true);
            getCodeButton.setTextColor(getResources().getColor(
                    R.color.state_font_color));
        } else {
            getCodeButton.setEnabled(false);
            getCodeButton.setTextColor(getResources().getColor(
                    R.color.font_lite_grey));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bind_mail);
        apiHelper = new ActivityHelper(this);
        apiHelper.setTitleText("绑定邮箱");
        Intent intent = this.getIntent();
        psd = intent.getStringExtra("psd");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks from writing to this screen's button after it is gone.
        countDownTimer.cancel();
    }

    private boolean validateMail(String mail) {
        if (!ActivityHelper.isEmail(mail)) {
            promptView.setVisibility(View.VISIBLE);
            return false;
        } else {
            promptView.setVisibility(View.GONE);
            return true;
        }
    }

    private void initViews() {
        mailInput = (EditText) findViewById(R.id.bind_mail_num);
        mailInput.addTextChangedListener(this);
        verCodeInput = (EditText) findViewById(R.id.bind_mail_ver_code);
        getCodeButton = (Button) findViewById(R.id.bind_mail_get_ver_code);
        promptView = (TextView) findViewById(R.id.bind_mail_prompt);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While typing, only Chinese characters trigger the prompt. The full address check waits
        // for the code button in validateMail.
        String mail = s.toString().trim();
        if (ActivityHelper.containsChinese(mail)) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onTaskFailed(int apiId) {
        apiHelper.dismissLoadingDialog();
        switch (apiId) {
            case 2:
                // Only a failed send stops the countdown early. A successful send leaves it
                // running to its end.
                String message = apiHelper
                        .getMessageText("/eusp-terminal-user-center/grxxpz/sendMailCaptcha");
                ToastUtils.showShort(message);
                countDownTimer.cancel();
                setCodeButtonState(true);
                break;
            case 1:
                message = apiHelper.getMessageText("/eusp-terminal-user-center/grxxpz/bindMail");
                ToastUtils.showShort(message);
                break;
        }
    }

    @Override
    public void onTaskSucceeded(int apiId) {
        apiHelper.dismissLoadingDialog();
        switch (apiId) {
            case 1:
                Intent intent = new Intent(this, BindMailSucceed.class);
                intent.putExtra("mail", mail);
                this.startActivity(intent);
                this.finish();
                break;
        }
    }

    @Override
    public boolean runTask(int apiId) {
        String request = "";
        switch (apiId) {
            case 2:
                request = ApiRequest.buildMailParams(mail);
                return apiHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-user-center/grxxpz/sendMailCaptcha", request);
            case 1:
                // A missing psd extra is sent as an empty string.
                psd = (psd == null ? "" : psd);
                request = ApiRequest.buildMailResetParams(mail, verCode, psd);
                return apiHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-user-center/grxxpz/bindMail", request);
            default:
                return false;
        }
    }

    public void onClick(View v) {
        String message = "";
        // Read on every click, so an empty field shows the mailbox toast whichever button was
        // pressed. Unknown ids with a non-empty field return silently.
        mail = mailInput.getText().toString().trim();
        if (!"".equals(mail)) {
            switch (v.getId()) {
                case R.id.bind_mail_get_ver_code:
                    if (!this.validateMail(mail)) {
                        return;
                    }
                    // The button is disabled and the countdown started before the request, so
                    // further taps do nothing until the timer ends or a failed send re-enables it.
                    setCodeButtonState(false);
                    countDownTimer.start();
                    apiHelper.startTask(this, 2);
                    return;
                case R.id.bind_mail_next:
                    verCode = verCodeInput.getText().toString().trim();
                    if ("".equals(verCode)) {
                        message = "请先输入验证码";
                    } else {
                        apiHelper.startTask(this, 1);
                        return;
                    }
                    break;
                default:
                    return;
            }
        } else {
            message = "请先输入邮箱号";
        }
        ToastUtils.showShort(message);
    }
}
