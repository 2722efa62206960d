/*
 * Payment-password sheet docked to the bottom of the window: a title, a NumberFrame of circles,
 * and a 4x3 keypad generated from KEYS. Each key is a TextView tagged with its character and
 * handled by onClick, which edits the password buffer and keeps the frame's circle count in step.
 * When the sixth digit is entered the listener receives the whole string. More digits are ignored
 * until one is deleted.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.widget.NumberFrame;

import app.ui.listener.StringResultListener;

/**
 * 支付密码弹窗：底部弹出，六格密码框加数字键盘，输满六位交给回调。
 * 构造即显示；请求结束后由 ActivityHelper.dismissPopup 关闭。
 */
public class PopupDialog extends Dialog implements View.OnClickListener {
    /**
     * Twelve characters, three per row: the space is the blank cell and '<' is the delete key.
     */
    private static final String KEYS = "123456789 0<";
    private StringResultListener listener;
    private NumberFrame frame;
    /**
     * Digits typed so far; it never holds more than six.
     */
    private StringBuilder password = new StringBuilder();

    public PopupDialog(Activity activity, StringResultListener listener) {
        super(activity, R.style.AlertTheme);
        this.listener = listener;
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(activity);
        title.setText("请输入支付密码");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        frame = new NumberFrame(activity, null);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * density)));

        // 数字键盘：1-9，空位，0，删除
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            // A new row starts at indexes 0, 3, 6 and 9, so row is never null when a key is added.
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                root.addView(row);
            }
            char key = KEYS.charAt(i);
            TextView keyView = new TextView(activity);
            keyView.setText(key == '<' ? "删除" : String.valueOf(key));
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key == '<' ? 16 : 22);
            keyView.setTextColor(Color.parseColor("#333333"));
            keyView.setGravity(Gravity.CENTER);
            keyView.setBackgroundColor(key == ' ' || key == '<' ? Color.parseColor("#f0f0f0") : Color.WHITE);
            keyView.setTag(key);
            keyView.setOnClickListener(this);
            // Zero width with weight 1 lets the three keys in a row share its width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (54 * density), 1);
            params.setMargins(1, 1, 1, 1);
            row.addView(keyView, params);
        }
        setContentView(root);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.bottom_appearence);
        show();
    }

    @Override
    public void onClick(View v) {
        // The tag was stored as a char and autoboxed to Character, so this cast matches it.
        char key = (Character) v.getTag();
        if (key == '<') {
            if (password.length() > 0) {
                password.deleteCharAt(password.length() - 1);
                frame.removeCircle();
            }
        } else if (key != ' ' && password.length() < 6) {
            password.append(key);
            frame.addCircle();
            if (password.length() == 6) {
                // Fires each time the length reaches six. After a delete and one more digit it
                // fires again with the new string.
                listener.onStringReady(password.toString());
            }
        }
    }
}
