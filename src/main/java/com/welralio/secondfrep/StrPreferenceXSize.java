package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A screen size typed in DVInputSize, stored as "width,height" (for example "1080,2400"; empty
 * when cleared) and shown as the summary.
 */
public class StrPreferenceXSize extends Preference {
    public String sizeSetting;

    public StrPreferenceXSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setSizeSetting(getPersistedString((String) defaultValue));
    }

    public final void setSizeSetting(String size) {
        this.sizeSetting = size;
        persistString(size);
        setSummary(size == null || size.length() <= 0 ? getContext().getString(R.string.pref_size_none)
                : size.replace(",", " x "));
    }
}
