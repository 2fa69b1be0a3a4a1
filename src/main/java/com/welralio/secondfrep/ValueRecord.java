package com.welralio.secondfrep;

/**
 * Timeline event "CNFORI": the screen orientation changed; one int, the rotation (0..3).
 */
public final class ValueRecord extends Track {
    @Override
    public final int intSize() {
        return 1;
    }

    @Override
    public final int stringSize() {
        return 0;
    }
}
