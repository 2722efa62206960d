/*
 * Extends ListView with a footer row that shows loading progress or a message, and asks for more
 * data when the user stops scrolling at the end. The constructor makes the list its own scroll
 * listener and adds the footer. onScrollStateChanged spots an idle stop with the last row showing,
 * turns on the footer spinner through showLoading and calls the TapListener set by
 * setOnLoadingListener. Callers then end that cycle with showMessage or hideFooter.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.listener.TapListener;

import com.lanmenix.nongzhi.R;

public class LoadableListView extends ListView  implements
		AbsListView.OnScrollListener {
	private View footerParent;
	private ProgressBar footerProgress;
	private TextView footerText;
	private TapListener loadingListener;

	public LoadableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
		setFooterDividersEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated against the list for its layout params but not attached here; addFooterView
		// attaches it, not selectable, so a tap on it is no item click.
		View footerLayout = inflater.inflate(R.layout.list_foot, this, false);
		addFooterView(footerLayout, null, false);
		footerParent = footerLayout.findViewById(R.id.list_footer_parent);
		footerText = (TextView) footerLayout.findViewById(R.id.list_footer_msg);
		footerProgress = (ProgressBar) footerLayout
				.findViewById(R.id.list_footer_bar);
	}

	/**
	 * Collapses the footer's contents but leaves the footer row in the list. The message text is
	 * kept for the next showMessage or showLoading.
	 */
	private void hideFooterViews() {
		footerParent.setVisibility(View.GONE);
		footerProgress.setVisibility(View.GONE);
	}

	public void showMessage(String msg) {
		footerParent.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.GONE);
		footerText.setText(msg);
	}
	public void hideFooter() {
		hideFooterViews();
	}
	public void showLoading() {
		footerParent.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.is_loading);
		// getCount includes the footer, so this scrolls to the footer row itself.
		setSelection(getCount() - 1);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int lastItem = getLastVisiblePosition();
		// Fires on every idle stop at the end, so a second stop before the caller hides the footer
		// calls the listener again.
		if (scrollState == SCROLL_STATE_IDLE && lastItem == getCount() - 1
				&& loadingListener != null) {
			showLoading();
			loadingListener.onTap();
		}
	}

	public void setOnLoadingListener(TapListener listener) {
		this.loadingListener = listener;
	}
}
