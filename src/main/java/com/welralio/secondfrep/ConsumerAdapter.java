/*
 * Consumer that passes each ActionItem it receives, together with a fixed int value, to the
 * fragment, and uses its mode to choose between setting a flag from the menu and setting the sort
 * mode.
 */
package com.welralio.secondfrep;

import java.util.function.Consumer;

public final class ConsumerAdapter implements Consumer {

    public final int mode;
    public final FingerListFragment owner;
    public final int value;

    public ConsumerAdapter(final FingerListFragment owner_, final int value_, final int mode_) {
        this.mode = mode_;
        this.owner = owner_;
        this.value = value_;
    }

    @Override
    public final void accept(Object obj) {
        // Mode 0 selects setFlagByMenu; any other mode, negative values included, selects
        // setSortMode.
        switch (mode) {
            case 0:
                final ActionItem a = (ActionItem) obj;
                owner.setFlagByMenu(a, value);
                break;
            default:
                final ActionItem a2 = (ActionItem) obj;
                owner.setSortMode(a2, value);
                break;
        }
    }
}
