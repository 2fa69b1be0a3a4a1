package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The delete button of the warning that other macros play the ones to delete: deletes them all
 * the same (the list marks them, and its save removes them).
 */
public final class PositiveListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final FingerListFragment owner;
    public final ArrayList<ActionItem> selected;

    public PositiveListener(int kind, FingerListFragment owner, ArrayList<ActionItem> selected) {
        this.kind = kind;
        this.owner = owner;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final FingerListFragment owner = this.owner;
        if (owner.dialogsAllowed) return;
        owner.dialogsAllowed = true;
        if (dialog != null) dialog.dismiss();
        owner.toggleDisabled(this.selected);
        if (owner.adapter != null) owner.adapter.clearSelection(true);
    }
}
