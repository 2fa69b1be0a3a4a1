/*
 * Receives a result sent through a ResultReceiver and stores the result code on the
 * ScreenRecorder. It also stores the Intent carried under the "wholeintent" key, or null when no
 * bundle came. It writes the same code into the shared Counter and then wakes every thread waiting
 * on the shared lock.
 */
package com.welralio.secondfrep;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class ResultForwardReceiver extends ResultReceiver {
    public final ScreenRecorder host;
    public final ScreenRecorder.Counter result;
    public final Object lock;

    public ResultForwardReceiver(
            final ScreenRecorder host,
            final Handler handler,
            final ScreenRecorder.Counter result,
            final Object lock) {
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
            this.host.projectionIntent = (Intent) resultData.getParcelable("wholeintent");
        }

        // Both values are stored before notifyAll, so a woken waiter finds the new code.
        this.result.value = resultCode;
        this.host.projectionResultCode = resultCode;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
}
