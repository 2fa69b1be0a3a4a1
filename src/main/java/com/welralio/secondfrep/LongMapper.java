/*
 * Unboxes a Long wherever a ToLongFunction is needed; a null argument throws NullPointerException.
 */
package com.welralio.secondfrep;

import java.util.function.ToLongFunction;

public final class LongMapper implements ToLongFunction<Long> {
    // Long をアンボックスして返す。
    @Override
    public final long applyAsLong(Long l) {
        return l;
    }
}
