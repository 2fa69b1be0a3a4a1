package com.welralio.secondfrep;

import java.util.BitSet;

/**
 * Collects the axis values of an input device's touches between two syncs: one step per slot.
 * With multiTouch (the device reports ABS_MT_SLOT) the steps and touched slots persist from frame
 * to frame; otherwise they are reset after each frame and slot counts the contacts reported.
 */
public final class StateWriter {
    public final boolean multiTouch;
    public final Step[] steps = new Step[32];
    public final BitSet touched = new BitSet(32);
    public int slot;

    /** One slot's values; flags tell which optional axes were given (Step.setFlag). */
    public static final class Step {
        public int x, y, pressure, touchMajor, touchMinor, widthMajor, widthMinor;
        public int distance, tiltX, tiltY, toolWidth, toolType, trackingId, flags;

        public final boolean hasFlag(int f) {
            return (this.flags & f) != 0;
        }

        public final void setFlag(int f) {
            this.flags |= f;
        }

        final void reset() {
            this.x = this.y = this.pressure = this.touchMajor = this.touchMinor = 0;
            this.widthMajor = this.widthMinor = this.distance = this.tiltX = this.tiltY = 0;
            this.toolWidth = this.toolType = this.flags = 0;
            this.trackingId = -1;
        }
    }

    public StateWriter(boolean multiTouch) {
        this.multiTouch = multiTouch;
        for (int i = 0; i < this.steps.length; i++) this.steps[i] = new Step();
        reset();
    }

    /** Clears every step; a multi-touch device starts again at slot 0, others before their first contact. */
    public final void reset() {
        for (Step s : this.steps) s.reset();
        this.touched.clear();
        this.slot = this.multiTouch ? 0 : -1;
    }

    /** Marks the current slot as holding a touch, or as lifted. */
    public final void setActive(boolean on) {
        if (this.slot >= 0 && this.slot < this.steps.length) this.touched.set(this.slot, on);
    }
}
