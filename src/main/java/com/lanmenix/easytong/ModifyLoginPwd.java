/*
 * Changes the login password and then logs the user out. onClick checks that all three fields are
 * filled, shows a loading dialog and starts task 1, which runTask sends to setPassWord. On success
 * ModifyPwdSucceed opens, and this screen subscribes to ResultNotifier. When ModifyPwdSucceed is
 * destroyed it notifies; update then starts task 2 (logout), and the success of that task finishes
 * this screen.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.ToastUtils;

import java.util.Observable;
import java.util.Observer;

public class ModifyLoginPwd extends BaseActivity implements ItemListener, Observer {
    /**
     * Copied from the inputs at save time, so runTask sends what was typed when save was tapped.
     */
    private String originalPwd;
    private String newPwd;
    private String confirmPwd;

    private EditText originalPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;

    // 明暗密码
    private boolean newPwdVisible = false;
    /**
     * Both flags start false, matching masked fields. Each eye tap switches the field first and
     * flips its flag afterwards.
     */
    private boolean confirmPwdVisible = false;
    private ImageView newPwdStatusIcon;
    private ImageView confirmPwdStatusIcon;

    private ActivityHelper requestHelper;

    private void initViews() {
        String mailAccount = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "dzxx");
        mailAccount = mailAccount.length() >= 12 ? mailAccount.substring(0, 11) : mailAccount;
        mailAccount = mailAccount.length() > 2 ? mailAccount.substring(0, mailAccount.length() - 2) + "**"
                                               : this.requestHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
        TextView accountContainer = this.findViewById(R.id.modify_pwd_mail_account);
        accountContainer.setText(mailAccount);
        this.originalPwdInput = this.findViewById(R.id.modify_pwd_original);
        this.newPwdInput = this.findViewById(R.id.modify_pwd_new);
        this.confirmPwdInput = this.findViewById(R.id.modify_pwd_confirm);
        this.newPwdStatusIcon = this.findViewById(R.id.modify_pwd_new_status);
        this.confirmPwdStatusIcon = this.findViewById(R.id.modify_pwd_confirm_status);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.modify_pwd_save:
                this.originalPwd = this.originalPwdInput.getText().toString();
                this.newPwd = this.newPwdInput.getText().toString();
                this.confirmPwd = this.confirmPwdInput.getText().toString();

                // Only empty fields are rejected here. The new and confirm values are not compared
                // before all three are sent.
                if ("".equals(this.originalPwd) || "".equals(this.newPwd) || "".equals(this.confirmPwd)) {
                    ToastUtils.showShort("请先输入密码");
                    return;
                }

                // The dialog is closed in both onTaskFailed and onTaskSucceeded.
                this.requestHelper.showLoadingDialog();
                this.requestHelper.startTask(this, 1);
                break;
            case R.id.modify_pwd_new_status:
                // When the field is visible it is masked with PasswordTransformationMethod;
                // otherwise HideReturnsTransformationMethod shows the characters.
                if (this.newPwdVisible) {
                    this.newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    this.newPwdStatusIcon.setImageResource(R.drawable.pwd_hide);
                }
                else {
                    this.newPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    this.newPwdStatusIcon.setImageResource(R.drawable.pwd_show);
                }
                // Puts the cursor at the length of the trimmed text, which is the end of the field
                // unless the text has leading or trailing spaces.
                this.newPwdInput.setSelection(this.newPwdInput.getText().toString().trim().length());
                this.newPwdVisible = !this.newPwdVisible;
                break;
            case R.id.modify_pwd_confirm_status:
                if (this.confirmPwdVisible) {
                    this.confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    this.confirmPwdStatusIcon.setImageResource(R.drawable.pwd_hide);
                }
                else {
                    this.confirmPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    this.confirmPwdStatusIcon.setImageResource(R.drawable.pwd_show);
                }
                this.confirmPwdInput.setSelection(this.confirmPwdInput.getText().toString().trim().length());
                this.confirmPwdVisible = !this.confirmPwdVisible;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.modify_login_pwd);
        this.requestHelper = new ActivityHelper(this);
        this.requestHelper.setTitleText("修改登录密码");
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the subscription added on success, so a later notification does not reach a
        // destroyed screen.
        ResultNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void onTaskFailed(int apiSequence) {
        // Whatever the task, the toast shows the server message stored for the setPassWord
        // request.
        this.requestHelper.dismissLoadingDialog();

        String message = this.requestHelper.getMessageText("/eusp-terminal-user-center/grxxpz/setPassWord");
        ToastUtils.showShort(message);
    }

    @Override
    public void onTaskSucceeded(int apiSequence) {
        this.requestHelper.dismissLoadingDialog();
        switch (apiSequence) {
            case 1:
                Intent intent = new Intent(this, ModifyPwdSucceed.class);
                this.startActivity(intent);
                // The subscription comes only after a successful change, so only that path leads
                // to the logout in update.
                ResultNotifier.getInstance().addObserver(this);
                break;
            case 2:
                this.finish();
                break;
        }
    }

    @Override
    public boolean runTask(int apiSequence) {
        boolean selectable = false;
        String host = "https://api.school.example";
        String path = "";
        String requestData = "";
        String token = "";

        switch (apiSequence) {
            case 1:
                path = "/eusp-terminal-user-center/grxxpz/setPassWord";
                // Uses the three values captured in onClick.
                requestData = ApiRequest.buildChangePwdParams(this.originalPwd, this.newPwd, this.confirmPwd);
                selectable = this.requestHelper.checkSecureFlag(host, path, requestData);
                break;
            case 2:
                path = "/eusp-unify-terminal/app-user/logout";
                // Logout sends the token from the cached login response.
                token = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                requestData = ApiRequest.buildTokenParams(token);
                selectable = this.requestHelper.checkSecureFlag(host, path, requestData);
                break;
        }

        return selectable;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Runs on any ResultNotifier notification while subscribed, whatever its data.
        this.requestHelper.showLoadingDialog();
        this.requestHelper.startTask(this, 2);
    }
}
