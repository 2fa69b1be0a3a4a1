package com.welralio.secondfrep;

/**
 * Holds two attribute id arrays, each with exactly two entries.
 */
public final class StyleAttrs {
    public static final int[] colorAttrs = new int[]{
            2130969723,
            2130970124
    };
    public static final int[] sizeAttrs = new int[]{
            2130969830,
            2130969831
    };
}
