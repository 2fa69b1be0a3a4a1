package com.welralio.secondfrep;

import android.view.View;

import androidx.core.widget.NestedScrollView;

/** Scrolls a page so that a view shows: to its top with toTop, else just into sight. */
public final class ScrollToViewTask implements Runnable {
	public final View target;
	public final NestedScrollView scrollView;
	public final boolean toTop;

	public ScrollToViewTask(View target, NestedScrollView scrollView, boolean toTop) {
		this.target = target;
		this.scrollView = scrollView;
		this.toTop = toTop;
	}

	@Override
	public final void run() {
		int top = 0;
		for (View v = this.target; v != null && v != this.scrollView; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
			top += v.getTop();
		}
		int bottom = top + this.target.getHeight();
		int y = this.scrollView.getScrollY();
		int height = this.scrollView.getHeight();
		if (this.toTop || top < y) {
			this.scrollView.smoothScrollTo(0, top);
		} else if (bottom > y + height) {
			this.scrollView.smoothScrollTo(0, bottom - height);
		}
	}
}
