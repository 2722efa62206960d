/*
 * Full-screen dialog that displays a private copy of a bitmap and closes when the image is tapped.
 * The constructor copies the source bitmap and registers the dialog as its own cancel and dismiss
 * listener. onCreate puts the copy into the image view and stretches the window over the screen.
 * Whichever of onCancel or onDismiss runs recycles the copy, and the isRecycled check makes a
 * second call do nothing. The caller's original bitmap is not recycled here.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.lanmenix.nongzhi.R;

/**
 * 照片放大（放大镜）查看Dialog；
 *
 */
public class PictureMagnifierDialog extends AppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Owned by the dialog: this is the immutable copy made in the constructor, and it is released
     * when the dialog closes.
     */
    private Bitmap bitmap;

    public PictureMagnifierDialog(Context context, Bitmap srcImage, int themeResId) {
        super(context, themeResId);
        // Registered as its own cancel and dismiss listener, so the copy is recycled either way.
        setOnCancelListener(this);
        setOnDismissListener(this);
        // Copies with the source's own config and isMutable false, so the caller may recycle or
        // change its own bitmap without affecting what is shown.
        bitmap = srcImage.copy(srcImage.getConfig(), false);
    }

    /**
     * Handle back key event，to release bitmap
     *
     * @param dialog Dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    /**
     * Handle click event of the dialog
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_magnifier);
        ImageView pictureView = this.findViewById(R.id.picture_magnifier_photo);
        pictureView.setImageBitmap(bitmap);
        pictureView.setOnClickListener(this);

        Window window = getWindow();
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Both dimensions match the parent, so the picture fills the screen, centred.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.magnifier_appearance);
    }

    /**
     * Handle dismiss
     *
     * @param dialog Dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }
}
