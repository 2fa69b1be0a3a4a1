package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

/**
 * The body of the variable dialog: one variable line, "name=type:value [operator operand]". The
 * type cycles through typeLabels (mode 14 memory, 15 text file, 16 and 18 file); the labels of
 * the variables in use go into the focused field; the value can come from a rect marked on a
 * picture or from a text file.
 */
public class DVVarContent extends LinearLayout implements View.OnClickListener {
    public int mode = 14;
    public ActionMenuFragment.EditPanelListener editPanel = null;
    public String[] typeLabels = null;
    public View mainView = null;
    public ScriptLine varContent = null;
    public EditText primaryTarget = null;
    public EditText secondaryTarget = null;
    public EditText nameView = null;
    public EditText opView = null;
    public TextView typeView = null;
    public String code = "num";

    public DVVarContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.mainView = findViewById(R.id.var_main);
        this.typeView = findViewById(R.id.var_type);
        this.nameView = findViewById(R.id.var_name);
        this.primaryTarget = findViewById(R.id.var_ref);
        this.opView = findViewById(R.id.var_op);
        this.secondaryTarget = findViewById(R.id.var_opref);
        this.typeView.setOnClickListener(this);
        findViewById(R.id.var_rect).setOnClickListener(this);
        findViewById(R.id.var_file).setOnClickListener(this);
    }

    /** Offers the variables in use as labels that fill the focused field. */
    public final void setUsedVariables(HashSet<String> names) {
        final LinearLayout labels = findViewById(R.id.var_labels);
        labels.removeAllViews();
        if (names == null) return;
        for (String name : names) {
            final TextView label = new TextView(getContext());
            label.setText(name);
            label.setPadding(12, 6, 12, 6);
            label.setBackgroundResource(R.drawable.hilite_border);
            label.setOnClickListener(v -> {
                final View focused = findFocus();
                final EditText target = focused instanceof EditText ? (EditText) focused : this.primaryTarget;
                target.getText().insert(Math.max(0, target.getSelectionStart()), name);
            });
            labels.addView(label);
        }
    }

    public final void setVarContent(ScriptLine line) {
        this.varContent = line;
        this.code = line != null && line.code != null ? line.code : "num";
        this.typeView.setText(this.code);
        this.nameView.setText(line != null ? line.dst : null);
        this.primaryTarget.setText(line != null ? line.ref : null);
        this.opView.setText(line != null ? line.op : null);
        this.secondaryTarget.setText(line != null ? line.opref : null);
    }

    public final ScriptLine getVarContent() {
        return this.varContent;
    }

    /** Reads the fields into the line; an empty field is no part. */
    public final void applyPending(boolean keepEmpty) {
        this.varContent = new ScriptLine(this.code, part(this.nameView, keepEmpty), part(this.primaryTarget, keepEmpty),
                part(this.opView, keepEmpty), part(this.secondaryTarget, keepEmpty));
    }

    public static String part(EditText field, boolean keepEmpty) {
        final String text = field.getText().toString().trim();
        return text.length() > 0 || keepEmpty ? text : null;
    }

    public final void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.nameView.setOnEditorActionListener(listener);
        this.primaryTarget.setOnEditorActionListener(listener);
        this.opView.setOnEditorActionListener(listener);
        this.secondaryTarget.setOnEditorActionListener(listener);
    }

    /** A text file's path as the line's value. */
    public final void setTextPath(String path) {
        this.primaryTarget.setText(path);
    }

    public final void setValue(EditText target, String value) {
        target.setText(value);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.var_type && this.typeLabels != null && this.typeLabels.length > 0) {
            int next = 0;
            for (int i = 0; i < this.typeLabels.length; i++) {
                if (this.typeLabels[i].equals(this.code)) next = (i + 1) % this.typeLabels.length;
            }
            this.code = this.typeLabels[next];
            this.typeView.setText(this.code);
        } else if (id == R.id.var_rect && this.editPanel != null) {
            // flag 4: the rect goes into the operand, else into the value
            final ControlTable.Control target = AppEntry.newAction(ActionMenuFragment.NEW_VARIABLE_RECT, 0);
            target.flag = this.secondaryTarget.hasFocus() ? 4 : 0;
            this.editPanel.fragment.startCapture(target);
        } else if (id == R.id.var_file && this.editPanel != null) {
            this.editPanel.fragment.openFileSheet(ActionMenuFragment.SHEET_TEXT);
        }
    }
}
