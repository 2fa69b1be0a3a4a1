package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A setting picked in a grid of the settings screen: it is stored as an int and shown as a picture
 * beside the title, which each kind draws in showSetting.
 */
public abstract class StrPreferenceXImage extends Preference {
    public int setting;

    public StrPreferenceXImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_widget_image);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        this.setting = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        showSetting((ImageView) holder.findViewById(R.id.pref_widget_image), this.setting);
    }

    protected abstract void showSetting(ImageView image, int setting);

    protected final void setSetting(int setting) {
        this.setting = setting;
        persistInt(setting);
        notifyChanged();
    }
}
