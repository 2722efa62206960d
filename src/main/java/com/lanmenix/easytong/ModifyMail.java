/*
 * Shows the current mail address from the "mail" extra. A tap opens CheckPassword with check_type
 * 2 and subscribes this screen to ResultNotifier. Any later notification finishes the screen,
 * whatever its data, and onDestroy removes the subscription.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;

import java.util.Observable;
import java.util.Observer;

public class ModifyMail extends BaseActivity implements Observer {

    public void onClick(View view) {
        Intent intent = new Intent(this, CheckPassword.class);
        intent.putExtra("check_type", 2);
        this.startActivity(intent);
        // Subscribed only once the user has gone on to CheckPassword; before that, notifications
        // do not close this screen.
        ResultNotifier.getInstance().addObserver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.modify_mail);
        ActivityHelper requestHelper = new ActivityHelper(this);
        requestHelper.setTitleText("更换邮箱");

        TextView mailNumber = this.findViewById(R.id.bind_phone_succeed_num);
        String oldMail = this.getIntent().getStringExtra("mail");
        mailNumber.setText(oldMail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResultNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data is ignored; any notification closes the screen.
        this.finish();
    }

}
