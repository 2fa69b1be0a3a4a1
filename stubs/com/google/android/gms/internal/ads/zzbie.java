// Stand-in for Google Mobile Ads' flag set (not served here). zzmA: initialise off the calling
// thread; off here, so initialisation runs where it is called.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class zzbie {
    public static final zzbhv zzmA = new zzbhv(Boolean.FALSE);

    // Loads the flags' values; the stand-in's flags are fixed, so there is nothing to load.
    public static void zza(Context context) {
    }
}
