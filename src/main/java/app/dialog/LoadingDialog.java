/*
 * Shows a modal loading dialog whose background animation runs while it is open. Each call to
 * show() inflates a fresh layout into a new Dialog and starts the animation taken from that
 * layout's background. dismiss() stops the animation, then closes the dialog and drops it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

public class LoadingDialog {

    /**
     * Created anew by every show() call, and cleared by dismiss() after closing it.
     */
    private Dialog dialog;
    private Context context;
    private RelativeLayout bgLayout, bgLayout2;
    private TextView tvTxt, tvTxt2;
    private AnimationDrawable animation;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    /**
     * 退出dialog.
     */
    public void dismiss() {
        // The animation is stopped first, even when the dialog is no longer showing.
        if (animation != null)
            animation.stop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show() {
        dialog = new Dialog(context, R.style.Theme_audioDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_manager, null);
        dialog.setContentView(view);
        bgLayout = view.findViewById(R.id.dm_rl_bg);
        tvTxt = view.findViewById(R.id.dm_tv_txt);
        bgLayout2 = view.findViewById(R.id.dm_rl_bg2);
        tvTxt2 = view.findViewById(R.id.dm_tv_txt2);
        // The cast requires the layout's background to be an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        animation = (AnimationDrawable) bgLayout.getBackground();
        animation.start();
        dialog.show();
    }
}
