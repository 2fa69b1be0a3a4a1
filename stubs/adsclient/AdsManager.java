// Stand-in for Google Mobile Ads' MobileAds singleton (not served here): it keeps the request
// settings and runs the SDK's initialisation, which here has nothing to start: it is marked done and
// the waiting listeners are told.
package adsclient;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;

import ads.RequestSettings;
import adsinit.InitListener;

public final class AdsManager {
    private static AdsManager instance;

    public final Object settingsLock = new Object();
    public final Object initLock = new Object();
    public final ArrayList<InitListener> pendingListeners = new ArrayList<InitListener>();
    public RequestSettings settings = new RequestSettings(-1, null, new ArrayList<String>());
    public boolean initializing;
    public boolean initialized;
    public AdsClient client;
    public FormatPreloader interstitialPreloader;
    public FormatPreloader rewardedPreloader;
    public FormatPreloader appOpenPreloader;

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void connect(Context context) throws RemoteException {
        if (this.client == null) {
            this.client = new AdsClient(context);
        }
    }

    // The stand-in has no mediation adapters whose status could change.
    public void refreshStatus() {
    }

    public void initializeNow() {
        this.client.initialize();
    }

    public void complete() {
        final ArrayList<InitListener> listeners;
        synchronized (this.initLock) {
            this.initializing = false;
            this.initialized = true;
            listeners = new ArrayList<InitListener>(this.pendingListeners);
            this.pendingListeners.clear();
        }
        for (final InitListener listener : listeners) {
            listener.onInitialized();
        }
    }
}
