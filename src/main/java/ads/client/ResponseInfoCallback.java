package ads.client;

import android.os.IInterface;

/**
 * Binder interface that reports two response info strings.
 */
public interface ResponseInfoCallback extends IInterface {
    /**
     * Sent as transaction code 1 by ResponseInfoProxy; getVersion uses code 2.
     */
    String getName();

    String getVersion();
}
