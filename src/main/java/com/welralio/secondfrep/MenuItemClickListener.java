/*
 * Forwards clicks on StrMenuItemView rows to the owning MenuActionListener, passing the scroll
 * view, the row's menu id, its title and its checked state. Clicks on any other view are ignored.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

public final class MenuItemClickListener implements View.OnClickListener {
    public final PopupMenuHelper.MenuActionListener mOwner;
    public final ScrollView mScrollView;

    public MenuItemClickListener(final PopupMenuHelper.MenuActionListener mOwner, final ScrollView mScrollView) {
        super();
        this.mOwner = mOwner;
        this.mScrollView = mScrollView;
    }

    @Override
    public final void onClick(final View view) {
        if (view instanceof StrMenuItemView) {
            final StrMenuItemView strMenuItemView = (StrMenuItemView)view;
            final int menuId = strMenuItemView.getMenuId();
            final CharSequence title = strMenuItemView.getTitle();
            final CompoundButton checkButton = strMenuItemView.checkButton;
            // A row without a check button is reported as unchecked.
            this.mOwner.onMenuItemSelected(this.mScrollView, menuId, title, checkButton != null && checkButton.isChecked());
        }
    }
}
