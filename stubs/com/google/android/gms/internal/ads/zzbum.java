// Stand-in for Google Mobile Ads' mediation adapter creator (not served here): the stand-in has no
// adapters to create.
package com.google.android.gms.internal.ads;

public final class zzbum {
}
