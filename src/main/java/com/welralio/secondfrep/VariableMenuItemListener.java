/*
 * Handles a pick from the saved-lines menu of a variable editor. Id 255 removes the stored line
 * list from the frep2act preferences. Any other id parses the saved line at that position and
 * applies it at the row the menu was opened from. Which list is used depends on whether the
 * editor's variable type is 16.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * 登録済み行の選択・行クリアのコールバック。
 */
public final class VariableMenuItemListener implements PopupMenuHelper.MenuActionListener {
    public final UnitEditorVariableView.VarContentList controller;

    public VariableMenuItemListener(UnitEditorVariableView.VarContentList outer) { this.controller = outer; }

    @Override public final void onDismissed() {}

    @Override public final boolean onMenuItemSelected(View parent, int id, CharSequence txt,
                                               boolean isCheck) {
        if (parent == null) return false;
        UnitEditorVariableView owner = controller.owner;
        // Type 16 clears the vcliflines key; every other type clears vcliplines.
        boolean vcl = (owner.varState.type == 16);

        // 行クリア
        if (id == 255) {
            Context ctx = owner.getContext();
            int frameCount = AppSettings.frameCount;
            SharedPreferences pref = ctx.getSharedPreferences(
                    "frep2act", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                String lineKey = vcl ? "vcliflines" : "vcliplines";
                editor.remove(lineKey).apply();
            }
            return true;
        }

        // 行選択
        String[] temp = AppSettings.loadLines(owner.getContext(), vcl);
        // Lists for types other than 16 are filtered before indexing, just as VariableMenuListener
        // filters them when building the rows, so id lines up with the same array.
        if (!vcl) temp = UnitEditorVariableView.filterLines(temp);
        // An id outside the array, or no saved lines at all, returns false without applying
        // anything.
        if (temp == null || id < 0 || temp.length <= id) return false;

        // 変数挿入
        int index = -1;
        if (parent instanceof ItemVarContentView) {
            index = controller.indexOf(((ItemVarContentView) parent).getVarContent());
        }
        ScriptLine curItem = ScriptLine.parse(null, temp[id]);
        controller.applyLine(index, curItem);
        return true;
    }
}
