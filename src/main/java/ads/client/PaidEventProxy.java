/*
 * Proxy for PaidEventCallback. onAdEvent hands adEventInfo and a zza() parcel to zzbdu.zzc, then
 * passes that parcel to zzda under code 1.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.zzbds;
import com.google.android.gms.internal.ads.zzbdu;

public final class PaidEventProxy extends zzbds implements PaidEventCallback {
    public PaidEventProxy(IBinder iBinder, String descriptor) {
        super(iBinder, descriptor);
    }

    @Override
    public final void onAdEvent(AdEventInfo adEventInfo) {
        Parcel data = zza();
        zzbdu.zzc(data, adEventInfo);
        zzda(1, data);
    }
}
