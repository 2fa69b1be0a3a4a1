// Stand-in for Google Mobile Ads' AdListener (not served here).
package ads;

public abstract class BannerListener {
    public void onAdFailedToLoad(LoadError error) {
    }

    public void onAdLoaded() {
    }
}
