/*
 * A FrameLayout whose children are drawn with rounded corners, each corner with its own radius.
 * dispatchDraw renders the children into an offscreen layer. It then fills each corner's wedge
 * outside the arc with a DST_OUT paint, which clears the layer there, and restore composites the
 * result so the corners show what lies behind. Radii come from XML; each falls back to the shared
 * radius attribute and then to zero, and a zero corner is left square.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanmenix.nongzhi.R;

public class RoundAngleFrameLayout extends FrameLayout {
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;
    /**
     * DST_OUT keeps the destination only where this paint is transparent; since the paint is
     * opaque white, it clears fully wherever it draws.
     */
    private Paint cornerPaint;
    private Paint layerPaint;

    public RoundAngleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without attributes all radii stay 0, so no corner is cut.
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleFrameLayout);
            float angleRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_radius, 0.f);
            topLeftRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_topLeftRadius, angleRadius);
            topRightRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_topRightRadius, angleRadius);
            bottomLeftRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_bottomLeftRadius, angleRadius);
            bottomRightRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_bottomRightRadius, angleRadius);
            ta.recycle();
        }
        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        layerPaint = new Paint();
        // A null mode composites the layer back with the default source-over blending.
        layerPaint.setXfermode(null);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        if (bottomLeftRadius > 0) {
            int viewH = getHeight();
            // The wedge runs down the left edge and along the bottom, then back along the quarter
            // arc from the bottom point (90°) to the left point (180°) of the corner circle.
            Path pathCornerD = new Path();
            pathCornerD.moveTo(0, viewH - bottomLeftRadius);
            pathCornerD.lineTo(0, viewH);
            pathCornerD.lineTo(bottomLeftRadius, viewH);
            RectF rectFD = new RectF(0, viewH - bottomLeftRadius * 2,
                    bottomLeftRadius * 2, viewH);
            pathCornerD.arcTo(rectFD, 90, 90);
            pathCornerD.close();
            canvas.drawPath(pathCornerD, cornerPaint);
        }
    }

    private void drawBottomRightCorner(Canvas canvas) {
        if (bottomRightRadius > 0) {
            int viewW = getWidth();
            int viewH = getHeight();
            Path pathCornerC = new Path();
            pathCornerC.moveTo(viewW - bottomRightRadius, viewH);
            pathCornerC.lineTo(viewW, viewH);
            pathCornerC.lineTo(viewW, viewH - bottomRightRadius);

            RectF rectFC = new RectF(viewW - bottomRightRadius * 2, viewH
                    - bottomRightRadius * 2, viewW, viewH);
            pathCornerC.arcTo(rectFC, 0, 90);
            pathCornerC.close();
            canvas.drawPath(pathCornerC, cornerPaint);
        }
    }

    private void drawTopLeftCorner(Canvas canvas) {
        if (topLeftRadius > 0) {
            Path pathCornerA = new Path();
            pathCornerA.moveTo(0, topLeftRadius);
            pathCornerA.lineTo(0, 0);
            pathCornerA.lineTo(topLeftRadius, 0);
            RectF rectFA = new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2);
            // The arc starts at the top of the corner circle (-90°) and sweeps back to its left
            // side (-180°), closing the wedge between the square corner and the curve.
            pathCornerA.arcTo(rectFA, -90, -90);
            pathCornerA.close();
            canvas.drawPath(pathCornerA, cornerPaint);
        }
    }

    private void drawTopRightCorner(Canvas canvas) {
        if (topRightRadius > 0) {
            int viewW = getWidth();
            Path pathCornerB = new Path();
            pathCornerB.moveTo(viewW - topRightRadius, 0);
            pathCornerB.lineTo(viewW ,0);
            pathCornerB.lineTo(viewW, topRightRadius);
            // With radius 20 and width 200, the lines run (180,0) to (200,0) to (200,20), then the
            // arc in (160,0,200,40) goes from 0° back to -90°, ending at (180,0).
            RectF rectFB = new RectF(viewW - topRightRadius * 2, 0, viewW,
                    topRightRadius * 2);
            pathCornerB.arcTo(rectFB, 0, -90);
            pathCornerB.close();
            canvas.drawPath(pathCornerB, cornerPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF bound = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        // Children and corner cuts go into a separate layer, so DST_OUT clears only this view's
        // pixels and not whatever is already on the canvas below.
        canvas.saveLayer(bound, layerPaint, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        drawTopLeftCorner(canvas);
        drawTopRightCorner(canvas);
        drawBottomLeftCorner(canvas);
        drawBottomRightCorner(canvas);
        // Pops the layer and blends it onto the canvas.
        canvas.restore();
    }
}
