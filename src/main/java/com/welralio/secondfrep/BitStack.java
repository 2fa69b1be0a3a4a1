package com.welralio.secondfrep;

import java.util.BitSet;

/**
 * Fixed pool of 32 preallocated frames. top selects the current one and must stay within 0 to 31,
 * since setFlag indexes frames[top] unchecked. bits mirrors the 1 bit of each frame's flags.
 */
public final class BitStack {

    public final Frame[] frames = new Frame[32];
    public final BitSet bits = new BitSet(32);
    public int top = 0;
    public final boolean reversed;

    public BitStack(boolean reversed) {
        this.reversed = reversed;
        for (int i = 0; i < 32; i++) {
            this.frames[i] = new Frame();
        }
    }

    public final void reset() {
        for (int i = 0; i < 32; i++) {
            Frame frame = this.frames[i];
            // Only top resets to -1; every other field returns to 0.
            frame.top = -1;
            frame.size = 0;
            frame.offset = 0;
            frame.index = 0;
            frame.count = 0;
            frame.bottom = 0;
            frame.right = 0;
            frame.left = 0;
            frame.y = 0;
            frame.x = 0;
            frame.height = 0;
            frame.width = 0;
            frame.depth = 0;
            frame.flags = 0;
        }
        this.bits.clear();
        this.top = 0;
    }

    /**
     * Keeps bits and the 1 bit of the current frame's flags in step; other flag bits are
     * untouched.
     */
    public final void setFlag(boolean val) {
        BitSet bits = this.bits;
        Frame[] frames = this.frames;
        if (val) {
            frames[top].addFlag(1);
            bits.set(top);
        } else {
            frames[top].flags &= ~1;
            bits.clear(top);
        }
    }

    public static final class Frame {
        public int bottom;
        public int count;
        public int depth;
        public int flags;
        public int height;
        public int index;
        public int left;
        public int offset;
        public int right;
        public int size;
        public int top;
        public int width;
        public int x;
        public int y;

        public final void addFlag(int i) {
            this.flags |= i;
        }

        public final boolean hasFlag(int i) {
            return (i & this.flags) != 0;
        }
    }
}
