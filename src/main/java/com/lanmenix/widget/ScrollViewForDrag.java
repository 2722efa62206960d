/*
 * A ScrollView that can be told to stop taking gestures from its children. startDrag sets a flag
 * under which onInterceptTouchEvent declines DOWN, UP and MOVE, and stopDrag clears it to restore
 * normal scrolling.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.log.Log;

public class ScrollViewForDrag extends ScrollView{
    private boolean isDrag = false;
    public ScrollViewForDrag(Context context,
                             AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    /**
     * The direction argument is ignored here and in startDrag; only the flag changes.
     */
    public void stopDrag(int direction) {
        isDrag= false;
    }

    public void startDrag(int direction) {
        isDrag=true;
        Log.debug("set svfd event");
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Passing DOWN, UP and MOVE through lets the child keep the gesture instead of this view
        // scrolling.
        if(((ev.getAction() == MotionEvent.ACTION_DOWN) || (ev.getAction() == MotionEvent.ACTION_UP) || (ev
                .getAction() == MotionEvent.ACTION_MOVE))&&isDrag) {
            Log.debug( "svfd event isGrag");
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
