package com.welralio.secondfrep;

/**
 * Has the player's panel list reloaded (ActionRunnable2 kind 5) after its macros changed.
 */
public final class MainScreenTaskG implements Runnable {
    public final ActivityContext activity;

    public MainScreenTaskG(ActivityContext activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.handler.post(new ActionRunnable2(this, 5));
    }
}
