package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * The export form's folder chooser was cancelled: the form can open it again.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final DVExportDb view;

    public CancelListener(DVExportDb view) {
        this.view = view;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.view.dialog = null;
    }
}
