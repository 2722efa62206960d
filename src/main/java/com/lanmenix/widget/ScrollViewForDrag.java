package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.log.Log;

/**
 * While a drag is on, the view does not intercept touches; direction is ignored by both start and
 * stop.
 */
public class ScrollViewForDrag extends ScrollView{
    private boolean isDrag = false;
    public ScrollViewForDrag(Context context,
                             AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    public void stopDrag(int direction) {
        isDrag= false;
    }

    public void startDrag(int direction) {
        isDrag=true;
        Log.debug("set svfd event");
    }

    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        String act=paramMotionEvent.getAction()+"";
        // Actions 0, 1 and 2 are DOWN, UP and MOVE. Passing them through lets the child keep the
        // gesture instead of this view scrolling.
        if(((paramMotionEvent.getAction() == 0) || (paramMotionEvent.getAction() == 1) || (paramMotionEvent
                .getAction() == 2))&&isDrag) {
            Log.debug( "svfd event isGrag");
            return false;
        }
        return super.onInterceptTouchEvent(paramMotionEvent);
    }
}
