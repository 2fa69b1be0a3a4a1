package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the action panel's step editors: an EditorItem that edits one step (unit) of a macro
 * flow. The panel inflates the editor for the step's action type and reaches it through this type.
 */
public abstract class UnitEditorView extends EditorItem {

    public UnitEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
