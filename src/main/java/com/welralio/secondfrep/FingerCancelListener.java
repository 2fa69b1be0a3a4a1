package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * Cancelling the list's copy dialog lets the list open dialogs again.
 */
public final class FingerCancelListener implements DialogInterface.OnCancelListener {
    public final FingerListFragment owner;

    public FingerCancelListener(FingerListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (!this.owner.dialogsAllowed) {
            this.owner.dialogsAllowed = true;
            if (dialog != null) dialog.dismiss();
        }
    }
}
