package com.welralio.secondfrep;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that replays macros. Here only what the storage layer needs of it:
 * the context whose window manager DisplayUtil may use; the playback comes with the player.
 */
public class FingerAccService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
