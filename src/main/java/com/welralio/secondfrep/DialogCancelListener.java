/*
 * Reacts to a dialog being cancelled by clearing the settings fragment's static dialog reference,
 * depending on the code given at construction.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int code;

    public DialogCancelListener(int code) {
        this.code = code;
    }

    private final void handleCancel(DialogInterface dialog) {
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Codes 0 to 3 all do the same thing: they set SecondFrepSettingsFragment.dialog to null,
        // so a later check sees no open dialog. Any other code leaves the reference untouched.
        switch (this.code) {
            case 0:
                if (SecondFrepSettingsFragment.dialog != null) {
                    SecondFrepSettingsFragment.dialog = null;
                    break;
                }
                break;
            case 1:
                if (SecondFrepSettingsFragment.dialog != null) {
                    SecondFrepSettingsFragment.dialog = null;
                    break;
                }
                break;
            case 2:
                if (SecondFrepSettingsFragment.dialog != null) {
                    SecondFrepSettingsFragment.dialog = null;
                    break;
                }
                break;
            case 3:
                if (SecondFrepSettingsFragment.dialog != null) {
                    SecondFrepSettingsFragment.dialog = null;
                    break;
                }
                break;
        }
    }
}
