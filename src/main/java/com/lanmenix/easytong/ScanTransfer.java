/*
 * Lets the user send money from one of their wallets, with account details shown on the same
 * screen. onCreate starts task 3, which fetches an account's name, department, person ID and photo
 * plus the wallets in the GetQRTransferWallet response, then shows the first wallet. The change
 * link reruns the wallet fetch as task 2 and opens WalletSelect, and a returned position picks
 * which wallet's card and wallet numbers are kept. Next checks the amount and shows a popup. A
 * string arriving through onStringReady starts task 1, which sends the transfer, and a later
 * ResultNotifier notification closes the screen.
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
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * This activity allows the user to transfer money through QR code scan.
 */
public class ScanTransfer extends BaseActivity implements ItemListener, StringResultListener, View.OnClickListener,
		Observer {
	/**
	 * Set only by onStringReady and sent in the qrCode slot of the transfer request.
	 */
	private String qrCode;
	private String amount;
	/**
	 * Numbers of the wallet last shown by showWallet; task 1 sends them with the transfer request.
	 */
	private String cardAccNum, walletNum;
	private MoneyEditText moneyEdit;
	private TextView cardName, walletName, balance;
	private TextView accName, department, personID;
	private CircleImage accPic;
	/**
	 * Filled from the saved GetQRTransferWallet response; its indexes are the positions passed to
	 * showWallet.
	 */
	private ArrayList<HashMap<String, String>> walletList;
	/**
	 * Task 1 reads entries 4 and 9, so the array needs at least ten elements.
	 */
	private String[] msg; // The message passed by the launching intent
	private ActivityHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_transfer);
		helper = new ActivityHelper(this);
		helper.setTitleText(getString(R.string.transfer));
		accName = (TextView) findViewById(R.id.scan_transfer_acc);
		accPic = (CircleImage) findViewById(R.id.scan_transfer_pic);
		department = (TextView) findViewById(R.id.scan_transfer_dep);
		personID = (TextView) findViewById(R.id.scan_transfer_per);
		moneyEdit = (MoneyEditText) findViewById(R.id.wallet_opt_money);
		Button nextButton = (Button) findViewById(R.id.scan_transfer_next);
		TextView changeWallet = (TextView) findViewById(R.id.wallet_opt_change);
		changeWallet.setOnClickListener(this);
		cardName = (TextView) findViewById(R.id.wallet_opt_card);
		walletName = (TextView) findViewById(R.id.wallet_opt_wallet);
		balance = (TextView) findViewById(R.id.wallet_opt_balance);
		nextButton.setOnClickListener(this);
		walletList = new ArrayList<>();
		msg = getIntent().getStringArrayExtra("Msg");
		// Task 3 loads the initial data, which is read back in onTaskSucceeded case 3.
		helper.startTask(this, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		// A result without a "position" extra gives -1, and the current wallet is kept.
		// requestCode and resultCode are not checked.
		int position = data.getIntExtra("position", -1);
		if (position < 0) {
			return;
		}
		showWallet(position);
	}

	/**
	 * Show the elements of the index position of wallet list
	 *
	 * @param position Position index
	 */
	private void showWallet(int position) {
		// position must be a valid index into walletList. The card and wallet numbers stored here
		// are what the next transfer request uses.
		HashMap<String, String> wallet = walletList.get(position);
		cardAccNum = wallet.get("CardAccNum");
		walletNum = wallet.get("WalletNum");
		cardName.setText(wallet.get("CardName"));
		walletName.setText(wallet.get("WalletName"));
		balance.setText(wallet.get("WalletMoney"));
	}

	/**
	 * This method defines the behavior when the "Next" button is pressed.
	 */
	private void submitPayment() {
		amount = moneyEdit.getText().toString();
		// Only an empty field is rejected; any other text is sent as the amount exactly as typed.
		if (amount.equals("")) {
			helper.showToast(getString(R.string.input_pay_money));
			return;
		}
		helper.hideActivityKeyboard();
		// No request is sent yet; the transfer starts only when a string arrives in onStringReady.
		helper.showPopup(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_transfer_next:
			submitPayment();
			break;
		case R.id.wallet_opt_change:
			// The loading dialog is dismissed in both task callbacks.
			helper.showLoadingDialog();
			helper.startTask(this, 2);
		default:
			break;
		}
	}

	@Override
	public void onTaskFailed(int apiIndex) {
		// Handles every task index. Dismissing the popup as well returns the user to the form
		// after a failed transfer.
		helper.dismissLoadingDialog();
		helper.dismissPopup();
		helper.showStoredToast();
	}

	@Override
	public void onTaskSucceeded(int apiIndex) {
		helper.dismissLoadingDialog();
		switch (apiIndex) {
		case 1:
			helper.dismissPopup();
			// The observer is registered only after a successful transfer, so update can close the
			// screen only after that point. onDestroy unregisters it.
			ResultNotifier notifier = ResultNotifier.getInstance();
			notifier.addObserver(this);
			helper.openSuccessMessage(getString(R.string.transfer_result), getString(R.string.transfer_success));
			break;
		case 2:
			// Cleared first so the list holds only the latest wallet response.
			walletList.clear();
			helper.loadSavedList("GetQRTransferWallet", walletList);
			// With no wallets WalletSelect is not opened; otherwise its result comes back through
			// onActivityResult.
			if (walletList.size() == 0) {
				helper.showToast(getString(R.string.no_wallet_transfer));
			}
			else {
				Intent intent = new Intent(this, WalletSelect.class);
				intent.putExtra("Type", "GetQRTransferWallet");
				startActivityForResult(intent, 2);
			}
			break;
		case 3:
			accName.setText(helper.getRemoteValue("GetAccInfoByPercode", "AccName"));
			department.setText(helper.getRemoteValue("GetAccInfoByPercode", "AccDepName"));
			personID.setText(helper.getRemoteValue("GetAccInfoByPercode", "PersonID"));
			// Task 3 runs only from onCreate, so walletList is still empty here. showWallet(0)
			// then expects the response to hold at least one wallet.
			helper.loadSavedList("GetQRTransferWallet", walletList);
			helper.loadAccountPhoto(accPic);
			showWallet(0);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean runTask(int apiIndex) {
		boolean result = false;
		String content;
		switch (apiIndex) {
		case 1:
			content = RequestBuilder.buildUnparamRequest();
			// The random number must be fetched first, because getRandomNumber below reads it when
			// the transfer request is built.
			result = helper.checkLocalValue("GetRandomNumber", content);
			if (!result) {
				break;
			}
			content = RequestBuilder.buildTransferRequest(helper.getAccountNumber(), cardAccNum, walletNum, msg[4],
					msg[9], qrCode, amount, helper.getRandomNumber());
			result = helper.checkLocalValue("QRTransfer", content);
			break;
		case 2:
			content = RequestBuilder.buildAccountInfoRequest(helper.getAccountNumber());
			result = helper.checkLocalValue("GetQRTransferWallet", content);
			break;
		case 3:
			content = RequestBuilder.buildAccountRequest(helper.getDataField("/eusp-unify-terminal/app-user/userInfo",
					"etong_acc_no"));
			// The three requests run in order and && stops at the first failure. For example, a
			// failed photo request skips the wallet request and the whole task fails.
			result = helper.checkLocalValue("GetAccInfoByPercode", content)
					&& helper.checkLocalValue("GetAccPhoto", RequestBuilder.buildAccountRequest(helper.getAccountNumber()))
					&& helper.checkLocalValue("GetQRTransferWallet", RequestBuilder.buildAccountInfoRequest(helper.getAccountNumber()));
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void onStringReady(String result) {
		// Keeps the received string for the transfer request and then starts task 1.
		qrCode = result;
		helper.startTask(this, 1);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Any notification from ResultNotifier closes the screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ResultNotifier.getInstance().deleteObserver(this);
	}
}
