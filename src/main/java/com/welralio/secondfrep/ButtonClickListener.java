package com.welralio.secondfrep;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A button shared by several views, chosen by kind. Kind 6: a row or header button of a popup
 * menu (PopupMenuHelper) closes the popup and hands its menu id, title and check state to the
 * menu's listener, with the anchor the menu was opened on.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public ButtonClickListener(int kind, Object owner, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 6: {
                // The first tap closes the popup; later taps on the same popup do nothing.
                if (PopupMenuHelper.cancelled) return;
                PopupMenuHelper.cancelled = true;
                final PopupMenuHelper.MenuActionListener listener = (PopupMenuHelper.MenuActionListener) this.owner;
                int id = 0;
                CharSequence title = null;
                boolean checked = false;
                if (v instanceof StrMenuItemView) {
                    final StrMenuItemView item = (StrMenuItemView) v;
                    id = item.getMenuId();
                    title = item.getTitle();
                    final CompoundButton check = item.checkButton;
                    checked = check != null && check.isChecked();
                } else if (v != null && v.getTag() instanceof Integer) {
                    id = (Integer) v.getTag();
                    title = v.getContentDescription();
                }
                PopupMenuHelper.dismiss();
                if (listener != null) listener.onMenuItemSelected((View) this.extra, id, title, checked);
                return;
            }
            default:
        }
    }
}
