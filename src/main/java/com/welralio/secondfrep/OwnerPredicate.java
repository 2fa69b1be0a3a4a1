/*
 * Predicate that is true when the given ActionItem is the same object as one of the owner's
 * header, footer, placeholder or spacer items.
 */
package com.welralio.secondfrep;

import java.util.function.Predicate;

public final class OwnerPredicate implements Predicate {
    public final ActivityContext owner;

    public OwnerPredicate(final ActivityContext owner_) { this.owner = owner_; }

    @Override
    public final boolean test(final Object obj) {
        boolean disable;
        final ActionItem menu = (ActionItem) obj;
        // Items are compared by reference, so an equal but separate item gives false.
        disable = menu == owner.headerItem;
        if (!disable) disable = menu == owner.footerItem;
        if (!disable) disable = menu == owner.placeholderItem;
        if (!disable) disable = menu == owner.spacerItem;
        return disable;
    }
}
