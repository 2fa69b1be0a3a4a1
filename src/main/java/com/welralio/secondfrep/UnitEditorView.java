package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the action panel's step editors: an EditorItem that edits one step (unit) of a macro
 * flow. The panel inflates the editor for the step's action type and reaches it through this type;
 * the macro flow editor commits it as the panel's FunctionEditor.
 */
public abstract class UnitEditorView extends EditorItem implements FunctionEditor {

    public UnitEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Writes the editor's changes into the step. */
    @Override
    public void commit(AppEntry item, AppEntry afterItem) {
        notifyUnitsChanged(item, afterItem);
    }
}
