/*
 * Calls getName on a ResponseInfoCallback once, in the constructor, and returns the result from
 * toString. A RemoteException is logged and leaves value null.
 */
package ads.client;

import android.os.RemoteException;

import adsapi.ResponseInfoHolder;

/**
 * A wrapper for a {@link ResponseInfoCallback} object.
 */
public final class ResponseInfoWrapper implements ResponseInfoHolder {
    public final ResponseInfoCallback delegate;
    public final String value;

    public ResponseInfoWrapper(ResponseInfoCallback responseInfoCallback) {
        String name;
        this.delegate = responseInfoCallback;
        try {
            // Lets the compiler accept the RemoteException catch below.
            if (false) {
                throw (RemoteException) null;
            }
            name = responseInfoCallback.getName();
        } catch (RemoteException e) {
            logging.AdLog.logException("", e);
            name = null;
        }
        this.value = name;
    }

    @Override
    public final String toString() {
        // Returns the cached name, which may be null. The delegate is not asked again, so later
        // changes on it are not seen.
        return this.value;
    }
}
