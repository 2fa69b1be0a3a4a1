// Stand-in for the UMP consent SDK's ConsentInformation (not served here). The update succeeds
// unless a test sets updateFails; it finds a form that must be shown only when a test sets
// formNeeded.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import consent.ConsentManager;
import consent.ConsentRequest;
import consent.InfoUpdateListener;

public final class zzj {
    public static final int UNKNOWN = 0;
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    public boolean formNeeded;
    public boolean updateFails;
    public int status = UNKNOWN;
    public boolean formAvailable;

    public int a() {
        return this.status;
    }

    public boolean b() {
        return this.formAvailable;
    }

    public void c(Activity activity, ConsentRequest.Parameters parameters,
                  final ConsentManager.ConsentListener onUpdated, final InfoUpdateListener onFailed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (zzj.this.updateFails) {
                    onFailed.onUpdated();
                    return;
                }
                zzj.this.formAvailable = zzj.this.formNeeded;
                // Consent once given stays given while the form is still offered.
                if (!zzj.this.formNeeded) {
                    zzj.this.status = NOT_REQUIRED;
                } else if (zzj.this.status != OBTAINED) {
                    zzj.this.status = REQUIRED;
                }
                onUpdated.onConsentReady();
            }
        });
    }
}
