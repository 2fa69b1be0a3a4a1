package com.welralio.secondfrep;

/**
 * The end of an import on MainActivity's thread, by kind: 3 a failure (the message in extra), 4
 * done (extra is the imported calibration macro, or null): the list is read again.
 */
public final class PostRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object extra;

    public PostRunnable(int kind, MainActivity activity, Object extra) {
        this.kind = kind;
        this.activity = activity;
        this.extra = extra;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        activity.dismissProgress();
        if (this.kind == 3) {
            final String message = (String) this.extra;
            if (message != null && message.length() > 0) activity.showMessage(message, 0, R.color.text_warning);
            return;
        }
        if (this.extra != null) {
            activity.calibration = new ScreenCalibration(activity.screenSize, activity.prefsHolder);
        }
        activity.reloadFingers();
    }
}
