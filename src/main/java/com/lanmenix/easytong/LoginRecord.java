/*
 * Shows a list of recent logins from the user-center endpoint and offers a jump to the
 * password-change screen. onCreate creates the shared records list and helper, builds the adapter
 * on that list, shows a loading dialog and starts task 1. runTask then sends the request with a
 * size of 30. On success the helper loads into the same records list and the adapter is notified.
 * Opening the password screen registers this activity with ResultNotifier, whose update closes it,
 * and onDestroy unregisters it.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.adapter.LoginRecordAdapter;
import app.ui.listener.ItemListener;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class LoginRecord extends BaseActivity implements View.OnClickListener ,ItemListener, Observer {

	/**
	 * The adapter is built on this list, so onCreate must create it before initViews runs.
	 */
	private ArrayList<HashMap<String,String>> records;
	private LoginRecordAdapter adapter;
	private ActivityHelper networkHelper;

	private void initViews() {
		findViewById(R.id.login_record_modify_pwd).setOnClickListener(this);
		ListView recordListView = (ListView) findViewById(R.id.login_record_list);
		adapter = new LoginRecordAdapter(this,records);
		recordListView.setAdapter(adapter);
	}

	@Override
	public void onTaskFailed(int id) {
		networkHelper.dismissLoadingDialog();
		// Either outcome dismisses the dialog first, so it never stays open after the task ends.
		ToastUtils.showShort(networkHelper.getMessageText("/eusp-terminal-user-center/grdljl/latelyLogRecord"));
	}

	@Override
	public void onTaskSucceeded(int id) {
		networkHelper.dismissLoadingDialog();
		// Reads the response's "data" field into records, and the adapter must be notified
		// afterward to redraw.
		networkHelper.loadDataArray("/eusp-terminal-user-center/grdljl/latelyLogRecord", "data", records);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean runTask(int id) {
		boolean flag = false;
		if (id == 1) {
			String params = ApiRequest.buildSizeParams("30");
			flag = networkHelper.checkSecureFlag(
					"https://gateway.school.example", "/eusp-terminal-user-center/grdljl/latelyLogRecord", params);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_record_modify_pwd:
			Intent intent = new Intent(this, ModifyLoginPwd.class);
			startActivity(intent);
			// The activity is added as an observer only once the password screen has been opened.
			ResultNotifier.getInstance().addObserver(this);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_record);
		records = new ArrayList<HashMap<String,String>>();
		networkHelper = new ActivityHelper(this);
		networkHelper.setTitleText("登录记录");
		initViews();
		networkHelper.showLoadingDialog();
		// Task id 1 is the only id for which runTask performs the request; any other id
		// returns false.
		networkHelper.startTask(this, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ResultNotifier.getInstance().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any notification closes this screen, whatever data it carries.
		finish();
	}
}
