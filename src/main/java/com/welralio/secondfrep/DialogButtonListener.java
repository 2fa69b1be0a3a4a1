package com.welralio.secondfrep;

import android.content.DialogInterface;

/** The positive button of the macro editor's dialogs. Kind 1: store the initial variables. */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final MacroFlowFragment owner;
	public final Object view;

	public DialogButtonListener(int kind, MacroFlowFragment owner, Object view) {
		this.kind = kind;
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MacroFlowFragment owner = this.owner;
		switch (this.kind) {
		case 1:
			ActionItem entry = owner.currentEntry;
			String text = ((DVInitVar) this.view).getText();
			if (entry != null && !text.equals(entry.vars)) {
				entry.vars = text;
				owner.pendingSelectTime = System.currentTimeMillis();
				owner.notifyEntryChanged(null);
			}
			break;
		default:
			break;
		}
		if (dialog != null) dialog.dismiss();
		owner.dialog = null;
	}
}
