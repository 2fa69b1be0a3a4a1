package com.welralio.secondfrep;

import android.view.View;

public final class MenuSelectListener implements PopupMenuHelper.MenuActionListener {
    public final EditSummaryActivity activity;

    public MenuSelectListener(EditSummaryActivity editSummaryActivity) {
        this.activity = editSummaryActivity;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onMenuItemSelected(View view, int itemId, CharSequence charSequence, boolean z) {
        EditSummaryActivity activity = this.activity;
        if (itemId == 0) {
            activity.defaultOrder = true;
        } else {
            activity.defaultOrder = false;
            if (itemId == 2) {
                activity.sortMode = 1;
            } else if (itemId == 3) {
                activity.sortMode = 2;
            } else {
                activity.sortMode = 0;
            }
        }
        int mode = EditSummaryActivity.currentMode;
        activity.refreshList();
        return false;
    }
}
