// Stand-in for the RollViewPager library (com.jude.rollviewpager), written for this app.
package com.jude.rollviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jude.rollviewpager.hintview.ColorPointHintView;

/** 自动轮播的 ViewPager，底部居中一个圆点指示器 */
public class RollPagerView extends FrameLayout {
    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ColorPointHintView hintView;
    private int[] hintPadding = new int[4];
    private int playDelay;
    private int animationDuration;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter == null || adapter.getCount() <= 1) return;
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount(), true);
            handler.postDelayed(this, playDelay);
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateHint();
            startPlay();
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (hintView != null) hintView.setCurrent(position);
            }
        });
    }

    public void setPlayDelay(int delay) {
        playDelay = delay;
        startPlay();
    }

    /**
     * The duration is only stored and never applied to page scrolling, unlike RollViewPager, which
     * sets the pager's scroll duration to it.
     */
    public void setAnimationDurtion(int duration) {
        animationDuration = duration;
    }

    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter old = viewPager.getAdapter();
        if (old != null) old.unregisterDataSetObserver(dataObserver);
        viewPager.setAdapter(adapter);
        adapter.registerDataSetObserver(dataObserver);
        updateHint();
        startPlay();
    }

    public void setHintView(ColorPointHintView view) {
        if (hintView != null) removeView(hintView);
        hintView = view;
        hintView.setPadding(hintPadding[0], hintPadding[1], hintPadding[2], hintPadding[3]);
        addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        updateHint();
    }

    /** 指示器内边距 */
    public void setHintPadding(int left, int top, int right, int bottom) {
        hintPadding = new int[]{left, top, right, bottom};
        if (hintView != null) hintView.setPadding(left, top, right, bottom);
    }

    private void updateHint() {
        if (hintView == null) return;
        PagerAdapter adapter = viewPager.getAdapter();
        hintView.setCount(adapter == null ? 0 : adapter.getCount());
        hintView.setCurrent(viewPager.getCurrentItem());
    }

    private void startPlay() {
        handler.removeCallbacks(next);
        if (playDelay > 0 && isAttachedToWindow()) handler.postDelayed(next, playDelay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
