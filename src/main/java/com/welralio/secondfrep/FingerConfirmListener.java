package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * The copy dialog's confirm: copies the macro; the box asks no more next time.
 */
public final class FingerConfirmListener implements DialogInterface.OnClickListener {
    public final FingerListFragment owner;
    public final ActionItem finger;
    public final CheckBox checkBox;

    public FingerConfirmListener(FingerListFragment owner, ActionItem finger, CheckBox checkBox) {
        this.owner = owner;
        this.finger = finger;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.owner.dialogsAllowed) return;
        this.owner.dialogsAllowed = true;
        if (dialog != null) dialog.dismiss();
        if (this.checkBox != null) AppSettings.disableNodelete = this.checkBox.isChecked();
        this.owner.createFinger(this.finger);
    }
}
