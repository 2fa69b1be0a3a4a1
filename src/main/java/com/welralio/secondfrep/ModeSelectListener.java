/*
 * Writes the chosen processing mode, 0 to 4, into bits 8-15 of the task's flagOverride. When the
 * value changes, it marks the task modified and refreshes the container.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 処理モード選択メニューのリスナー。
 * 選択結果を設定値の 8〜15 ビットへ格納する。
 */
public final class ModeSelectListener implements PopupMenuHelper.MenuActionListener {
    public final DVImageTestView.ImageTestTask settings;
    public final LinearLayout container;
    public final int id;

    public ModeSelectListener(int id, LinearLayout container, DVImageTestView.ImageTestTask settings) {
        this.settings = settings;
        this.container = container;
        this.id = id;
    }

    @Override public final void onDismissed() {}

    @Override public final boolean onMenuItemSelected(
            View anchor, int itemId, CharSequence title, boolean checked) {
        // An item id not listed in the switch keeps 0, the same value as menu_idle.
        int i = 0;
        switch (itemId) {
        case R.id.menu_idle:  i = 0; break;
        case R.id.menu_proc1: i = 1; break;
        case R.id.menu_proc2: i = 2; break;
        case R.id.menu_proc3: i = 3; break;
        case R.id.menu_proc4: i = 4; break;
        }
        DVImageTestView.ImageTestTask tmp = settings;
        int ref = tmp.flagOverride;
        // The low byte is kept and the bits above 15 are cleared; for example, flagOverride
        // 0x12345 with choice 2 becomes 0x245. A choice equal to the current bits changes nothing.
        if (i >= 0 && i != ((ref >> 8) & 255)) {
            tmp.flagOverride = (ref & 255) | ((i & 255) << 8);
            tmp.modified = true;
            DVImageTestView.refresh(container, tmp);
        }
        return true;
    }
}
