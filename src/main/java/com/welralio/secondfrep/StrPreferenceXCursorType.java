package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cursor icon of simple recording, picked in the cursor grid of the settings screen. The icon
 * number is stored as an int and the icon is shown beside the title.
 */
public class StrPreferenceXCursorType extends StrPreferenceXImage {
    public StrPreferenceXCursorType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showSetting(ImageView image, int icon) {
        image.setImageResource(Settings2.RecordSettings.getIconResource(icon));
    }

    public final void setCursorSetting(Integer icon) {
        setSetting(icon);
    }
}
