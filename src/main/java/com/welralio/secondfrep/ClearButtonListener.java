package com.welralio.secondfrep;

import android.view.View;

import androidx.preference.Preference;

/**
 * Clear button of a settings dialog: kind 2 empties the screen size (sys_screensize). The dialog
 * is closed.
 */
public final class ClearButtonListener implements View.OnClickListener {
    public final SecondFrepSettingsFragment owner;
    public final int kind;

    public ClearButtonListener(SecondFrepSettingsFragment owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        if (this.kind == 2) {
            final Preference pref = ButtonClickListener.findSetting(this.owner, "sys_screensize");
            if (pref instanceof StrPreferenceXSize) {
                ((StrPreferenceXSize) pref).setSizeSetting("");
            }
        }
        if (SecondFrepSettingsFragment.dialog != null) {
            SecondFrepSettingsFragment.dialog.cancel();
        }
    }
}
