package com.welralio.secondfrep;

/**
 * A step run on MainActivity's thread, chosen by kind: 0 the ad is ready (the list shows it), 1 the
 * consent needs no form (a message says so), 8 the screen capture was granted (the state is read
 * again).
 */
public final class ActivityLaunch implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityLaunch(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        if (activity.isFinishing()) return;
        switch (this.kind) {
            case 0: {
                final androidx.fragment.app.Fragment list = activity.getSupportFragmentManager()
                        .findFragmentByTag(String.valueOf(R.id.section_list));
                if (list instanceof FingerListFragment) ((FingerListFragment) list).updateAdBanner();
                return;
            }
            case 1:
                activity.showMessage(R.string.msg_consent_not_required);
                return;
            default:
                activity.refreshStatus();
        }
    }
}
