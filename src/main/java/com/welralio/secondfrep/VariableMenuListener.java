/*
 * Handles the first menu on a variable row. Id 1 opens a second menu listing the saved lines,
 * shortened for display, followed by a clear entry with id 255; picks in that menu go to
 * VariableMenuItemListener. Id 0 applies the first saved line to the row, and any other id applies
 * null.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

/**
 * 行選択/クリアメニューのコールバック。
 */
public final class VariableMenuListener implements PopupMenuHelper.MenuActionListener {
    public final UnitEditorVariableView.VarContentList controller;
    public final View anchorView;

    public VariableMenuListener(UnitEditorVariableView.VarContentList outer, View anchorView) {
        this.controller = outer;
        this.anchorView = anchorView;
    }

    @Override public final void onDismissed() {}

    @Override public final boolean onMenuItemSelected(View parent, int id, CharSequence item,
                                               boolean checked) {
        if (parent == null) return false;

        // The row index is worked out before the branches so that both applyLine paths can use it.
        // It is -1 when the anchor is not an item row.
        int index = -1;
        if (parent instanceof ItemVarContentView) {
            index = controller.indexOf(((ItemVarContentView) parent).getVarContent());
        }
        if (id == 1) {
            // Without an anchor view the second menu has nowhere to appear, so the selection is
            // just consumed.
            if (this.anchorView == null) return true;
            boolean vcl = (controller.owner.varState.type == 16);
            String[] temp = AppSettings.loadLines(controller.owner.getContext(), vcl);
            if (!vcl) temp = UnitEditorVariableView.filterLines(temp);
            // With no saved lines, no menu opens and the selection is still consumed.
            if (temp == null || temp.length <= 0) return true;

            ArrayList<PopupMenuHelper.MenuItemData> contents =
                    new ArrayList<>();
            // Each row id is the index into the possibly filtered array, which
            // VariableMenuItemListener uses to find the line again. Text longer than 24 characters
            // keeps 23 and gains "..", so 30 characters become 25; empty or null text becomes a
            // null title.
            for (int i = 0; i < temp.length; i++) {
                String txt = temp[i];
                if (txt != null && txt.length() > 0) {
                    if (txt.length() > 24)
                        txt = txt.substring(0, 23) + "..";
                } else {
                    txt = null;
                }
                contents.add(new PopupMenuHelper.MenuItemData(txt, i));
            }

            CharSequence stringClear = controller.owner.getResources().getText(R.string.menu_title_line_clear);
            // The clear entry goes after all line rows and is the id VariableMenuItemListener
            // treats as a clear request.
            contents.add(new PopupMenuHelper.MenuItemData(
                    stringClear, 255, R.drawable.image_clear, 0, true, true, false, false, 8));
            Context context = controller.owner.getContext();
            VariableMenuItemListener listener = new VariableMenuItemListener(controller);
            View anchor = this.anchorView;
            PopupMenuHelper.showMenuAnchored(
                    context, anchor, controller.owner, 0, contents,
                    false, null,
                    listener, Gravity.TOP | Gravity.RIGHT, R.drawable.menu_settings);
            return true;
        }
        // Id 0 with no saved lines, and every id other than 0 and 1, pass null to applyLine.
        ScriptLine line = null;
        if (id == 0) {
            boolean vcl = (controller.owner.varState.type == 16);
            String[] temp = AppSettings.loadLines(controller.owner.getContext(), vcl);
            if (!vcl) temp = UnitEditorVariableView.filterLines(temp);
            if (temp != null && temp.length > 0) {
                line = ScriptLine.parse(null, temp[0]);
            }
        }
        controller.applyLine(index, line);
        return true;
    }
}
