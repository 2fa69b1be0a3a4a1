package com.welralio.secondfrep;

import android.view.View;

/**
 * The tap on the view shown where an ad failed to load: asks for an ad again.
 */
public final class AdClickListener implements View.OnClickListener {
    public final AdController controller;

    public AdClickListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        final AdController controller = this.controller;
        if (controller.loadTask == null || controller.handler == null) return;
        controller.failCount = 0;
        controller.handler.removeCallbacks(controller.loadTask);
        controller.loadTask.run();
    }
}
