/*
 * Handles the confirm button of a delete dialog by deleting each listed storage entry through
 * StorageEntry.deleteEntry, then either reporting a failure or refreshing the list view.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class FileDeleteConfirmListener implements DialogInterface.OnClickListener
{
    public final ArrayList files;
    public final StrFileListView10 view;

    public FileDeleteConfirmListener(StrFileListView10 view, ArrayList files)
    {
        this.view = view;
        this.files = files;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index)
    {
        StrFileListView10 view = this.view;

        // A click that arrives while this view is already deleting is ignored.
        if (view.deleting)
            return;

        boolean allDeleted = true;

        // Set before the dialog is dismissed and the loop runs, so a second click returns at the
        // check above.
        view.deleting = true;
        view.confirmDialog.dismiss();

        // Delete each file entry
        for (StorageEntry entry : (ArrayList<StorageEntry>) files)
        {
            // Null entries are skipped and do not count as failures; one failed delete does not
            // stop the rest.
            if (entry != null && !StorageEntry.deleteEntry(view.getContext(), entry))
            {
                allDeleted = false;
            }
        }

        // A single failure shows the error and skips the refresh.
        if (!allDeleted)
        {
            view.showError(null, R.string.file_delete_failed);
        }
        else
        {
            view.refresh();
        }
    }
}
