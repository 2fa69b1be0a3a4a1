/*
 * A menu callback for EditSummaryActivity that saves the current entry when any item is picked and
 * refreshes the view if the save returns false.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class SummaryInputListener implements PopupMenuHelper.MenuActionListener {

    public final EditSummaryActivity activity;

    public SummaryInputListener(final EditSummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onMenuItemSelected(final View v, final int itemId, final CharSequence text,
        final boolean unused) {
        EditSummaryActivity activity = this.activity;
        // A new entry passes -1 in place of entryIndex. The picked item's id and text play no part
        // in the save.
        if (!activity.saveEntry(activity.summaryItem, (activity.isNewEntry ? -1 : activity.entryIndex),
                activity.entryText, activity.entryFlags, false)) {
            activity.refreshView(false);
        }
        return false;
    }
}
