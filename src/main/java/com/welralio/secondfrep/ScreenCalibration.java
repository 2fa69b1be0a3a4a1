package com.welralio.secondfrep;

import android.graphics.Rect;

/**
 * The touch calibration kept in the "portable" preferences.
 */
public final class ScreenCalibration {

    /** The margins of the touch axes in raw units ("touchextra", "left top right bottom"), or null. */
    public static Rect readTouchExtra(PrefsHolder prefs) {
        final String text = prefs.prefs.getString("touchextra", null);
        return text == null ? null : Rect.unflattenFromString(text);
    }
}
