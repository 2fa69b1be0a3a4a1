package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The macro editor's preview: the macro's steps drawn by StrokeReplayer on a trace bitmap the
 * size of the screen scaled by scale, over the macro's picture. PlaybackHelper calls drawFrame to
 * animate it. The view holds the header (header_view) and the "outdated" note (text_message).
 */
public class MAPartsTrackAnimView extends FrameLayout {
	public FrepSession database;
	public PlaybackHelper playbackHelper;
	public AppInfoCache appInfoCache;
	public Point screenSize;
	public float scale = 0.5F;
	/** Drawn over the trace when set. */
	public Drawable overlay;
	public StrokeGroup sequence;
	/** Step to editor index and back; null when the steps are the editor's indexes. */
	public SparseIntArray indexMap, reverseIndexMap;
	/** Plays again from the start when the end is reached. */
	public boolean autoPlay = false;
	public final Point canvasSize = new Point();
	public BitmapDrawable emptyDrawable;
	/** What each layer of layers shows: "EMPTY", "IMAGE" (the macro's picture) or "TRACE". */
	public String[] layerNames;
	public LayerDrawable layers;
	public Canvas traceCanvas;
	public DecodedImage scaledBitmap;
	public StrokeReplayer replayer;
	/** The touch flags handed to StrokeReplayer. */
	public int strokeStyle = 0;
	public boolean animating = false;
	public boolean needsRestart = false;
	public boolean ready = false;
	/** The time multiplier of playback (1 real time). */
	public int playMode = 1;
	public Rect selection;
	public int currentKnot = -1, currentStep = -1, currentSubStep = 0;
	public boolean outdated = false;
	/** History index to step, and the steps where history entries start (sorted). */
	public SparseIntArray historyPoints;
	public ArrayList<Integer> historyKnots;
	public boolean showFinger = true;
	public boolean showTrace = true;
	public int displayRotation = 0;
	/** 0 full, 1 compact, 2 bare (no header), by the width of the pane. */
	public int consoleType = 0;
	public Point cursor;
	public final Paint fingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Rect drawRect = new Rect();

	public MAPartsTrackAnimView(Context context) {
		this(context, null);
	}

