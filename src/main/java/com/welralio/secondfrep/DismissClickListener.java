package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final FilterDialogFragment owner;

    public DismissClickListener(FilterDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FilterDialogFragment fragment = this.owner;
        // The refreshEnabled flag makes the dismiss happen once, even if both this and
        // CancelDismissListener fire.
        if ((fragment.refreshEnabled)) {
            return;
        }
        fragment.refreshEnabled = true;
        dialog.dismiss();
    }
}
