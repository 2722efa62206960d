/*
 * Screen that confirms a QR-code login. onCreate reads the scanned qrcode_token from the launching
 * intent. The confirm button starts task id 1 through ActivityHelper. For that id, runTask
 * combines the stored login_token with the QR token and posts the result to the gateway, and the
 * two callbacks handle the outcome for the same id.
 */
package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.TokenCrypto;
import com.lanmenix.utility.ToastUtils;

import app.ui.listener.ItemListener;

public class ScanLogin extends BaseActivity
implements ItemListener {

    private ActivityHelper requestHelper;

    /**
     * Null when the intent has no "qrcode_token" extra; it is passed unchanged into the request
     * body.
     */
    private String qrcodeToken;


    @Override
    //toast 扫码登录接口对应的提示信息
    public void onTaskFailed(int requestTypeId) {
        // Only id 1 is handled; any other id shows nothing.
        switch(requestTypeId){
            case 1:
                // This path must match loginApi in runTask, or the error message is looked up
                // under a different key.
                ToastUtils.showShort(requestHelper.getMessageText("/eusp-unify-terminal/app-user/casQrcodeLogin"));
                break;
        }
    }

    @Override
    public void onTaskSucceeded(int requestTypeId) {
        // Dismissed before the switch, so the loading dialog closes for every id.
        requestHelper.dismissLoadingDialog();
        switch(requestTypeId){
            case 1:
                //成功登陆
                ToastUtils.showShort("登录成功");
                // Closing the screen returns the user to the previous activity after a successful
                // login.
                finish();
                break;
        }
    }

    @Override
    public boolean runTask(int requestTypeId) {
        switch(requestTypeId){
            case 1:
                //原始 login_token 的地址
                final String loginTokenUrl = "/eusp-unify-terminal/app-user/login";

                //由 login_token 与 qrcodeToken 生成请求内容
                final String loginTokenExt = TokenCrypto.buildRequestBody(
                        requestHelper.getDataField(
                                loginTokenUrl,
                                "login_token"
                        ),
                        qrcodeToken
                );

                //需要发送登陆请求的网关地址
                final String loginApiUrl = "https://gateway.campus.example";

                //需要发送的 api 地址
                final String loginApi = "/eusp-unify-terminal/app-user/casQrcodeLogin";

                //发送登陆信息并返回结果
                return requestHelper.checkSecureValue(
                        loginApiUrl,
                        loginApi,
                        loginTokenExt
                );
        }
        // Ids other than 1 send nothing and report false.
        return false;
    }

    //按钮点击方法，确认按钮调用 startRequest 按照 id 1 发起登陆请求，其它按钮关闭页面
    public void onClick(View view){
        switch(view.getId()){
            case R.id.scan_login_confirm:
                requestHelper.startTask(this, 1);
                break;
            default:
                // Any view other than the confirm button, including a cancel button, closes the
                // screen without sending a request.
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_login);

        // Created here so onClick and the task callbacks never see a null helper.
        requestHelper = new ActivityHelper(this);

        //接收传递的 qrcodeToken 参数
        qrcodeToken = getIntent().getStringExtra("qrcode_token");
    }


}
