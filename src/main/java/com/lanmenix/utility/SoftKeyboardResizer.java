/*
 * Shrinks an activity's content view to the visible window area while the soft keyboard is up, and
 * restores the first measured height afterwards. attach registers a global layout listener, and
 * that listener keeps the instance alive, so callers hold no reference.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {

	private View contentView;
	private FrameLayout.LayoutParams contentParams;
	private int visibleHeight;
	private int lastLayoutHeight;
	private boolean firstLayout = true;
	private int originalHeight = 0;

	private SoftKeyboardResizer(Activity activity) {
		// Assumes the content frame has a first child and that the child uses FrameLayout layout
		// params.
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> resizeContent());
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	public static void attach(Activity activity) {
		new SoftKeyboardResizer(activity);
	}

	private int getVisibleHeight() {
		Rect visibleRect = new Rect();
		contentView.getWindowVisibleDisplayFrame(visibleRect);
		return visibleRect.bottom - visibleRect.top;
	}

	private void resizeContent() {
		if (firstLayout) {
			// The height at the first layout pass is taken as the keyboard-free height.
			originalHeight = contentView.getHeight();
			firstLayout = false;
		}
		visibleHeight = getVisibleHeight();
		if (visibleHeight != lastLayoutHeight) {
			int screenHeight = contentView.getRootView().getHeight();
			int heightDifference = screenHeight - visibleHeight;
			// A shortfall of more than a quarter of the root height counts as the keyboard being
			// shown. Example: root 1920 and visible 1100 give a shortfall of 820, which is above
			// 480, so the height becomes 1100.
			if (heightDifference > (screenHeight / 4)) {
				// Keyboard probably just became visible
				contentParams.height = screenHeight - heightDifference;
			} else {
				// Keyboard probably just became hidden
				contentParams.height = originalHeight;
			}
			contentView.requestLayout();
			// Remembers the applied height, so a later pass with the same visible height skips the
			// resize.
			lastLayoutHeight = contentParams.height;
		}
	}
}
