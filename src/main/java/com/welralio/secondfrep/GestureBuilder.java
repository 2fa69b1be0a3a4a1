package com.welralio.secondfrep;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.Point;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The gesture body of a converted chunk (EventScript kinds 109/110): after the 17-byte header come
 * the marker 1, the SDK level it was made on and the stroke groups, as ConvertTask.packChunks
 * writes them. Points are fractions 0..1 of the screen in its natural orientation.
 */
public final class GestureBuilder {
    public int kind;
    public int options;
    public ArrayList<StrokeGroup> strokes;

    /** What GestureDispatcher sends: the player puts the group and the screen size here first. */
    public static StrokeGroup next;
    public static final Point screen = new Point();
    /** Strokes left open (flag 1) by the last gesture, by stroke index, for continueStroke. */
    public static final GestureDescription.StrokeDescription[] openStrokes = new GestureDescription.StrokeDescription[10];

    /** Returns null when the bytes hold no gesture body or a group does not read whole. */
    public static GestureBuilder fromBytes(byte[] data) {
        if (data == null || data.length < 29) return null;
        final ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(17);
        final GestureBuilder gb = new GestureBuilder();
        try {
            gb.kind = bb.getInt();
            gb.options = bb.getInt();
            final int count = bb.getInt();
            if (gb.kind != 1 || count < 0) return null;
            gb.strokes = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final StrokeGroup g = StrokeGroup.read(bb);
                if (g == null) return null;
                gb.strokes.add(g);
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
        return gb;
    }

    /** The global action of a key that accessibility can press, or 0 for any other key. */
    public static int mapCode(int keyCode) {
        switch (keyCode) {
            case 4: return AccessibilityService.GLOBAL_ACTION_BACK;
            case 3: return AccessibilityService.GLOBAL_ACTION_HOME;
            case 187: return AccessibilityService.GLOBAL_ACTION_RECENTS;
        }
        return 0;
    }

    /**
     * Builds the touch group in next, scaled to screen, as a gesture. A stroke flagged 2 continues
     * the open stroke of its index; one flagged 1 stays open for the next group. Returns null when
     * next is no touch group or holds no drawable stroke.
     */
    public static GestureDescription buildGesture() {
        final StrokeGroup g = next;
        if (g == null || (g.kind & 1) == 0 || g.strokes == null) return null;
        final GestureDescription.Builder builder = new GestureDescription.Builder();
        int added = 0;
        for (int i = 0; i < g.strokes.size() && i < openStrokes.length; i++) {
            final PointStroke s = g.strokes.get(i);
            final Path path = s == null ? null : s.toPath(screen.x - 1, screen.y - 1);
            if (path == null) continue;
            final long start = Math.max(0, s.start - g.start);
            final long duration = Math.max(1, s.end - s.start);
            final boolean open = (s.flags & 1) != 0;
            final GestureDescription.StrokeDescription prev = openStrokes[i];
            final GestureDescription.StrokeDescription sd = (s.flags & 2) != 0 && prev != null
                    ? prev.continueStroke(path, start, duration, open)
                    : new GestureDescription.StrokeDescription(path, start, duration, open);
            openStrokes[i] = open ? sd : null;
            builder.addStroke(sd);
            added++;
        }
        return added > 0 ? builder.build() : null;
    }

    /**
     * Kind bit 1 is a touch group with strokes, bit 2 a key press whose code is in flags; 0x1000
     * marks a group continued by the next, 0x2000 one that continues the previous.
     */
    public static final class StrokeGroup {
        public int start;
        public int end;
        public int kind;
        public int flags;
        public ArrayList<PointStroke> strokes;

        /** Spans the strokes: start is the earliest stroke start, end the latest end. */
        public StrokeGroup(ArrayList<PointStroke> list) {
            this.strokes = list;
            this.start = -1;
            this.end = 0;
            for (PointStroke s : list) {
                if (s == null) continue;
                if (this.start < 0 || s.start < this.start) this.start = s.start;
                if (s.end > this.end) this.end = s.end;
            }
            if (this.start < 0) this.start = 0;
        }

        /** A group of count empty stroke slots; with 0 it holds no list at all, as a key group. */
        public StrokeGroup(int count) {
            this.strokes = count > 0 ? new ArrayList<PointStroke>(count) : null;
        }

        public final int getFlags() {
            return this.flags;
        }

        /** A copy with every time moved by delta. */
        public final StrokeGroup shift(int delta) {
            final StrokeGroup g = new StrokeGroup(0);
            g.start = this.start + delta;
            g.end = this.end + delta;
            g.kind = this.kind;
            g.flags = this.flags;
            if (this.strokes != null) {
                g.strokes = new ArrayList<>(this.strokes.size());
                for (PointStroke s : this.strokes) g.strokes.add(s == null ? null : s.shift(delta));
            }
            return g;
        }

        public final int getSerializedSize() {
            int size = 20;
            if (this.strokes != null) {
                for (PointStroke s : this.strokes) size += s == null ? 16 : 16 + 8 * s.pointCount;
            }
            return size;
        }

        /** Writes start, end, kind, flags, the stroke count and the strokes; false if they do not fit. */
        public final boolean write(ByteBuffer bb) {
            if (bb.remaining() < getSerializedSize()) return false;
            final int n = this.strokes == null ? 0 : this.strokes.size();
            bb.putInt(this.start).putInt(this.end).putInt(this.kind).putInt(this.flags).putInt(n);
            for (int i = 0; i < n; i++) {
                final PointStroke s = this.strokes.get(i);
                if (s == null) {
                    bb.putInt(0).putInt(0).putInt(0).putInt(0);
                    continue;
                }
                bb.putInt(s.start).putInt(s.end).putInt(s.flags).putInt(s.pointCount);
                for (int p = 0; p < s.pointCount; p++) bb.putFloat(s.xs[p]).putFloat(s.ys[p]);
            }
            return true;
        }

        static StrokeGroup read(ByteBuffer bb) {
            final int start = bb.getInt(), end = bb.getInt(), kind = bb.getInt(), flags = bb.getInt();
            final int n = bb.getInt();
            if (n < 0 || n > bb.remaining() / 16) return null;
            final StrokeGroup g = new StrokeGroup(n);
            g.start = start;
            g.end = end;
            g.kind = kind;
            g.flags = flags;
            for (int i = 0; i < n; i++) {
                final int ss = bb.getInt(), se = bb.getInt(), sf = bb.getInt(), pc = bb.getInt();
                if (pc < 0 || pc > bb.remaining() / 8) return null;
                final PointStroke s = new PointStroke(pc);
                s.start = ss;
                s.end = se;
                s.flags = sf;
                for (int p = 0; p < pc; p++) s.setPoint(bb.getFloat(), bb.getFloat(), p);
                g.strokes.add(s);
            }
            return g;
        }
    }

    /**
     * One finger's path from start to end (ms), drawn at even speed along its length as a gesture
     * stroke does. Flag 1: the finger stays down after end; flag 2: it continues the previous
     * stroke of the same index. A negative coordinate marks a point with no position.
     */
    public static final class PointStroke {
        public int start;
        public int end;
        public int flags;
        public int pointCount;
        public final float[] xs;
        public final float[] ys;

        public PointStroke(int count) {
            this.pointCount = count;
            this.xs = new float[count];
            this.ys = new float[count];
        }

        public final void setPoint(float x, float y, int index) {
            this.xs[index] = x;
            this.ys[index] = y;
        }

        public final void getPoint(int index, int maxX, int maxY, Point out) {
            out.set((int) (this.xs[index] * maxX), (int) (this.ys[index] * maxY));
        }

        final PointStroke shift(int delta) {
            final PointStroke s = new PointStroke(this.pointCount);
            System.arraycopy(this.xs, 0, s.xs, 0, this.pointCount);
            System.arraycopy(this.ys, 0, s.ys, 0, this.pointCount);
            s.start = this.start + delta;
            s.end = this.end + delta;
            s.flags = this.flags;
            return s;
        }

        /** The position at time, moving at even speed along the points; false before start. */
        public final boolean interpolatePoint(int time, int maxX, int maxY, Point out) {
            if (this.pointCount <= 0 || time < this.start) return false;
            if (this.pointCount == 1 || time >= this.end) {
                getPoint(this.pointCount - 1, maxX, maxY, out);
                return true;
            }
            double total = 0;
            for (int i = 1; i < this.pointCount; i++) total += dist(i);
            double left = total * (time - this.start) / (this.end - this.start);
            for (int i = 1; i < this.pointCount; i++) {
                final double d = dist(i);
                if (left <= d && d > 0) {
                    final double f = left / d;
                    out.set((int) ((this.xs[i - 1] + (this.xs[i] - this.xs[i - 1]) * f) * maxX),
                            (int) ((this.ys[i - 1] + (this.ys[i] - this.ys[i - 1]) * f) * maxY));
                    return true;
                }
                left -= d;
            }
            getPoint(this.pointCount - 1, maxX, maxY, out);
            return true;
        }

        /** The first position inside from..to, or false when the stroke lies outside it. */
        public final boolean fillPointAtTime(int from, int to, int maxX, int maxY, Point out) {
            if (this.start > to || this.end < from) return false;
            return interpolatePoint(Math.max(from, this.start), maxX, maxY, out);
        }

        /**
         * The point whose index answers to time to, with the points spread evenly over the
         * stroke's time; false when the stroke lies outside from..to.
         */
        public final boolean fillPointAtIndex(int from, int to, int maxX, int maxY, Point out) {
            if (this.pointCount <= 0 || this.start > to || this.end < from) return false;
            int index = this.pointCount - 1;
            if (to < this.end && this.end > this.start) {
                index = (int) ((long) (to - this.start) * (this.pointCount - 1) / (this.end - this.start));
            }
            getPoint(index, maxX, maxY, out);
            return true;
        }

        private double dist(int i) {
            final double dx = this.xs[i] - this.xs[i - 1], dy = this.ys[i] - this.ys[i - 1];
            return Math.sqrt(dx * dx + dy * dy);
        }

        /** The points with a position, scaled by maxX/maxY; null when there is none. */
        final Path toPath(int maxX, int maxY) {
            Path path = null;
            for (int i = 0; i < this.pointCount; i++) {
                if (this.xs[i] < 0 || this.ys[i] < 0) continue;
                final float x = this.xs[i] * maxX, y = this.ys[i] * maxY;
                if (path == null) {
                    path = new Path();
                    path.moveTo(x, y);
                }
                path.lineTo(x, y);
            }
            return path;
        }
    }
}
