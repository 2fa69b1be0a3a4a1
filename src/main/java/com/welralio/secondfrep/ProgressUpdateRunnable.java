/*
 * Turns the fragment's current progress task into a snackbar on the main activity each time it
 * runs, and does nothing while there is no activity. Without a task, or once step passes maxSteps,
 * it dismisses any snackbar and clears the task. An uncancelled task that reaches maxSteps shows a
 * finished message and is cleared, a cancelled one shows a wait message, and otherwise the rotate
 * drawable's level is set from step over maxSteps and shown with a step count text.
 */
package com.welralio.secondfrep;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class ProgressUpdateRunnable implements Runnable {
    public final FingerListFragment fragment;
    public final RotateDrawable drawable;

    public ProgressUpdateRunnable(FingerListFragment stateFragment, RotateDrawable rotateDrawable) {
        this.fragment = stateFragment;
        this.drawable = rotateDrawable;
    }

    @Override
    public final void run() {
        final FingerListFragment stateFragment = this.fragment;
        final MainActivity mainActivity = stateFragment.getMainActivity();
        if (mainActivity == null) {
            return;
        }
        final FrepSession.Progress progressTask = stateFragment.progressTask;
        if (progressTask != null) {
            final int step = progressTask.step;
            final int maxSteps = progressTask.maxSteps;
            if (step <= maxSteps) {
                if (step >= maxSteps && !progressTask.cancelled) {
                    mainActivity.showMessage(R.string.snackbar_fulldb_finished, 0, 0);
                    stateFragment.progressTask = null;
                    return;
                }
                if (progressTask.cancelled && step <= maxSteps) {
                    mainActivity.showProgressSnackbar(null, stateFragment.getString(R.string.snackbar_cancel_wait));
                    return;
                }
                float current = step;
                float total = maxSteps;
                // ratio is 0 when no step is done and 1 when maxSteps is not positive, which keeps
                // the division from using zero.
                float ratio = step <= 0 ? 0.0f : maxSteps <= 0 ? 1.0f : current / total;
                // RotateDrawable levels run 0 to 10000, so step 3 of 10 gives 0.3 and level 3000,
                // while step 0 gives level 0, which is raised to 1000 below.
                int level = (int) (ratio * 10000.0f);
                if (level <= 1000) {
                    level = 1000;
                }
                Drawable rotateDrawable = this.drawable;
                rotateDrawable.setLevel(level);
                mainActivity.showProgressSnackbar(rotateDrawable, stateFragment.getString(R.string.snackbar_calculating_progress, Integer.valueOf(stateFragment.progressTask.step), Integer.valueOf(stateFragment.progressTask.maxSteps)));
                return;
            }
        }
        // reached when there is no task or step exceeds maxSteps.
        BaseTransientBottomBar<?> baseTransientBottomBar = mainActivity.snackbar;
        if (baseTransientBottomBar != null) {
            baseTransientBottomBar.dismiss();
            mainActivity.snackbar = null;
        }
        stateFragment.progressTask = null;
    }
}
