package com.welralio.secondfrep;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * INTERIM STAND-IN, kept only while the real accessibility service
 * (com/welralio/secondfrep/FingerAccService.java) is out of the build: it needs OverlayRect, whose
 * updater is ActionRunnable2, which waits for other areas' classes. DisplayUtil compiles against
 * this. Delete this file, and the pom's excludes of the real one and of interim/**, once the real
 * one compiles.
 */
public class FingerAccService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
