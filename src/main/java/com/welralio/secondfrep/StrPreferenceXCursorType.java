package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * The cursor icon of simple recording, picked in the cursor grid of the settings screen. The icon
 * number is stored as an int and the icon is shown beside the title.
 */
public class StrPreferenceXCursorType extends Preference {
    public int cursorSetting;

    public StrPreferenceXCursorType(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_widget_image);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        this.cursorSetting = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final ImageView image = (ImageView) holder.findViewById(R.id.pref_widget_image);
        image.setImageResource(Settings2.RecordSettings.getIconResource(this.cursorSetting));
    }

    public final void setCursorSetting(Integer icon) {
        this.cursorSetting = icon;
        persistInt(icon);
        notifyChanged();
    }
}
