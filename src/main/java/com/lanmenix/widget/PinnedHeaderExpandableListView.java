/*
 * An ExpandableListView that draws a header view above its rows for the group at the top, pushes
 * that header up as the next group arrives, and has a loading footer like a paged list.
 * setOnHeaderUpdateListener supplies the header view. onMeasure and onLayout size and place it,
 * onScroll calls updateHeader to shift it and rebind it to the first visible group, and
 * dispatchDraw paints it over the children. dispatchTouchEvent handles touches in the header's
 * band: it clicks a clickable header child or toggles the group beneath. When a TapListener is
 * set, stopping at the end shows the footer and calls that listener.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.listener.TapListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

public class PinnedHeaderExpandableListView extends ExpandableListView implements
        AbsListView.OnScrollListener {
    private Context context;
    public interface HeaderUpdateListener {
        public View getHeaderView();
        public void updateHeader(View headerView, int groupPosition);
    }

    private View headerView;
    private int headerWidth;
    private int headerHeight;
    /**
     * Header child found at ACTION_DOWN; it is compared with the one found at ACTION_UP to decide
     * whether a click happened.
     */
    private View touchedView;
    private boolean headerVisible = true;
    private LinearLayout footerParent;
    private ProgressBar footerProgress;
    private TextView footerText;
    private HeaderUpdateListener headerListener;
    private OnGroupClickListener groupClickListener;
    private TapListener loadingListener;
    /**
     * True only between a DOWN and an UP in the header band, so an UP on its own cannot toggle a
     * group.
     */
    private boolean touchDown = false;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initFooter();
    }

    /**
     * Looks only at the header's direct children, from last to first so that a child drawn later
     * wins, and returns the first clickable one that contains the point. If none matches, or the
     * root is not a ViewGroup, it returns the root itself.
     */
    private View findTouchedView(View root, int x, int y){
        if (!(root instanceof ViewGroup)){
            return root;
        }
        ViewGroup parent = (ViewGroup)root;
        int count = parent.getChildCount();
        boolean customOrder = isChildrenDrawingOrderEnabled();
        View touchedView = null;

        for (int index = count - 1; index >= 0; index--){
            View child = parent.getChildAt(customOrder ? getChildDrawingOrder(count, index) : index);
            if (isTouchInside(child, x, y)){
                touchedView = child;
                break;
            }
        }

        return touchedView != null ? touchedView : root;
    }

    private void hideFooterParent() {
        footerParent.setVisibility(View.GONE);
    }

    private void initFooter() {
        setFadingEdgeLength(0);
        setOnScrollListener(this);
        setFooterDividersEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View footerLayout = inflater.inflate(R.layout.list_foot, this, false);
        // Added with the plain overload, so the footer row stays selectable.
        addFooterView(footerLayout);
        footerParent = (LinearLayout) footerLayout.findViewById(R.id.list_footer_parent);
        footerText = (TextView) footerLayout.findViewById(R.id.list_footer_msg);
        footerProgress = (ProgressBar) footerLayout.findViewById(R.id.list_footer_bar);
    }

    /**
     * Only clickable views count. All four edges are inclusive, so a point on a border matches.
     */
    private boolean isTouchInside(View view, int x, int y){
        if (view.isClickable()&& y >= view.getTop() && y <= view.getBottom()
                && x >= view.getLeft() && x <= view.getRight()){
            return true;
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so the header covers them.
        super.dispatchDraw(canvas);
        if (headerView != null && headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Taken before the header check; it is used only on UP, to find the group under the point.
        int itemNumber = pointToPosition(x, y);
        // Every event in the header's vertical band is consumed below and never reaches the list,
        // MOVE events included.
        if (headerView != null && headerVisible && y >= headerView.getTop()
                && y <= headerView.getBottom()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchedView = findTouchedView(headerView, x, y);
                touchDown = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                View upView = findTouchedView(headerView, x, y);
                // A click needs DOWN and UP on the same clickable view. Otherwise the tap goes to
                // the group under the point, but only if DOWN also fell on the header: the group
                // click listener first, then, unless it handled the tap, the group opens or closes.
                if (upView == touchedView && touchedView.isClickable()) {
                    touchedView.performClick();
                    // Redraws the top strip that the header covers, so the click's visual change
                    // shows.
                    invalidate(new Rect(0, 0, headerWidth, headerHeight));
                } else {
                    int groupPosition = ExpandableListView
                            .getPackedPositionGroup(getExpandableListPosition(itemNumber));
                    if (groupPosition != INVALID_POSITION && touchDown && (groupClickListener == null
                            || !groupClickListener.onGroupClick(this, touchedView, groupPosition,
                            getSelectedPosition()))) {
                        if (isGroupExpanded(groupPosition)) {
                            collapseGroup(groupPosition);
                        } else {
                            expandGroup(groupPosition);
                        }
                    }
                }
                touchDown = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void hideLoading() {
        hideFooterParent();
    }

    protected void updateHeader() {
        if (headerView == null) {
            return;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        long firstPackedPosition = getExpandableListPosition(firstVisiblePosition);
        int firstGroupPosition = ExpandableListView.getPackedPositionGroup(firstPackedPosition);
        long secondPackedPosition = getExpandableListPosition(firstVisiblePosition + 1);
        int secondGroupPosition = ExpandableListView.getPackedPositionGroup(secondPackedPosition);
        // True when the first row ends its group and the next row is the next group's header. That
        // is the only case where the header must be pushed up.
        if (secondGroupPosition == firstGroupPosition + 1) {
            View nextGroupView = getChildAt(1);
            if (nextGroupView == null) {
                return;
            }
            int top = nextGroupView.getTop();
            if (top <= headerHeight) {
                // For example, headerHeight 100 and a next top of 60 give keep 40. The header then
                // spans -40 to 60 minus 1 dp, so its bottom stays just above the next group.
                int keep = headerHeight - nextGroupView.getTop();
                headerView.layout(0, -keep, headerWidth, headerHeight - keep- ActivityHelper.dpToPx(context,1));
            } else {
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        } else {
            headerView.layout(0, 0, headerWidth, headerHeight);
        }
        if (headerListener != null) {
            // Lets the caller bind the header to the group now at the top.
            headerListener.updateHeader(headerView, firstGroupPosition);
        }
    }

    public void showLoading() {
        footerParent.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.VISIBLE);
        footerText.setText(context.getString(R.string.is_loading));
        footerProgress.setVisibility(View.VISIBLE);
        // getCount includes the footer, so this scrolls the footer into view.
        setSelection(getCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView == null) {
            return;
        }
        // Keeps the top that updateHeader may have set above zero, so a relayout does not snap a
        // pushed header back.
        int topRelative = headerView.getTop();
        headerView.layout(0, topRelative, headerWidth, headerHeight + topRelative);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView == null) {
            return;
        }
        // Measured with the list's own specs; the resulting size is used for every later layout of
        // the header.
        measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Skipped for an empty list, where there is no first row to map to a group.
        if (totalItemCount > 0) {
            updateHeader();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int lastItem = getLastVisiblePosition();
        // Fires on every idle stop with the footer row visible, not once per page.
        if (scrollState == SCROLL_STATE_IDLE && lastItem == getCount() - 1 && loadingListener != null) {
            showLoading();
            loadingListener.onTap();
        }
    }

    public void setHeaderVisibility(boolean visible) {
        // Read only in dispatchDraw and dispatchTouchEvent, so the change shows on the next draw
        // and the next touch.
        this.headerVisible = visible;
    }

    @Override
    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener onGroupClickListener) {
        super.setOnGroupClickListener(onGroupClickListener);
        // Kept so that header taps, which never reach the list's own click path, can call it too.
        this.groupClickListener = onGroupClickListener;
    }

    public void setOnHeaderUpdateListener(HeaderUpdateListener listener) {
        headerListener = listener;
        if (listener == null) {
            // Clearing the view and its sizes makes measure, layout, draw and touch all skip the
            // header.
            headerView = null;
            headerWidth = 0;
            headerHeight = 0;
            return;
        }
        headerView = listener.getHeaderView();
        int firstVisiblePosition = getFirstVisiblePosition();
        long firstPackedPosition = getExpandableListPosition(firstVisiblePosition);
        int firstGroupPosition = ExpandableListView.getPackedPositionGroup(firstPackedPosition);
        // Binds the header to the current first group at once, before any scroll.
        listener.updateHeader(headerView, firstGroupPosition);
        // Forces onMeasure so the new header gets a size, then schedules a redraw.
        requestLayout();
        postInvalidate();
    }

    public void setOnLoadingListener(TapListener listener) {
        this.loadingListener = listener;
    }
}
