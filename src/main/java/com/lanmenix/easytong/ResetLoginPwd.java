/*
 * Resets the login password. The save button shows a loading dialog and starts task 1. runTask
 * builds the request from the two password fields and a reset token stored from the login
 * response. On success a toast is shown and the screen finishes; on failure the server message for
 * the reset path is toasted.
 */
package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;

/**
 * 重设登陆密码界面。
 */
public class ResetLoginPwd extends BaseActivity implements ItemListener {

	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	private ActivityHelper netHelper;

	private void initViews() {

		newPwdEdit = (EditText) findViewById(R.id.reset_pwd_new);
		confirmPwdEdit = (EditText) findViewById(R.id.reset_pwd_confirm);

	}

	/**
	 * 请求失败时，提示错误信息。
	 */
	@Override
	public void onTaskFailed(int id) {
		// Any failed id shows the reset path's message, because runTask only handles task 1.
		netHelper.dismissLoadingDialog();
		ToastUtils.showShort(netHelper.getMessageText("/eusp-unify-terminal/app-user/resetPwd"));
	}

	/**
	 * 请求成功时，提示重置成功并关闭界面。
	 */
	@Override
	public void onTaskSucceeded(int id) {
		netHelper.dismissLoadingDialog();
		switch (id) {
		case 1:
			ToastUtils.showShort("密码重置成功");
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 用新密码、确认密码和重置令牌生成请求参数并提交到服务器。
	 */
	@Override
	public boolean runTask(int id) {

		String message = "";
		boolean canDo = false;
		String url = "/eusp-unify-terminal/app-user/resetPwd";
		switch (id) {
		case 1:
			// Both fields are sent as typed, without trimming or being compared here.
			String newPassword = newPwdEdit.getText().toString();
			String confirmPassword = confirmPwdEdit.getText().toString();
			// Reads "reset_pwd_token" from data kept under the login path, so a login response
			// must have stored it first.
			String resetToken = netHelper.getDataField("/eusp-unify-terminal/app-user/login", "reset_pwd_token");
			message = ApiRequest.buildResetPwdParams(newPassword, confirmPassword, resetToken);
			canDo = netHelper.checkSecureValue("https://gateway.campus.example", url, message);
			break;
		default:
			// Unknown ids return false without sending any request.
			return canDo;
		}
		return canDo;
	}

	/**
	 * 点击保存按钮时，显示加载框并提交重置密码请求。
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.reset_pwd_save) {
			// The loading dialog is dismissed in both onTaskSucceeded and onTaskFailed.
			netHelper.showLoadingDialog();
			netHelper.startTask(this, 1);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_login_pwd);
		netHelper = new ActivityHelper(this);
		netHelper.setTitleText("重置密码");
		initViews();
	}
}
