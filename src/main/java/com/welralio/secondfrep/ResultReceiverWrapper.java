/*
 * Copies a delivered result into ScreenRecorder: the code goes into projectionResultCode and into
 * the shared Counter. The Intent found under "wholeintent", or null when no bundle came, goes into
 * projectionIntent. It then notifies every thread blocked on the lock object passed in.
 */
package com.welralio.secondfrep;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

public final class ResultReceiverWrapper extends ResultReceiver {

    public final ScreenRecorder host;
    public final ScreenRecorder.Counter result;
    public final Object lock;

    public ResultReceiverWrapper(final ScreenRecorder host, final Handler handler,
            final ScreenRecorder.Counter result, final Object lock
            ) {
        super(handler);
        this.host = host;
        this.result = result;
        this.lock = lock;
    }

    @Override
    public final void onReceiveResult(final int resultCode, final Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        if (resultData == null) {
            this.host.projectionIntent = null;
        } else {
            Parcelable p = resultData.getParcelable("wholeintent");
            this.host.projectionIntent = (Intent) p;
        }

        // The result is stored ahead of the notification, so any thread that wakes can read it.
        this.result.value = resultCode;
        this.host.projectionResultCode = resultCode;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
}
