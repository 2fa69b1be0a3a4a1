package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * The confirm of the import form's "import anyway" question: the form may import the file.
 */
public final class ForceImportListener implements DialogInterface.OnClickListener {
    public final DVImportDb view;

    public ForceImportListener(DVImportDb view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.view.forceImport = true;
        this.view.dialog = null;
        this.view.refreshViews();
    }
}
