/*
 * Runs one of three deferred actions on its target, and kind chooses both the action and the type
 * the target is cast to: 0 shows the soft keyboard for an EditSummaryActivity's summary field, 1
 * updates a MainActivity's run state and views, and any other kind empties an AppInfoCache's label
 * and icon caches. A target of the wrong type for its kind throws ClassCastException at the cast.
 */
package com.welralio.secondfrep;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        final Object obj = this.target;
        switch (this.kind) {
            case 0:
                // ソフトキーボードを表示する
                EditSummaryActivity summaryActivity = (EditSummaryActivity) obj;
                EditText text = summaryActivity.findViewById(R.id.summary_text);
                if (text != null) {
                    InputMethodManager imm = (InputMethodManager) summaryActivity.getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(text, 0);
                    }
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) obj;
                // The state is set to the opposite of isServiceRunning, and the views are
                // refreshed before startPending is cleared.
                mainActivity.updateRunState(!mainActivity.isServiceRunning(true));
                mainActivity.refreshViews();
                mainActivity.startPending = false;
                return;
            default:
                // キャッシュを消去して GC を促す
                AppInfoCache helper = (AppInfoCache) obj;
                // Each cache is cleared while holding its own map's monitor, so code that
                // synchronizes on the same map does not interleave with the clear.
                synchronized (helper.labelCache) { helper.labelCache.clear(); }
                synchronized (helper.iconCache) { helper.iconCache.clear(); }
                System.gc();
        }
    }
}
