/*
 * Click handler that works once per owner flag: it sets the owner's dialogsAllowed flag and
 * dismisses the clicked dialog.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogClickListener4 implements DialogInterface.OnClickListener {
    public final FingerListFragment owner;

    public DialogClickListener4(FingerListFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Once the flag is set, later clicks leave the dialog open.
        if (owner.dialogsAllowed) return;
        owner.dialogsAllowed = true;
        if (dialog != null) dialog.dismiss();
    }
}
