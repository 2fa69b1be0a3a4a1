/*
 * Handles the confirm button of a delete dialog: it dismisses the fragment's dialog, deletes the
 * chosen items and stores whether the question is asked again next time.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final ArrayList items;
    public final CheckBox rememberCheckBox;
    public final SecondFrepFragment fragment;

    public ConfirmClickListener(SecondFrepFragment fragment, ArrayList items, CheckBox rememberCheckBox) {
        this.fragment = fragment;
        this.items = items;
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SecondFrepFragment fragment = this.fragment;
        // canDismiss is set before anything else, so a second click on the same dialog returns
        // here and the items are not deleted twice.
        if (fragment.canDismiss) {
            return;
        }
        fragment.canDismiss = true;
        fragment.dialog.dismiss();
        fragment.deleteItems(this.items);
        CompoundButton checkBox = this.rememberCheckBox;
        // A checked "don't ask again" box stops the question; a missing checkbox counts as
        // unchecked.
        AppSettings.confirmDelete = checkBox != null ? !checkBox.isChecked() : true;
    }
}
