/*
 * Lets an Enter key or a Done or Go editor action press the positive button of the dialog this
 * listener was built with.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class DialogEnterListener implements TextView.OnEditorActionListener{
	public final AlertDialog dialog;

	public DialogEnterListener(AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// When the setting is on, any editor action submits the dialog. Returning true consumes
		// the key event.
		if (AppSettings.enterKeySubmits || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			button.performClick();
			return true;
		}
		return false;
	}
}
