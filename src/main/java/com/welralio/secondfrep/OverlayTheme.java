package com.welralio.secondfrep;

import android.graphics.ColorFilter;

/**
 * What the player's overlays share: the tint of their backgrounds (none while null).
 */
public final class OverlayTheme {
    public static ColorFilter colorFilter = null;
}
