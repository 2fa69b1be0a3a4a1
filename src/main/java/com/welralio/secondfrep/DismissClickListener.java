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
        // The dismissed flag makes the dismiss happen once, even if both this and
        // CancelDismissListener fire.
        if ((fragment.dismissed)) {
            return;
        }
        fragment.dismissed = true;
        dialog.dismiss();
    }
}
