/*
 * Draws the scanner overlay and handles taps on its torch button. onSizeChanged works out the
 * centred square frame and the button's circle from the view size. onDraw paints the mask,
 * corners, scan line and button, then schedules a redraw of the frame area every 20 ms to move the
 * line until close is called. A tap released inside the button calls the listener.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.core.camera.CameraManager;
import app.ui.listener.ActionListener;

/**
 * 扫码取景框：四周半透明遮罩，中间透明方框、四角和移动的扫描线；
 * 框内下方画手电筒按钮，点击时回调 onTriggered()。
 */
public class ViewfinderView extends View {
    /**
     * Colours are ARGB: the mask is partly transparent black and the frame colour is opaque.
     */
    private static final int MASK_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0xFF1AAD19;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private final Rect lightRect = new Rect();
    private final float density;
    private CameraManager cameraManager;
    private ActionListener lightListener;
    private int scanLineY;
    /**
     * Set by close to stop scheduling redraws; setCameraManager clears it again.
     */
    private boolean closed;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        closed = false;
        invalidate();
    }

    public void setOnCameraLightClickedListener(ActionListener listener) {
        this.lightListener = listener;
    }

    /**
     * 停止扫描线动画，释放相机和监听者的引用
     */
    public void close() {
        closed = true;
        cameraManager = null;
        lightListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: on a 1080x1920 view the side is 720, left is 180 and top is 400, because the
        // frame sits a third of the way down the spare height.
        int side = Math.min(w, h) * 2 / 3;
        int left = (w - side) / 2;
        int top = (h - side) / 3;
        frame.set(left, top, left + side, top + side);
        // The button is a circle of 22 dp radius, centred horizontally, with its bottom 12 dp
        // above the frame's bottom edge.
        int r = (int) (22 * density);
        int cx = frame.centerX();
        int cy = frame.bottom - r - (int) (12 * density);
        lightRect.set(cx - r, cy - r, cx + r, cy + r);
        scanLineY = frame.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four rectangles cover everything outside the frame: full-width bands above and below it,
        // and side bands at the frame's height.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // 四角
        paint.setColor(FRAME_COLOR);
        int len = (int) (20 * density);
        int thick = (int) (4 * density);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, paint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, paint);

        // 扫描线
        canvas.drawRect(frame.left + thick, scanLineY, frame.right - thick, scanLineY + density * 2, paint);

        // 手电筒按钮：开启时实心
        boolean torchOn = cameraManager != null && cameraManager.isTorchOn();
        paint.setColor(Color.WHITE);
        // torchOn is false when there is no camera manager, as after close, so the button is then
        // drawn as an outline.
        paint.setStyle(torchOn ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        canvas.drawCircle(lightRect.centerX(), lightRect.centerY(), lightRect.width() / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(torchOn ? Color.BLACK : Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centres the label vertically by shifting the baseline by half the sum of ascent and
        // descent.
        canvas.drawText("灯", lightRect.centerX(), lightRect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);

        if (!closed) {
            scanLineY += (int) (4 * density);
            if (scanLineY >= frame.bottom - thick) {
                scanLineY = frame.top + thick;
            }
            // Only the frame rectangle is invalidated, so the mask outside it is not redrawn on
            // each tick.
            postInvalidateDelayed(20L, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches inside the button are consumed even without a listener, so they never reach the
        // default touch handling.
        boolean inLight = lightRect.contains((int) event.getX(), (int) event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP && inLight && lightListener != null) {
            lightListener.onTriggered();
            invalidate();
            return true;
        }
        return inLight || super.onTouchEvent(event);
    }
}
