package com.welralio.secondfrep;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Closing the test (kind 2) or the test view kept for later (kind 3): the run stops, and when
 * its settings differ from the step's (control and number, packed as the test started), the
 * panel asks whether to write them into the step.
 */
public final class TestDialogCancelListener implements DialogInterface.OnCancelListener {
    public final ActionMenuFragment owner;
    public final int controlValue;
    public final int number;
    public final int kind;

    public TestDialogCancelListener(ActionMenuFragment owner, int controlValue, int number, int kind) {
        this.owner = owner;
        this.controlValue = controlValue;
        this.number = number;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        final ActionMenuFragment owner = this.owner;
        final DVImageTestView.ImageTestTask task = owner.testTask;
        owner.activeDialog = null;
        owner.allowBack = false;
        if (this.kind == 3) {
            owner.pendingTestView = null;
            owner.pendingCancelListener = null;
        }
        if (task == null) return;
        task.cancelled = true;
        final boolean changed = task.modified
                && ((task.flagOverride >= 0 && task.flagOverride != this.controlValue) || (task.paramOverride > 0 && task.paramOverride != this.number));
        if (!changed || owner.actionMode != 8 || owner.getContext() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext(), R.style.Theme_Welralio_Dialog_Alert);
        builder.setMessage(R.string.test_write_back);
        builder.setPositiveButton(R.string.ok, new MemoryControlClickListener(owner, task.flagOverride, task.paramOverride));
        builder.setNegativeButton(R.string.cancel, new DialogClickListener(owner, 1));
        builder.setOnCancelListener(new DialogDismissListener(owner, 1));
        owner.secondDialog = builder.create();
        owner.handler.post(new DialogShowTask(owner, 1));
    }
}
