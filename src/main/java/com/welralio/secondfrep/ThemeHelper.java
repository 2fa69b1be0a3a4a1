package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;

public final class ThemeHelper {

    public static ColorMatrixColorFilter colorFilter = null;

    /**
     * The low byte of "theme" selects the style and the second byte the hue shift. With null
     * preferences, neither the theme nor the filter changes.
     */
    public static void applyTheme(SharedPreferences sharedPreferences, androidx.appcompat.app.AppCompatActivity gVar) {
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("theme", 0);
            int hueShift = hueShift(i);
            int themeStyleRes = i & 255;
            // A zero shift clears the static filter.
            if (hueShift == 0) {
                colorFilter = null;
            } else {
                colorFilter = ImageUtils.hueRotateFilter(hueShift);
            }
            gVar.setTheme(themeStyleRes(themeStyleRes, 2131951914));
        }
    }

    /**
     * Any unknown index falls back to the default name.
     */
    public static int themeNameRes(int i2) {
        switch (i2) {
            case 1:
                return 2131888047;
            case 2:
                return 2131888036;
            case 3:
                return 2131888037;
            case 4:
                return 2131888038;
            case 5:
                return 2131888039;
            case 6:
                return 2131888040;
            case 7:
                return 2131888042;
            case 8:
                return 2131888043;
            case 9:
                return 2131888048;
            case 10:
                return 2131888049;
            case 11:
                return 2131888041;
            default:
                return 2131888070;
        }
    }

    /**
     * Unknown indexes return the caller's fallback i3.
     */
    public static int themeStyleRes(int i2, int i3) {
        switch (i2) {
            case 0:
                return 2131951914;
            case 1:
                return 2131951913;
            case 2:
                return 2131952376;
            case 3:
                return 2131952379;
            case 4:
                return 2131952378;
            case 5:
                return 2131952381;
            case 6:
                return 2131952377;
            case 7:
                return 2131952382;
            case 8:
                return 2131952383;
            case 9:
                return 2131952504;
            case 10:
                return 2131952505;
            case 11:
                return 2131952380;
            default:
                return i3;
        }
    }

    // The second byte of the theme value holds the hue shift in steps of 5 degrees
    public static int hueShift(int theme) {
        int h = ((65280 & theme) >> 8) * 5;
        // Shifts above 180 wrap to negative. Example: a second byte of 40 gives 200, returned as
        // -160, while 36 gives 180 unchanged.
        return h > 180 ? h - 360 : h;
    }
}
