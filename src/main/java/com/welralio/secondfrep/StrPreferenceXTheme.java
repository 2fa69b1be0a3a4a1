package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * The app's theme, picked in DVTheme: the low byte is the theme number and the second byte the hue
 * shift in steps of 5 degrees (see ThemeHelper). The summary names the theme and the hue.
 */
public class StrPreferenceXTheme extends Preference {
    public int themeMode;

    public StrPreferenceXTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setThemeMode(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }

    public final void setThemeMode(int mode) {
        this.themeMode = mode;
        persistInt(mode);
        final Context context = getContext();
        setSummary(context.getString(ThemeHelper.themeNameRes(mode & 0xff)) + ", "
                + context.getString(R.string.s_dialog_colorhue, ThemeHelper.hueShift(mode)));
    }
}
