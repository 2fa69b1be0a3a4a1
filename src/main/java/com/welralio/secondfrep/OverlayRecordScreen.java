package com.welralio.secondfrep;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * The touch recorder: a see-through window over the whole screen that takes the user's touches.
 * Each touch (from the first finger down to the last finger up) becomes a gesture group, which
 * the player then passes on to the app underneath; meanwhile the window lets touches through,
 * until setDone(true) takes them again. The groups are what the player saves as a new macro.
 */
public final class OverlayRecordScreen extends View {
    public final ActivityContext player;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public final ArrayList<GestureBuilder.StrokeGroup> groups = new ArrayList<>();
    public boolean recording = false;
    public boolean done = true;
    public boolean attached = false;
    public int screenshotCount = 0;
    public int strokeTotalMs = 0;
    private final SparseArray<ArrayList<float[]>> tracks = new SparseArray<>();
    private final ArrayList<ArrayList<float[]>> finished = new ArrayList<>();
    private long recordStart;
    private Point screen;

    public OverlayRecordScreen(ActivityContext player) {
        super(player);
        this.player = player;
        this.windowManager = (WindowManager) player.getSystemService(android.content.Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    public final int getScreenshotCount() {
        return this.screenshotCount;
    }

    public final int getStrokeTotalLengthMs() {
        return this.strokeTotalMs;
    }

    public final void start() {
        this.groups.clear();
        this.screenshotCount = 0;
        this.strokeTotalMs = 0;
        this.recording = true;
        this.done = true;
        this.screen = DisplayUtil.getScreenSize(this.player);
        this.recordStart = SystemClock.uptimeMillis();
        refresh();
    }

    public final void stop() {
        this.recording = false;
        refresh();
    }

    public final void close() {
        this.recording = false;
        this.groups.clear();
        refresh();
    }

    /** done false: the last touch is being passed on and touches go through the window. */
    public final void setDone(boolean done) {
        this.done = done;
    }

    /** Shows, updates or removes the window as the state asks. */
    public final void refresh() {
        final boolean show = this.recording && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext()));
        try {
            if (show) {
                if (this.done) this.layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                else this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                if (this.attached) {
                    this.windowManager.updateViewLayout(this, this.layoutParams);
                } else {
                    this.windowManager.addView(this, this.layoutParams);
                    this.attached = true;
                }
            } else if (this.attached) {
                this.attached = false;
                this.windowManager.removeViewImmediate(this);
            }
        } catch (RuntimeException ignore) {
            // A refused window leaves the recorder without touches.
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(24, 255, 0, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.recording || !this.done) return false;
        final long now = SystemClock.uptimeMillis();
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.tracks.clear();
            this.finished.clear();
        }
        // Times count from the start of the recording, so the saved touches keep their pauses.
        final float t = now - this.recordStart;
        for (int i = 0; i < event.getPointerCount(); i++) {
            final int id = event.getPointerId(i);
            ArrayList<float[]> track = this.tracks.get(id);
            if (track == null) {
                track = new ArrayList<>();
                this.tracks.put(id, track);
            }
            track.add(new float[]{event.getX(i), event.getY(i), t});
        }
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            final int id = event.getPointerId(event.getActionIndex());
            final ArrayList<float[]> track = this.tracks.get(id);
            if (track != null) this.finished.add(track);
            this.tracks.remove(id);
        }
        if (action == MotionEvent.ACTION_UP) {
            final GestureBuilder.StrokeGroup group = buildGroup();
            if (group != null) {
                this.groups.add(group);
                this.strokeTotalMs += group.end - group.start;
                this.done = false;
                refresh();
                final ArrayList<GestureBuilder.StrokeGroup> one = new ArrayList<>();
                one.add(group);
                this.player.passThrough(one, this);
            }
        }
        return true;
    }

    /** The finished fingers of the touch as one group, points as fractions of the screen. */
    private GestureBuilder.StrokeGroup buildGroup() {
        final ArrayList<GestureBuilder.PointStroke> strokes = new ArrayList<>();
        for (ArrayList<float[]> track : this.finished) {
            final GestureBuilder.PointStroke stroke = new GestureBuilder.PointStroke(track.size());
            for (int p = 0; p < track.size(); p++) {
                stroke.setPoint(track.get(p)[0] / Math.max(1, this.screen.x - 1), track.get(p)[1] / Math.max(1, this.screen.y - 1), p);
            }
            stroke.start = (int) track.get(0)[2];
            stroke.end = Math.max(stroke.start + 1, (int) track.get(track.size() - 1)[2]);
            strokes.add(stroke);
        }
        if (strokes.isEmpty()) return null;
        final GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(strokes);
        group.kind = 1;
        return group;
    }
}
