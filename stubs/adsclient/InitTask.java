// Stand-in for Google Mobile Ads' initialisation task (not served here): kind 1 runs on the
// background thread, 0 on the pool; both initialise.
package adsclient;

public final class InitTask implements Runnable {
    public final AdsManager manager;
    public final int kind;

    public InitTask(AdsManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.manager.initializeNow();
    }
}
