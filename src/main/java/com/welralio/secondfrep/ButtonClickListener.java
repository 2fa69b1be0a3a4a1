package com.welralio.secondfrep;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Button clicks of several dialogs, by kind:
 * 1 to 3: apply (or cancel) the long-tap order (DVListOrder), screen size (DVInputSize) or theme
 * (DVTheme) dialog of the settings screen, owner being SecondFrepSettingsFragment;
 * 5: the default-name button of the save sheet puts its name into the file name field (owner);
 * 6: a row or header button of a popup menu (PopupMenuHelper) closes the popup and hands its menu
 * id, title and check state to the menu's listener (owner), with the anchor the menu was opened on.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final View view;

    public ButtonClickListener(int kind, Object owner, View view) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    /** The preference of key on whichever sub-screen of the settings shows it, or null. */
    public static Preference findSetting(SecondFrepSettingsFragment settings, String key) {
        final PreferenceFragmentCompat[] screens = {settings.panelFragment, settings.simpleFragment,
                settings.preciseFragment, settings.notifFragment, settings.screenFragment, settings.systemFragment};
        for (PreferenceFragmentCompat screen : screens) {
            final Preference pref = screen == null ? null : screen.findPreference(key);
            if (pref != null) {
                return pref;
            }
        }
        return null;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 1:
            case 2:
            case 3: {
                final SecondFrepSettingsFragment settings = (SecondFrepSettingsFragment) this.owner;
                if (v.getId() != R.id.dv_cancel) {
                    if (this.kind == 1) {
                        final Preference pref = findSetting(settings, "panel_longtaporder");
                        if (pref instanceof StrPreferenceXOrder) {
                            ((StrPreferenceXOrder) pref).setOrderSetting(((DVListOrder) this.view).getOrder());
                        }
                    } else if (this.kind == 2) {
                        final Preference pref = findSetting(settings, "sys_screensize");
                        if (pref instanceof StrPreferenceXSize) {
                            ((StrPreferenceXSize) pref).setSizeSetting(((DVInputSize) this.view).getWidthHeight());
                        }
                    } else {
                        final DVTheme theme = (DVTheme) this.view;
                        final Preference pref = findSetting(settings, "theme");
                        if (pref instanceof StrPreferenceXTheme) {
                            // The hue goes into the second byte in steps of 5 degrees; a negative
                            // hue wraps, as ThemeHelper.hueShift reads it back.
                            final int hueSteps = ((theme.colorHue + 360) % 360) / 5;
                            ((StrPreferenceXTheme) pref).setThemeMode(theme.themeNumber | (hueSteps << 8));
                        }
                    }
                }
                if (SecondFrepSettingsFragment.dialog != null) {
                    SecondFrepSettingsFragment.dialog.cancel();
                }
                break;
            }
            case 5: {
                final EditText nameEdit = (EditText) this.owner;
                nameEdit.setText(((Button) this.view).getText());
                nameEdit.selectAll();
                break;
            }
            case 6: {
                // The first tap closes the popup; later taps on the same popup do nothing.
                if (PopupMenuHelper.cancelled) return;
                PopupMenuHelper.cancelled = true;
                final PopupMenuHelper.MenuActionListener listener = (PopupMenuHelper.MenuActionListener) this.owner;
                int id = 0;
                CharSequence title = null;
                boolean checked = false;
                if (v instanceof StrMenuItemView) {
                    final StrMenuItemView item = (StrMenuItemView) v;
                    id = item.getMenuId();
                    title = item.getTitle();
                    final CompoundButton check = item.checkButton;
                    checked = check != null && check.isChecked();
                } else if (v != null && v.getTag() instanceof Integer) {
                    id = (Integer) v.getTag();
                    title = v.getContentDescription();
                }
                PopupMenuHelper.dismiss();
                if (listener != null) listener.onMenuItemSelected(this.view, id, title, checked);
                return;
            }
        }
    }
}
