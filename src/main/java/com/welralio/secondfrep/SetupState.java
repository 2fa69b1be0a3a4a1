package com.welralio.secondfrep;

/**
 * Whether the app can play macros: its accessibility service or the root helper's server is on.
 */
public final class SetupState {
    public static boolean isComplete(MainActivity activity) {
        return activity != null && (activity.isTouchServiceOn() || activity.remoteEnabled);
    }
}
