package com.welralio.secondfrep;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * INTERIM STAND-IN, kept only while the player (com/welralio/secondfrep/ActivityContext.java) is
 * out of the build: the real class needs ActionRunnable2 and MessageRunnable, which wait for other
 * areas' classes. The in-build files (CommandEvaluator, ReplayBuilder, FrepStorage, ...) compile
 * against this. Delete this file, and the pom's excludes of the real one and of interim/**, once
 * the real one compiles.
 */
public class ActivityContext extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
