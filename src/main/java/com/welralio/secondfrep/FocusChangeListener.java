/*
 * Sets the calibration fragment's dialog window to soft input mode 5 when a watched view gains
 * focus; losing focus, or having no dialog, changes nothing.
 */
package com.welralio.secondfrep;

public final class FocusChangeListener implements android.view.View.OnFocusChangeListener {
    public final CalibrationFragment fragment;

    public FocusChangeListener(CalibrationFragment calibrationFragment) {
        this.fragment = calibrationFragment;
    }

    @Override
    public final void onFocusChange(android.view.View view, boolean hasFocus) {
        if (hasFocus) {
            android.app.Dialog dialog = fragment.dialog;
            if (dialog != null) {
                dialog.getWindow().setSoftInputMode(5);
            }
        }
    }
}
