package com.welralio.secondfrep;

import com.google.android.gms.internal.consent_sdk.zzj;

import consent.ConsentManager;

public final class ConsentCallback implements ConsentManager.ConsentListener {
    public final AdController controller;
    public final MainActivity activity;

    public ConsentCallback(AdController adController, MainActivity mainActivity) {
        this.controller = adController;
        this.activity = mainActivity;
    }

    @Override
    public final void onConsentReady() {
        AdController controller = this.controller;
        zzj consentInfo = controller.consentInfo;
        if (consentInfo != null && consentInfo.b()) {
            this.controller.requestConsent(this.activity, true);
            return;
        }
        this.controller.consentInfo = null;
        if (AdController.isMainThread()) {
            this.controller.initAds();
        } else {
            this.controller.handler.post(new ActionRunnable2(this, 9));
        }
        int version = PrefConstants.version;
        this.activity.prefs.edit().putBoolean("initconsent", true).apply();
    }
}
