package com.welralio.secondfrep;

import android.view.View;

/** The edge menu of the classic OCR test: 31 none, 32 edges (flag 0x10), 33 edge directions (0x20). */
public final class EdgeModeListener implements PopupMenuHelper.MenuActionListener {
    public final DVImageTestView.ImageTestTask task;

    public EdgeModeListener(DVImageTestView.ImageTestTask task) {
        this.task = task;
    }

    @Override
    public boolean onMenuItemSelected(View view, int id, CharSequence name, boolean checked) {
        if (id < 31 || id > 33) return true;
        final DVImageTestView.ImageTestTask task = this.task;
        final int flags = task.flagOverride >= 0 ? task.flagOverride : task.action.flag;
        task.flagOverride = (flags & ~0x30) | (id == 32 ? 0x10 : id == 33 ? 0x20 : 0);
        task.modified = true;
        return true;
    }

    @Override
    public void onDismissed() {
    }
}
