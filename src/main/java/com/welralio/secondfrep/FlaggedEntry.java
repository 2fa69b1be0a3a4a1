package com.welralio.secondfrep;

/**
 * An entry that ItemFilter kinds 3 and 4 keep: one that is on and has flags (kind 4 also leaves
 * out those with bit 0x10000).
 */
public class FlaggedEntry {
    public boolean enabled;
    public int flags;

    public final boolean isEnabled() {
        return this.enabled;
    }
}
