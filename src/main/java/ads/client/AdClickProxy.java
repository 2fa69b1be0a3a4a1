/*
 * Proxy for AdClickCallback. onAdClicked passes code 1 and a zza() parcel to zzda, and code 1 is
 * the code AdClickListenerStub.zzdd handles.
 */
package ads.client;

import android.os.IBinder;

import com.google.android.gms.internal.ads.zzbds;

/**
 * A proxy implementation of {@link AdClickCallback}.
 */
public final class AdClickProxy extends zzbds implements AdClickCallback {
    public AdClickProxy(IBinder iBinder, String descriptor) {
        super(iBinder, descriptor);
    }

    @Override
    public final void onAdClicked() {
        zzda(1, zza());
    }
}
