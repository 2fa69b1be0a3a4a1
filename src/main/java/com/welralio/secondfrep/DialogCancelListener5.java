/*
 * Handles cancellation of a fragment's dialog. Every mode first marks the shared DVRotateImageFile
 * as cancelled. The mode then picks which of the owner's dialogs is dismissed and whether the
 * owner's active dialog is refreshed.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogCancelListener5 implements DialogInterface.OnCancelListener {
    public final ActionMenuFragment owner;
    public final int mode;
    public final DVRotateImageFile rotateImageFile;

    public DialogCancelListener5(ActionMenuFragment owner, DVRotateImageFile rotateImageFile, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.rotateImageFile = rotateImageFile;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Mode 0 and any mode outside 0 to 2 both dismiss the rotate dialog. They differ only in
        // whether the active dialog is refreshed afterwards.
        switch (mode) {
            case 0: {
                final ActionMenuFragment owner = this.owner;
                rotateImageFile.cancelled = true;
                owner.dismissRotateDialog();
            }
            break;
            case 1: {
                final ActionMenuFragment owner2 = this.owner;
                rotateImageFile.cancelled = true;
                owner2.dismissDialog();
            }
            break;
            case 2: {
                final ActionMenuFragment owner3 = this.owner;
                rotateImageFile.cancelled = true;
                owner3.dismissRotateDialog();
                // Unlike the default branch, the refresh is skipped when no active dialog exists,
                // and back is disabled before it.
                if (owner3.activeDialog != null) {
                    owner3.allowBack = false;
                    owner3.refreshActiveDialog();
                }
            }
            break;
            default: {
                final ActionMenuFragment owner3 = this.owner;
                rotateImageFile.cancelled = true;
                owner3.dismissRotateDialog();
                owner3.refreshActiveDialog();
            }
        }
    }
}
