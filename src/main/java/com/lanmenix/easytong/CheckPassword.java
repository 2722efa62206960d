/*
 * Asks for the current password before a security setting is changed. The "check_type" extra picks
 * both the prompt and the follow-up screen: 1 is phone binding, 2 is mail binding and 3 is
 * password protection. onClick starts task 1, and runTask verifies the password with the gateway.
 * On success this screen closes and hands the password on as "psd".
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.listener.ItemListener;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;

// 校验密码
public class CheckPassword extends BaseActivity implements ItemListener {

    private ActivityHelper helper;
    private EditText pwdInput;
    /**
     * Defaults to 0 when the extra is absent; then no prompt is set, and a successful check only
     * closes this screen.
     */
    private int checkType;
    private String password;

    @Override
    public void onTaskFailed(int id) {
        // The id is ignored because task 1 is the only task; the failure text is looked up by the
        // check path.
        String message = helper.getMessageText("/eusp-terminal-user-center/grxxpz/checkNowPwd");
        ToastUtils.showShort(message);
    }

    @Override
    public void onTaskSucceeded(int id) {
        if (id == 1) {
            // Finishing before the next screen starts keeps this one out of the back stack.
            finish();
            Intent intent = null;
            if (checkType == 1) {
                intent = new Intent(this, BindPhone.class);
            } else if (checkType == 2) {
                intent = new Intent(this, BindMail.class);
            } else if (checkType == 3) {
                intent = new Intent(this, PasswordProtect.class);
            }
            if (intent != null) {
                intent.putExtra("psd", password);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean runTask(int id) {
        // Ids other than 1 return false without sending any request.
        boolean flag = false;
        switch (id) {
            case 1:
                String params = ApiRequest.buildPasswordParams(password);
                flag = helper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-user-center/grxxpz/checkNowPwd", params);
                break;
        }
        return flag;
    }

    public void onClick(View v) {
        // The input is trimmed, so a password of only spaces counts as empty.
        password = pwdInput.getText().toString().trim();
        if ("".equals(password)) {
            ToastUtils.showShort("请先输入密码");
            return;
        }
        helper.startTask(this, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_password);
        helper = new ActivityHelper(this);
        helper.setTitleText("身份验证");
        TextView prompt = (TextView) findViewById(R.id.check_pwd_prompt);
        checkType = getIntent().getIntExtra("check_type", 0);
        if (checkType == 1) {
            prompt.setText(getResources().getString(R.string.check_prompt_phone));
        } else if (checkType == 2) {
            prompt.setText(getResources().getString(R.string.check_prompt_mail));
        } else if (checkType == 3) {
            prompt.setText(getResources().getString(R.string.check_prompt_pwd));
        }
        pwdInput = (EditText) findViewById(R.id.check_pwd_pwd);
    }
}
