// Stand-in for Google Mobile Ads' preloader of a full-screen format (not served here): the app
// shows only banners, so it preloads nothing.
package adsclient;

import android.content.Context;

import ads.AdType;

public final class FormatPreloader {
    public final Context context;
    public final AdType type;

    public FormatPreloader(Context context, AdType type) {
        this.context = context;
        this.type = type;
    }
}
