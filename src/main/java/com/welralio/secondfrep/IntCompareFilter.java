/*
 * Predicate that compares an Integer with a fixed threshold, strictly less-than or strictly
 * greater-than depending on the mode.
 */
package com.welralio.secondfrep;

import java.util.function.Predicate;

public final class IntCompareFilter implements Predicate {
    public final int mode;
    public final int threshold;

    public IntCompareFilter(int threshold, int mode) {
        super();
        this.mode = mode;
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object object) {
        // Modes 0 and 2 test n < threshold, while mode 1 and every other value test n > threshold.
        // With threshold 5, test(3) is true in mode 0 and false in mode 1, and test(5) is false in
        // every mode.
        switch (mode) {
            case 0: {
                final int threshold = this.threshold;
                // The object must be a non-null Integer: any other type throws ClassCastException,
                // and null throws NullPointerException on unboxing.
                Integer n = (Integer)object;
                int unused = DVEditStrokes.editMode;
                return n < threshold;
            }
            case 1: {
                final int threshold = this.threshold;
                Integer n = (Integer)object;
                int unused = DVEditStrokes.editMode;
                return n > threshold;
            }
            case 2: {
                final int threshold = this.threshold;
                Integer n = (Integer)object;
                int unused = DVEditStrokes.editMode;
                return n < threshold;
            }
            default: {
                final int threshold = this.threshold;
                Integer n = (Integer)object;
                int unused = DVEditStrokes.editMode;
                return n > threshold;
            }
        }
    }
}
