/*
 * Builds the running-instructions dialog entirely in code: a rounded white vertical layout holding
 * a centered title, the fixed instruction text and a full-width confirm button. The dialog shows
 * itself from inside the constructor, so callers only construct it. The button's listener is the
 * dialog itself, and a click just dismisses it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

/**
 * 跑步说明弹窗，构造即显示，点“我知道了”关闭
 */
public class InstructionDialog extends Dialog implements View.OnClickListener {
    private static final String INSTRUCTIONS =
            "1. 点击“开始跑步”后，应用通过 GPS 定位记录跑步轨迹，请在室外开阔处跑步。\n"
            + "2. 里程、配速和消耗的卡路里按定位点计算，超出跑步区域的路程不计入。\n"
            + "3. 跑步时请保持应用在后台运行，不要清理后台或开启省电模式，否则轨迹可能中断。\n"
            + "4. 华为手机请在“设置-电池-启动管理”中允许本应用后台活动。\n"
            + "5. 结束跑步后轨迹自动上传，网络不好时下次进入会重新上传。";

    public InstructionDialog(Context context) {
        super(context, R.style.AlertTheme);
        // 20dp converted to pixels. Example: density 3 gives 60px, so the bottom padding, corner
        // radius and text vertical padding are each 30px.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(padding / 2f);
        root.setBackground(bg);

        TextView title = new TextView(context);
        title.setText("跑步说明");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView content = new TextView(context);
        content.setText(INSTRUCTIONS);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        content.setTextColor(Color.parseColor("#666666"));
        content.setLineSpacing(0, 1.3f);
        content.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(content);
        Button confirm = new Button(context);
        confirm.setText("我知道了");
        confirm.setOnClickListener(this);
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // These params size the content view at 85% of the screen width with wrapped height.
        // Example: a 1080px-wide screen gives 918px.
        setContentView(root, new ViewGroup.LayoutParams(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // show is called last so that the whole view tree is in place before the window appears.
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
