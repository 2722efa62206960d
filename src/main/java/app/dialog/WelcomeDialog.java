/*
 * Full-width, centred welcome popup whose image comes from ActivityHelper data; outside taps do
 * not close it. An empty popup_pic value falls back to a bundled drawable, and any other value is
 * loaded into the image by Glide. When popup_pic_need_jump is "1", tapping the image opens
 * H5Activity at popup_pic_jump_url and closes the popup; the close icon always closes it. The
 * context must be an Activity for the ActivityHelper cast.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.lanmenix.easytong.H5Activity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

/**
 * 欢迎Dialog，可以跳转后台接口图片对应的URL
 */
public class WelcomeDialog implements View.OnClickListener {
    private Context context;
    private AppCompatDialog dialog;
    private ActivityHelper utils;

    public WelcomeDialog(Context context) {
        this.context = context;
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
        window.setContentView(R.layout.welcome_2020);

        ImageView close = window.findViewById(R.id.welcome_close);
        close.setOnClickListener(this);

        ImageView image =  window.findViewById(R.id.iv_welcome_main);
        String imagePic = utils.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "popup_pic");
        // Only an exactly empty string uses the bundled drawable; any other value goes to Glide.
        if("".equals(imagePic))
            image.setImageResource(R.drawable.welcome_main);
        else
            Glide.with(this.context).load(imagePic).into(image);

        // Any other value leaves the image without a click listener, so the iv_welcome_main branch
        // in onClick never runs.
        if("1".equals(utils.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "popup_pic_need_jump")))
            image.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_close:
                dialog.dismiss();
                break;
            case R.id.iv_welcome_main:
                Intent intent = new Intent(context, H5Activity.class);
                // The jump address is read at click time, not at construction.
                intent.putExtra("url", utils.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "popup_pic_jump_url"));
                context.startActivity(intent);
                // Dismissed after the activity is started.
                dialog.dismiss();
                break;
        }
    }
}
