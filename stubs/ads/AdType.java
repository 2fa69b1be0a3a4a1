// Stand-in for Google Mobile Ads' AdFormat (not served here): the full-screen formats the SDK
// preloads.
package ads;

public enum AdType {
    INTERSTITIAL,
    REWARDED,
    APP_OPEN_AD
}
