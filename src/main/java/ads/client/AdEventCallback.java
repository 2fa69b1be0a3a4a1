package ads.client;

import android.os.IInterface;

/**
 * Binder interface used to deliver an ad event.
 */
public interface AdEventCallback extends IInterface {
    /**
     * Delivered as binder transaction code 1 with no arguments.
     */
    void onEvent();
}
