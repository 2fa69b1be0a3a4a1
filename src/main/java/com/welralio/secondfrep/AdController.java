/*
 * Drives consent, ads SDK initialization and banner loading for MainActivity. requestConsent hands
 * listeners to the consent form, and depending on its flag and the result they call initAds,
 * either directly on the main thread or through an ActionRunnable2 posted to handler. initAds
 * stores new request settings and then either starts SDK initialization or queues behind one
 * already running. Its InitListener sets initDone and runs loadTask on the main thread. handler
 * and loadTask are used without null checks in these callbacks, so both must be assigned before
 * the callbacks fire. showView is the static helper that puts a single view into a FrameLayout.
 */
package com.welralio.secondfrep;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.internal.ads.zzbhv;
import com.google.android.gms.internal.ads.zzbie;
import com.google.android.gms.internal.ads.zzbkc;
import com.google.android.gms.internal.ads.zzbum;
import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzbe;
import com.google.android.gms.internal.consent_sdk.zzj;

import java.util.ArrayList;
import java.util.Queue;

import ads.AdType;
import ads.BannerView;
import ads.RequestSettings;
import adsclient.AdsClient;
import adsclient.AdsManager;
import adsclient.AdsRuntime;
import adsclient.FormatPreloader;
import adsclient.InitCallback;
import adsclient.InitTask;
import adsinit.InitListener;
import adsutil.AdsExecutors;
import adsutil.AdsLog;
import consent.FormFailureListener;
import consent.FormLoadListener;
import forms.ConsentError;

public final class AdController {
    public Handler handler;
    public MainActivity activity;
    public AdClickListener clickListener;
    public zzj consentInfo;
    public View fallbackView;
    public int failCount;
    public AdLoader loadTask;
    public ActivityLaunch readyTask;
    public boolean adLoaded;
    public BannerView adView;
    public boolean initDone;

