package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One variable line of the variable editor: its text, and the line it shows. */
public class ItemVarContentView extends LinearLayout {
    public ScriptLine varContent = null;

    public ItemVarContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final ScriptLine getVarContent() {
        return this.varContent;
    }

    public final void setVarContent(ScriptLine line) {
        this.varContent = line;
        final TextView text = findViewById(R.id.var_line_text);
        text.setText(line != null ? line.toSpecString() : "");
    }
}
