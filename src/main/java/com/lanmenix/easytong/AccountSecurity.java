/*
 * Shows whether a phone number, mailbox and protection question are set for the account, and opens
 * the screen that binds or changes each one. Every onResume shows a loading dialog and starts task
 * 1, whose success fills the three status labels and the phone, mail and pwdProtect fields that
 * onClick then reads to pick a bind screen or a modify screen. Task 2 gets a gateway token using
 * the stored login token and saves it to AppPrefs. Opening the password or login-record screen
 * registers this activity with ResultNotifier, update closes it, and onDestroy removes the
 * registration.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ResponseStatus;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.ToastUtils;

import java.util.Observable;
import java.util.Observer;

public class AccountSecurity extends BaseActivity implements View.OnClickListener, ItemListener, Observer {
    private TextView phoneSetView, mailSetView, pwdProtectSetView;
    private ActivityHelper apiHelper;
    /**
     * Raw values from the last task 1 success. They are null until then, so a click before the
     * first answer opens the bind screens rather than the modify screens.
     */
    private String phone, mail, pwdProtect;

    /**
     * Called as an Observer: any notification, whatever its argument, closes this screen.
     */
    @Override
    public void update(Observable o, Object arg) {
        finish();
    }

    /**
     * Wires the five rows to onClick and keeps the three labels that onTaskSucceeded writes. It
     * must run after setContentView, as onCreate does, or the lookups find nothing.
     */
    private void initViews() {
        LinearLayout pwd = (LinearLayout) findViewById(R.id.account_security_pwd);
        LinearLayout phone = (LinearLayout) findViewById(R.id.account_security_bind_phone);
        LinearLayout mail = (LinearLayout) findViewById(R.id.account_security_mail);
        LinearLayout pwdProtect = (LinearLayout) findViewById(R.id.account_security_pwd_question);
        LinearLayout loginRecord = (LinearLayout) findViewById(R.id.account_security_login_record);
        phoneSetView = (TextView) findViewById(R.id.account_security_phone_set);
        mailSetView = (TextView) findViewById(R.id.account_security_mail_set);
        pwdProtectSetView = (TextView) findViewById(R.id.account_security_pwd_protect_set);
        pwd.setOnClickListener(this);
        phone.setOnClickListener(this);
        mail.setOnClickListener(this);
        pwdProtect.setOnClickListener(this);
        loginRecord.setOnClickListener(this);
    }

    /**
     * Failure callback. The loading dialog is dismissed for every id. When the last gateway answer
     * was "10004", task 2 renews the gateway token, unless task 2 itself failed.
     */
    @Override
    public void onTaskFailed(int apiId) {
        apiHelper.dismissLoadingDialog();
        if (apiId != 2 && ResponseStatus.code.equals("10004")) {
            apiHelper.startTask(this, 2);
        }
        switch (apiId) {
            case 1:
                // Only task 1 shows the server's message. A failed task 2 ends with the dialog
                // dismissed and no toast.
                String message = apiHelper.getMessageText("/eusp-terminal-user-center/grxxpz/getGrxxpz");
                ToastUtils.showShort(message);
                break;
        }
    }

    @Override
    public void onTaskSucceeded(int apiId) {
        apiHelper.dismissLoadingDialog();
        switch (apiId) {
            case 1:
                // All three values follow the same rule: null or empty shows the highlighted
                // not-set text, and anything else shows the value in deep grey. The phone goes
                // through maskNumber, while the mail is shown in full.
                phone = apiHelper.getDataField("/eusp-terminal-user-center/grxxpz/getGrxxpz", "sjh");
                if (phone == null || "".equals(phone)) {
                    phoneSetView.setTextColor(getResources().getColor(R.color.blue_highlight));
                    phoneSetView.setText(getResources().getString(R.string.security_not_set));
                } else {
                    phoneSetView.setTextColor(getResources().getColor(R.color.font_deep_grey));
                    phoneSetView.setText(ActivityHelper.maskNumber(phone));
                }
                mail = apiHelper.getDataField("/eusp-terminal-user-center/grxxpz/getGrxxpz", "xwyx");
                if (mail == null || "".equals(mail)) {
                    mailSetView.setTextColor(getResources().getColor(R.color.blue_highlight));
                    mailSetView.setText(getResources().getString(R.string.security_not_set));
                } else {
                    mailSetView.setTextColor(getResources().getColor(R.color.font_deep_grey));
                    mailSetView.setText(mail);
                }
                pwdProtect = apiHelper.getDataField("/eusp-terminal-user-center/grxxpz/getGrxxpz", "mbwt");
                if (pwdProtect == null || "".equals(pwdProtect)) {
                    pwdProtectSetView.setTextColor(getResources().getColor(R.color.blue_highlight));
                    pwdProtectSetView.setText(getResources().getString(R.string.security_not_set));
                } else {
                    pwdProtectSetView.setTextColor(getResources().getColor(R.color.font_deep_grey));
                    // The question itself is never shown, only a fixed label.
                    pwdProtectSetView.setText("已设置");
                }
                break;
            case 2:
                // Only the token is stored. Nothing here restarts the request that failed, so task
                // 1 runs again on the next onResume.
                String token = apiHelper.getDataValue("/eusp-unify-terminal/app-user/getGatewayToken");
                AppPrefs.getInstance().setToken(token);
                break;
        }
    }

    @Override
    public boolean runTask(int apiId) {
        switch (apiId) {
            case 1:
                return apiHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-user-center/grxxpz/getGrxxpz", "");
            case 2:
                // The login token is read from the stored response of the login path and wrapped
                // by buildSessionQuery.
                String request = apiHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                request = ApiRequest.buildSessionQuery(request);
                return apiHelper.checkSecureEmpty("https://gateway.campus.example", "/eusp-unify-terminal/app-user/getGatewayToken", request);
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Two rows start their screen and return at once. The other three pick an intent and share
        // the start at the end.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.account_security_pwd:
                intent = new Intent(this, ModifyLoginPwd.class);
                startActivity(intent);
                // Registering here, not in onCreate, means update can close this screen only after
                // the password or login-record screen has been opened.
                ResultNotifier.getInstance().addObserver(this);
                return;
            case R.id.account_security_bind_phone:
                // An empty phone picks BindPhone. A set phone picks ModifyPhone and passes the
                // raw, unmasked number.
                if (phone == null || "".equals(phone)) {
                    intent = new Intent(this, BindPhone.class);
                } else {
                    intent = new Intent(this, ModifyPhone.class);
                    intent.putExtra("phone", phone);
                }
                break;
            case R.id.account_security_login_record:
                intent = new Intent(this, LoginRecord.class);
                startActivity(intent);
                ResultNotifier.getInstance().addObserver(this);
                return;
            case R.id.account_security_mail:
                if (mail == null || "".equals(mail)) {
                    intent = new Intent(this, BindMail.class);
                } else {
                    intent = new Intent(this, ModifyMail.class);
                    intent.putExtra("mail", mail);
                }
                break;
            case R.id.account_security_pwd_question:
                if (pwdProtect == null || "".equals(pwdProtect)) {
                    intent = new Intent(this, PasswordProtect.class);
                } else {
                    intent = new Intent(this, CheckPassword.class);
                    // A set question goes through CheckPassword first, with an int check_type of
                    // 3.
                    intent.putExtra("check_type", 3);
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.account_security);
        // Created here because onResume and every task callback use it.
        apiHelper = new ActivityHelper(this);
        apiHelper.setTitleText("账户安全");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the registration made by onClick.
        ResultNotifier.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the labels refresh after a bind or modify screen
        // closes. Each task callback dismisses this dialog.
        apiHelper.showLoadingDialog();
        apiHelper.startTask(this, 1);
    }
}
