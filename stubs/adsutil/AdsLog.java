// Stand-in for Google Mobile Ads' internal logger (not served here).
package adsutil;

import android.util.Log;

public final class AdsLog {
    public static void debug(String message) {
        Log.d("Ads", message);
    }

    public static void error(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
