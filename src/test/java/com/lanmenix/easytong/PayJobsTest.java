/*
 * Drives the payment screens end to end against the test server that TestState holds, with the
 * same user logged in before every test. Each test opens ScanPay or ScanTransfer with a scanned
 * code array and taps its next button. It then works the PIN pad dialog and, where needed, a
 * picker screen, and checks both the text on screen and the balances kept in server.state. The
 * helpers share the Robolectric shadows: open and pickRow read the queue of started activities,
 * and typePin drives whichever dialog is newest. settle runs after each step so server replies
 * reach the screen before the assertions read it.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.dialog.PopupDialog;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.TestState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends TestState {
    /** A QR order: [4] order number, [5] amount in cents. */
    private static final String[] ORDER = {"", "", "", "", "D20261215001", "1250"};
    /** A transfer code: [4] payee account, [9] payee card account. */
    private static final String[] PAYEE = {"", "", "", "", "200001", "", "", "", "", "C200001"};

    @Before
    public void setUp() throws Exception {
        TestState.login("20210001", "pass1234");
    }

    /**
     * Builds and fully starts the screen with the code array as its extra and lets pending replies
     * arrive. It then empties the queue of activities started while loading, so a later
     * getNextStartedActivity returns only what the test's own taps launch.
     */
    private static <T extends Activity> T open(Class<T> type, String extra, String[] value) throws Exception {
        T activity = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, value)).setup().get();
        TestState.settle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens' starts
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void typePin(String pin) throws Exception {
        // The PIN pad is taken to be the newest dialog, so this must run right after the tap that
        // shows it. Each key is found by a Character tag equal to the digit and clicked in order,
        // and settling afterwards lets the payment request's reply arrive.
        Dialog popup = ShadowDialog.getLatestDialog();
        for (char key : pin.toCharArray()) {
            popup.getWindow().getDecorView().findViewWithTag(key).performClick();
        }
        TestState.settle();
    }

    /** Opens the list screen the caller started, taps a row and hands its answer back. */
    private static void pickRow(Activity caller, Class<? extends Activity> listType, int listId, int row) throws Exception {
        // The caller's queue must hold the picker's start as its next entry, since only that one
        // intent is read and checked.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(listType.getName(), started.getComponent().getClassName());
        // The picker is built from the very intent the caller sent, so it sees the caller's
        // extras.
        Activity list = Robolectric.buildActivity(listType, started).setup().get();
        ListView view = list.findViewById(listId);
        // getView builds the row's view on its own, and both position and id are passed as the row
        // index. The picker must finish itself on this click, and its result code and intent are
        // then delivered to the caller as an activity result.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        assertTrue(list.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestState.settle();
    }

    /**
     * Walks server.state as cardAccounts[account].cards[card].wallets[wallet], all zero-based, so
     * wallet(0, 0, 1) is the second wallet of the first card of the first account.
     */
    private JSONObject wallet(int account, int card, int wallet) throws Exception {
        return server.state.getJSONArray("cardAccounts").getJSONObject(account).getJSONArray("cards")
                .getJSONObject(card).getJSONArray("wallets").getJSONObject(wallet);
    }

    @Test
    public void payingAnOrderDebitsTheCardAndShowsTheAmounts() throws Exception {
        // By default the first card and its first wallet are chosen, holding 100.00, and the
        // order's 1250 cents show as 12.5.
        ScanPay pay = open(ScanPay.class, "CategoryID", ORDER);
        assertEquals("第一食堂", text(pay, R.id.scan_pay_business));
        assertEquals("12.5", text(pay, R.id.wallet_opt_money));
        assertEquals("校园卡（主卡）", text(pay, R.id.wallet_opt_card));
        assertEquals("电子钱包", text(pay, R.id.wallet_opt_wallet));
        assertEquals("100.00", text(pay, R.id.wallet_opt_balance));

        // With PIN 123456 the payment goes through. The success screen shows 12.50 payable less a
        // 0.50 discount and 0.00 in the manager field, so 12.00 is taken: 100.00 − 12.00 = 88.00.
        pay.findViewById(R.id.scan_pay_next).performClick();
        typePin("123456");
        Intent started = shadowOf(pay).getNextStartedActivity();
        assertEquals(PaySuccess.class.getName(), started.getComponent().getClassName());
        assertEquals("88.00", wallet(0, 0, 0).getString("WalletMoney"));

        PaySuccess success = Robolectric.buildActivity(PaySuccess.class, started).setup().get();
        assertEquals("12.50", text(success, R.id.pay_success_payable));
        assertEquals("0.50", text(success, R.id.pay_success_discount));
        assertEquals("0.00", text(success, R.id.pay_success_manager));
        assertEquals("12.00", text(success, R.id.pay_success_real));
        // Closing the success screen must finish ScanPay as well.
        success.findViewById(R.id.title_second_back).performClick();
        assertTrue(success.isFinishing());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aCardWithTooLittleMoneyIsRefused() throws Exception {
        ScanPay pay = open(ScanPay.class, "CategoryID", ORDER);
        // Row 1 of the card picker is the secondary card holding 5.00, less than the 12.50 owed.
        // Next must then only toast and never open the PopupDialog PIN pad.
        pay.findViewById(R.id.wallet_opt_change).performClick();
        pickRow(pay, QRCard.class, R.id.qr_card_list, 1);
        assertEquals("校园卡（副卡）", text(pay, R.id.wallet_opt_card));
        assertEquals("5.00", text(pay, R.id.wallet_opt_balance));

        pay.findViewById(R.id.scan_pay_next).performClick();
        assertEquals(pay.getString(R.string.wallet_balance_insufficient), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PopupDialog);
    }

    @Test
    public void aWrongPaymentPasswordShowsTheServerMessage() throws Exception {
        ScanPay pay = open(ScanPay.class, "CategoryID", ORDER);
        pay.findViewById(R.id.scan_pay_next).performClick();
        // The test server rejects this PIN. Its own message must appear as the toast, the PIN
        // dialog must close, no result screen may start and the balance must stay at 100.00.
        typePin("111111");
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals("100.00", wallet(0, 0, 0).getString("WalletMoney"));
    }

    @Test
    public void transferringMovesTheMoneyAndTheResultScreenClosesTheTransfer() throws Exception {
        // The PAYEE code names account 200001, and the screen shows that payee's name, department
        // and number. The photo check passes only once the image has been decoded into a bitmap 4
        // pixels wide.
        ScanTransfer transfer = open(ScanTransfer.class, "Msg", PAYEE);
        assertEquals("张三", text(transfer, R.id.scan_transfer_acc));
        assertEquals("信息工程学院", text(transfer, R.id.scan_transfer_dep));
        assertEquals("20210001", text(transfer, R.id.scan_transfer_per));
        ImageView photo = transfer.findViewById(R.id.scan_transfer_pic);
        assertEquals(4, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals("电子钱包", text(transfer, R.id.wallet_opt_wallet));

        transfer.findViewById(R.id.wallet_opt_change).performClick();
        // Settling lets the tap's pending work finish before pickRow reads the started picker.
        TestState.settle();
        // Row 1 selects the payer's second wallet, which holds 30.00.
        pickRow(transfer, WalletSelect.class, R.id.wallet_select_list, 1);
        assertEquals("补助钱包", text(transfer, R.id.wallet_opt_wallet));
        assertEquals("30.00", text(transfer, R.id.wallet_opt_balance));

        ((TextView) transfer.findViewById(R.id.wallet_opt_money)).setText("10");
        transfer.findViewById(R.id.scan_transfer_next).performClick();
        // Sending 10 takes the payer's second wallet from 30.00 to 20.00, and the payee account's
        // first wallet must read 60.00 afterwards.
        typePin("123456");
        assertEquals("20.00", wallet(0, 0, 1).getString("WalletMoney"));
        assertEquals("60.00", wallet(1, 0, 0).getString("WalletMoney"));

        Intent started = shadowOf(transfer).getNextStartedActivity();
        SuccessActivity result = Robolectric.buildActivity(SuccessActivity.class, started).setup().get();
        assertEquals(transfer.getString(R.string.transfer_result), text(result, R.id.success_title));
        assertEquals(transfer.getString(R.string.transfer_success), text(result, R.id.success_msg));
        // As with payment, closing the result screen also finishes the transfer screen.
        result.findViewById(R.id.success_back).performClick();
        assertTrue(result.isFinishing());
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void aTransferAsksForTheAmountAndAWrongPasswordShowsTheServerMessage() throws Exception {
        ScanTransfer transfer = open(ScanTransfer.class, "Msg", PAYEE);
        // With no amount typed, next must only ask for one by toast and not open the PIN pad.
        transfer.findViewById(R.id.scan_transfer_next).performClick();
        assertEquals(transfer.getString(R.string.input_pay_money), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PopupDialog);

        ((TextView) transfer.findViewById(R.id.wallet_opt_money)).setText("10");
        transfer.findViewById(R.id.scan_transfer_next).performClick();
        // On a refused PIN nothing moves: the default wallet, the payer's first one, stays at
        // 100.00.
        typePin("111111");
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("100.00", wallet(0, 0, 0).getString("WalletMoney"));
    }

    @Test
    public void resultScreensShowWhatTheyAreGivenAndClose() {
        // The result screens take everything they show from their extras, with no server call.
        Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), PayDetail.class)
                .putExtra("Status", "消费成功").putExtra("WalletName", "电子钱包").putExtra("ItemMoney", "12.00")
                .putExtra("BusinessName", "第一食堂").putExtra("ItemName", "午餐").putExtra("Time", "2026-12-15 12:01:02");
        PayDetail detail = Robolectric.buildActivity(PayDetail.class, detailIntent).setup().get();
        assertEquals("消费成功", text(detail, R.id.pay_detail_status));
        // The end prompt is the Status extra without its first character, followed by the time
        // string resource.
        assertEquals("费成功" + detail.getString(R.string.time), text(detail, R.id.pay_detail_End_prompt));
        assertEquals("第一食堂", text(detail, R.id.pay_detail_merchant));
        assertEquals("12.00", text(detail, R.id.pay_detail_money));
        detail.findViewById(R.id.title_second_back).performClick();
        assertTrue(detail.isFinishing());

        // PayFailed needs no extras; its back button alone must finish it.
        PayFailed failed = Robolectric.buildActivity(PayFailed.class).setup().get();
        failed.findViewById(R.id.pay_failed_back).performClick();
        assertTrue(failed.isFinishing());

        Intent resultIntent = new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class)
                .putExtra("Title", "充值结果").putExtra("Msg", "充值成功")
                .putExtra("Promt", "充值金额").putExtra("Unit", "元").putExtra("Value", "50.00");
        SuccessActivity result = Robolectric.buildActivity(SuccessActivity.class, resultIntent).setup().get();
        // Given Promt, Unit and Value extras, the info row is made visible with the value and
        // unit, and a back press finishes the screen.
        assertEquals(View.VISIBLE, result.findViewById(R.id.success_info).getVisibility());
        assertEquals("50.00", text(result, R.id.success_info_value));
        assertEquals("元", text(result, R.id.success_info_msg));
        result.onBackPressed();
        assertTrue(result.isFinishing());
    }
}
