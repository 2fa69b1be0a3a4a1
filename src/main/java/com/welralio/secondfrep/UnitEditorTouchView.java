package com.welralio.secondfrep;

import android.content.res.Resources;
import android.graphics.Rect;

/**
 * The editor of touch steps (type 12). Here only how it reads a touch's coordinates and names a
 * new one.
 */
public final class UnitEditorTouchView {

    /**
     * The start and end point of a touch whose content is in the flattened rect form
     * "x1 y1 x2 y2" rather than "(x1 y1 x2 y2)"; null when it is in neither.
     */
    public static ScriptLine.FlatRect coordsOf(ControlTable.Control control) {
        final Rect rect = control == null || control.content == null ? null : Rect.unflattenFromString(control.content);
        return rect == null ? null : new ScriptLine.FlatRect(rect);
    }

    /**
     * The name of a new touch step: the touch label, followed by the number of its points when it
     * has more than one.
     */
    public static String buildUnitName(Resources res, int labelFlags, int rectCount) {
        final String label = res.getString(R.string.step_type12);
        return rectCount > 1 ? label + " " + rectCount : label;
    }
}
