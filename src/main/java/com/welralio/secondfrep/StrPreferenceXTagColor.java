package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A colour setting picked in the tag-colour grid of the settings screen. The colour is stored as
 * an int and shown as a swatch beside the title.
 */
public class StrPreferenceXTagColor extends Preference {
    public int tagSetting;

    public StrPreferenceXTagColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_widget_image);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        this.tagSetting = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final ImageView image = (ImageView) holder.findViewById(R.id.pref_widget_image);
        image.setImageDrawable(new ColorDrawable(this.tagSetting));
    }

    public final void setTagSetting(Integer color) {
        this.tagSetting = color;
        persistInt(color);
        notifyChanged();
    }
}
