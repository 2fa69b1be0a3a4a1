/*
 * Handles cancellation of the ShortcutActivity dialog by finishing the shortcut and dismissing the
 * dialog.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class ShortcutCancelListener implements DialogInterface.OnCancelListener {

    public final ShortcutActivity activity;

    public ShortcutCancelListener(final ShortcutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        ShortcutActivity activity = this.activity;
        // The cancelling flag makes every cancel callback after the first do nothing.
        if (activity.cancelling) {
            return;
        }
        activity.cancelling = true;
        activity.finishShortcut();
        activity.dialog.dismiss();
    }
}
