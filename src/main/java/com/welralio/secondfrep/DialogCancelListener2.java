package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    public final FilterDialogFragment filterDialogFragment;

    public DialogCancelListener2(FilterDialogFragment filterDialogFragment) {
        this.filterDialogFragment = filterDialogFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        FilterDialogFragment fragment = this.filterDialogFragment;
        if (!fragment.refreshEnabled) {
            fragment.refreshEnabled = true;
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }
}
