package com.welralio.secondfrep;

import com.google.android.material.snackbar.Snackbar;

/**
 * The list's progress notice: when it goes, the owner's current progress task, if any, is
 * cancelled.
 */
public final class SnackbarCallback extends Snackbar.Callback {
    public final FingerListFragment owner;

    public SnackbarCallback(FingerListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismissed(Snackbar bar, int event) {
        FrepSession.Progress progress = this.owner.progressTask;
        if (progress != null) {
            progress.cancel();
        }
    }
}
