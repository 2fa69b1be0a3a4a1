/*
 * Stub for AdEventCallback built with a caller-supplied descriptor. zzdd returns false for every
 * code except 1, and code 1, like onEvent, ends in throw null.
 */
package ads.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.zzbdt;

public final class AdEventCallbackStub extends zzbdt implements AdEventCallback {
    @Override
    public final boolean zzdd(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            throw null;
        }
        return false;
    }

    @Override
    public final void onEvent() {
        throw null;
    }

    public AdEventCallbackStub(String iAdEventCallbackConstructor) {
        super(iAdEventCallbackConstructor);
    }
}
