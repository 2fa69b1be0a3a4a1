package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * The import form's chooser was cancelled: the form can open it again.
 */
public final class ImportCancelListener implements DialogInterface.OnCancelListener {
    public final DVImportDb view;

    public ImportCancelListener(DVImportDb view) {
        this.view = view;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.view.dialog = null;
    }
}
