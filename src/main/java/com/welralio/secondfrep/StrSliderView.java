package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Popup body with one slider: its label shows the value, OK hands the value to the listener and
 * Cancel cancels. With a step count the slider snaps to that many steps between min and max.
 */
public class StrSliderView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /** The slider's listener: live moves, the chosen value (OK) and cancel. */
    public interface OnValueListener {
        void onValueChanged(int value);

        void onValueSelected(int value);

        void onCancel();
    }

    public int min = 0;
    public int max = 100;
    public int stepCount = 0;
    public int labelRes = 0;
    public int zeroLabel = 0;
    // how many changes the owner applied while the popup was open
    public int changeCount = 0;
    public OnValueListener listener = null;
    public SeekBar seekBar = null;
    public TextView labelView = null;
    public Button okButton = null;

    public StrSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.seekBar = findViewById(R.id.slider_seek);
        this.labelView = findViewById(R.id.slider_label);
        this.okButton = findViewById(R.id.slider_ok);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.okButton.setOnClickListener(this);
        findViewById(R.id.slider_cancel).setOnClickListener(this);
    }

    public final void setup(int min, int max, int start, int labelRes, OnValueListener listener) {
        this.min = min;
        this.max = Math.max(min + 1, max);
        this.labelRes = labelRes;
        this.listener = listener;
        this.changeCount = 0;
        this.seekBar.setMax(this.stepCount > 0 ? this.stepCount : this.max - this.min);
        setValue(start);
    }

    // The value keeps its place when the number of steps changes.
    public final void setStepCount(int steps) {
        final int value = getValue();
        this.stepCount = Math.max(0, steps);
        this.seekBar.setMax(this.stepCount > 0 ? this.stepCount : this.max - this.min);
        setValue(value);
    }

    public final void setZeroLabel(int res) {
        this.zeroLabel = res;
        updateLabel();
    }

    public final int getValue() {
        final int progress = this.seekBar.getProgress();
        if (this.stepCount > 0) {
            return this.min + (int) Math.round(progress * (double) (this.max - this.min) / this.stepCount);
        }
        return this.min + progress;
    }

    public final void setValue(int value) {
        final int v = Math.max(this.min, Math.min(this.max, value));
        if (this.stepCount > 0) {
            this.seekBar.setProgress((int) Math.round((v - this.min) * (double) this.stepCount / (this.max - this.min)));
        } else {
            this.seekBar.setProgress(v - this.min);
        }
        updateLabel();
    }

    // While the owner applies a value off the UI thread, OK is disabled.
    public final void setBusy(boolean busy) {
        this.okButton.setEnabled(!busy);
        this.seekBar.setEnabled(!busy);
    }

    public final void updateLabel() {
        if (this.labelView == null) return;
        final int value = getValue();
        final String valueText = (value == 0 && this.zeroLabel != 0) ? getResources().getString(this.zeroLabel) : String.valueOf(value);
        this.labelView.setText(this.labelRes != 0 ? getResources().getString(this.labelRes, valueText) : valueText);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        updateLabel();
        if (fromUser && this.listener != null) {
            this.listener.onValueChanged(getValue());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onClick(View v) {
        if (this.listener == null) return;
        if (v.getId() == R.id.slider_ok) {
            this.listener.onValueSelected(getValue());
        } else {
            this.listener.onCancel();
        }
    }
}
