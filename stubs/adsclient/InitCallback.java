// Stand-in for Google Mobile Ads' initialisation callback (not served here): it hands the end of
// initialisation to the manager.
package adsclient;

public final class InitCallback {
    public final AdsManager manager;

    public InitCallback(AdsManager manager) {
        this.manager = manager;
    }

    public void onInitialized() {
        this.manager.complete();
    }
}
