/*
 * Interface extending IInterface with one method, onAdClicked, implemented by AdClickListenerStub
 * and AdClickProxy.
 */
package ads.client;

import android.os.IInterface;

public interface AdClickCallback extends IInterface {
    void onAdClicked();
}
