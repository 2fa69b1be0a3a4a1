/*
 * Closes the calibration dialog when the keyboard's Done action fires. It copies the adjusted
 * rectangle and rotation from the touch view into the fragment's calibrator, then records the
 * calibration result; other actions are ignored.
 */
package com.welralio.secondfrep;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final CalibrationFragment owner;
    public final DVAdjustTouch adjustView;

    public EditorActionListener(CalibrationFragment owner, DVAdjustTouch adjustView) {
        this.owner = owner;
        this.adjustView = adjustView;
    }

    @Override
    public final boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
        switch (keyCode) {
        case EditorInfo.IME_ACTION_DONE:
            CalibrationFragment currentFrag = this.owner;
            // firstShow serves as a one-shot guard. Once it is set, later Done events return
            // false, so the dialog is dismissed and its values copied only once.
            if (currentFrag.firstShow) {
                return false;
            }
            currentFrag.firstShow = true;
            currentFrag.dialog.dismiss();
            // The rect and rotation are read from the touch view after dismissing but before the
            // dialog reference is cleared. recordUpdateCheck then sees the updated calibrator.
            currentFrag.calibrator.rect = this.adjustView.getRect();
            currentFrag.calibrator.adjustRot = this.adjustView.getAdjustRot();
            currentFrag.dialog = null;
            // 位置調整は終了済み。
            CalibrationFragment.recordUpdateCheck(currentFrag, currentFrag.getCalibrationResult());
            return true;
        default:
            return false;
        }
    }
}
