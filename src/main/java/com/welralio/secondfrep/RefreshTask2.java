/*
 * Background task that loads the session's flagged images and saves them with the given value. It
 * then marks the owner's progress task finished and schedules a refresh of its table.
 */
package com.welralio.secondfrep;

import java.util.ArrayList;

public final class RefreshTask2
implements Runnable {
    public final FingerListFragment owner;
    public final FrepSession state;
    public final int value;

    public RefreshTask2(FingerListFragment confirmDialog, FrepSession session, int value) {
        this.owner = confirmDialog;
        this.state = session;
        this.value = value;
    }

    @Override
    public final void run() {
        FrepSession frepSession = this.state;
        // If ensureOpen(500) fails, the task returns at once and leaves the progress task
        // unfinished.
        if (!frepSession.ensureOpen(500)) {
            return;
        }
        ArrayList<Selections.AppRef> images = new ArrayList<Selections.AppRef>();
        int count = frepSession.loadFlaggedImages(images);
        // The operation ends right after loading, before the save runs.
        frepSession.endOperation();
        FrepSession.Progress progress = this.owner.progressTask;
        if (count > 0) {
            frepSession.saveImages(images, this.value, progress);
            // progressTask is read again after saving, since the owner may have replaced or
            // cleared it meanwhile. A step one past maxSteps marks it finished.
            FrepSession.Progress current = this.owner.progressTask;
            if (current != null) {
                current.step = current.maxSteps + 1;
                StorageLocation fileRef = current.table;
                if (fileRef != null) {
                    fileRef.scheduleRefresh();
                }
            }
        } else if (progress != null) {
            // With no flagged images nothing is saved, and the progress read earlier is finished
            // the same way.
            progress.step = progress.maxSteps + 1;
            StorageLocation fileRef = progress.table;
            if (fileRef != null) {
                fileRef.scheduleRefresh();
            }
        }
    }
}
