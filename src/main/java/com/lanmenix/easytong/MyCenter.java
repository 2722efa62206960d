/*
 * Personal-center screen: opens account, security, support and about screens, toggles push and
 * logs out. Logout runs from onToggled with confirmed true: push state is reset locally, then task
 * 1 is sent, and its success finishes the screen. Tasks go through ActivityHelper's startTask,
 * runTask and onTaskSucceeded or onTaskFailed; task 2 unbinds the device's push registration and
 * task 3 renews the gateway token. Opening the security screen subscribes to ResultNotifier, and a
 * notification with data 1 logs out locally and opens AccountLogin.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.CommonAlertDialog;
import app.ui.listener.ItemListener;
import app.ui.listener.ToggleListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.DeviceInfo;
import com.lanmenix.utility.ResponseStatus;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.ToastUtils;
import com.xuexiang.xpush.XPush;

import java.util.Observable;
import java.util.Observer;

public class MyCenter extends BaseActivity implements View.OnClickListener, ToggleListener, ItemListener, CompoundButton.OnCheckedChangeListener, Observer {
    private ActivityHelper requestHelper;
    private ServiceItemDispatcher dispatcher;

    private void initViews() {
        LinearLayout personalInfo = this.findViewById(R.id.my_center_personal_info);
        LinearLayout security = this.findViewById(R.id.my_center_security);
        LinearLayout pushSetup = this.findViewById(R.id.my_center_msg_push);
        LinearLayout supportCenter = this.findViewById(R.id.my_center_support);
        LinearLayout aboutActivity = this.findViewById(R.id.my_center_about);
        LinearLayout quitAccount = this.findViewById(R.id.my_center_logout);

        personalInfo.setOnClickListener(this);
        security.setOnClickListener(this);
        pushSetup.setOnClickListener(this);
        supportCenter.setOnClickListener(this);
        aboutActivity.setOnClickListener(this);
        quitAccount.setOnClickListener(this);

        TextView version = this.findViewById(R.id.my_center_version);
        // The version text is fixed here, not read from the package.
        String versionCode = "版本号 6.5.22.0505";
        version.setText(versionCode);

        Switch pushSwitch = this.findViewById(R.id.my_center_push_switch);
        pushSwitch.setOnCheckedChangeListener(this);
        // The listener is set first, so setChecked calls onCheckedChanged whenever it changes the
        // switch's state, which binds or unbinds the push alias to match the saved preference.
        pushSwitch.setChecked(AppPrefs.getInstance().isPushOpen());
    }

    private void resetPushState() {
        String cardNo = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
        XPush.unBindAlias(cardNo);

        String deviceType = DeviceInfo.getInstance().getRomType();
        AppPrefs.getInstance().setToken("");
        // Only on ROM type "emui" is the unbind request (task 2) sent; other ROMs only drop the
        // local alias and token.
        if (deviceType.equals("emui")) this.requestHelper.startTask(this, 2);

        this.requestHelper.setAutoLogin(false);
        this.requestHelper.setLoggedIn(false);
    }

    @Override
    public void onClick(View view) {
        // Cases that break share the startActivity at the end; cases that return start their own
        // screen or none.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.my_center_personal_info:
                this.dispatcher.recordTerminal(StatEvents.infoClickEventName, StatEvents.infoClickEventTitle);
                intent = new Intent(this, AccountDetail.class);
                // The user name comes from the cached GetAccInfoByPercode value and is passed on
                // as the AccName extra.
                String userName = this.requestHelper.getRemoteValue("GetAccInfoByPercode", "AccName");
                intent.putExtra("AccName", userName);
                break;
            case R.id.my_center_security:
                intent = new Intent(this, AccountSecurity.class);
                this.startActivity(intent);
                // Subscribed here so that a notification from the password flow reaches this
                // screen and logs out in update.
                ResultNotifier.getInstance().addObserver(this);
                return;
            case R.id.my_center_support:
                intent = new Intent(this, SupportCenter.class);
                break;
            case R.id.my_center_about:
                intent = new Intent(this, About.class);
                break;
            case R.id.my_center_logout:
                // Nothing else happens on tap; logout waits for onToggled with confirmed true.
                new CommonAlertDialog(this, true, this.getString(R.string.quit), this.getString(R.string.ready_to_quit), this);
                return;
            default:
                return;
        }

        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.my_center);
        this.requestHelper = new ActivityHelper(this);
        this.requestHelper.setTitleText("个人中心");
        this.dispatcher = new ServiceItemDispatcher(this);

        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResultNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void onToggled(boolean confirmed) {
        if (confirmed) {
            // Local push state and login flags are cleared before the logout request, so they stay
            // cleared even if task 1 fails.
            this.resetPushState();
            this.requestHelper.startTask(this, 1);
        }
    }

    @Override
    public void onTaskFailed(int apiSequence) {
        // A "10004" from the last gateway answer renews the gateway token (task 3), except when
        // task 3 itself failed.
        if (apiSequence != 3 && ResponseStatus.code.equals("10004")) {
            this.requestHelper.startTask(this, 3);
        }

        String message = "";
        switch (apiSequence) {
            case 1:
                message = this.requestHelper.getMessageText("/eusp-unify-terminal/app-user/logout");
                break;
            case 2:
                message = this.requestHelper.getMessageText("/eusp-terminal-message/message-terminal-campusno/unbindTerminalCampusNo");
                break;
            // Task 3 failures show no toast.
            default:
                return;
        }
        ToastUtils.showShort(message);
    }

    @Override
    public void onTaskSucceeded(int apiSequence) {
        switch (apiSequence) {
            // Only a successful logout closes the screen.
            case 1:
                this.finish();
                break;
            case 3:
                String gatewayToken = this.requestHelper.getDataValue("/eusp-unify-terminal/app-user/getGatewayToken");
                // The renewed gateway token is saved. A successful task 2 needs no handling.
                AppPrefs.getInstance().setToken(gatewayToken);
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
                // Logout and the token renewal in task 3 both send the token from the cached login
                // response.
                token = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                requestData = ApiRequest.buildTokenParams(token);
                selectable = this.requestHelper.checkSecureFlag(host, "/eusp-unify-terminal/app-user/logout", requestData);
                break;
            case 2:
                String cardNo = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
                String pushToken = XPush.getPushToken();
                // The unbind request carries the card number, the current push token and a fixed
                // 1.
                requestData = ApiRequest.buildRegisterParams(cardNo, pushToken, 1);

                selectable = this.requestHelper.checkSecureValue(host, "/eusp-terminal-message/message-terminal-campusno/unbindTerminalCampusNo", requestData);
                break;
            case 3:
                token = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                requestData = ApiRequest.buildSessionQuery(token);
                selectable = this.requestHelper.checkSecureEmpty(host, "/eusp-unify-terminal/app-user/getGatewayToken", requestData);
                break;
        }
        return selectable;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPrefs preferences = AppPrefs.getInstance();
        // Read on every change; the alias bound or unbound is the card number.
        String cardNo = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");

        switch (buttonView.getId()) {
            case R.id.my_center_push_switch:
                if (isChecked) {
                    preferences.setPushOpen(true);
                    XPush.bindAlias(cardNo);
                }
                else {
                    preferences.setPushOpen(false);
                    XPush.unBindAlias(cardNo);
                }
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Null data is ignored. Other data must be an Integer, or the cast throws; values other
        // than 1 do nothing.
        if (data == null) return;
        int targetPage = (Integer) data;
        if (targetPage == 1) {
            // Push state is reset, the screen finishes and login opens. No logout request is sent
            // on this path, unlike onToggled.
            this.resetPushState();
            this.finish();

            Intent intent = new Intent(this, AccountLogin.class);
            this.startActivity(intent);
        }
    }
}
