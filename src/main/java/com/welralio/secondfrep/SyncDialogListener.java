package com.welralio.secondfrep;

import android.content.DialogInterface;

/** Closes the macro editor's last-run dialog. */
public final class SyncDialogListener implements DialogInterface.OnClickListener {
	public final MacroFlowFragment owner;

	public SyncDialogListener(MacroFlowFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (dialog != null) dialog.dismiss();
		this.owner.dialog = null;
	}
}
