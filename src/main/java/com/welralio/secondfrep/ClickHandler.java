package com.welralio.secondfrep;

import android.view.View;

/**
 * Taps in the macro list's notices and help: kind 0 stops the task under way (the thumbnail
 * progress), 1 shows how to turn the touch service on.
 */
public final class ClickHandler implements View.OnClickListener {
    public final FingerListFragment owner;
    public final int kind;

    public ClickHandler(FingerListFragment owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        if (this.kind == 0) {
            if (this.owner.progressTask != null) this.owner.progressTask.cancel();
            return;
        }
        final MainActivity activity = this.owner.getMainActivity();
        if (activity != null) activity.showHelp(R.string.help_enable_touch_mode);
    }
}
