/*
 * Draws a centre-cropped image clipped to the largest circle centred in the view; the clip path is
 * rebuilt on every size change and wrapped around the normal drawing.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按 centerCrop 铺满，再裁成内切圆
 */
public class CircleImage extends ImageView {
    private Path clip = new Path();

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // addCircle appends to the path, so reset keeps only the circle for the new size; for a
        // 120×80 view the circle is centred at (60, 40) with radius 40.
        clip.reset();
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore confine the clip to this image's own drawing.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
