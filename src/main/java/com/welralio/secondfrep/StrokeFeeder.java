package com.welralio.secondfrep;

import android.graphics.Rect;

/**
 * How one input device's raw touch values map onto the screen: the ranges of its x and y axes,
 * the touch rotation (config flags bits 2-3, as the "touchrot" calibration) and the calibration
 * margins in raw units (config red/green/blue/alpha as left/top/right/bottom, "touchextra").
 */
public final class StrokeFeeder {
    public final int width;
    public final int height;
    public final int rotation;
    public final Rect insets;
    /** The device reports pressure. */
    public final boolean enabled;
    /** The device reports hover distance, so a touch without pressure is hovering. */
    public final boolean flipped;
    /** No multi-touch slots: a released touch key ends the touch. */
    public final boolean smooth;

    public StrokeFeeder(FrepStore.DeviceRecord node, EventScript.ConfigBlock config) {
        this.width = node.lengthFirst > 0 || config == null ? node.lengthFirst : config.width;
        this.height = node.lengthSecond > 0 || config == null ? node.lengthSecond : config.height;
        this.rotation = config == null ? 0 : (config.flags >> 2) & 3;
        this.insets = config == null || (config.red | config.green | config.blue | config.alpha) == 0 ? null
                : new Rect(config.red, config.green, config.blue, config.alpha);
        this.enabled = node.testAbsBit(24) || node.testAbsBit(58);
        this.flipped = node.testAbsBit(25) || node.testAbsBit(59);
        this.smooth = !node.testAbsBit(47);
    }
}
