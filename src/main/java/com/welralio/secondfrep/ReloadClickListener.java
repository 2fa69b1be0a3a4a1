/*
 * Handles a tap in ActionMenuFragment: while the fragment's image test task is running it shows
 * the permission dialog with false, and otherwise it reloads with the two stored flags.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class ReloadClickListener implements View.OnClickListener {
    public final ActionMenuFragment owner;
    public final boolean forceReload;
    public final boolean showDialog;

    public ReloadClickListener(ActionMenuFragment owner, boolean forceReload, boolean showDialog) {
        this.owner = owner;
        this.forceReload = forceReload;
        this.showDialog = showDialog;
    }

    @Override
    public final void onClick(View view) {
        ActionMenuFragment fragment = this.owner;
        boolean b = this.forceReload;
        boolean b2 = this.showDialog;
        // allowBack acts as a one-shot guard: it is set before acting, so further taps do nothing
        // until something such as CancelListener2 sets it back to false.
        if ((fragment.allowBack))
            return;
        fragment.allowBack = true;
        final DVImageTestView.ImageTestTask state = fragment.testTask;
        if (state != null && state.running)
            fragment.showPermissionDialog(false);
        else
            fragment.reload(b, b2);
    }
}
