package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Editor of a switch step (type 18): a variable line (content) whose value picks one of the
 * step's rows, and for each row the index it stands for (the entry's index list).
 */
public class UnitEditorVarSwitchView extends UnitEditorControl {
    public String indexText = null;

    public UnitEditorVarSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 18;
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    @Override
    public void onFinishInflate() {
        findViewById(R.id.switch_line).setOnClickListener(this);
        findViewById(R.id.switch_indices).setOnFocusChangeListener(this);
        super.onFinishInflate();
    }

    @Override
    public void applyUnitOption(AppEntry owner, AppEntry refer, IconImage icon) {
        super.applyUnitOption(owner, refer, icon);
        this.indexText = owner != null ? owner.indexCsv : null;
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final TextView line = findViewById(R.id.switch_line);
            line.setText(this.varState.content != null && this.varState.content.length() > 0 ? this.varState.content
                    : getResources().getString(R.string.switch_no_line));
            final EditText indices = findViewById(R.id.switch_indices);
            if (!indices.hasFocus()) indices.setText(this.indexText);
        }
        super.bindView(view, entry);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.switch_line && this.varState != null) {
            ScriptLine line = ScriptLine.parse(null, this.varState.content);
            if (line == null) line = new ScriptLine("num", null, "0", null, null);
            showVarDialog(line, 2, 18);
            return;
        }
        super.onClick(v);
    }

    /** Status 2 is the switch's own line. */
    @Override
    public boolean handleResult(int varStatus, ScriptLine varContent) {
        if (varStatus != 2) return super.handleResult(varStatus, varContent);
        this.varState.content = varContent != null ? varContent.toSpecString() : "";
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.switch_indices) {
            final String text = ((EditText) v).getText().toString().trim();
            if (!hasFocus && this.varState != null && !text.equals(this.indexText)) {
                this.indexText = text;
                setMemoryControlChanged(false);
            }
            return;
        }
        super.onFocusChange(v, hasFocus);
    }

    /** The index list goes into the step with the rest. */
    @Override
    public void notifyUnitsChanged(AppEntry currentSelection, AppEntry refer) {
        super.notifyUnitsChanged(currentSelection, refer);
        if (currentSelection == null || this.indexText == null) return;
        final ArrayList<Integer> indices = new ArrayList<>();
        for (String part : this.indexText.split(",")) {
            try {
                indices.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                indices.add(0);
            }
        }
        AppEntry.storeIndexList(currentSelection, indices);
    }
}
