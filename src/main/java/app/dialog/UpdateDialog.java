/*
 * Full-width, centred notice of a new release. Its time, body and optional details link all come
 * from ActivityHelper.getDataField, read with one endpoint path and a field name. The body is
 * rendered from HTML. Confirm and close only dismiss the notice. The more button, shown only when
 * sftz is "1", dismisses it and opens H5Activity at the address in tzdz. The context must be an
 * Activity, because ActivityHelper is built from it through a cast.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lanmenix.easytong.H5Activity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

public class UpdateDialog implements View.OnClickListener {
    private Context context;
    private AppCompatDialog dialog;
    private ActivityHelper utils;

    public UpdateDialog(Context context) {
        this.context = context;
        // Throws ClassCastException when the context is not an Activity.
        utils = new ActivityHelper((Activity) this.context);
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.bottom_appearence);
        window.setContentView(R.layout.main_new_update);

        Button confirm = window.findViewById(R.id.main_new_update_yes);
        confirm.setOnClickListener(this);
        ImageView close = window.findViewById(R.id.main_new_update_close);
        close.setOnClickListener(this);
        Button more = window.findViewById(R.id.main_new_update_more);
        more.setOnClickListener(this);

        TextView time = window.findViewById(R.id.main_new_update_time);
        String updateTime = utils.getDataField("/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", "gxsj");
        // Takes the first ten characters of gxsj, so that field must hold at least ten characters
        // or substring throws.
        time.setText(updateTime.substring(0, 10));
        // Any value other than "1" hides the more button and its divider.
        if (!"1".equals(utils.getDataField("/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", "sftz"))) {
            more.setVisibility(View.GONE);
            window.findViewById(R.id.main_new_update_split).setVisibility(View.GONE);
        }
        TextView content = window.findViewById(R.id.main_new_update_content);
        // The gxnr field is parsed as HTML before it is displayed.
        content.setText(Html.fromHtml(utils.getDataField("/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", "gxnr")));

    }

    @Override
    public void onClick(View v) {
        // Confirm and close behave the same way; only the more button opens anything.
        switch (v.getId()) {
            case R.id.main_new_update_yes:
                dialog.dismiss();
                break;
            case R.id.main_new_update_close:
                dialog.dismiss();
                break;
            case R.id.main_new_update_more:
                dialog.dismiss();
                Intent intent = new Intent(context, H5Activity.class);
                // The target address is read from tzdz at click time, not at construction.
                intent.putExtra("url", utils.getDataField("/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", "tzdz"));
                context.startActivity(intent);
                break;
        }
    }
}
