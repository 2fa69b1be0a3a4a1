package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Positive button of the filter dialog: flips the inverted flag and replaces the key list with its
 * complement against allKeys.
 */
public final class FilterApplyClickListener implements DialogInterface.OnClickListener {

    public final FilterDialogFragment owner;

    public FilterApplyClickListener(FilterDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int position) {
        final ArrayList<String> added;
        FilterDialogFragment owner = this.owner;

        // The shared clicked flag makes this and the cancel button act at most once per dialog.
        if (owner.clicked) {
            return;
        }
        owner.clicked = true;
        dialog.dismiss();
        boolean b = !owner.inverted;
        owner.inverted = b;

        if (owner.useSelection) {
            added = owner.selector.getSelectedKeys();
        } else {
            added = new ArrayList<>(owner.keys.size());
            added.addAll(owner.keys);
        }

        // keys is cleared only after its contents are copied into added, since the non-selection
        // branch reads from it.
        owner.keys.clear();

        Iterator<String> it = owner.allKeys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Null keys are dropped; duplicates in allKeys are kept as they appear.
            if (key != null && !added.contains(key)) {
                owner.keys.add(key);
            }
        }
        owner.applyKeys(owner.keys, b);
        owner.updateDisplay(false);
        owner.refresh();
    }
}
