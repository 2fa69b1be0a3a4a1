package com.welralio.secondfrep;

import java.util.BitSet;

/**
 * The keys and buttons held down on one input device; the tool keys (BTN_TOOL_*) give the tool
 * in use.
 */
public final class Counter {
    public final BitSet keys = new BitSet(768);

    /** Records a press (value not 0) or release; true when the key's state changed. */
    public final boolean update(int code, int value) {
        if (code < 0) return false;
        final boolean was = this.keys.get(code);
        this.keys.set(code, value != 0);
        return was != (value != 0);
    }

    public final boolean isPressed() {
        return !this.keys.isEmpty();
    }

    /** 1 finger, 2 stylus, 3 mouse, 4 eraser (the MotionEvent tool types), 0 when no tool key is down. */
    public final int currentTool() {
        if (this.keys.get(0x141)) return 4;
        if (this.keys.get(0x140) || this.keys.get(0x142) || this.keys.get(0x143) || this.keys.get(0x144)) return 2;
        if (this.keys.get(0x146) || this.keys.get(0x147)) return 3;
        if (this.keys.get(0x145) || this.keys.get(0x148) || this.keys.get(0x14d) || this.keys.get(0x14e) || this.keys.get(0x14f)) return 1;
        return 0;
    }
}