    /**
     * Looper.myLooper() is null on threads that never prepared a looper, so those threads count as
     * off the main thread and callers post to the handler instead.
     */
    public static boolean isMainThread() {
        return (Looper.myLooper() != null) && (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Keeps at most one child in layout: a null view empties it, a different view replaces the
     * current first child, and the same view leaves it untouched. Visibility then follows the
     * result, GONE when empty and VISIBLE otherwise.
     */
    public static void showView(FrameLayout layout, View view) {
        if (layout.getChildCount() > 0) {
            if (view == null) {
                layout.removeAllViews();
            } else if (view != layout.getChildAt(0)) {
                layout.removeAllViews();
                layout.addView(view);
            }
        } else if (view != null) {
            // A view that still has a parent cannot be added again (addView throws
            // IllegalStateException), so its old parent is emptied first; this removes every child
            // of that parent, not only this view.
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                try {
                    parent.removeAllViews();
                } catch (Exception ignored) {
                }
            }
            layout.addView(view);
        }
        layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public final void initAds() {
        // initDone is set only by the InitListener, so calls made while initialization is still in
        // progress pass this check and are handled by the initializing/initialized checks under
        // initLock.
        if ((initDone))
            return;

        // 現在のリクエスト設定をコピーし、レーティング "G" を設定してから初期化する
        final RequestSettings current = AdsManager.getInstance().settings;
        // Rating and ids come from the current settings, but the mode passed to the new
        // RequestSettings is the fresh builder's own value, not the current one.
        final RequestSettings.Builder builder = new RequestSettings.Builder();
        builder.setRating(current.rating);
        // The builder's ids list is cleared and then filled from the current settings; a null ids
        // list in the current settings leaves it empty.
        final ArrayList list = builder.ids;
        list.clear();
        final ArrayList b = current.ids;
        if (b != null) {
            list.addAll(b);
        }
        builder.setRating("G");
        final String a = builder.rating;
        final ArrayList b2 = builder.ids;
        final int c2 = builder.mode;
        final RequestSettings settings = new RequestSettings(c2, a, b2);
        final AdsManager d = AdsManager.getInstance();
        Object h = d.settingsLock;
        // The swap holds settingsLock, the same monitor held by the connect-and-initialize block
        // below, so the two do not interleave.
        synchronized (h) {
            d.settings = settings;
        }
        final MainActivity mainActivity = this.activity;
        // The listener may be called on a non-main thread, so it runs loadTask directly only on
        // the main thread and otherwise posts it to handler.
        final InitListener listener = new InitListener() {
            @Override
            public final void onInitialized() {
                final AdController controller = AdController.this;
                controller.initDone = true;
                if ((AdController.isMainThread())) {
                    controller.loadTask.run();
                    return;
                }
                controller.handler.post(controller.loadTask);
            }
        };
        final AdsManager d2 = AdsManager.getInstance();
        Object d3 = d2.initLock;
        // initLock makes the state check atomic. While another initialization runs, the listener
        // is only queued. Once initialization has finished, the status is refreshed and the
        // listener is called at once. Otherwise this call marks itself as the initializer, queues
        // its listener and starts the work outside this lock.
        synchronized (d3) {
            if (d2.initializing) {
                d2.pendingListeners.add(listener);
                return;
            }
            if (d2.initialized) {
                d2.refreshStatus();
                listener.onInitialized();
                return;
            }
            d2.initializing = true;
            d2.pendingListeners.add(listener);
        }
        // The activity is the context for connect, zzbie.zza and the three preloaders, so it must
        // be non-null.
        if (mainActivity == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        Object h2 = d2.settingsLock;
        synchronized (h2) {
            // A failed connect is only logged; the initialization steps below still run.
            try {
                d2.connect(mainActivity);
                final AdsClient i = d2.client;
                if (i != null) {
                    i.zzp(new InitCallback(d2));
                    d2.client.zzo(new zzbum());
                }
            } catch (RemoteException ex) {
                AdsLog.error("MobileAdsSettingManager initialization failed", ex);
            }
            zzbie.zza(mainActivity);
            init:
            {
                // With zzbkc.zza and the zzmA flag both on, initialization goes to
                // AdsExecutors.background and the labeled break skips the rest. With zzbkc.zzb and
                // the flag on, it goes to AdsExecutors.pool. In every other case initializeNow
                // runs on the calling thread while settingsLock is held.
                if ((boolean) zzbkc.zza.zze()) {
                    final zzbhv zzmA = zzbie.zzmA;
                    if (((boolean) AdsRuntime.instance.flags.zzd(zzmA))) {
                        AdsLog.debug("Initializing on bg thread");
                        AdsExecutors.background.execute(new InitTask(d2, 1));
                        break init;
                    }
                }
                if ((boolean) zzbkc.zzb.zze()) {
                    final zzbhv zzmA2 = zzbie.zzmA;
                    if (((boolean) AdsRuntime.instance.flags.zzd(zzmA2))) {
                        AdsExecutors.pool.execute(new InitTask(d2, 0));
                    } else {
                        AdsLog.debug("Initializing on calling thread");
                        d2.initializeNow();
                    }
                } else {
                    AdsLog.debug("Initializing on calling thread");
                    d2.initializeNow();
                }
            }
            // The interstitial, rewarded and app-open preloaders are created whichever of the
            // thread paths above was taken.
            d2.interstitialPreloader = new FormatPreloader(mainActivity, AdType.INTERSTITIAL);
            d2.rewardedPreloader = new FormatPreloader(mainActivity, AdType.REWARDED);
            d2.appOpenPreloader = new FormatPreloader(mainActivity, AdType.APP_OPEN_AD);
        }
    }

    /**
     * b decides whether these callbacks may initialize ads: with b false, a loaded form is always
     * shown and a failed load does nothing.
     */
    public final void requestConsent(final MainActivity activity, final boolean b) {
        final FormLoadListener loadListener = new FormLoadListener() {
            @Override
            public final void onFormLoaded(zzbe form) {
                final AdController controller = AdController.this;
                // When consentInfo.a() returns anything other than 2 and b is set, the form is
                // skipped: the "initconsent" preference is saved and initAds runs or
                // ActionRunnable2 is posted. Otherwise the form is shown with a ConsentCallback
                // for this controller and activity.
                if ((controller.consentInfo.a() != 2) && (b)) {
                    final MainActivity mainActivity = activity;
                    if (b) {
                        mainActivity.prefs.edit().putBoolean("initconsent", true).apply();
                        if ((AdController.isMainThread())) {
                            controller.initAds();
                        } else {
                            controller.handler.post(new ActionRunnable2(controller, 12));
                        }
                    }
                } else {
                    form.a(activity, new ConsentCallback(controller, activity));
                }
            }
        };
        final FormFailureListener failureListener = new FormFailureListener() {
            @Override
            public final void onFormFailed(final ConsentError error) {
                // A failed form load still leads to initAds when b is set.
                if (b) {
                    final boolean mainThread = AdController.isMainThread();
                    final AdController controller = AdController.this;
                    if (mainThread) {
                        controller.initAds();
                    } else {
                        controller.handler.post(new ActionRunnable2(controller, 13));
                    }
                }
            }
        };
        final zza consent = zza.a(activity);
        ((Queue) consent.d().zzb.get()).add(Long.valueOf(System.currentTimeMillis()));
        consent.c().b(loadListener, failureListener);
    }
}
