package com.welralio.secondfrep;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * a() cancels the owner's current progress task if there is one. b() does nothing.
 */
public final class SnackbarCallback extends Snackbar.Callback {
    public final FingerListFragment owner;

    public SnackbarCallback(FingerListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void a(BaseTransientBottomBar bar) {
        FrepSession.Progress progress = this.owner.progressTask;
        if (progress != null) {
            progress.cancel();
        }
    }

    @Override
    public final void b(BaseTransientBottomBar bar) {
    }
}
