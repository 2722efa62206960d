/*
 * Records the finger position on every touch, so that beginDrag, which is called from outside,
 * knows where the grab happened. beginDrag copies the cell into a bitmap, hides the cell and
 * switches touch handling into drag mode, and dispatchDraw paints the copy under the finger.
 * Lifting or cancelling ends in drop, which shows the cell again, asks the adapter to swap on a
 * real drop and tells dragCallback where the drag ended. The adapter must implement
 * IntPairListener, and dragCallback must be set before any drag starts.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import app.ui.listener.IndexListener;
import app.ui.listener.IntPairListener;

/**
 * 可拖动排序的网格：长按后调用 beginDrag，格子的半透明副本跟随手指，松手落在另一格上时
 * 由适配器（IntPairListener）交换顺序。放在 ScrollViewForDrag 里，所以测量出全部高度。
 */
public class DragGridView extends GridView {
    private IndexListener dragCallback;
    private Paint dragPaint = new Paint();
    private Bitmap dragBitmap;
    private View dragView;
    /**
     * Holds INVALID_POSITION until the first drag; afterwards it holds the grabbed cell's
     * position, which drop compares against.
     */
    private int dragPosition = INVALID_POSITION;
    private int lastX;
    private int lastY;
    // 按下点在格子内的偏移，副本按它跟随手指
    private int offsetX;
    private int offsetY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 180 out of 255 makes the floating copy about 70 percent opaque.
        dragPaint.setAlpha(180);
    }

    public void setDragCallback(IndexListener callback) {
        dragCallback = callback;
    }

    public void beginDrag(int position) {
        // Children are indexed from the first visible cell, so a position scrolled out of view
        // gives null and no drag starts.
        dragView = getChildAt(position - getFirstVisiblePosition());
        if (dragView == null) {
            return;
        }
        dragBitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), Bitmap.Config.ARGB_8888);
        dragView.draw(new Canvas(dragBitmap));
        // Example: a grab at (150, 220) on a cell whose top-left corner is (100, 200) gives an
        // offset of (50, 20); with the finger at (300, 400) the copy is drawn at (250, 380).
        offsetX = lastX - dragView.getLeft();
        offsetY = lastY - dragView.getTop();
        dragView.setVisibility(INVISIBLE);
        dragPosition = position;
        invalidate();
        dragCallback.onIndexChanged(position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastX = (int) ev.getX();
        lastY = (int) ev.getY();
        // With no drag bitmap, touches reach GridView unchanged.
        if (dragBitmap == null) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // 先让 GridView 按取消收尾，免得松手被当成点击
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            drop(action == MotionEvent.ACTION_UP);
        }
        // While a drag is running every event is consumed, so the grid neither scrolls nor
        // registers clicks.
        return true;
    }

    private void drop(boolean up) {
        int target = pointToPosition(lastX, lastY);
        dragView.setVisibility(VISIBLE);
        dragView = null;
        dragBitmap = null;
        invalidate();
        // The swap happens only when the finger was lifted over a different cell; a cancel, or a
        // drop outside every cell, leaves the order alone.
        if (up && target != INVALID_POSITION && target != dragPosition) {
            ((IntPairListener) getAdapter()).onPairChanged(dragPosition, target);
        }
        // Reports the cell the finger ended on, or the starting cell when it ended outside the
        // grid's cells.
        dragCallback.onIndexSelected(target == INVALID_POSITION ? dragPosition : target);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The copy is drawn after the children so it floats above them.
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, lastX - offsetX, lastY - offsetY, dragPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST limit this large lets GridView measure every row; shifting by two keeps the
        // size within MeasureSpec's 30 size bits, clear of its two mode bits.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
