package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

/**
 * Editor of a classic OCR step (type 20): the digits read from the captured area go into a
 * variable (cls). The capture dialog sets the key colour (reservedInt), the turn and the
 * separator rules (flag) and the edge thresholds (fromIndex); the editor shows them.
 */
public class UnitEditorVarOCRView extends ImageUnitEditor {

    public UnitEditorVarOCRView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 20;
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    @Override
    public void onFinishInflate() {
        final AutoCompleteTextView variable = findViewById(R.id.ocr_var);
        variable.setOnFocusChangeListener(new OcrFocusChangeListener(this, variable, 1));
        super.onFinishInflate();
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final AutoCompleteTextView variable = findViewById(R.id.ocr_var);
            if (!variable.hasFocus()) variable.setText(this.varState.cls);
            final TextView summary = findViewById(R.id.ocr_summary);
            final int flag = this.varState.flag;
            summary.setText(getResources().getString(R.string.ocr_summary,
                    DVImageTestView.getColorText(this.varState.reservedInt, getResources()),
                    ControlTable.Control.rotationLabel((flag & 6) >> 1, getResources()),
                    DVEditOCR.getModeLabel(flag & 0xd0, getResources()),
                    DVEditOCR.getFilterLabel(flag & 0x3f000000, getResources())));
        }
        super.bindView(view, entry);
    }
}
