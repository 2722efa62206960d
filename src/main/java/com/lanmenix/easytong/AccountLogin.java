/*
 * Runs the login screen: it validates the input, sends the login request, then chains follow-up
 * requests before opening Main. Work runs as numbered tasks started with appHelper.startTask.
 * runTask builds each request, and onTaskSucceeded or onTaskFailed picks the next step, in the
 * order 14 (login), 13 (userInfo), then 8 and, on EMUI, 15. A progress dialog covers the chain,
 * and a key press on it sets ignoreNextResult so that one pending result is dropped. Cancelling
 * returns RESULT_CANCELED with LoginFrom echoed back, and a non-exported broadcast receiver can
 * close the screen.
 */
package com.lanmenix.easytong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.ReadPrivacyDialog;
import app.ui.listener.ItemListener;
import app.ui.listener.ToggleListener;
import app.log.Log;

import androidx.core.content.ContextCompat;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.AccountStore;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.AppConfig;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.DeviceInfo;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.GrayscaleHelper;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.utility.ToastUtils;

import java.util.Locale;

/**
 * 用户登录界面
 */
public class AccountLogin extends Activity implements DialogInterface.OnKeyListener, View.OnClickListener, ItemListener, ToggleListener {

    private ActivityHelper appHelper;

    private ReadPrivacyDialog privacyDialog;

    private LoginFinishReceiver loginFinishReceiver;

    private ProgressDialog progressDialog;

    private Button loginButton;

    private EditText userNameInput;
    private EditText passwordInput;
    private ImageView passwordStatusIcon;
    private CheckBox autoLoginBox;
    private CheckBox privacyBox;

    // 是否来自哪里
    private int loginFrom;

    /**
     * Copied from the inputs in attemptLogin and reused by the login request, the wrong-password
     * bookkeeping and saveCredentials.
     */
    private String userName;
    private String password;

    /**
     * Set by onKey. The next onTaskSucceeded or onTaskFailed call, whatever its id, only clears
     * the flag and returns; just one result is dropped, so when tasks 8 and 15 both run, the other
     * result still arrives.
     */
    private boolean ignoreNextResult = false;
    /**
     * Tracks the current password display and is flipped after each toggle click.
     */
    private boolean passwordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The locale is set before setContentView so that the inflated layout and later getString
        // calls use the chosen language.
        applyLanguage();

        GrayscaleHelper.applyGrayscale(this);

        setContentView(R.layout.account_login);

