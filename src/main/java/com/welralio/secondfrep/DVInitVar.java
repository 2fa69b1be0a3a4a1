package com.welralio.secondfrep;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * The body of the macro editor's initial-variables dialog: one line per variable
 * ("name=num:0 ifnull"), which the player runs before the macro. The add button offers the
 * variables that the macro's steps use.
 */
public class DVInitVar extends LinearLayout implements View.OnClickListener {
	/** The add menu's mode: 0, the variables of the macro's steps. */
	public static int mode = 0;

	/** The lines of the dialog, kept as text by toText. */
	public static final class VarScript {
		public final ArrayList<ScriptLine> lines = new ArrayList<>();

		public final String toText() {
			StringBuilder sb = new StringBuilder();
			for (ScriptLine line : this.lines) {
				String spec = (line == null) ? null : line.toSpecString();
				if (spec == null) continue;
				if (sb.length() > 0) sb.append('\n');
				sb.append(spec);
			}
			return sb.toString();
		}

		/** Where text occurs in the lines' text, or -1. */
		public final int indexOf(String text) {
			return toText().indexOf(text);
		}
	}

	public String initText = "";
	public boolean verticalLayout = true;
	public HashSet<String> varNames;
	/** Variable types by name: 1 number, 2 rect, 3 string. */
	public HashMap<String, Integer> varTypes;
	public final VarScript script = new VarScript();
	public final ArrayList<EditText> rows = new ArrayList<>();

	public DVInitVar(Context context) {
		super(context);
	}

	public DVInitVar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static String defaultValueFor(int type) {
		switch (type) {
		case 2:
			return "(0 0 0 0)";
		case 3:
			return "\"\"";
		default:
			return "0";
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View add = findViewById(R.id.dv_init_var_add);
		if (add != null) add.setOnClickListener(this);
	}

	/** Builds the rows from the lines. */
	public final void refreshList() {
		setOrientation(this.verticalLayout ? VERTICAL : HORIZONTAL);
		// Side by side, the lines and the help share the width.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setLayoutParams(this.verticalLayout
					? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
					: new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		}
		LinearLayout list = findViewById(R.id.dv_init_var_list);
		if (list == null) return;
		list.removeAllViews();
		this.rows.clear();
		for (ScriptLine line : this.script.lines) {
			if (line == null) continue;
			EditText row = new EditText(getContext());
			row.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			row.setSingleLine(true);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setText(line.toSpecString());
			list.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.rows.add(row);
		}
		View help = findViewById(R.id.dv_init_var_help);
		if (help != null) help.setVisibility(this.script.lines.size() <= (this.verticalLayout ? 1 : 2) ? VISIBLE : GONE);
	}

	/** Reads the rows back into the lines; a row that does not parse is dropped. */
	public final void commitRows() {
		if (this.rows.isEmpty()) return;
		this.script.lines.clear();
		for (EditText row : this.rows) {
			ScriptLine line = ScriptLine.parse(null, row.getText().toString().trim());
			if (line != null) this.script.lines.add(line);
		}
	}

	/** The lines as the macro's initial-variables text. */
	public final String getText() {
		commitRows();
		return this.script.toText();
	}

	/** Focuses the line that sets name, adding one with the variable's default first. */
	public final void selectVariable(String name) {
		commitRows();
		int found = -1;
		for (int i = 0; i < this.script.lines.size(); i++) {
			ScriptLine line = this.script.lines.get(i);
			if (line != null && name.equals(line.dst)) found = i;
		}
		if (found < 0 && ScriptLine.isName(name)) {
			int type = (this.varTypes != null) ? this.varTypes.getOrDefault(name, 1).intValue() : 1;
			this.script.lines.add(new ScriptLine(type == 2 ? "rect" : type == 3 ? "str" : "num", name, defaultValueFor(type), "ifnull", null));
			found = this.script.lines.size() - 1;
		}
		refreshList();
		if (found >= 0 && found < this.rows.size()) this.rows.get(found).requestFocus();
	}

	@Override
	public final void onClick(View v) {
		commitRows();
		TreeSet<String> names = new TreeSet<>();
		if (this.varNames != null) names.addAll(this.varNames);
		if (this.varTypes != null) names.addAll(this.varTypes.keySet());
		ArrayList items = PopupMenuHelper.itemsFromCollection(1, names);
		if (items == null) items = new ArrayList();
		if (this.varTypes != null && !this.varTypes.isEmpty()) {
			items.add(0, new MenuSupport.MenuItemData(getContext().getText(R.string.init_var_add_missing), 65537));
		}
		if (items.isEmpty()) {
			items.add(new MenuSupport.MenuItemData(getContext().getText(R.string.init_var_none), 65538));
		}
		PopupMenuHelper.showMenuAnchored(getContext(), v, this, 0, items, false, null, new InitVarInputListener(this), Gravity.LEFT, 0);
	}
}
