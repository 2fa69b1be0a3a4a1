// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (not served here).
package adsinit;

public interface InitListener {
    void onInitialized();
}
