package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * Cancel handler keyed by action; most values just call dismissPending.
 */
public final class DialogDismissListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final ActionMenuFragment fragment;

    public DialogDismissListener(ActionMenuFragment dialog, int action) {
        this.action = action;
        this.fragment = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (action) {
            case 0:
                fragment.dismissPending();
                break;
            case 1:
                fragment.dismissPending();
                break;
            case 2:
                // Case 2 only sets allowBack and dismisses nothing.
                if (!fragment.allowBack) {
                    fragment.allowBack = true;
                }
                break;
            case 3:
                fragment.dismissPending();
                break;
            case 4:
                fragment.dismissPending();
                break;
            case 5:
                fragment.dismissPending();
                break;
            case 6:
                fragment.dismissPending();
                break;
            case 7:
                fragment.dismissPending();
                break;
            case 8:
                fragment.dismissPending();
                break;
            case 9:
                fragment.dismissPending();
                break;
            case 10:
                fragment.dismissPending();
                break;
            case 11:
                // The dialog is dismissed first; allowBack is then cleared and resumeAfterCancel
                // runs.
                fragment.dismissDialog();
                fragment.allowBack = false;
                fragment.refreshActiveDialog();
                break;
            case 12:
                fragment.dismissPending();
                break;
            case 13:
                // allowBack is cleared only if activeDialog is still set after dismissDialog. Case
                // 15 does the same.
                fragment.dismissDialog();
                if (fragment.activeDialog != null) {
                    fragment.allowBack = false;
                }
                break;
            case 14:
                // Case 14 clears allowBack without dismissing anything.
                fragment.allowBack = false;
                break;
            case 15:
                fragment.dismissDialog();
                if (fragment.activeDialog != null) {
                    fragment.allowBack = false;
                }
                break;
            case 16:
                fragment.dismissPending();
                break;
            case 17:
                fragment.dismissPending();
                break;
            case 18:
                fragment.dismissPending();
                break;
            case 19:
                fragment.dismissPending();
                break;
            case 20:
                fragment.dismissDialog();
                break;
            // Covers values above 20 or below 0. Like case 13, but it also resumes when a dialog
            // remains.
            default:
                fragment.dismissDialog();
                if (fragment.activeDialog != null) {
                    fragment.allowBack = false;
                    fragment.refreshActiveDialog();
                }
                break;
        }
    }
}
