package com.welralio.secondfrep;

import java.util.ArrayList;

/**
 * Time ranges (ms) for cutting gestures at pauses.
 */
public final class GestureMath {

    /** A time range start..end; ranges sort by start, then by end. */
    public static final class GestureSegment implements Comparable<GestureSegment> {
        public int start;
        public int end;

        public GestureSegment(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public final int compareTo(GestureSegment o) {
            return this.start != o.start ? Integer.compare(this.start, o.start) : Integer.compare(this.end, o.end);
        }
    }

    /** Adds seg to the ranges, joining it with every range it overlaps or touches. */
    public static void mergeRange(ArrayList<GestureSegment> ranges, GestureSegment seg) {
        for (int i = ranges.size() - 1; i >= 0; i--) {
            final GestureSegment r = ranges.get(i);
            if (r.end >= seg.start && seg.end >= r.start) {
                seg.start = Math.min(seg.start, r.start);
                seg.end = Math.max(seg.end, r.end);
                ranges.remove(i);
            }
        }
        ranges.add(seg);
    }

    /** Adds the time unless the list already holds one within 50 ms of it. */
    public static void addIfDistant(ArrayList<Integer> times, int time) {
        for (Integer t : times) {
            if (t != null && Math.abs(t - time) < 50) return;
        }
        times.add(time);
    }
}
