/*
 * Focus listener whose behaviour is chosen by on. Modes 0 and 1 clean up a variable-name field
 * when it loses focus and store the result in varState.cls of the ML OCR or var OCR editor. Any
 * other mode passes the layout and task to DVImageTestView.applyInput on every focus change. For
 * modes 0 and 1, from must be the AutoCompleteTextView and base the matching editor. For other
 * modes, from must be an ImageTestTask.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

public final class OcrFocusChangeListener implements View.OnFocusChangeListener {
    public final int on;
    public final LinearLayout base;
    public final Object from;

    public OcrFocusChangeListener(final LinearLayout base, final Object from, final int on) {
        super();
        this.on = on;
        this.base = base;
        this.from = from;
    }

    @Override
    public final void onFocusChange(final View view, final boolean b) {
        final Object from = this.from;
        final LinearLayout base = this.base;
        switch (this.on) {
            case 0: {
                final UnitEditorMLOCRView editor = (UnitEditorMLOCRView)base;
                if (!b) {
                    final AutoCompleteTextView textView = (AutoCompleteTextView)from;
                    // A null result from sanitizeVarName becomes an empty string. The field is
                    // rewritten with the cleaned name, so it shows exactly what gets stored.
                    String name = CommandEvaluator.sanitizeVarName(textView.getText().toString(), false);
                    if (name == null) {
                        name = "";
                    }
                    textView.setText(name);
                    // The change is flagged only when the name differs, so leaving the field
                    // without an edit marks nothing.
                    if (!name.equals(editor.varState.cls)) {
                        editor.varState.cls = name;
                        editor.setMemoryControlChanged(true);
                    }
                }
                return;
            }
            case 1: {
                final UnitEditorVarOCRView editor = (UnitEditorVarOCRView)base;
                // Same handling as mode 0, applied to the var OCR editor.
                if (!b) {
                    final AutoCompleteTextView textView = (AutoCompleteTextView)from;
                    String name = CommandEvaluator.sanitizeVarName(textView.getText().toString(), false);
                    if (name == null) {
                        name = "";
                    }
                    textView.setText(name);
                    if (!name.equals(editor.varState.cls)) {
                        editor.varState.cls = name;
                        editor.setMemoryControlChanged(true);
                    }
                }
                return;
            }
            default:
                // Runs on both focus gain and focus loss, because the b flag is not checked here.
                DVImageTestView.applyInput(base, (DVImageTestView.ImageTestTask)from);
                return;
        }
    }
}
