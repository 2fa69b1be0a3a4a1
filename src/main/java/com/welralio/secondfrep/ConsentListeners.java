package com.welralio.secondfrep;

import consent.ConsentManager;

public final class ConsentListeners {
    /**
     * Answers the consent update asked for from the settings screen: the form is shown again,
     * whatever the consent status, where one is offered; otherwise action runs.
     */
    public static final class UpdateSuccess implements ConsentManager.ConsentListener {
        public final AdController controller;
        public final MainActivity activity;
        public final Runnable action;

        public UpdateSuccess(AdController controller, MainActivity activity, Runnable action) {
            this.controller = controller;
            this.activity = activity;
            this.action = action;
        }

        @Override
        public final void onConsentReady() {
            if (this.controller.consentInfo.b()) {
                this.controller.requestConsent(this.activity, false);
                return;
            }
            this.action.run();
        }
    }
}
