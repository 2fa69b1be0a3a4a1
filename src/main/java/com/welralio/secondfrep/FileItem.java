package com.welralio.secondfrep;

import java.io.File;

/** A row of the file sheet: a file or folder, and whether a run over the list leaves it out. */
public class FileItem extends StorageEntry {
    public boolean skipped = false;

    public FileItem(File file) {
        super(file);
    }

    /** Folders, and files that the sheet's filter does not take, are left out. */
    public final boolean isSkipped() {
        return this.skipped || isFolder();
    }

    @Override
    public String toString() {
        return isFolder() ? getDisplayName() + "/" : getDisplayName();
    }
}
