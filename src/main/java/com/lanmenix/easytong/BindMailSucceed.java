/*
 * Shows the mailbox passed in the mail extra after a successful binding, and any click routed to
 * onClick closes it. onDestroy then notifies through ResultNotifier. An observer registered there,
 * such as AccountSecurity after opening its password or login-record screen, closes itself in
 * update.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;

public class BindMailSucceed extends BaseActivity {

    public void onClick(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bind_mail_succeed);
        ActivityHelper utils = new ActivityHelper(this);
        utils.setTitleText("绑定邮箱");
        TextView mailView = (TextView) this.findViewById(R.id.bind_mail_succeed_num);
        Intent intent = this.getIntent();
        mailView.setText(intent.getStringExtra("mail"));
    }

    /**
     * Passes null to ResultNotifier's notifyResult after BaseActivity has cancelled the last
     * background warning.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResultNotifier.getInstance().notifyResult(null);
    }

}
