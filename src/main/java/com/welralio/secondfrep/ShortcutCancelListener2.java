package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class ShortcutCancelListener2 implements DialogInterface.OnClickListener {
    public final ShortcutActivity activity;

    public ShortcutCancelListener2(ShortcutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShortcutActivity activity = this.activity;
        // answered lets only the first button handled take effect. Cancel clears the label, so
        // completeShortcut runs without one.
        if (activity.answered) return;
        activity.answered = true;
        activity.shortcutLabel = null;
        activity.completeShortcut();
        activity.labelDialog.dismiss();
    }
}
