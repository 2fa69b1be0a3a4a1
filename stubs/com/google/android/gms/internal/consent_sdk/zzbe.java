// Stand-in for the UMP consent SDK's ConsentForm (not served here). It has no page to show: showing
// it records consent as given and reports the form closed on the main thread.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import consent.ConsentManager;

public final class zzbe {
    public final zzj info;

    public zzbe(zzj info) {
        this.info = info;
    }

    public void a(Activity activity, final ConsentManager.ConsentListener onDismissed) {
        this.info.status = zzj.OBTAINED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDismissed.onConsentReady();
            }
        });
    }
}
