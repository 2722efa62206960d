/*
 * Confirms a password change. Its button only closes the screen, and onDestroy then notifies
 * ResultNotifier with data 1: ModifyLoginPwd responds by logging out, and MyCenter, if subscribed,
 * resets push state and opens the login screen.
 */
package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;

public class ModifyPwdSucceed extends BaseActivity {

    public void onClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.modify_pwd_seccess);
        ActivityHelper requestHelper = new ActivityHelper(this);
        requestHelper.setTitleText("修改登录密码");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent from onDestroy, so leaving by the back key triggers it as well as the button.
        ResultNotifier.getInstance().notifyResultWithData(null, 1);
    }
}
