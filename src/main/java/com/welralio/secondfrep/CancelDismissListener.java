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
        // Shares the dismissed flag with DismissClickListener so the dialog is closed only once.
        if ((fragment.dismissed)) {
            return;
        }
        fragment.dismissed = true;
        if ((dialog != null)) {
            dialog.dismiss();
        }
    }
}
