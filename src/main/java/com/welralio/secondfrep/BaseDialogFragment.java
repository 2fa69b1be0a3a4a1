package com.welralio.secondfrep;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A screen of the main activity that asks before it acts. showPrompt shows a message with OK and
 * Cancel; autoShowPrompt is false while the prompt is up, and the first of its buttons or its
 * cancel sets it, so only that one acts.
 */
public abstract class BaseDialogFragment extends BaseFragment {
    public boolean autoShowPrompt = true;

    public final AlertDialog showPrompt(int titleRes, int messageRes, DialogInterface.OnClickListener confirm) {
        this.autoShowPrompt = false;
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.button_ok, confirm)
                .setNegativeButton(R.string.button_cancel, new DismissClickListener2(this))
                .setOnCancelListener(new CancelDialogListener(this))
                .create();
        dialog.show();
        return dialog;
    }
}
