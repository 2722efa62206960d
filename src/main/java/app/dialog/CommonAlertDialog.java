/*
 * Builds and immediately shows a full-width alert with a title, a message, a confirm button and a
 * cancel button, all from inside the constructor, so creating an instance is what puts it on
 * screen. The five-argument constructor does all the layout work, and the seven-argument one calls
 * it and then relabels the two buttons. Either button closes the dialog and then reports through
 * the ToggleListener: true for the confirm button and false for cancel.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.ui.listener.ToggleListener;

import com.lanmenix.nongzhi.R;

/**
 * 通用提示Alert Dialog
 */
public class CommonAlertDialog implements View.OnClickListener {
    private final AppCompatDialog dialog;
    private final ToggleListener callback;
    /**
     * Kept as fields so the seven-argument constructor can relabel the buttons after the shared
     * setup has run.
     */
    private Button cancelButton;
    private Button confirmButton;

    /**
     * 通用提示Alert Dialog构造函数，带确定、取消按钮
     *
     * @param context    接口的调用者使用
     * @param cancelable 是否可以通过点击Dialog之外的地方取消Dialog显示，传true可以，false不可以
     * @param title      标题
     * @param msg        提示内容
     * @param toggleListener   回调接口
     */
    public CommonAlertDialog(Context context, boolean cancelable, String title, String msg, ToggleListener toggleListener) {
        callback = toggleListener;
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        dialog.setCanceledOnTouchOutside(cancelable);
        // The dialog is shown before its window gets the layout, width and views, so everything
        // below configures a window that is already visible.
        dialog.show();

        Window window = dialog.getWindow();
        if (window == null)
            return;
        window.setContentView(R.layout.common_alert);

        // 控制窗口宽度
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        TextView titleView = window.findViewById(R.id.common_alert_title);
        TextView msgView = window.findViewById(R.id.common_alert_msg);
        confirmButton = window.findViewById(R.id.common_alert_confirm_bt);
        cancelButton = window.findViewById(R.id.common_alert_cancle_bt);

        titleView.setText(title);
        msgView.setText(msg);
        // A null or empty title hides the title view entirely instead of leaving a blank line
        // above the message.
        if (title == null || "".equals(title))
            titleView.setVisibility(View.GONE);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 通用提示Alert Dialog构造函数，带确定、取消按钮及自定义取消、确定按钮名称
     *
     * @param context    接口的调用者使用
     * @param title      标题
     * @param msg        提示内容
     * @param cancelable 是否可以通过点击Dialog之外的地方取消Dialog显示，传true可以，false不可以
     * @param toggleListener   回调接口
     * @param cancelName 取消按钮名称
     * @param confirmName 确定按钮名称
     */
    public CommonAlertDialog(Context context, boolean cancelable, String title, String msg, ToggleListener toggleListener, String cancelName, String confirmName) {
        // Runs the shared setup first, because the button fields used on the next two lines are
        // assigned there.
        this(context, cancelable, title, msg, toggleListener);
        cancelButton.setText(cancelName);
        confirmButton.setText(confirmName);
    }

    @Override
    public void onClick(View v) {
        // Dismisses before calling back, so a listener that opens another dialog does so after
        // this one is closed.
        dialog.dismiss();
        boolean confirmed;
        // Example: tapping the cancel button gives false, and tapping confirm gives true whenever
        // a listener is set.
        confirmed = v.getId() == R.id.common_alert_confirm_bt && (callback != null);
        if (callback != null)
            callback.onToggled(confirmed);
    }

}
