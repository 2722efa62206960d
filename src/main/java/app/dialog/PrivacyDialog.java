/*
 * Shows the privacy prompt, an HTML asset rendered in a text view, with agree and refuse buttons,
 * and reports the outcome to a ToggleListener. Agreeing closes the prompt and reports true.
 * Refusing opens a CommonAlertDialog with this object as its listener: that alert's cancel button
 * passes false onward, while its confirm button only closes the alert and leaves the prompt open
 * for another choice. Links inside the HTML are replaced by a span whose click only writes a debug
 * log.
 */
package app.dialog;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.log.Log;
import app.ui.listener.ToggleListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

public class PrivacyDialog implements View.OnClickListener, ToggleListener {

    private AppCompatDialog dialog;
    private Context context;
    private ToggleListener listener;

    public PrivacyDialog(Context context, ToggleListener listen) {
        this.context = context;
        listener = listen;
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        // Outside taps do not close the prompt, so one of the two buttons has to be used.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null)
            return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setContentView(R.layout.privacy_prompt);
        window.setWindowAnimations(R.style.bottom_appearence);

        Button confirm = window.findViewById(R.id.privacy_prompt_confirm);
        Button refuse = window.findViewById(R.id.privacy_prompt_refuse);
        confirm.setOnClickListener(this);
        refuse.setOnClickListener(this);
        TextView content = window.findViewById(R.id.privacy_prompt_content);
        // The asset PrivacyPrompt.html is parsed into styled text, and its links become URLSpans.
        content.setText(Html.fromHtml(ActivityHelper.readAssetText("PrivacyPrompt.html", this.context)));

        // 处理链接点击问题；
        content.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = content.getText();
        // Only styled text carries spans; plain text is left as it is.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable)  content.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // Works on a copy, so spans can be added and removed while their positions are still
            // read from the original text.
            SpannableStringBuilder style = new SpannableStringBuilder(text);

            for (URLSpan url : urls) {
                PrivacyLinkSpan linkSpan = new PrivacyLinkSpan();
                // The replacement covers exactly the range of the link it replaces; the link span
                // is then removed, so a click no longer opens the URL.
                style.setSpan(linkSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.removeSpan(url);
            }
            content.setText(style);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }


    /**
     * 实现自定义链接点击事件处理；
     *
     */
    private static class PrivacyLinkSpan extends ClickableSpan {
        /**
         * Writes a debug log line and does nothing else.
         */
        @Override
        public void onClick(View view) {
            Log.debug("点击了连接");
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            super.updateDrawState(ds);
        }
    }

    @Override
    public void onClick(View v) {

        // Any click other than the confirm button is treated as a refusal.
        if (v.getId() == R.id.privacy_prompt_confirm) {
            dismiss();
            listener.onToggled(true);
        } else {
            // The two trailing strings become the cancel and confirm labels, in that order, and
            // this object receives the choice in onToggled.
            new CommonAlertDialog(context, false,
                    "", "您需要同意《隐私政策》，才能继续使用服务。", this,"暂不", "去同意");
        }
    }

    @Override
    public void onToggled(boolean confirmed) {
        // A true result means the user chose to agree after all, so nothing is reported and the
        // prompt stays open.
        if (!confirmed)
            listener.onToggled(false);
    }
}
