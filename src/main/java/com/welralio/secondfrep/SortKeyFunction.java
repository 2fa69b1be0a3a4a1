package com.welralio.secondfrep;

import java.util.function.Function;

/**
 * A macro's sort key for Comparator.comparing: kind 0 its name, any other kind its list order.
 */
public final class SortKeyFunction implements Function<ActionItem, Comparable> {
    public final int kind;

    public SortKeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Comparable apply(ActionItem f) {
        if (this.kind == 0) return f.name != null ? f.name : "";
        return f.order;
    }
}
