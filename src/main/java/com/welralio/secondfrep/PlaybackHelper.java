package com.welralio.secondfrep;

import android.os.Handler;
import android.os.Looper;

/**
 * Drives the preview animation of the macro editor: one track view plays at a time, a frame about
 * every 33 ms on the main thread, until it has nothing more to play or stop is called.
 */
public final class PlaybackHelper implements Runnable {
	public static final long FRAME_MS = 33L;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public MAPartsTrackAnimView current = null;

	/** Plays view, stopping any other. */
	public final void start(MAPartsTrackAnimView view) {
		if (this.current != view) stop();
		this.current = view;
		this.handler.removeCallbacks(this);
		this.handler.post(this);
	}

	/** Stops the playing view, if any. */
	public final void stop() {
		this.handler.removeCallbacks(this);
		MAPartsTrackAnimView view = this.current;
		this.current = null;
		if (view != null) view.animating = false;
	}

	@Override
	public final void run() {
		MAPartsTrackAnimView view = this.current;
		if (view == null) return;
		if (view.animating && view.drawFrame()) {
			this.handler.postDelayed(this, FRAME_MS);
		} else {
			view.animating = false;
			this.current = null;
		}
	}
}
