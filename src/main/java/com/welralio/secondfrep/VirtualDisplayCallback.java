/*
 * Empty virtual-display callback that ScreenRecorder passes on Android 14 and later.
 */
package com.welralio.secondfrep;

import android.hardware.display.VirtualDisplay;

public final class VirtualDisplayCallback extends VirtualDisplay.Callback {
}
