/*
 * Click listener that cancels the AlertDialog it was built with when the view is clicked. Both
 * branches of the mode switch call cancel, so the stored mode value makes no difference.
 */
package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.view.View;

public final class DialogCancelListener4 implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                dialog.cancel();
                break;
            default:
                dialog.cancel();
        }
    }

    /**
     * The dialog must be non-null, since onClick calls cancel on it without a check.
     */
    public DialogCancelListener4(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }
}
