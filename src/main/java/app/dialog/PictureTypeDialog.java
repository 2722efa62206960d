/*
 * Bottom sheet that asks where a picture should come from, shown as soon as it is constructed.
 * Tapping the camera option or the choose option closes the sheet and then reports through
 * ScrollListener.onScrolled: 1 for the camera and 2 for choosing an existing picture.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.ui.listener.ScrollListener;

import com.lanmenix.nongzhi.R;

/**
 * 选择照片来源Dialog，实现了onClick接口；
 *
 */
public class PictureTypeDialog implements View.OnClickListener {
    private ScrollListener listener;
    private AppCompatDialog dialog;

    public PictureTypeDialog(Context context, ScrollListener scrollListener) {
        AppCompatDialog pickerDialog = new AppCompatDialog(context, R.style.AlertTheme);
        pickerDialog.show();

        Window window = pickerDialog.getWindow();
        if (window == null)
            return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width and anchored to the bottom edge, using the bottom_appearence window
        // animation.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.bottom_appearence);
        window.setContentView(R.layout.picture_take_type);

        TextView camera = window.findViewById(R.id.picture_take_picker_camera);
        TextView select = window.findViewById(R.id.picture_take_picker_choose);
        camera.setOnClickListener(this);
        select.setOnClickListener(this);
        // The listener and dialog are stored only at the end, after the views are wired.
        listener = scrollListener;
        dialog = pickerDialog;
    }

    @Override
    public void onClick(View v) {
        // Closes first, then reports; with a null listener the click only closes the sheet.
        dialog.dismiss();
        if (listener == null)
            return;
        // A click on any other view id reports nothing.
        if (v.getId() == R.id.picture_take_picker_camera)
            listener.onScrolled(1);
        else if (v.getId() == R.id.picture_take_picker_choose)
            listener.onScrolled(2);
    }
}
