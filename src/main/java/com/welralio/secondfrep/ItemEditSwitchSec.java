package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * A switch with a time in seconds beside it: the listener gets the time in milliseconds and the
 * switch's state whenever either changes.
 */
public class ItemEditSwitchSec extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    public interface ItemEditSwitchListener {
        void onSwitchChanged(int ms, boolean on);
    }

    public Switch toggle = null;
    public EditText seconds = null;
    public ItemEditSwitchListener listener = null;

    public ItemEditSwitchSec(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.toggle = findViewById(R.id.switch_sec_toggle);
        this.seconds = findViewById(R.id.switch_sec_value);
        this.toggle.setOnCheckedChangeListener(this);
        this.seconds.setOnFocusChangeListener(this);
    }

    public final void setup(int labelRes, int ms, boolean on, ItemEditSwitchListener listener) {
        this.listener = null;
        this.toggle.setText(labelRes);
        this.toggle.setChecked(on);
        this.seconds.setText(UnitEditorControl.toDecimalText(ms));
        this.seconds.setEnabled(on);
        this.listener = listener;
    }

    public final int getMs() {
        final int ms = UnitEditorControl.parseMilli(this.seconds.getText().toString());
        return ms < 0 ? 0 : ms;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        this.seconds.setEnabled(checked);
        if (this.listener != null) this.listener.onSwitchChanged(getMs(), checked);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && this.listener != null) this.listener.onSwitchChanged(getMs(), this.toggle.isChecked());
    }
}
