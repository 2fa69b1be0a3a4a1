/*
 * On confirmation it shows a please-wait progress, then starts a background thread named "Vacuum".
 * The thread opens the session, loads the flagged images, saves them back, and reloads the changed
 * items. Afterwards it posts to the activity's handler to refresh the views, dismiss the progress
 * and show the restored message. If the session cannot be opened, the posted task only dismisses
 * the progress. The activity is fetched again on each thread.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class VacuumClickListener implements DialogInterface.OnClickListener {

    public final FingerListFragment owner;

    public VacuumClickListener(FingerListFragment confirmDialog) {
        this.owner = confirmDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The progress is shown on the calling thread before the worker starts.
        this.owner.getMainActivity().showProgress("", this.owner.getString(R.string.msg_please_wait));
        // The vacuum runs on a background thread
        Thread thread = new Thread((ThreadGroup) null, new Runnable() {
            @Override
            public void run() {
                ArrayList<Selections.AppRef> newList;

                // Read on the worker thread; a null activity returns here with nothing posted.
                MainActivity activity = VacuumClickListener.this.owner.getMainActivity();
                if (activity == null) {
                    return;
                }
                FrepSession fileManager = activity.getDatabase();
                if (fileManager != null && fileManager.ensureOpen(500)) {
                    newList = new ArrayList<>();
                    // The count of loaded images decides whether anything is saved; endOperation
                    // closes the session operation before the save call.
                    int s = fileManager.loadFlaggedImages(newList);
                    fileManager.endOperation();
                    if (s > 0) {
                        // Saving uses the largeScreenshot setting and a null third argument.
                        fileManager.saveImages(newList, Settings2.ScreenshotSettings.largeScreenshot, null);
                    }
                    // The reload runs on the worker thread even when no flagged images were found.
                    activity.reloadItems(activity.changedItems, true);

                    // Update the UI on the main thread once done
                    Runnable afterVacuumCompleted = new Runnable() {
                        @Override
                        public void run() {
                            // The activity is fetched again on the main thread; a null result
                            // skips refresh, dismiss and message.
                            MainActivity mainActivity = VacuumClickListener.this.owner.getMainActivity();
                            if (mainActivity == null) {
                                return;
                            }
                            mainActivity.refreshViews();
                            mainActivity.dismissProgress();
                            mainActivity.showMessage(R.string.msg_images_restored, 0, 0);
                        }
                    };
                    activity.handler.post(afterVacuumCompleted);
                } else {
                    // A missing session, or ensureOpen(500) returning false, still posts a task
                    // that dismisses the progress.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity mainActivity = VacuumClickListener.this.owner.getMainActivity();
                            if (mainActivity != null) {
                                mainActivity.dismissProgress();
                            }
                        }
                    });
                }
            }
        }, "Vacuum");

        // A null thread group makes the thread join the current thread's group.
        thread.start();
    }
}
