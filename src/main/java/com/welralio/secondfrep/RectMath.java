package com.welralio.secondfrep;

/**
 * Distances summed part by part: the edges of two rectangles, or the channels of two colours.
 */
public final class RectMath {

    public static final class RectDistance {
        // Adds the distance between a and b to acc; 3 and 7 with acc 10 give 14.
        public static int distance(final int a, final int b, final int acc) {
            return acc + Math.abs(a - b);
        }
    }
}
