/*
 * Success screen shown after a phone bind: it displays the number passed as the "phone" extra and
 * closes on a click. However it closes, onDestroy notifies ResultNotifier's shared instance with a
 * null result.
 */
package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;

// 绑定手机成功
public class BindPhoneSucceed extends BaseActivity {

    /**
     * Every view wired to this handler just closes the screen.
     */
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone_succeed);
        ActivityHelper helper = new ActivityHelper(this);
        helper.setTitleText("绑定手机");
        TextView phoneNumText = (TextView) findViewById(R.id.bind_phone_succeed_num);
        String phone = getIntent().getStringExtra("phone");
        phoneNumText.setText(phone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResultNotifier.getInstance().notifyResult(null);
    }
}
