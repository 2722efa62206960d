/*
 * Draws a fixed row of six boxes and fills them from left to right with black dots: addCircle adds
 * one and removeCircle takes one away. onMeasure works out the view size, then stores the derived
 * frame size (6/7 of the width and 5/12 of the height, centred), the cell width and the dot radius
 * in the shared FrameStyle. onDraw reads only those values. The drawing order is background, white
 * frame, five grey dividers, black border, then the dots.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NumberFrame extends View {
    private Context context;

    /**
     * Holds the sizes set by onMeasure plus the colors and anti-aliased paints that every onDraw
     * reuses.
     */
    private class FrameStyle {
        int width;
        int height;
        int frameWidth;
        int frameHeight;
        int frameFillColor = Color.WHITE;
        int frameStrokeColor = Color.BLACK;
        int lineColor = Color.parseColor("#dddddd");
        int bgColor = Color.parseColor("#f9f9f9");
        int circleRadius;
        int lineSpacing;
        Paint defaultPaint;
        Paint strokePaint;
        Paint linePaint;
        Paint fillPaint;
        Paint bgPaint;

        public FrameStyle() {
            defaultPaint = new Paint();
            strokePaint = new Paint();
            linePaint = new Paint();
            fillPaint = new Paint();
            bgPaint = new Paint();
            defaultPaint.setAntiAlias(true);
            strokePaint.setAntiAlias(true);
            linePaint.setAntiAlias(true);
            fillPaint.setAntiAlias(true);
            bgPaint.setAntiAlias(true);
        }
    }

    private FrameStyle style;
    private int circleCount;

    public NumberFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        style = new FrameStyle();
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest: 75 dp at density 1.5 is 112.5, plus 0.5
     * gives 113.
     */
    private int dpToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private void drawBorder(Canvas canvas, Paint paint) {
        canvas.drawRect((style.width - style.frameWidth) / 2,
                (style.height - style.frameHeight) / 2,
                (style.width + style.frameWidth) / 2,
                (style.height + style.frameHeight) / 2, paint);
    }


    /**
     * A default of 1 marks the width. Under AT_MOST it takes the whole allowed size, and when the
     * size is unspecified it uses 720 dp. Other defaults are dp values capped by an AT_MOST bound,
     * and EXACTLY always wins.
     */
    private int measureSize(int measureSpec, int default_dimension) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            if (default_dimension == 1)
                result = specSize;
            else
                result = Math.min(dpToPx(context, default_dimension), specSize);
        } else {
            if (default_dimension == 1) {
                result = dpToPx(context, 720);
            } else {
                result = dpToPx(context, default_dimension);
            }
        }
        return result;
    }

    /**
     * Centres the dot in cell num. For example, a width of 700 px gives frameWidth 600, spacing
     * 100 and a frame left edge of 50, so cell 0's centre x is 50 + 0 + 50 = 100.
     */
    private void drawCircle(Canvas canvas, int num) {
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStyle(Paint.Style.FILL);
        float centerX = (style.width - style.frameWidth) / 2 + num * style.lineSpacing + style.lineSpacing / 2;
        float centerY = (style.height - style.frameHeight) / 2 + style.frameHeight / 2;
        canvas.drawCircle(centerX, centerY, style.circleRadius, circlePaint);
    }

    public void addCircle() {
        circleCount++;
        invalidate();
    }

    public void removeCircle() {
        // The count can go below zero; onDraw then draws no dots.
        circleCount--;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint bgPaint = style.bgPaint;
        Paint fillPaint = style.fillPaint;
        Paint strokePaint = style.strokePaint;
        Paint linePaint = style.linePaint;
        bgPaint.setColor(style.bgColor);
        canvas.drawRect(0, 0, style.width, style.height, bgPaint);
        fillPaint.setColor(style.frameFillColor);
        drawBorder(canvas, fillPaint);

        linePaint.setColor(style.lineColor);
        // Lines at 1 to 5 spacings from the frame's left edge split it into six cells.
        for (int i = 1; i <= 5; i++) {
            float lineStart = (style.width - style.frameWidth) / 2 + i * style.lineSpacing;
            canvas.drawLine(lineStart, (style.height - style.frameHeight) / 2,
                    lineStart, (style.height + style.frameHeight) / 2, linePaint);
        }
        // Stroked after the fill and dividers so the border sits over the line ends.
        strokePaint.setColor(style.frameStrokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        drawBorder(canvas, strokePaint);

        for (int i = 0; i < circleCount; i++) {
            drawCircle(canvas, i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        style.width = measureSize(widthMeasureSpec, 1);
        style.height = measureSize(heightMeasureSpec, 120);
        // With a height of 240 px and a width of 700 px: frameHeight 100, frameWidth 600,
        // lineSpacing 100, circleRadius 10. Integer division drops any remainders.
        style.frameHeight = style.height * 5 / 12;
        style.frameWidth = style.width * 6 / 7;
        style.lineSpacing = style.frameWidth / 6;
        style.circleRadius = style.frameHeight / 10;
        // Replaces the size that super.onMeasure set with the values computed here.
        setMeasuredDimension(style.width, style.height);
    }
}
