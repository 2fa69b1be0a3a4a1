/*
 * Fetches two strings through IBinder. getName uses code 1 and getVersion uses code 2, each
 * calling zzcZ with a zza() parcel and reading one string from the reply.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.zzbds;

/**
 * A proxy implementation of {@link ResponseInfoCallback}.
 */
public final class ResponseInfoProxy extends zzbds implements ResponseInfoCallback {
    public ResponseInfoProxy(IBinder iBinder, String descriptor) {
        super(iBinder, descriptor);
    }

    @Override
    public final String getName() {
        Parcel reply = zzcZ(1, zza());
        String readString = reply.readString();
        // The string is read before recycle, because a Parcel must not be used after it is
        // recycled.
        reply.recycle();
        return readString;
    }

    @Override
    public final String getVersion() {
        Parcel reply = zzcZ(2, zza());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }
}
