/*
 * Shows the screen confirming that security questions were set; the finish button's onClick closes
 * it, and onDestroy then tells ResultNotifier's observers, with a null result, so a waiting screen
 * can react.
 */
package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;

/**
 * 密保问题设置成功。点击完成关闭界面。
 */
public class PasswordProtectSucceed extends BaseActivity {

    public void onClick(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.password_protect_succeed);
        ActivityHelper utils = new ActivityHelper(this);
        utils.setTitleText("密保问题");
    }

    /**
     * 关闭时通知 ResultNotifier 的观察者（如账户安全界面）
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the screen closes, so observers are told even when the user leaves with the
        // back key rather than the button.
        ResultNotifier.getInstance().notifyResult(null);
    }

}
