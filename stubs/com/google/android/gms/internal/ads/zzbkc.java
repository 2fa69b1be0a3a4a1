// Stand-in for Google Mobile Ads' client flags (not served here): zza picks the background thread,
// zzb the pool for initialisation; both off.
package com.google.android.gms.internal.ads;

public final class zzbkc {
    public static final zzbhv zza = new zzbhv(Boolean.FALSE);
    public static final zzbhv zzb = new zzbhv(Boolean.FALSE);
}
