package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * Negative button of the filter dialog: closes it without changing any keys.
 */
public final class FilterCancelClickListener implements DialogInterface.OnClickListener {

    public final FilterDialogFragment owner;

    public FilterCancelClickListener(FilterDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int position) {
        FilterDialogFragment owner = this.owner;
        // The refreshEnabled flag is shared with the apply button, so only the first button press on the
        // dialog has any effect.
        if (owner.refreshEnabled) {
            return;
        }
        owner.refreshEnabled = true;
        // The dialog is checked for null before dismissing; the flag is set either way.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
