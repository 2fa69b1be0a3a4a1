package com.welralio.secondfrep;

import android.view.View;
import android.widget.AdapterView;

/**
 * A file picked in the import form's chooser becomes the file to import, and the chooser closes.
 */
public final class ImportFileClickListener implements AdapterView.OnItemClickListener {
    public final DVImportDb view;
    public final StrFileListView10 fileList;

    public ImportFileClickListener(DVImportDb view, StrFileListView10 fileList) {
        this.view = view;
        this.fileList = fileList;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        final Object picked = parent.getItemAtPosition(position);
        if (!(picked instanceof FileItem)) return;
        this.view.setFilePath(((FileItem) picked).getFullPath());
        this.view.refreshViews();
        this.view.close();
    }
}
