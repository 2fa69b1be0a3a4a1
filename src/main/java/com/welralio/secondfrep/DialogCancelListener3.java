/*
 * Dismisses a canceled dialog and clears the owning FingerListFragment's adapter selection, but
 * only while the owner's dialogsAllowed flag is false. Every kind value runs the same steps. The
 * flag is set back to true first, so a second cancel that arrives before anything resets it does
 * nothing.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
    public final int kind;
    public final FingerListFragment owner;
    public final boolean notifyOwner;

    public DialogCancelListener3(FingerListFragment owner, boolean notifyOwner, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.notifyOwner = notifyOwner;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        switch (kind) {
            case 0: {
                if (!owner.dialogsAllowed) {
                    owner.dialogsAllowed = true;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The selection is cleared only when an adapter exists and notifyOwner was
                    // passed as true. With a null adapter the dialog is still dismissed and the
                    // flag still reset.
                    if (owner.adapter != null && notifyOwner) {
                        owner.adapter.clearSelection(true);
                    }
                }
                return;
            }
            default: {
                if (!owner.dialogsAllowed) {
                    owner.dialogsAllowed = true;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (owner.adapter != null && notifyOwner) {
                        owner.adapter.clearSelection(true);
                    }
                }
            }
        }
    }
}
