package com.welralio.secondfrep;

import android.app.Dialog;
import android.view.View;

/**
 * A button of a message or dialog. Kind 1: close the settings' picker dialog. Kind 2: the "next"
 * of the step editor's first tip; the message closes itself on its button.
 */
public final class DelayedAction implements View.OnClickListener {
	public final int kind;

	public DelayedAction(int kind) {
		this.kind = kind;
	}

	@Override
	public final void onClick(View v) {
		switch (this.kind) {
		case 1:
			Dialog dialog = SecondFrepSettingsFragment.dialog;
			if (dialog != null && dialog.isShowing()) dialog.cancel();
			SecondFrepSettingsFragment.dialog = null;
			break;
		default:
			break;
		}
	}
}
