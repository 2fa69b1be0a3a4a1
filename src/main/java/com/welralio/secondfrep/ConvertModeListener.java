package com.welralio.secondfrep;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The font menu of the classic OCR test: rows 22 to 24 set the font style bits of one group
 * (0x3000000, 0xC000000, 0x30000000) to the value the row offers (-1 offers nothing), row 21
 * clears them all.
 */
public final class ConvertModeListener implements PopupMenuHelper.MenuActionListener {
    public final DVImageTestView.ImageTestTask task;
    public final int mapValue;
    public final LinearLayout container;
    public final int cnvValue;
    public final int posValue;

    public ConvertModeListener(DVImageTestView.ImageTestTask task, int mapValue, LinearLayout container, int cnvValue, int posValue) {
        this.task = task;
        this.mapValue = mapValue;
        this.container = container;
        this.cnvValue = cnvValue;
        this.posValue = posValue;
    }

    @Override
    public boolean onMenuItemSelected(View view, int id, CharSequence name, boolean checked) {
        final DVImageTestView.ImageTestTask task = this.task;
        int flags = task.flagOverride >= 0 ? task.flagOverride : task.action.flag;
        if (id == 22 && this.mapValue >= 0) {
            flags = (flags & ~0x3000000) | this.mapValue;
        } else if (id == 23 && this.cnvValue >= 0) {
            flags = (flags & ~0xC000000) | this.cnvValue;
        } else if (id == 24 && this.posValue >= 0) {
            flags = (flags & ~0x30000000) | this.posValue;
        } else if (id == 21) {
            flags &= ~0x3f000000;
        } else {
            return true;
        }
        task.flagOverride = flags;
        task.modified = true;
        DVImageTestView.refresh(this.container, task);
        return true;
    }

    @Override
    public void onDismissed() {
    }
}
