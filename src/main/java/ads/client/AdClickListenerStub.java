/*
 * Adapts an AdClickListener to AdClickCallback. zzdd turns code 1 into onAdClicked, which forwards
 * to the listener, and then writes a no-exception reply. Any other code returns false without
 * reading data or touching reply.
 */
package ads.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.zzbdt;

public final class AdClickListenerStub extends zzbdt implements AdClickCallback {
    /**
     * Must be non-null, because onAdClicked calls it without a check.
     */
    public final AdClickListener listener;

    public AdClickListenerStub(AdClickListener listener) {
        super("com.google.android.gms.ads.internal.client.IAdClickListener");
        this.listener = listener;
    }

    @Override
    public final void onAdClicked() {
        this.listener.onAdClicked();
    }

    @Override
    public final boolean zzdd(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onAdClicked();
        // Written only after the listener returns, so an exception from the listener leaves the
        // reply unwritten and propagates out of zzdd.
        reply.writeNoException();
        return true;
    }
}
