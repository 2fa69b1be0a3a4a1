// Stand-in for a Google Mobile Ads feature flag (not served here): a fixed value.
package com.google.android.gms.internal.ads;

public final class zzbhv {
    public final Object value;

    public zzbhv(Object value) {
        this.value = value;
    }

    public Object zze() {
        return this.value;
    }
}
