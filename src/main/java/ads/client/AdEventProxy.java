/*
 * Proxy for AdEventCallback. onEvent passes code 1 and a zza() parcel to zzda and reads no reply.
 */
package ads.client;

import android.os.IBinder;

import com.google.android.gms.internal.ads.zzbds;

/**
 * A proxy implementation of {@link AdEventCallback}.
 */
public final class AdEventProxy extends zzbds implements AdEventCallback {
    public AdEventProxy(IBinder iBinder, String descriptor) {
        super(iBinder, descriptor);
    }

    @Override
    public final void onEvent() {
        zzda(1, zza());
    }
}
