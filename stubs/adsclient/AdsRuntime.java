// Stand-in for Google Mobile Ads' runtime flag store (not served here): each flag keeps its
// default value.
package adsclient;

import com.google.android.gms.internal.ads.zzbhv;

public final class AdsRuntime {
    public static final AdsRuntime instance = new AdsRuntime();

    public final Flags flags = new Flags();

    public static final class Flags {
        public Object zzd(zzbhv flag) {
            return flag.zze();
        }
    }
}
