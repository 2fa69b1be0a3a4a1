/*
 * Groups attribute ids into two fixed-order arrays, two colour variants and the autosize maximum
 * and minimum text sizes; readers index them by position.
 */
package com.welralio.secondfrep;

public final class StyleAttrs {
    public static final int[] colorAttrs = new int[]{
            R.attr.colorPrimaryVariant,
            R.attr.colorSecondaryVariant
    };
    public static final int[] sizeAttrs = new int[]{
            R.attr.autoSizeMaxTextSize,
            R.attr.autoSizeMinTextSize
    };
}
