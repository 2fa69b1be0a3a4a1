package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * The Cancel button of a dialog that has nothing to undo: the dialog closes itself.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (dialog != null) dialog.dismiss();
    }
}
