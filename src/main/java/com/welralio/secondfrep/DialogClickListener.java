package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ActionMenuFragment fragment;

    public DialogClickListener(ActionMenuFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                ActionMenuFragment target = this.fragment;
                if (!target.allowBack) {
                    target.allowBack = true;
                }
                return;
            case 1:
            case 5:
                this.fragment.dismissPending();
                return;
            case 2:
                target = this.fragment;
                target.dismissDialog();
                target.allowBack = false;
                target.refreshViews();
                return;
            case 3:
            case 4:
                target = this.fragment;
                target.dismissDialog();
                if (target.activeDialog != null) {
                    target.allowBack = false;
                }
                return;
            default:
                target = this.fragment;
                target.allowBack = false;
                target.refreshViews();
        }
    }
}
