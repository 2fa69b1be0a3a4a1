package com.welralio.secondfrep;

import android.view.MotionEvent;
import android.view.View;

/** A tap on the preview of a macro's steps plays it, or stops it while it plays. */
public final class TrackTouchListener implements View.OnTouchListener {
	public final MacroFlowFragment.PreviewFragment fragment;
	public final MAPartsTrackAnimView view;

	public TrackTouchListener(MacroFlowFragment.PreviewFragment fragment, MAPartsTrackAnimView view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
		MAPartsTrackAnimView view = this.view;
		if (view.replayer == null) return true;
		if (view.animating) {
			view.stopAnimation();
		} else {
			// An outdated preview first takes the editor's current steps.
			if (view.outdated) this.fragment.replayAnimations();
			view.startAnimation(view.replayer.finished || !view.replayer.canPlay());
		}
		v.performClick();
		return true;
	}
}
