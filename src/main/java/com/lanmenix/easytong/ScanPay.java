/*
 * Pays a scanned order from a chosen card's wallet after the user enters a password. onCreate
 * reads the CategoryID string array from the intent, shows element 5 divided by 100 as a locked
 * amount, and starts task 3 to load account and card data. When that succeeds, the first card is
 * selected and task 2 fetches the order's business and wallet details. The next button checks the
 * amount against the wallet balance and opens a password popup; onStringReady stores the password
 * and starts task 1, which fetches a random number and then sends QRPay. A successful payment
 * opens PaySuccess and registers this activity with ResultNotifier so update() can close it.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.listener.ItemListener;
import app.ui.listener.StringResultListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 扫码付
 *
 */
public class ScanPay extends BaseActivity implements ItemListener,
        StringResultListener, View.OnClickListener, Observer {
    private MoneyEditText moneyEditText;
    private ActivityHelper dataHelper;
    private TextView walletNameView;
    private TextView cardView;
    private TextView balanceView;
    private TextView businessView;
    /**
     * Balance text from the last GetOrderByNum response; onClick parses it as a float, and an
     * empty value skips the balance check.
     */
    private String walletBalance;
    private String cardAccountNumber;
    private String payMoney;
    private String payPassword;
    /**
     * Order data from the intent: element 4 goes into the payment and order requests, and element
     * 5 is the amount in hundredths.
     */
    private String[] categoryParams;

    /**
     * 观察者通知时关闭页面
     */
    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    /**
     * Reloads the saved GetAccCardInfo list on every call, so position must be a valid index into
     * it. The wallet name and balance come from the last stored GetOrderByNum response and
     * describe the previous card until task 2 refreshes them.
     */
    private void selectCard(int position) {
        ArrayList<HashMap<String, String>> cardList;

        cardList = new ArrayList<>();
        dataHelper.loadSavedList("GetAccCardInfo", cardList);
        HashMap<String, String> map = cardList.get(position);
        cardAccountNumber = map.get("CardAccNum");
        cardView.setText(map.get("CardName"));
        walletNameView.setText(dataHelper.getRemoteValue("GetOrderByNum", "WalletName"));
        walletBalance = dataHelper.getRemoteValue("GetOrderByNum", "WalletMoney");
        balanceView.setText(walletBalance);
    }

    /**
     * 请求失败回调
     *
     * @param tag 请求Tag号
     */
    @Override
    public void onTaskFailed(int tag) {
        // Shows the stored error toast and closes both the loading dialog and the password popup,
        // returning the user to the form.
        dataHelper.showStoredToast();
        dataHelper.dismissLoadingDialog();
        dataHelper.dismissPopup();
    }

    /**
     * 请求成功回调
     *
     * @param tag 请求Tag号
     */
    @Override
    public void onTaskSucceeded(int tag) {
        dataHelper.dismissLoadingDialog();
        dataHelper.dismissPopup();
        /**
         * 成功后启动PaySuccess Activity
         * 参数序号为1，即请求支付
         */
        if (tag == 1) {
            Intent intent;

            // This is the only place the activity registers with ResultNotifier, and it happens
            // after a successful payment.
            ResultNotifier.getInstance().addObserver(this);
            intent = new Intent(this, PaySuccess.class);
            intent.putExtra("CategoryID", 2);
            startActivity(intent);
        } else if (tag == 2) {
            businessView.setText(dataHelper.getRemoteValue("GetOrderByNum", "BusinessName"));
            walletNameView.setText(dataHelper.getRemoteValue("GetOrderByNum", "WalletName"));
            walletBalance = dataHelper.getRemoteValue("GetOrderByNum", "WalletMoney");
            balanceView.setText(walletBalance);
        } else if (tag == 3) {
            // After account and card data load, the first card is chosen by default and task 2
            // fetches its order details.
            selectCard(0);
            dataHelper.startTask(this, 2);
        }
    }

    /**
     * 输入完成回调
     *
     * @param text 输入的支付密码
     */
    @Override
    public void onStringReady(String text) {
        // The password is kept in a field because runTask(1) reads it when building the QRPay
        // request.
        payPassword = text;
        dataHelper.startTask(this, 1);
    }

    /**
     * 执行请求
     *
     * @param tag 请求Tag号
     * @return 真或假
     */
    @Override
    public boolean runTask(int tag) {
        boolean success;
        String requestParam;
        String random;
        String cmd;

        if (tag == 1) {
            // Payment takes two requests in order. If GetRandomNumber fails, the task fails
            // without sending QRPay; otherwise its Random value is passed to
            // buildAccountPasswordRequest with the password.
            cmd = "GetRandomNumber";
            requestParam = RequestBuilder.buildUnparamRequest();
            success = dataHelper.checkLocalValue(cmd, requestParam);
            if (!success) {
                return success;
            }
            random = dataHelper.getRemoteValue(cmd, "Random");
            cmd = "QRPay";
            requestParam = RequestBuilder.buildAccountPasswordRequest(dataHelper.getAccountNumber(),
                    categoryParams[4], cardAccountNumber, payPassword, random);
        } else if (tag == 2) {
            cmd = "GetOrderByNum";
            requestParam = RequestBuilder.buildCardAccountRequest(dataHelper.getAccountNumber(),
                    categoryParams[4], cardAccountNumber);
            success = dataHelper.checkLocalValue(cmd, requestParam);
            return success;
        } else if (tag == 3) {
            requestParam = RequestBuilder.buildAccountRequest(dataHelper.getDataField(
                    "/eusp-unify-terminal/app-user/userInfo", "etong_acc_no"));
            // The && short-circuits: GetAccCardInfo is requested only if GetAccInfoByPercode
            // succeeds, and both must succeed for the task to report success.
            return dataHelper.checkLocalValue("GetAccInfoByPercode", requestParam) && dataHelper.checkLocalValue(
                    "GetAccCardInfo", RequestBuilder.buildAccountInfoRequest(dataHelper.getAccountNumber()));
        } else {
            return false;
        }

        // The shared send is reached only by tag 1, after the random number was obtained.
        success = dataHelper.checkLocalValue(cmd, requestParam);
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are not checked, so any returned intent counts. Its position
        // extra picks the card from the saved list, and task 2 then refreshes the balance behind a
        // loading dialog.
        if (data != null) {
            /**
             * 获取点击列表的序号
             */
            int position = data.getIntExtra("position", -1);
            selectCard(position);
            /**
             * 弹出加载对话框，从服务器获取资料
             */
            dataHelper.showLoadingDialog();
            dataHelper.startTask(this, 2);
        }
    }

    /**
     * OnClickListener 抽象方法
     *
     * @param view 选中的View
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wallet_opt_change:
                Intent intent;
                intent = new Intent(this, QRCard.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.scan_pay_next:
                payMoney = moneyEditText.getText().toString();
                // The amount is compared with the balance as floats; for example, balance 10.00
                // and amount 12.5 gives the insufficient-balance toast. When no balance is known,
                // the popup opens without a check.
                if (payMoney.equals("")) {
                    this.dataHelper.showToast(getString(R.string.input_pay_money));
                } else if (!StringUtils.isEmpty(walletBalance)) {
                    /**
                     * 当前钱包余额
                     */
                    if (Float.parseFloat(walletBalance) < Float.parseFloat(payMoney)) {
                        this.dataHelper.showToast(getString(R.string.wallet_balance_insufficient));
                    } else {
                        this.dataHelper.hideActivityKeyboard();
                        // The popup is given this activity, which implements StringResultListener
                        // and starts payment from onStringReady.
                        this.dataHelper.showPopup(this);
                    }
                } else {
                    this.dataHelper.hideActivityKeyboard();
                    this.dataHelper.showPopup(this);
                }
                break;
        }
    }

    /**
     * 开启动扫码付款
     * 初始化界面，控件引用绑定，数据默认设置
     *
     * @param bundle 保存的状态
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.scan_pay);
        dataHelper = new ActivityHelper(this);
        dataHelper.setTitleText(getString(R.string.pay));
        /**
         * 布局中控件绑定
         */
        businessView = (TextView) findViewById(R.id.scan_pay_business);
        moneyEditText = (MoneyEditText) findViewById(R.id.wallet_opt_money);

        Button nextView = (Button) findViewById(R.id.scan_pay_next);
        TextView changeCardView = (TextView) findViewById(R.id.wallet_opt_change);
        TextView titleView = (TextView) findViewById(R.id.wallet_opt_prompt);
        titleView.setText(R.string.consume_money);
        changeCardView.setOnClickListener(this);
        cardView = (TextView) findViewById(R.id.wallet_opt_card);
        walletNameView = (TextView) findViewById(R.id.wallet_opt_wallet);
        balanceView = (TextView) findViewById(R.id.wallet_opt_balance);
        /**
         * 数据设置默认
         */
        businessView.setText(dataHelper.getRemoteValue("GetOrderByNum", "BusinessName"));
        nextView.setOnClickListener(this);

        categoryParams = getIntent().getStringArrayExtra("CategoryID");
        // Element 5 is divided by 100 and shown as a float, so 1250 becomes 12.5; parseFloat
        // throws if the element is not numeric.
        payMoney = "" + Float.parseFloat(categoryParams[5]) / 100;
        moneyEditText.setText(payMoney);
        /**
         * 设置不可编辑状态
         */
        moneyEditText.setEnabled(false);
        // The amount field was just disabled so the user cannot change the order's amount; task 3
        // then loads the account and card data.
        dataHelper.startTask(this, 3);
    }
}
