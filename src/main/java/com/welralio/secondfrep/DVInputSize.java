package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Dialog body for a screen size: a width and a height field with apply, clear and cancel buttons.
 * The size is read and written as "width,height".
 */
public class DVInputSize extends LinearLayout {
    public CharSequence title;
    public View.OnClickListener applyListener;
    public View.OnClickListener clearListener;
    public View.OnClickListener cancelListener;
    public EditText widthEdit;
    public EditText heightEdit;

    public DVInputSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.widthEdit = findViewById(R.id.dv_width);
        this.heightEdit = findViewById(R.id.dv_height);
    }

    public final void setTitle(int resId) {
        this.title = getContext().getText(resId);
    }

    public final void setOnClickApply(View.OnClickListener listener) {
        this.applyListener = listener;
        findViewById(R.id.dv_apply).setOnClickListener(listener);
    }

    public final void setOnClickClear(View.OnClickListener listener) {
        this.clearListener = listener;
        findViewById(R.id.dv_clear).setOnClickListener(listener);
    }

    public final void setOnClickCancel(View.OnClickListener listener) {
        this.cancelListener = listener;
        findViewById(R.id.dv_cancel).setOnClickListener(listener);
    }

    /** "1080,2400" fills 1080 and 2400; a value without a comma leaves both fields empty. */
    public final void setWidthHeight(String size) {
        final int pos = size == null ? -1 : size.indexOf(',');
        this.widthEdit.setText(pos < 0 ? "" : size.substring(0, pos).trim());
        this.heightEdit.setText(pos < 0 ? "" : size.substring(pos + 1).trim());
    }

    /** The typed size as "width,height", or "" unless both are positive numbers. */
    public final String getWidthHeight() {
        final int width = SecondFrepSettingsFragment.parseIntOr(0, this.widthEdit.getText().toString().trim());
        final int height = SecondFrepSettingsFragment.parseIntOr(0, this.heightEdit.getText().toString().trim());
        return width > 0 && height > 0 ? width + "," + height : "";
    }
}
