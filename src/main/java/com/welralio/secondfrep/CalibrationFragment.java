package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The touch calibration screen: shows the rotation and margins of the touch axes kept in the
 * "portable" preferences (touchrot, touchextra, calibdate), and adjusts them in DVAdjustTouch,
 * whose keyboard Done stores them (EditorActionListener).
 */
public class CalibrationFragment extends BaseFragment implements View.OnClickListener {
    public Dialog dialog;
    /** False while the adjust dialog is up; its Done sets it, so only the first Done acts. */
    public boolean firstShow = true;
    public ScreenCalibration calibrator;
    public TextView rotationText;
    public TextView marginsText;
    public TextView dateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_calibration, container, false);
        this.rotationText = view.findViewById(R.id.calib_rotation);
        this.marginsText = view.findViewById(R.id.calib_margins);
        this.dateText = view.findViewById(R.id.calib_date);
        view.findViewById(R.id.calib_adjust).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.onFragmentResumed(getTag(), getText(R.string.calib_title));
        }
        final PrefsHolder holder = getMainActivity().prefsHolder;
        this.calibrator = getMainActivity().calibration;
        this.calibrator.rect = ScreenCalibration.readTouchExtra(holder);
        this.calibrator.adjustRot = holder.prefs.getInt("touchrot", 0);
        refreshViews();
    }

    @Override
    public void onDestroyView() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /** The adjust button opens the dialog with the current values. */
    @Override
    public void onClick(View v) {
        if (this.dialog != null) {
            return;
        }
        final DVAdjustTouch adjustView = (DVAdjustTouch) LayoutInflater.from(getContext()).inflate(R.layout.dv_adjust_touch, null);
        adjustView.setValues(this.calibrator.rect, this.calibrator.adjustRot);
        adjustView.leftEdit.setOnFocusChangeListener(new FocusChangeListener(this));
        adjustView.bottomEdit.setOnEditorActionListener(new EditorActionListener(this, adjustView));
        this.firstShow = false;
        this.dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.calib_adjust)
                .setView(adjustView)
                .setOnCancelListener(d -> this.dialog = null)
                .create();
        this.dialog.show();
        adjustView.leftEdit.requestFocus();
    }

    /** The margins as stored under "touchextra" ("left top right bottom"), or null for none. */
    public final String getCalibrationResult() {
        return this.calibrator.rect == null ? null : this.calibrator.rect.flattenToString();
    }

    /**
     * Stores the margins, the rotation and the date, then shows them. A first calibration gets
     * version 1: an export sends the calibration only from version 1 on, and only along with the
     * newest "#calibration" macro (ScreenCalibration.loadLatestRecord) when the export dialog's
     * switch for it is on.
     */
    public static void recordUpdateCheck(CalibrationFragment fragment, String touchExtra) {
        final MainActivity activity = fragment.getMainActivity();
        final SharedPreferences.Editor edit = activity.prefsHolder.prefs.edit();
        if (touchExtra == null) {
            edit.remove("touchextra");
        } else {
            edit.putString("touchextra", touchExtra);
        }
        fragment.calibrator.version = Math.max(fragment.calibrator.version, 1);
        edit.putInt("touchrot", fragment.calibrator.adjustRot)
                .putInt("version", fragment.calibrator.version)
                .putLong("calibdate", System.currentTimeMillis())
                .commit();
        activity.showMessage(R.string.calib_saved);
        fragment.refreshViews();
    }

    public final void refreshViews() {
        final SharedPreferences prefs = getMainActivity().prefsHolder.prefs;
        this.rotationText.setText(getString(R.string.calib_rotation, 90 * this.calibrator.adjustRot));
        this.marginsText.setText(getString(R.string.calib_margins, this.calibrator.rect == null
                ? getString(R.string.calib_none) : this.calibrator.rect.flattenToString()));
        final long date = prefs.getLong("calibdate", 0);
        this.dateText.setText(getString(R.string.calib_date, date == 0 ? getString(R.string.calib_none)
                : DateFormat.format("yyyy-MM-dd kk:mm", date)));
    }
}
