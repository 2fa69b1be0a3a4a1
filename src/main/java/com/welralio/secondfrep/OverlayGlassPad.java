/*
 * A FrameLayout that acts as its own touch listener once inflated and turns raw touch events into
 * tap, double-tap and drag state. On down it records the start point and counts taps. On move it
 * flags a drag once movement passes the slop. On up it resets the stored points. A posted
 * redrawTask paints a grey background at the stored alpha while active.
 */
package com.welralio.secondfrep;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Objects;

public class OverlayGlassPad extends FrameLayout implements View.OnTouchListener {

    public Context context;

    public Point downPos;
    public Point anchorPos;
    public Point unsetPos;
    /**
     * Raw-pixel distance on either axis that marks a drag, e.g. down at x=100 then a move to x=137
     * gives 37 > 36.
     */
    public float touchSlop = 36.0f;
    public boolean dragging;
    public long lastTapTime;
    public int tapCount;

    /**
     * Range 0–255, handed to the background drawable by redrawTask; the int setAlpha overload
     * below stores it.
     */
    public int glassAlpha;
    public boolean active;

    public OverlayGlassPad(Context _ctx, AttributeSet _attrs) {
        super(_ctx, _attrs);

        context = _ctx;

        /* activate by default */
        active = true;

        glassAlpha = 255;

        downPos = new Point();
        anchorPos = new Point();
        unsetPos = new Point(-1, -1);

        tapCount = 0;
        lastTapTime = 0;
        dragging = false;
    };

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Touches reach handleTouch only after inflation from layout XML registers the listener
        // here.
        setOnTouchListener(this);
    };

    /**
     * Repaints grey at glassAlpha only while active, but invalidates every time.
     */
    public final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            if (active) {
                try {
                    setBackgroundColor(Color.rgb(128, 128, 128));
                } catch (NullPointerException e) {
                    /* ignored */
                };

                getBackground().setAlpha(glassAlpha);
            };

            invalidate();
        };
    };

    public void setAlpha(int newAlpha) {
        glassAlpha = newAlpha;

        active = true;
    };

    @Override
    public boolean isAttachedToWindow() {
        return false;
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return handleTouch(this, e);
    };

    public Point getWindowPos() {
        return new Point(0, 0);
    };

    public boolean handleTouch(OverlayGlassPad subject, MotionEvent event) {
        int rawX = (int)event.getRawX();
        int rawY = (int)event.getRawY();

        // Wall-clock time measures the 300 ms double-tap window.
        long currentTapTime = System.currentTimeMillis();

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // not dragging by default
            dragging = false;

            // set downPos if not already set (not already being dragged)
            if(downPos.equals(unsetPos.x, unsetPos.y))
                downPos.set(rawX, rawY);

            // process a "double-tap"
            if(tapCount == 1 && currentTapTime - lastTapTime < 300) {
                // A second down within 300 ms of the first clears the tap state, so a third tap
                // starts a new pair. With taps at 1000 and 1250 ms they pair; at 1000 and 1400 ms
                // they don't, and 1400 becomes the new first tap.
                lastTapTime = 0;
                tapCount = 0;
                Objects.requireNonNull(subject);
            } else {
                tapCount = 1;
                lastTapTime = currentTapTime;
            };

            return true;
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {

            int diffX = Math.abs(downPos.x - rawX);
            int diffY = Math.abs(downPos.y - rawY);
            // Once set, dragging stays true until the next down clears it.
            if (dragging || (touchSlop < diffX || touchSlop < diffY)) {
                dragging = true;
            };
            return true;
        } else if(event.getAction() != MotionEvent.ACTION_UP) {
            // Other actions are consumed without resetting the stored points.
            return true;
        };

        // reset positions
        downPos.set(unsetPos.x, unsetPos.y);
        // Together with the line above, this puts both points back to the (-1,-1) sentinel so the
        // next down records a fresh start point.
        anchorPos.set(unsetPos.x, unsetPos.y);

        return true;
    };
}
