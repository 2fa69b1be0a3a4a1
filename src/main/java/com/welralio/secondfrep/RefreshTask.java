/*
 * Runnable posted for a SecondFrepFragment. Mode 0 hides the top message view if the root view
 * contains it; any other mode rebuilds the fragment's list with the arguments false, true, false.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class RefreshTask implements Runnable {
    public final int mode;
    public final SecondFrepFragment owner;

    public RefreshTask(SecondFrepFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        SecondFrepFragment owner = this.owner;
        switch (this.mode) {
            case 0:
                int[] unused = SecondFrepFragment.defaultTags;
                // If the message view is absent, mode 0 does nothing.
                View viewFirgetTop = owner.rootView.findViewById(R.id.main_message_top);
                if (viewFirgetTop != null) {
                    viewFirgetTop.setVisibility(View.GONE);
                    return;
                }
                return;
            default:
                int[] unused3 = SecondFrepFragment.defaultTags;
                owner.rebuildList(false, true, false);
                return;
        }
    }
}