	public MAPartsTrackAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		this.fingerPaint.setColor(Color.argb(160, 255, 64, 64));
	}

	public final void setListener(TrackTouchListener listener) {
		setOnTouchListener(listener);
	}

	/** The screen rotation (0 to 3) the macro is shown in. */
	public final void setRotation(int rotation) {
		this.displayRotation = rotation & 3;
		invalidate();
	}

	/** Shows the macro's picture (its first image) under the trace. */
	public final void setFingerParam(ActionItem entry) {
		if (this.layers == null || this.layerNames == null) return;
		Drawable picture = this.emptyDrawable;
		String name = "EMPTY";
		if (entry != null && entry.startPos > 0 && this.database != null && this.database.isDatabaseReady()) {
			Selections.AppRef media = new Selections.AppRef();
			if (this.database.loadImageRow(media, entry.startPos)) {
				DecodedImage image = this.database.loadThumbnail(this.canvasSize.x, this.canvasSize.y, media, true);
				if (image != null && image.bitmap != null) {
					picture = new BitmapDrawable(getResources(), image.bitmap);
					name = "IMAGE";
				}
			}
		}
		this.layers.setDrawable(0, picture);
		this.layerNames[0] = name;
		invalidate();
	}

	/**
	 * Readies the view for the sequence, at step editIndex (-1 for none). Returns false when
	 * the sequence has no step.
	 */
	public final boolean prepare(int editIndex) {
		StrokeGroup seq = this.sequence;
		this.ready = seq != null && seq.rows.size() > 0;
		if (!this.ready) return false;
		this.currentStep = (editIndex >= 0 && editIndex < seq.rows.size()) ? editIndex : -1;
		this.currentSubStep = 0;
		this.currentKnot = -1;
		this.outdated = false;
		this.cursor = null;
		return true;
	}

	public final void startAnimation(boolean restart) {
		if (restart) this.needsRestart = true;
		if (this.replayer == null || !this.ready || this.playbackHelper == null) return;
		this.animating = true;
		this.playbackHelper.start(this);
	}

	public final void stopAnimation() {
		this.animating = false;
		PlaybackHelper helper = this.playbackHelper;
		if (helper != null && helper.current == this) helper.stop();
	}

	/** One frame of playback; returns whether more frames follow. */
	public final boolean drawFrame() {
		StrokeReplayer replayer = this.replayer;
		if (replayer == null || !this.ready || this.traceCanvas == null) return false;
		if (this.needsRestart) {
			this.needsRestart = false;
			if (this.scaledBitmap != null) this.scaledBitmap.clear();
			int step = this.currentStep < 0 ? 0 : this.currentStep;
			replayer.prepareState = 0;
			replayer.prepare(step, 0);
			this.cursor = null;
		} else if (replayer.prepareState == 0) {
			replayer.prepare(this.currentStep < 0 ? 0 : this.currentStep, this.currentSubStep);
		}
		// Without the trace only the current stroke stays on the canvas.
		if (!this.showTrace && this.scaledBitmap != null) this.scaledBitmap.clear();
		this.cursor = replayer.drawPlaybackStep(true, this.traceCanvas, this.canvasSize.x, this.canvasSize.y, this.cursor, this.playMode, true);
		this.currentStep = replayer.currentIndex;
		this.currentSubStep = replayer.lastIndex;
		invalidate();
		if (replayer.canPlay()) return true;
		if (this.autoPlay) {
			this.currentStep = 0;
			this.currentSubStep = 0;
			this.needsRestart = true;
			return true;
		}
		return false;
	}

	/**
	 * Goes to step: with clear the trace is wiped, with drawNow the steps from there to the end
	 * are drawn at once.
	 */
	public final void seekTo(int step, boolean resetSubStep, boolean clear, boolean drawNow) {
		this.currentStep = step;
		if (resetSubStep) this.currentSubStep = 0;
		this.currentKnot = knotAt(step);
		if (clear && this.scaledBitmap != null) this.scaledBitmap.clear();
		StrokeReplayer replayer = this.replayer;
		if (replayer == null) return;
		replayer.prepareState = 0;
		replayer.prepare(step < 0 ? 0 : step, this.currentSubStep);
		if (drawNow && this.traceCanvas != null) {
			this.cursor = replayer.drawPlaybackStep(true, this.traceCanvas, this.canvasSize.x, this.canvasSize.y, null, 0, false);
			// The drawing used up the prepared start.
			replayer.prepareState = 0;
		}
		invalidate();
	}

	/** The index in historyKnots of the last knot at or before step, or -1. */
	public final int knotAt(int step) {
		ArrayList<Integer> knots = this.historyKnots;
		int found = -1;
		if (knots == null) return -1;
		for (int i = 0; i < knots.size(); i++) {
			Integer knot = knots.get(i);
			if (knot != null && knot <= step) found = i;
		}
		return found;
	}

	public final void setStepByHistoryIdx(int historyIdx) {
		SparseIntArray points = this.historyPoints;
		if (points == null) return;
		int step = points.get(historyIdx, -1);
		if (step < 0) return;
		stopAnimation();
		seekTo(step, true, true, true);
		refreshViews();
	}

	public final void setConsoleType(int type) {
		this.consoleType = type;
		refreshViews();
	}

	public final void refreshViews() {
		View note = findViewById(R.id.text_message);
		if (note != null) note.setVisibility(this.outdated ? VISIBLE : GONE);
		View header = findViewById(R.id.header_view);
		if (header != null) header.setVisibility(this.consoleType == 2 ? GONE : VISIBLE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LayerDrawable layers = this.layers;
		if (layers == null || this.canvasSize.x <= 0 || this.canvasSize.y <= 0) return;
		// The screen keeps its proportions, centred in the view.
		int w = getWidth(), h = getHeight();
		float fit = Math.min((float) w / this.canvasSize.x, (float) h / this.canvasSize.y);
		int dw = (int) (this.canvasSize.x * fit), dh = (int) (this.canvasSize.y * fit);
		this.drawRect.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
		layers.setBounds(this.drawRect);
		for (int i = 0; i < layers.getNumberOfLayers(); i++) layers.getDrawable(i).setBounds(this.drawRect);
		layers.draw(canvas);
		if (this.overlay != null) {
			this.overlay.setBounds(this.drawRect);
			this.overlay.draw(canvas);
		}
		if (this.showFinger && this.animating && this.cursor != null) {
			canvas.drawCircle(this.drawRect.left + this.cursor.x * fit, this.drawRect.top + this.cursor.y * fit, 12 * getResources().getDisplayMetrics().density, this.fingerPaint);
		}
	}
}
