package com.welralio.secondfrep;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops the player service from the app's screens.
 */
public final class FingerServiceHelper {
    /** Stops the player: a playing macro stops, and its panel and notification go away. */
    public static void stopFingerService(Context context) {
        context.stopService(new Intent(context, ActivityContext.class));
    }
}
