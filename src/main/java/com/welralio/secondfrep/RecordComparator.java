package com.welralio.secondfrep;

import java.util.Comparator;

/**
 * Orders fingers for copying: plain recordings before fingers kept as step lists (which may link
 * to other fingers), each kind by row id, so a finger comes after those it can refer to.
 */
public final class RecordComparator implements Comparator<ActionItem> {
    @Override
    public final int compare(ActionItem a, ActionItem b) {
        if (a.isSystemFile() != b.isSystemFile()) return a.isSystemFile() ? 1 : -1;
        return Long.compare(a.fileId, b.fileId);
    }
}
