package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.os.Handler;

/**
 * Checks for root ("initbinary" thread) when the stored root state is unknown (-1), stores the
 * answer, and then posts onFinished.
 */
public final class InitBinaryTask implements Runnable {
    public final DeviceManager manager;
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final Handler handler;
    public final Runnable onFinished;

    public InitBinaryTask(DeviceManager manager, MainActivity activity, SharedPreferences prefs, Handler handler, Runnable onFinished) {
        this.manager = manager;
        this.activity = activity;
        this.prefs = prefs;
        this.handler = handler;
        this.onFinished = onFinished;
    }

    @Override
    public final void run() {
        final DeviceManager manager = this.manager;
        manager.busy = true;
        final int stored = this.prefs != null ? this.prefs.getInt("isrooted", -1) : -1;
        if (stored == -1) {
            DeviceManager.checkRoot(this.prefs);
        } else {
            Settings2.RootSettings.isRooted = stored;
        }
        manager.busy = false;
        if (this.handler != null && this.onFinished != null) {
            this.handler.post(this.onFinished);
        }
    }
}
