package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Clears the database: every macro goes, with the steps, recordings and images that only they
 * used; a thread named "ClearDb" does it, and the list shows the result.
 */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final FingerListFragment owner;

    public DeleteConfirmListener(FingerListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final MainActivity activity = this.owner.getMainActivity();
        if (activity == null) return;
        final ArrayList<ActionItem> all = new ArrayList<>();
        synchronized (activity.fingers) {
            for (ActionItem f : activity.fingers) {
                if (f == null) continue;
                if (f.fileId > 0) f.fileId = -f.fileId;
                all.add(f);
            }
        }
        activity.showProgress("", activity.getText(R.string.msg_clearing_database));
        new Thread(null, new Runnable() {
            @Override
            public void run() {
                activity.saveFingers(all, true);
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgress();
                        activity.reloadFingers();
                        activity.showMessage(R.string.msg_database_cleared);
                    }
                });
            }
        }, "ClearDb").start();
    }
}
