package com.welralio.secondfrep;

/**
 * Distances between rects, summed edge by edge.
 */
public final class RectMath {
    public static final class RectDistance {
        /** The running total plus the gap between two edge values. */
        public static int distance(int a, int b, int total) {
            return total + Math.abs(a - b);
        }
    }
}
