/*
 * Routes two popup menu entries to the finger list: the add-finger item calls createFinger with
 * null and the add-empty item calls createEmptyFinger. Other ids do nothing.
 */
package com.welralio.secondfrep;

import android.view.View;

/**
 * Menu listener that forwards the two menu items to the owner.
 */
public final class DialogCallback implements PopupMenuHelper.MenuActionListener {

    public final FingerListFragment owner;

    public DialogCallback(FingerListFragment cd) {
        super();
        owner = cd;
    }

    @Override
    public boolean onMenuItemSelected(View view, int id, CharSequence label, boolean longPress) {
        FingerListFragment confirmDialog = owner;
        if(id == R.id.dlg_add_finger) {
            confirmDialog.createFinger(null);
        } else {
            if(id == R.id.dlg_add_empty) {
                confirmDialog.createEmptyFinger();
            }
        }
        // Returns true for every id, including the ones it ignores.
        return true;
    }

    @Override
    public void onDismissed() {
    }
}
