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

    /**
     * Adds seg to the ranges unless one of them already holds it; ranges that seg holds are
     * dropped. Ranges that only overlap stay apart, so that each keeps its own ends as cut points.
     */
    public static void mergeRange(ArrayList<GestureSegment> ranges, GestureSegment seg) {
        for (int i = ranges.size() - 1; i >= 0; i--) {
            final GestureSegment r = ranges.get(i);
            if (r.start <= seg.start && seg.end <= r.end) return;
            if (seg.start <= r.start && r.end <= seg.end) ranges.remove(i);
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
