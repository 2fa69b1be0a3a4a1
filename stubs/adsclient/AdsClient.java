// Stand-in for Google Mobile Ads' settings manager binder (not served here): it keeps the
// initialisation callback and the adapter creator; initialising calls the callback back.
package adsclient;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzbum;

public final class AdsClient {
    public final Context context;
    public InitCallback callback;
    public zzbum adapterCreator;

    public AdsClient(Context context) {
        this.context = context;
    }

    public void zzp(InitCallback callback) throws RemoteException {
        this.callback = callback;
    }

    public void zzo(zzbum adapterCreator) throws RemoteException {
        this.adapterCreator = adapterCreator;
    }

    public void initialize() {
        if (this.callback != null) {
            this.callback.onInitialized();
        }
    }
}
