package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Editor of a variable step (types 14 to 16): its lines, one variable assignment each, kept in
 * content one a line. Tapping a line edits it in the variable dialog; a line's menu puts in a
 * line used before or removes it.
 */
public class UnitEditorVariableView extends UnitEditorControl {
    public final VarContentList lines = new VarContentList(this);

    public UnitEditorVariableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 14;
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    /** The saved lines that suit a memory variable: those that read as variable lines. */
    public static String[] filterLines(String[] saved) {
        if (saved == null) return null;
        final ArrayList<String> kept = new ArrayList<>();
        for (String line : saved) {
            if (line != null && ScriptLine.parse(null, line) != null) kept.add(line);
        }
        return kept.toArray(new String[0]);
    }

    @Override
    public void onFinishInflate() {
        findViewById(R.id.var_add).setOnClickListener(this);
        super.onFinishInflate();
    }

    @Override
    public void applyUnitOption(AppEntry owner, AppEntry refer, IconImage icon) {
        super.applyUnitOption(owner, refer, icon);
        this.lines.items.clear();
        final String content = this.varState != null ? this.varState.content : null;
        if (content != null) {
            for (String text : content.split("\n")) {
                final ScriptLine line = ScriptLine.parse(null, text);
                if (line != null) this.lines.items.add(line);
            }
        }
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        final LinearLayout rows = findViewById(R.id.var_lines);
        rows.removeAllViews();
        for (ScriptLine line : this.lines.items) {
            final ItemVarContentView row = (ItemVarContentView) LayoutInflater.from(getContext()).inflate(R.layout.item_var_content, rows, false);
            row.setVarContent(line);
            row.setOnClickListener(this);
            final View menu = row.findViewById(R.id.var_line_menu);
            menu.setOnClickListener(v -> PopupMenuHelper.showListMenu(getContext(), row, this, 0,
                    this.lines.menuItems(), false, new VariableMenuListener(this.lines, row), R.drawable.hilite_border));
            rows.addView(row);
        }
        super.bindView(view, entry);
    }

    /** The variable dialog's kind for this step's type (memory, text file or file). */
    public final int dialogMode() {
        return this.varState != null && this.varState.type >= 14 && this.varState.type <= 16 ? this.varState.type : 14;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ItemVarContentView) {
            final ScriptLine line = ((ItemVarContentView) v).getVarContent();
            showVarDialog(line, 2 + this.lines.indexOf(line), dialogMode());
        } else if (v.getId() == R.id.var_add) {
            showVarDialog(new ScriptLine("num", "v" + (this.lines.items.size() + 1), "0", null, null), 2 + this.lines.items.size(), dialogMode());
        } else {
            super.onClick(v);
        }
    }

    /** Statuses from 2 on are the step's lines: 2 + index (a new line at the end). */
    @Override
    public boolean handleResult(int varStatus, ScriptLine varContent) {
        if (varStatus < 2) return super.handleResult(varStatus, varContent);
        final int index = varStatus - 2;
        this.lines.applyLine(index < this.lines.items.size() ? index : -1, varContent);
        return true;
    }

    /** The step's lines and the menus that change them. */
    public static final class VarContentList {
        public final UnitEditorVariableView owner;
        public final ArrayList<ScriptLine> items = new ArrayList<>();

        public VarContentList(UnitEditorVariableView owner) {
            this.owner = owner;
        }

        public final int indexOf(ScriptLine line) {
            return this.items.indexOf(line);
        }

        /** The line menu: the last saved line, the saved lines, remove. */
        public final ArrayList<PopupMenuHelper.MenuItemData> menuItems() {
            final ArrayList<PopupMenuHelper.MenuItemData> list = new ArrayList<>();
            list.add(new PopupMenuHelper.MenuItemData(this.owner.getResources().getText(R.string.var_menu_last), 0));
            list.add(new PopupMenuHelper.MenuItemData(this.owner.getResources().getText(R.string.var_menu_saved), 1));
            list.add(new PopupMenuHelper.MenuItemData(this.owner.getResources().getText(R.string.var_menu_remove), 2));
            return list;
        }

        /**
         * Puts line at index; index -1 appends it, a null line removes the one at index. The
         * step's content follows.
         */
        public final void applyLine(int index, ScriptLine line) {
            if (index < 0 || index >= this.items.size()) {
                if (line == null) return;
                this.items.add(line);
            } else if (line == null) {
                this.items.remove(index);
            } else {
                this.items.set(index, line);
            }
            final StringBuilder content = new StringBuilder();
            for (ScriptLine item : this.items) {
                if (content.length() > 0) content.append('\n');
                content.append(item.toSpecString());
            }
            this.owner.varState.content = content.toString();
            this.owner.setMemoryControlChanged(true);
        }
    }
}
