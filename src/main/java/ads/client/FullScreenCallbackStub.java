/*
 * Forwards full-screen content events to a FullScreenContentCallback set at construction. Opened
 * and closed events reach the listener after a cast to com.google.ads.mediation.d_2. Content
 * events call resolve on the AdEventInfo, and secondary and tertiary events do nothing. With a
 * null listener, every handler is a no-op.
 */
package ads.client;

import adsapi.FullScreenContentCallback;

public final class FullScreenCallbackStub extends FullScreenCallbackStubBase {
    public final FullScreenContentCallback listener;

    public FullScreenCallbackStub(FullScreenContentCallback listener) {
        super("com.google.android.gms.ads.internal.client.IFullScreenContentCallback");
        this.listener = listener;
    }

    @Override
    public final void onContentEvent(AdEventInfo adEventInfo) {
        if (this.listener != null) {
            // resolve runs only when a listener is set, and the listener itself is not called
            // here.
            adEventInfo.resolve();
        }
    }

    @Override
    public final void onSecondaryEvent() {
    }

    @Override
    public final void onTertiaryEvent() {
    }

    @Override
    public final void onContentOpened() {
        FullScreenContentCallback callback = this.listener;
        if (callback != null) {
            // The listener must be a d_2 here, because any other FullScreenContentCallback makes
            // this cast throw ClassCastException.
            com.google.ads.mediation.d_2 mediationCallback = (com.google.ads.mediation.d_2) callback;
            mediationCallback.b.onAdOpened(mediationCallback.a);
        }
    }

    @Override
    public final void onContentClosed() {
        FullScreenContentCallback callback = this.listener;
        if (callback != null) {
            com.google.ads.mediation.d_2 mediationCallback = (com.google.ads.mediation.d_2) callback;
            mediationCallback.b.onAdClosed(mediationCallback.a);
        }
    }
}
