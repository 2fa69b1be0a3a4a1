package com.welralio.secondfrep;

/**
 * Timeline event "WAITSHOT": a screenshot taken while recording; ints rotation and inverted
 * (not 0 for an upside-down orientation), string the screenshot's file path.
 */
public final class WaitShotItem extends Track {
    @Override
    public final int intSize() {
        return 2;
    }

    @Override
    public final int stringSize() {
        return 1;
    }
}
