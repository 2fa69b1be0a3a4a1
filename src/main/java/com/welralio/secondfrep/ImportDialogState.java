/*
 * Keeps, in final fields, the dialog, the record view, the records keyed by long id, the item
 * list, the attachment callback, the activity and the archive helper that an import step uses
 * together. It holds only the references passed in and has no logic.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.util.LongSparseArray;

import java.util.ArrayList;

public final class ImportDialogState {

    public final Dialog dialog;
    public final DVImportRecords records;
    public final LongSparseArray recordsById;
    public final ArrayList items;
    public final CacheImporter.Attachment callback;
    public final MainActivity activity;
    public final FrepArchive helper;

    public ImportDialogState(Dialog dialog, DVImportRecords records, LongSparseArray recordsById,
                             ArrayList items, CacheImporter.Attachment callback,
                             MainActivity activity, FrepArchive helper) {
        this.dialog = dialog;
        this.records = records;
        this.recordsById = recordsById;
        this.items = items;
        this.callback = callback;
        this.activity = activity;
        this.helper = helper;
    }

}
