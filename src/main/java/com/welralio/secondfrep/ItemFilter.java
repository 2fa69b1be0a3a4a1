/*
 * Provides predicates over three record types, with the test chosen by kind. Kinds 0 and 2 are
 * exact opposites on an ActionItem's checked state. Kinds 1 and 5 both accept null ActionItems,
 * ones with a fileId of zero or less, and removed ones. Kinds 3 and 4 accept enabled FlaggedEntry
 * rows with non-zero flags. The default accepts OcrRecognizer segments that have bounds and are
 * marked contained.
 */
package com.welralio.secondfrep;

import java.util.function.Predicate;

public final class ItemFilter implements Predicate {
    public final int kind;

    public ItemFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            // The object is cast to the type this kind expects, so passing any other type throws
            // ClassCastException.
            case 0: {
                final ActionItem actionItem = (ActionItem) obj;
                return actionItem == null || !actionItem.isChecked();
            }
            case 1: {
                final ActionItem actionItem = (ActionItem) obj;
                return actionItem == null || actionItem.fileId <= 0L || actionItem.isRemoved();
            }
            case 2: {
                final ActionItem actionItem = (ActionItem) obj;
                return actionItem != null && actionItem.isChecked();
            }
            case 3: {
                // There is no null check here, so entries must be non-null.
                final FlaggedEntry entry = (FlaggedEntry) obj;
                return entry.isEnabled() && entry.flags != 0;
            }
            case 4: {
                final FlaggedEntry entry = (FlaggedEntry) obj;
                // Kind 4 also rejects entries with bit 0x10000 set: flags 0x10001 pass kind 3 but
                // not kind 4.
                return entry.isEnabled() && entry.flags != 0 && (entry.flags & 0x10000)==0;
            }
            case 5: {
                final ActionItem actionItem = (ActionItem) obj;
                if (actionItem == null || actionItem.fileId <= 0L || actionItem.isRemoved()) {
                    return true;
                }
                return false;
            }
            default: {
                final OcrRecognizer.Segment segment = (OcrRecognizer.Segment) obj;
                return segment != null && segment.bounds != null && segment.contained;
            }
        }
    }


}
