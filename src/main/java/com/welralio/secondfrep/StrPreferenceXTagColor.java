package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A colour setting picked in the tag-colour grid of the settings screen. The colour is stored as
 * an int and shown as a swatch beside the title.
 */
public class StrPreferenceXTagColor extends StrPreferenceXImage {
    public StrPreferenceXTagColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showSetting(ImageView image, int color) {
        image.setImageDrawable(new ColorDrawable(color));
    }

    public final void setTagSetting(Integer color) {
        setSetting(color);
    }
}
