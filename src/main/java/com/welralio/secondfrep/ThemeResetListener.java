/*
 * Long-press listener that puts the theme back to theme 0 with hue 0, resets its hue seek bar and
 * redraws it.
 */
package com.welralio.secondfrep;

import android.view.View;

/** Long-press handler that resets the theme's hue and progress. */
public final class ThemeResetListener implements View.OnLongClickListener{
    public final DVTheme theme;
    public ThemeResetListener(DVTheme theme){
        this.theme=theme;
    }

    @Override
    public final boolean onLongClick(View v){
        theme.applyTheme(0);
        theme.hueSeekBar.setProgress(12);
        theme.setColorHue(0);
        theme.invalidate();
        // Returning true consumes the long press, so Android does not also treat it as a normal
        // click.
        return true;
    }
}
