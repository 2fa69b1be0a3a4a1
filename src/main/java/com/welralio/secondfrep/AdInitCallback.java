/*
 * Reacts to a consent info update by calling AdController.initAds on the main thread, or otherwise
 * by posting ActionRunnable2 (kind 10, holding this callback) to the controller's handler.
 */
package com.welralio.secondfrep;

import consent.InfoUpdateListener;

public final class AdInitCallback implements InfoUpdateListener {
    public final AdController controller;

    public AdInitCallback(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onUpdated() {
        AdController controller = this.controller;
        if ((AdController.isMainThread())) {
            controller.initAds();
            return;
        }
        controller.handler.post(new ActionRunnable2(this, 10));
    }
}
