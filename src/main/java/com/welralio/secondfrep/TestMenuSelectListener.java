package com.welralio.secondfrep;

import android.view.View;
import android.widget.LinearLayout;

/** The menu of a classic OCR test: back to the step's settings, or any font. */
public final class TestMenuSelectListener implements PopupMenuHelper.MenuActionListener {
    public final LinearLayout container;
    public final DVImageTestView.ImageTestTask task;

    public TestMenuSelectListener(LinearLayout container, DVImageTestView.ImageTestTask task) {
        this.container = container;
        this.task = task;
    }

    @Override
    public boolean onMenuItemSelected(View view, int id, CharSequence name, boolean checked) {
        final DVImageTestView.ImageTestTask task = this.task;
        if (id == R.id.test_menu_reset) {
            task.flagOverride = -1;
            task.paramOverride = 0;
        } else if (id == R.id.test_menu_font_any) {
            final int flags = task.flagOverride >= 0 ? task.flagOverride : task.action.flag;
            task.flagOverride = flags & ~0x3f000000;
        } else {
            return true;
        }
        task.modified = true;
        DVImageTestView.refresh(this.container, task);
        return true;
    }

    @Override
    public void onDismissed() {
    }
}
