/*
 * AlertDialog that shows a message with a single confirm button, with its content built when the
 * dialog is first created rather than in the constructor. The message is only stored until
 * onCreate runs. Back-key and outside-touch cancelling are both turned off, so the button is the
 * only way to close it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

/**
 * 通用提示Alert Dialog
 * 使用方法：new PermissionDialog(context, "必须得允许！").show();
 */
public class PermissionDialog extends AlertDialog implements View.OnClickListener {
    private String message;

    public PermissionDialog(Context context, String message) {
        super(context);
        // Held until onCreate puts it into the message view.
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // This is the only dismiss path, because onCreate turns off cancelling.
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.permission_alert);
        Button button = this.findViewById(R.id.permission_alert_confirm);
        TextView textView = this.findViewById(R.id.permission_alert_msg);
        button.setOnClickListener(this);
        textView.setText(message);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
    }
}
