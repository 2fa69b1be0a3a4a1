package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The mesh of the full-screen overlay, picked in the mesh grid of the settings screen. The type
 * is stored as an int and its picture is shown beside the title.
 */
public class StrPreferenceXMeshType extends StrPreferenceXImage {
    public StrPreferenceXMeshType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showSetting(ImageView image, int mesh) {
        image.setImageResource(StrMeshGridView.getMeshIcon(mesh));
    }

    public final void setMeshSetting(Integer mesh) {
        setSetting(mesh);
    }
}
