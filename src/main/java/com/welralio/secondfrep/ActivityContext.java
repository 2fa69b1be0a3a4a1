package com.welralio.secondfrep;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player, the service that runs macros (callers also name it AppContext). Here only what the
 * engine needs of it: the context that variable lines and replays read texts, preferences and
 * files through.
 */
public class ActivityContext extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