        StatusBarUtils.applyLightStatusBar(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        appHelper = new ActivityHelper(this);

        // Cleared while this screen is open and set to true again in goToMain after Main is
        // started.
        AppConfig.sessionRemember = false;

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; the value is echoed back in the cancel result
        // and passed on to Main.
        loginFrom = intent.getIntExtra("LoginFrom", 0);

        bindViews();
        // 登录按钮
        loginButton.setOnClickListener(this);

        // Registered here and unregistered in onDestroy. The com.lanmenix.data.loginActivityFinish
        // broadcast closes this screen.
        loginFinishReceiver = new LoginFinishReceiver();
        IntentFilter filter = new IntentFilter("com.lanmenix.data.loginActivityFinish");
        ContextCompat.registerReceiver(this, loginFinishReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Drops the push alias for the xykh value still cached from an earlier userInfo response
        // when the login screen opens.
        com.xuexiang.xpush.XPush.unBindAlias(appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh"));

        // On EMUI ROMs, task 17 runs at start and sends the unbind request built in
        // runTask.
        if (DeviceInfo.getInstance().getRomType().equals("emui"))
            appHelper.startTask(AccountLogin.this, 17);

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Scheduled when the screen leaves the foreground and cancelled in onResume and onDestroy.
        BackgroundWarningManager.getInstance().scheduleWarning(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        BackgroundWarningManager.getInstance().cancelLastWarning();
    }

    @Override
    public void onTaskSucceeded(int id) {

        if (ignoreNextResult) {

            ignoreNextResult = false;
            return;
        }

        // Login succeeded: reset this user's wrong-password count, store the response's
        // gateway_token in AppPrefs, then fetch user info with task 13, which needs the
        // login_token from the same response.
        if (id == 14) {
            appHelper.resetLoginAttempts(userName);
            String gatewayToken = appHelper.getDataField("/eusp-unify-terminal/app-user/login", "gateway_token");
            AppPrefs.getInstance().setToken(gatewayToken);
            appHelper.startTask(this, 13);
        } else if (id == 13) {
            // User info is now cached, so the steps that read userInfo fields can run; task 8
            // checks the etong_acc_no account, and only its result leads to Main.
            appHelper.startTask(AccountLogin.this, 8);

            // 提交用户信息
            ServiceItemDispatcher dispatcher = new ServiceItemDispatcher(this);
            dispatcher.submitUserInfo();
            dispatcher.recordTerminal(StatEvents.loginClickEventName, StatEvents.loginSuccessEventTitle);

            // The alias is bound only while push is enabled in AppPrefs.
            if (AppPrefs.getInstance().isPushOpen()) {
                com.xuexiang.xpush.XPush.bindAlias(appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh"));
            }

            if (DeviceInfo.getInstance().getRomType().equals("emui")) {

                appHelper.startTask(AccountLogin.this, 15);
            }
        } else if (id == 15) {

            // Task 15 only records the bind state; it never hides the progress dialog or
            // navigates.
            AppPrefs.getInstance().setBind(true);

        } else if (id == 8) {

            dismissProgress();
            goToMain();
        }

    }

    @Override
    public void onTaskFailed(int id) {

        if (ignoreNextResult) {

            ignoreNextResult = false;
            return;
        }

        if (id == 15) {

            AppPrefs.getInstance().setBind(false);
        } else if (id == 14) {

            dismissProgress();

            // The result code picks the path: "2" opens ResetLoginPwd with no toast, "1" also
            // raises the wrong-password count, and in both the "1" case and any other case the
            // server message is shown unless it is empty.
            String code = appHelper.getResultCode("/eusp-unify-terminal/app-user/login");
            if ("2".equals(code)) {

                Intent intent = new Intent(this, ResetLoginPwd.class);
                startActivity(intent);
                return;
            }

            // 密码错误计入该用户的错误次数，满三次锁定（isLoginLocked）
            if ("1".equals(code)) {
                // Reads the stored count and writes it back plus one, so a stored 2 becomes 3.
                new AccountStore(this, "AccountLogin").setWrongTimes(userName,
                        new AccountStore(this, "AccountLogin").getWrongTimes(userName) + 1);
            }
            String errorMsg = appHelper.getMessageText("/eusp-unify-terminal/app-user/login");
            if (StringUtils.isEmpty(errorMsg)) {
                return;
            }
            ToastUtils.showShort(errorMsg);
        } else if (id == 13) {

            dismissProgress();

            String errorMsg = appHelper.getMessageText("/eusp-unify-terminal/app-user/userInfo");
            ToastUtils.showShort(errorMsg);
        } else if (id == 8) {

            // A failing task 8 still leads to Main, so its outcome never blocks login; any other
            // failing id, such as 17, only hides the progress dialog.
            dismissProgress();
            goToMain();
        } else
            dismissProgress();
    }

    /**
     * Each branch builds one request from cached response fields and returns the helper's result;
     * ids without a branch return false.
     */
    @Override
    public boolean runTask(int id) {

        if (id == 17) {


            String cardNo = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
            String pushToken = com.xuexiang.xpush.XPush.getPushToken();

            // Runs before a new login, so xykh is whatever userInfo was cached earlier, paired
            // with the current push token.
            String queryInfo = ApiRequest.buildRegisterParams(cardNo, pushToken, 1);
            return appHelper.checkSecureValue("https://api.campus.example", "/eusp-terminal-message/message-terminal-campusno/unbindTerminalCampusNo", queryInfo);

        } else if (id == 16) {

            String queryInfo = ApiRequest.buildUserParams(appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh"),
                    appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "dzxx"), appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "yddh"), appHelper
                            .getDataField("/eusp-unify-terminal/app-user/userInfo", "xm"), appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "rylb"));
            return appHelper.checkSecureValue("https://api.campus.example", "/eusp-terminal-common-management/api/addUserInfo", queryInfo);

        } else if (id == 15) {

            String xykh = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
            String pushToken = com.xuexiang.xpush.XPush.getPushToken();
            Log.debug("XPush token:" + pushToken);

            String queryInfo = ApiRequest.buildRegistrationInfoParams(xykh, pushToken, 1);

            return appHelper.checkSecureValue("https://api.campus.example", "/eusp-terminal-message/message-terminal-campusno/bindTerminalCampusNo", queryInfo);
        } else if (id == 13) {

            // Authenticates with the login_token that task 14's response stored.
            String queryInfo = ApiRequest.buildAuthQuery(appHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token"));
            return appHelper.checkSecureEmpty("https://api.campus.example", "/eusp-unify-terminal/app-user/userInfo", queryInfo);
        } else if (id == 14) {

            // Sends the text exactly as typed; attemptLogin has already rejected empty values and
            // names containing @.
            String queryInfo = ApiRequest.buildLoginParams(2, userName, password);
            return appHelper.checkSecureValue("https://api.campus.example", "/eusp-unify-terminal/app-user/login", queryInfo);
        } else if (id == 8) {

            String queryInfo = RequestBuilder.buildAccountRequest(appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no"));
            // Unlike the other tasks, this one goes through checkLocalValueWithKey with the
            // IsDealPerson key.
            return appHelper.checkLocalValueWithKey("https://app.school.example/tcxt_web_app/", "IsDealPerson", queryInfo);
        }

        return false;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Any key event on the progress dialog, including Back, ends the wait: the pending result
        // is flagged to be dropped, and returning true consumes the key.
        ignoreNextResult = true;
        dismissProgress();
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.account_login_bt: // 登录按钮
                attemptLogin();
                break;
            case R.id.account_login_clear: // 清除按钮
                userNameInput.setText("");
                break;
            case R.id.account_login_find_pwd: // 找回密码
                Intent intent = new Intent(AccountLogin.this, H5Activity.class);
                // The password-recovery page address comes from the cached indexStatic response
                // field zhmm_url.
                String urlString = appHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "zhmm_url");
                intent.putExtra("url", urlString);
                startActivity(intent);
                break;
            case R.id.account_login_logout: // 退出
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LoginFrom", loginFrom);
                resultIntent.putExtra("LoginResult", 0);
                // The caller receives LoginResult 0 along with RESULT_CANCELED and the original
                // LoginFrom.
                AccountLogin.this.setResult(RESULT_CANCELED, resultIntent);
                finish();
                break;
            case R.id.account_login_privacy: // 隐私政策
                Intent privacyIntent = new Intent(this, H5Activity.class);
                privacyIntent.putExtra("url", "https://www.campus.example/privacy-policy-html/#/");
                startActivity(privacyIntent);
                break;
            case R.id.account_login_pwd_status: // 密码可见性
                if (passwordVisible) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordStatusIcon.setImageResource(R.drawable.pwd_hide);
                } else {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordStatusIcon.setImageResource(R.drawable.pwd_show);
                }
                // Moves the cursor to the end after the transformation changes, but trim drops
                // trailing spaces from the count, so "abc  " puts the cursor at 3, not 5.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                passwordVisible = !passwordVisible;
                break;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Pairs with the registration made in onCreate.
        unregisterReceiver(loginFinishReceiver);
        BackgroundWarningManager.getInstance().cancelLastWarning();
    }

    private void attemptLogin() {

        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();

        // The checks run in order and stop at the first failure: empty name, a name containing @,
        // empty password, then the lock check.
        if (userName.equals("")) {

            appHelper.showToast(getString(R.string.please_input_user_name));
            return;
        }
        if (userName.contains("@")) {

            appHelper.showToast(getString(R.string.no_domain));
            return;
        }
        if (password.equals("")) {

            appHelper.showToast(getString(R.string.please_input_password));
            return;
        }

        // Login continues only when isLoginLocked returns true for this name; otherwise the method
        // returns without a message here.
        if (!appHelper.isLoginLocked(userName)) {
            return;
        }

        // Without the privacy box ticked, only the dialog is created here, and onToggled starts
        // the login once the user accepts.
        if (!privacyBox.isChecked()) {

            privacyDialog = new ReadPrivacyDialog(this, this);
        } else {

            showProgress();
            appHelper.startTask(AccountLogin.this, 14);
        }
    }

    private void goToMain() {

        // Auto-login is only ever switched on here; this method never clears an earlier true
        // setting.
        if (autoLoginBox.isChecked()) {

            appHelper.setAutoLogin(true);
        }

        appHelper.setLoggedIn(true);
        // Saves the typed credentials only after the whole chain has reached Main.
        appHelper.saveCredentials(userName, password);

        String needConfSecurity = appHelper.getDataField("/eusp-unify-terminal/app-user/login", "need_conf_security");

        // 用户登录成功，保存密码，进入主界面
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("LoginFrom", loginFrom);
        // Only the value "1" forwards the need_conf_security extra to Main.
        if ("1".equals(needConfSecurity)) {
            intent.putExtra("need_conf_security", "1");
        }

        startActivity(intent);

        // Set after startActivity, restoring the flag cleared in onCreate.
        AppConfig.sessionRemember = true;
        finish();
    }

    private void setLocale(Locale locale) {

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // Changes the Resources configuration in place, so the locale applies to later resource
        // lookups through this context.
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
    }

    private void applyLanguage() {
        Locale locale;
        // A missing preference counts as true and gives Chinese; false gives English.
        locale = PreferenceManager.getDefaultSharedPreferences(
                this).getBoolean("language", true) ? Locale.CHINA : Locale.ENGLISH;
        setLocale(locale);
    }

    private void showProgress() {

        // The dialog is built once, indeterminate and cancelable, with this activity as its key
        // listener; later calls re-show it only when it is hidden, so repeated calls never stack
        // dialogs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(AccountLogin.this, getString(R.string.login), getString(R.string.wait_for_login), true, true);
            progressDialog.setOnKeyListener(this);
        } else if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dismissProgress() {

        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 绑定控件
     */
    private void bindViews() {

        loginButton = findViewById(R.id.account_login_bt);
        userNameInput = findViewById(R.id.account_login_usr_name);
        passwordInput = findViewById(R.id.account_login_password);
        passwordStatusIcon = findViewById(R.id.account_login_pwd_status);
        autoLoginBox = findViewById(R.id.account_login_cb_auto);
        privacyBox = findViewById(R.id.account_login_cb_privacy);

        Button findPasswordButton = findViewById(R.id.account_login_find_pwd);
        findPasswordButton.setOnClickListener(this);
        TextView privacyPolicy = findViewById(R.id.account_login_privacy);
        privacyPolicy.setOnClickListener(this);
        Button logoutButton = findViewById(R.id.account_login_logout);
        logoutButton.setOnClickListener(this);

        String storedUserName = appHelper.getStoredUserName();
        // A stored user name prefills the user-name field. Focus moves to the password only when that
        // value is non-empty.
        if (storedUserName != null) {
            userNameInput.setText(storedUserName);
            if(!storedUserName.equals("")){
                passwordInput.requestFocus();
            }
        }
    }

    @Override
    public void onToggled(boolean isOn) {

        // Relies on privacyDialog having been created in attemptLogin. Accepting ticks the privacy
        // box and starts the login.
        privacyDialog.dismiss();
        privacyBox.setChecked(true);
        showProgress();
        appHelper.startTask(AccountLogin.this, 14);
    }

    /**
     * 接收广播，结束该Activity
     *
     */
    private class LoginFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Finishes the outer activity, whatever the intent carries.
            AccountLogin.this.finish();
        }
    }

}
