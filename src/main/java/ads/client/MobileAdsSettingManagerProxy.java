package ads.client;

import android.os.IBinder;

import com.google.android.gms.internal.ads.zzbds;

/**
 * Binder proxy for the mobile ads setting manager creator.
 */
public final class MobileAdsSettingManagerProxy extends zzbds {
    /**
     * The descriptor passed up names the remote interface this binder is expected to implement.
     */
    public MobileAdsSettingManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
    }
}
