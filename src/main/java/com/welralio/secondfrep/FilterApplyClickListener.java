package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Positive button of the filter dialog: flips protectEnabled and replaces the key list with its
 * complement against allPackages.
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

        // The shared refreshEnabled flag makes this and the cancel button act at most once per dialog.
        if (owner.refreshEnabled) {
            return;
        }
        owner.refreshEnabled = true;
        dialog.dismiss();
        boolean b = !owner.protectEnabled;
        owner.protectEnabled = b;

        if (owner.selectionMode) {
            added = owner.appSelector.getSelectedKeys();
        } else {
            added = new ArrayList<>(owner.selectedPackages.size());
            added.addAll(owner.selectedPackages);
        }

        // selectedPackages is cleared only after its contents are copied into added, since the
        // non-selection branch reads from it.
        owner.selectedPackages.clear();

        Iterator<String> it = owner.allPackages.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Null keys are dropped; duplicates in allPackages are kept as they appear.
            if (key != null && !added.contains(key)) {
                owner.selectedPackages.add(key);
            }
        }
        owner.applyExclusions(owner.selectedPackages, b);
        owner.setSelectionMode(false);
        owner.refreshSelector();
    }
}
