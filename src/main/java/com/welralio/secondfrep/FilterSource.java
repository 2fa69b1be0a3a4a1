package com.welralio.secondfrep;

/**
 * A section whose content depends on the list of macros or apps that MainActivity keeps.
 */
public interface FilterSource {

    /** Reloads the list the section filters. */
    default void refreshList() {
    }

    /** The section's host is hidden behind another section. */
    default void onParentHidden() {
    }
}
