/*
 * Runs one of several MainActivity actions, picked by the id fixed at construction. Ids 0 to 7
 * each call into the activity to update run state, show a message or snackbar, or reload views.
 * Any other id shows a toast and stops the shared ScreenRecorder. The runnable keeps no state of
 * its own, so the same id can be posted again without side effects beyond those calls.
 */
package com.welralio.secondfrep;

import android.widget.Toast;

public final class ActionRunnable4 implements Runnable {
    public final int id;
    public final MainActivity opt;

    public ActionRunnable4(final int id, final MainActivity opt) {
        super();
        this.id = id;
        this.opt = opt;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0: {
                final MainActivity opt = this.opt;
                // Toggles the run state to the opposite of what isServiceRunning(true) reports.
                // startPending is cleared only after the update, so it stays set while
                // updateRunState runs.
                opt.updateRunState(!opt.isServiceRunning(true));
                opt.startPending = false;
                return;
            }
            case 1:
                this.opt.showMessage(R.string.no_ads);
                return;
            case 2: {
                final MainActivity opt = this.opt;
                // The running state is read before refreshStatus, so the later decision uses the
                // state from before the refresh. The run state becomes true only when the service
                // was not running and autoStart is set.
                final boolean running = opt.isServiceRunning(true);
                opt.refreshStatus();
                opt.updateRunState(!running && opt.autoStart);
                return;
            }
            case 3:
                this.opt.reloadViews();
                return;
            case 4: {
                final MainActivity opt = this.opt;
                // The snackbar gets two click listeners, MainActivityClickListener ids 3 and 4,
                // with null passed between them.
                opt.showActionSnackbar(opt.getString(R.string.msg_notifications_off), R.color.warn1, R.string.action_dont_show,
                        new MainActivityClickListener(3, opt), null, new MainActivityClickListener(4, opt),
                        opt.getDrawable(R.drawable.ic_no_ads));
                return;
            }
            case 5:
                this.opt.showMessage(R.string.msg_service_started, 0, 0);
                return;
            case 6:
                this.opt.updateRunState(false);
                return;
            case 7: {
                final MainActivity opt = this.opt;
                opt.showActionMessage(opt.getString(R.string.msg_service_stopped), R.color.warn1, R.string.action_dismiss,
                        new MainActivityClickListener(5, opt), 0);
                return;
            }
            default:
                // Stops the shared screen capture while holding the class lock, so code locking on
                // the same class sees the stop and the null together. A second pass finds null and
                // does nothing.
                Toast.makeText(this.opt, R.string.msg_capture_stopped, Toast.LENGTH_SHORT).show();
                synchronized (ScreenRecorder.class) {
                    final ScreenRecorder bridge = ScreenRecorder.instance;
                    if (bridge != null) {
                        bridge.stopAll(null);
                        ScreenRecorder.instance = null;
                    }
                }
                return;
        }
    }
}
