package com.welralio.secondfrep;

import android.view.View;
import android.widget.AdapterView;

/**
 * A file picked in the export form's folder chooser: its name, without the extension, becomes the
 * export's file name.
 */
public final class FileMediaClickListener implements AdapterView.OnItemClickListener {
    public final DVExportDb view;

    public FileMediaClickListener(DVExportDb view) {
        this.view = view;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        final Object picked = parent.getItemAtPosition(position);
        if (!(picked instanceof FileItem)) return;
        String name = ((FileItem) picked).getDisplayName();
        if (name == null) return;
        final int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        this.view.setFileName(name);
    }
}
