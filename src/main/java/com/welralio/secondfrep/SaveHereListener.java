package com.welralio.secondfrep;

import android.view.View;

/**
 * The "save here" button of the export form's folder chooser: the folder shown becomes the
 * export's folder (kept under "exportdir" for the next export) and the chooser closes.
 */
public final class SaveHereListener implements View.OnClickListener {
    public final DVExportDb view;
    public final StrFileListView10 fileList;

    public SaveHereListener(DVExportDb view, StrFileListView10 fileList) {
        this.view = view;
        this.fileList = fileList;
    }

    @Override
    public final void onClick(View v) {
        final StorageEntry dir = this.fileList.getCurrentDir();
        if (dir != null && dir.getFullPath() != null && this.view.setDirPath(dir.getFullPath())) {
            this.view.prefs.edit().putString("exportdir", dir.getFullPath()).apply();
        }
        if (this.view.dialog != null) {
            this.view.dialog.dismiss();
            this.view.dialog = null;
        }
    }
}
