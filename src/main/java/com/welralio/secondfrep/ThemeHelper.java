/*
 * Decodes the packed "theme" preference, whose low byte is a theme number and whose second byte is
 * a hue shift. applyTheme stores a hue-rotation color filter in a static field, or null when there
 * is no shift, and sets the matching style on the activity. The other two methods map theme
 * numbers to name and style resources.
 */
package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;

public final class ThemeHelper {

    /**
     * Static and shared by every caller, and replaced on each applyTheme call; null means no hue
     * shift.
     */
    public static ColorMatrixColorFilter colorFilter = null;

    public static void applyTheme(SharedPreferences sharedPreferences, androidx.appcompat.app.AppCompatActivity activity) {
        // A null preferences object leaves both the filter and the activity theme unchanged.
        if (sharedPreferences != null) {
            int theme = sharedPreferences.getInt("theme", 0);
            int hueShift = hueShift(theme);
            // Only the low byte picks the style; numbers above 11 fall back to BaseTheme through
            // themeStyleRes.
            int themeNumber = theme & 255;
            if (hueShift == 0) {
                colorFilter = null;
            } else {
                colorFilter = ImageUtils.hueRotateFilter(hueShift);
            }
            activity.setTheme(themeStyleRes(themeNumber, R.style.BaseTheme));
        }
    }

    /**
     * 0 and any number outside 1 to 11 get the default name, matching themeStyleRes, where 0 and
     * unknown numbers both lead to BaseTheme in applyTheme.
     */
    public static int themeNameRes(int themeNumber) {
        switch (themeNumber) {
            case 1:
                return R.string.s_theme_greyblack;
            case 2:
                return R.string.s_theme_blackgrey;
            case 3:
                return R.string.s_theme_allgrey;
            case 4:
                return R.string.s_theme_allblack;
            case 5:
                return R.string.s_theme_keytrigger;
            case 6:
                return R.string.s_theme_keytrigger2;
            case 7:
                return R.string.s_theme_classic;
            case 8:
                return R.string.s_theme_blue;
            case 9:
                return R.string.s_theme_dark;
            case 10:
                return R.string.s_theme_light;
            case 11:
                return R.string.s_theme_contrast;
            default:
                return R.string.s_theme_default;
        }
    }

    /**
     * Unknown indexes return the caller's fallback.
     */
    public static int themeStyleRes(int themeNumber, int fallback) {
        switch (themeNumber) {
            case 0:
                return R.style.BaseTheme;
            case 1:
                return R.style.ThemeFlat;
            case 2:
                return R.style.ThemeReverse;
            case 3:
                return R.style.ThemeAllGrey;
            case 4:
                return R.style.ThemeAllBlack;
            case 5:
                return R.style.ThemeKeytrigger;
            case 6:
                return R.style.ThemeKeytrigger2;
            case 7:
                return R.style.ThemeClassic;
            case 8:
                return R.style.ThemeBlue;
            case 9:
                return R.style.ThemeDark;
            case 10:
                return R.style.ThemeLight;
            case 11:
                return R.style.ThemeContrast;
            default:
                return fallback;
        }
    }

    // The second byte of the theme value holds the hue shift in steps of 5 degrees
    public static int hueShift(int theme) {
        // Example: theme 10249 is 40 * 256 + 9, so the byte 40 gives 200, which is above 180 and
        // becomes -160, while the theme number 9 selects ThemeDark. A byte of 36 gives exactly 180
        // and is kept.
        int h = ((65280 & theme) >> 8) * 5;
        return h > 180 ? h - 360 : h;
    }
}
