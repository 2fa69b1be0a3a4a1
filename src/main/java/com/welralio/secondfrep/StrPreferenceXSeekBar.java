package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * A seek bar setting of the settings screen, which reads its value as progress and moves it with
 * setProgress.
 */
public class StrPreferenceXSeekBar extends SeekBarPreference {
    /** The value shown and stored: SeekBarPreference stores every change through persistInt. */
    public int progress;

    public StrPreferenceXSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistInt(int value) {
        this.progress = value;
        return super.persistInt(value);
    }

    /** Moves the bar to value (kept within its range) and stores it; the row is redrawn. */
    public final void setProgress(int value, boolean redraw) {
        setValue(value);
    }
}
