/*
 * Loads the banner for AdController and is used as its loadTask. The first run creates the
 * BannerView with its size, unit id and listener, and every run, including the delayed retries the
 * listener schedules, sends a new load request. The listener records the outcome in adLoaded and
 * fallbackView and then runs readyTask on the main thread, so readyTask sees the updated state.
 */
package com.welralio.secondfrep;

import android.view.LayoutInflater;
import android.view.View;

import ads.BannerListener;
import ads.BannerSize;
import ads.BannerView;
import ads.LoadError;
import ads.LoadRequest;

public final class AdLoader implements Runnable {
    public final AdController controller;

    public AdLoader(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // The listener posts readyTask and retries through the handler, so nothing is created or
        // loaded until a handler is set.
        if (controller.handler == null)
            return;

        // 初回生成時のみ
        if (controller.adView == null) {
            // The listener is attached only when the view is first created, so repeated runs never
            // register duplicate callbacks.
            controller.adView = new BannerView(controller.activity);
            controller.adView.setAdSize(BannerSize.STANDARD);
            controller.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            controller.adView.setAdListener(new BannerListener() {
                @Override
                public final void onAdFailedToLoad(final LoadError error) {
                    String.format("domain: %s, code: %d, message: %s", error.domain, error.code, error.message);
                    final AdController owner = controller;
                    owner.adLoaded = false;
                    // 読み込みに失敗した場合は代替ビューを表示する
                    if ((owner.fallbackView == null)) {
                        // The fallback view is inflated only when none is kept, and it stays until
                        // a successful load clears it. With no activity it stays null, and the
                        // next failure tries again.
                        View view = null;
                        final MainActivity mainActivity = owner.activity;
                        if ((mainActivity != null)) {
                            view = (LayoutInflater.from(mainActivity)).inflate(R.layout.ad_alt_view, null);
                            final AdClickListener clickListener = owner.clickListener;
                            if ((clickListener != null)) {
                                view.setOnClickListener(clickListener);
                            }
                        }
                        owner.fallbackView = view;
                    }
                    // readyTask runs before failCount is incremented and the retry is scheduled,
                    // so it sees adLoaded false and this failure's fallback view.
                    final boolean mainThread = AdController.isMainThread();
                    final AdController owner2 = owner;
                    if (mainThread) {
                        owner2.readyTask.run();
                    } else {
                        owner2.handler.post(owner2.readyTask);
                    }
                    // Retries every 5 seconds, at most twice: with failCount starting at 0 the
                    // third failure stops. Only a tap on the fallback view (AdClickListener) resets
                    // the count.
                    final int n = ++owner2.failCount;
                    if (n < 3) {
                        owner2.handler.postDelayed(owner2.loadTask, 5000L);
                    }
                }

                @Override
                public final void onAdLoaded() {
                    super.onAdLoaded();
                    final AdController owner = controller;
                    // failCount is not reset on success: after two failures, a success and then
                    // one more failure, n reaches 3 and no retry is posted.
                    owner.fallbackView = null;
                    owner.adLoaded = true;
                    final boolean mainThread = AdController.isMainThread();
                    final AdController owner2 = owner;
                    if (mainThread) {
                        owner2.readyTask.run();
                    } else {
                        owner2.handler.post(owner2.readyTask);
                    }
                }
            });
        }
        controller.adView.load(new LoadRequest(new LoadRequest.Builder()));
    }
}
