/*
 * Bottom sheet that asks the user to read and accept the privacy policy, shown as soon as it is
 * constructed. The read option opens the policy page in H5Activity and closes the sheet. The
 * confirm button reports true to the ToggleListener and leaves closing to the caller through
 * dismiss(). No path reports false.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.ui.listener.ToggleListener;

import com.lanmenix.easytong.H5Activity;
import com.lanmenix.nongzhi.R;

public class ReadPrivacyDialog implements View.OnClickListener{
    private AppCompatDialog dialog;
    private ToggleListener listener;
    private Context context;

    public ReadPrivacyDialog(Context context, ToggleListener listen) {
        this.context = context;
        listener = listen;
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        dialog.show();

        Window window = dialog.getWindow();
        if (window == null)
            return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setContentView(R.layout.read_privacy);
        window.setWindowAnimations(R.style.bottom_appearence);

        TextView read = window.findViewById(R.id.read_privacy_read);
        Button confirm = window.findViewById(R.id.read_privacy_confirm);

        read.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.read_privacy_read) {
            Intent intent = new Intent(context, H5Activity.class);
            // The page address is passed as the url extra of the intent.
            intent.putExtra("url", "https://portal.campus.example/privacy-policy-html/#/");
            context.startActivity(intent);
            // Closed after the activity is started; the listener is not told.
            dialog.dismiss();
        } else {
            // Any view other than the read option counts as confirmation, and the sheet stays
            // visible here.
            listener.onToggled(true);
        }
    }
}
