/*
 * Holds a fixed pool of 32 preallocated slots plus two bitsets that record set and cleared marks
 * by slot index, so one instance can be reused without allocating. reset zeroes every slot and
 * both bitsets, while copyFrom overwrites this instance with another's count, marks and first
 * count slots, leaving slots at or past count as they were. Slot indices, count and slot types are
 * all used as array or bit positions, so they must stay below 32.
 */
package com.welralio.secondfrep;

import java.util.BitSet;

public final class FrepState {

    /**
     * Fixes the length of slots and indexMap and the starting size of both bitsets.
     */
    private static final int LIMIT = 32;

    // ----------------------------------------------------------
    // Set / cleared marks per slot index
    // ----------------------------------------------------------
    public final BitSet setBits = new BitSet(LIMIT);
    public final BitSet clearBits = new BitSet(LIMIT);

    // ----------------------------------------------------------
    // Slots
    // ----------------------------------------------------------
    public final Slot[] slots;
    /**
     * Number of leading slots in use; copyFrom copies only indices 0 to count-1.
     */
    public int count;

    // indexed by slot type
    public final int[] indexMap;

    // ---------------- Slot ----------------
    public static final class Slot {
        public int type;

        public int start, end;
        public int depth;
        public int parent;

        public int left, right;
        public int top, bottom;

        public int minX, minY, minZ;

        // marked state
        public boolean active;

        // state flags
        public int flags;
        public boolean visible;

        /**
         * Returns true when any bit of f is also in flags, so a mask of several flags matches if
         * just one is present.
         */
        public final boolean hasFlag(int f) {
            return (flags & f) != 0;
        }
    }

    // ----------------------------------------------------------
    // Construction (preallocate everything once)
    // ----------------------------------------------------------
    public FrepState() {

        // Every slot object is created here once; reset and copyFrom only overwrite fields.
        slots = new Slot[LIMIT];
        for (int i = 0; i < LIMIT; i++) {
            slots[i] = new Slot();
        }
        indexMap = new int[LIMIT];

        count = 0;
    }

    // ----------------------------------------------------------
    // Reset (allocation-free)
    // ----------------------------------------------------------
    public final void reset() {

        // Walks the whole pool rather than the first count slots, so data beyond count is zeroed
        // too; indexMap is left unchanged.
        for (Slot s : slots) {
            s.top = 0;
            s.bottom = 0;
            s.left = 0;
            s.right = 0;
            s.parent = 0;
            s.depth = 0;
            s.end = 0;
            s.start = 0;
            s.type = 0;
            s.minZ = 0;
            s.minY = 0;
            s.minX = 0;
            s.active = false;

            s.flags = 0;
            s.visible = false;
        }

        count = 0;

        clearMasks();
    }

    public final void clearMasks() {
        setBits.clear();
        clearBits.clear();
    }

    // ----------------------------------------------------------
    // copyFrom() (no allocation)
    // ----------------------------------------------------------
    public final void copyFrom(FrepState src) {

        // count is set first because the loop below uses it as its bound; a src.count above 32
        // makes that loop throw ArrayIndexOutOfBoundsException.
        this.count = src.count;

        // bitset copy
        this.setBits.clear();
        // Clearing and then or-ing gives an exact copy of src's bits without allocating a new
        // BitSet.
        this.setBits.or(src.setBits);

        this.clearBits.clear();
        this.clearBits.or(src.clearBits);

        // copy slots
        for (int i = 0; i < count; i++) {
            Slot dst = this.slots[i];
            Slot s = src.slots[i];
            dst.type = s.type;
            dst.start = s.start;
            dst.end = s.end;
            dst.depth = s.depth;
            dst.parent = s.parent;
            dst.left = s.left;
            dst.right = s.right;
            dst.top = s.top;
            dst.bottom = s.bottom;
            dst.minX = s.minX;
            dst.minY = s.minY;
            dst.minZ = s.minZ;
            dst.active = s.active;
            dst.flags = s.flags;
            dst.visible = s.visible;
            // keep the index map entry for the copied slot's type in step
            this.indexMap[slots[i].type] = src.indexMap[slots[i].type];
        }
    }

    //-----helpers------

    public final boolean isMarked(int i) {
        // Reads the slot's active field, which mark does not change.
        return slots[i].active;
    }

    /**
     * true sets bit i in setBits and false sets it in clearBits, so an index can sit in both until
     * clearMasks runs.
     */
    public final void mark(int i, boolean on) {
        if (on) setBits.set(i);
        else clearBits.set(i);
    }
}
