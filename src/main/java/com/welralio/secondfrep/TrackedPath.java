/*
 * Path that also keeps a count of its points, its first and last points, and their bounding box.
 * moveTo and lineTo both go through addPoint, so the first point added after a reset starts the
 * path and every later one draws a line. reset clears these fields along with the path.
 */
package com.welralio.secondfrep;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public final class TrackedPath extends Path {
    public int pointCount = 0;
    public final PointF firstPoint = new PointF(0, 0);
    public final PointF lastPoint = new PointF(0, 0);
    public final RectF bounds = new RectF(0, 0, 0, 0);

    public final void addPoint(final float x, final float y) {
        final int c = pointCount;
        final PointF last = lastPoint;
        final RectF b = bounds;
        if (0 == c) {
            super.moveTo(x, y);
            firstPoint.set(x, y);
            b.set(x, y, x, y);
        } else {
            // A point equal to the last one is dropped without being counted, so repeated touches
            // add no zero-length segments.
            if (last.equals(x, y)) return;
            super.lineTo(x, y);
            b.union(x, y);
        }
        pointCount += 1;
        last.set(x, y);
    }

    /**
     * Returns the field itself rather than a copy, and null before any point has been added.
     */
    public final PointF getLastPoint() { return 0 == pointCount ? null : lastPoint; }
    public final PointF getFirstPoint() { return 0 == pointCount ? null : firstPoint; }

    @Override
    public final void reset() {
        super.reset();
        pointCount = 0;
        firstPoint.set(0, 0);
        lastPoint.set(0, 0);
        bounds.set(0, 0, 0, 0);
    }

    @Override
    public final boolean isEmpty() {
        return pointCount <= 0 || super.isEmpty();
    }

    @Override
    public final void moveTo(final float x, final float y) { addPoint(x, y); }
    @Override
    public final void lineTo(final float x, final float y) { addPoint(x, y); }
}
