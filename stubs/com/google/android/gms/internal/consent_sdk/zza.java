// Stand-in for the UMP consent SDK's entry point (not served here): one per application, it holds
// the consent information, loads the consent form and keeps the times the form was asked for.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import consent.FormFailureListener;
import consent.FormLoadListener;
import forms.ConsentError;

public final class zza {
    private static zza instance;

    public final Context context;
    public final zzj info = new zzj();
    public final FormLoader loader = new FormLoader();
    public final RequestTimes times = new RequestTimes();

    private zza(Context context) {
        this.context = context;
    }

    public static synchronized zza a(Context context) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new zza(app);
        }
        return instance;
    }

    public zzj b() {
        return this.info;
    }

    public FormLoader c() {
        return this.loader;
    }

    public RequestTimes d() {
        return this.times;
    }

    public final class FormLoader {
        // Answers on the main thread, as the SDK does: a form when the last update found one.
        public void b(final FormLoadListener onLoaded, final FormFailureListener onFailed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (zza.this.info.b()) {
                        onLoaded.onFormLoaded(new zzbe(zza.this.info));
                    } else {
                        onFailed.onFormFailed(new ConsentError("No available form can be built."));
                    }
                }
            });
        }
    }

    public static final class RequestTimes {
        public final AtomicReference<Queue<Long>> zzb = new AtomicReference<Queue<Long>>(new ConcurrentLinkedQueue<Long>());
    }
}
