package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * The mesh of the full-screen overlay, picked in the mesh grid of the settings screen. The type
 * is stored as an int and its picture is shown beside the title.
 */
public class StrPreferenceXMeshType extends Preference {
    public int meshSetting;

    public StrPreferenceXMeshType(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_widget_image);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        this.meshSetting = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final ImageView image = (ImageView) holder.findViewById(R.id.pref_widget_image);
        image.setImageResource(StrMeshGridView.getMeshIcon(this.meshSetting));
    }

    public final void setMeshSetting(Integer mesh) {
        this.meshSetting = mesh;
        persistInt(mesh);
        notifyChanged();
    }
}
