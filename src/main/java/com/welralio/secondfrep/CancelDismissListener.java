/*
 * Handles cancellation of FilterDialogFragment's dialog by setting the fragment's refreshEnabled
 * flag and dismissing the dialog, at most once across this listener and DismissClickListener.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class CancelDismissListener implements DialogInterface.OnCancelListener {
    public final FilterDialogFragment owner;

    public CancelDismissListener(FilterDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        FilterDialogFragment fragment = this.owner;
        // Shares the refreshEnabled flag with DismissClickListener so the dialog is closed only once.
        if ((fragment.refreshEnabled)) {
            return;
        }
        fragment.refreshEnabled = true;
        // With a null dialog the flag is still set, so the button listener will not dismiss later
        // either.
        if ((dialog != null)) {
            dialog.dismiss();
        }
    }
}
