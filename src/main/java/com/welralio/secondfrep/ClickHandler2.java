/*
 * Click listener that dismisses the fragment's dialog and, when built with resetOnClick, then
 * clears allowBack and refreshes the fragment's views.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class ClickHandler2 implements View.OnClickListener {

    public final ActionMenuFragment view;
    /**
     * Fixed per instance, so one fragment can hold handlers that only dismiss alongside ones that
     * also reset.
     */
    public final boolean resetOnClick;

    public ClickHandler2(final ActionMenuFragment view_, final boolean resetOnClick_) {
        this.view = view_;
        this.resetOnClick = resetOnClick_;
    }

    @Override
    public final void onClick(final View view_) {
        final ActionMenuFragment v = view;
        v.dismissDialog();
        if (resetOnClick) {
            v.allowBack = false;
            v.refreshViews();
        }
    }
}
