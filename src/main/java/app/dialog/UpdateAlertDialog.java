/*
 * Full-width alert that announces a new version with a message and cannot be cancelled; it is
 * shown as soon as it is constructed. Both buttons close it and then report to the ToggleListener:
 * true for the confirm button and false for the close button. Without a listener, a click only
 * closes it.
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

public class UpdateAlertDialog implements View.OnClickListener{

    private AppCompatDialog dialog;
    private ToggleListener listener;

    /**
     * UpdateAlertDialog构造函数
     *
     * @param context  接口的调用者使用
     * @param toggleListener 回调接口
     * @param version  版本信息
     * @param msg      提示信息
     */
    public UpdateAlertDialog(Context context, ToggleListener toggleListener, String version, String msg) {
        listener = toggleListener;
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        // The back key cannot close it, so it closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        if (window == null)
            return;
        // The layout goes into the window after show(), so it configures a window that is already
        // visible.
        window.setContentView(R.layout.update_alert_dialog);

        // 控制窗口宽度
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        TextView versionTextView = window.findViewById(R.id.update_alert_dialog_version);
        TextView msgTextView = window.findViewById(R.id.update_alert_dialog_msg);
        Button confirmButton = window.findViewById(R.id.update_alert_dialog_confirm_bt);
        Button closeButton = window.findViewById(R.id.update_alert_dialog_close_bt);

        versionTextView.setText(version);
        msgTextView.setText(msg);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (listener != null)
            listener.onToggled(v.getId()== R.id.update_alert_dialog_confirm_bt);
    }
}
