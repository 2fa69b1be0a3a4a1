/*
 * Turns recorded multi-touch samples into accessibility gesture groups and packs those groups into
 * EventScript byte payloads. PayloadSource builds one SlotState per qualifying device record,
 * keyed by record key. SlotTracker maps each device and absolute slot index to one of ten track
 * histories through trackPoint, then buildGestures or buildGestureGroups turns the histories into
 * StrokeGroups, splitting them at chosen times on API 26 and later. rebaseGroups and slice move
 * group times to a new origin, and packChunks serializes groups into size-bounded chunks.
 * Histories keep growing until reset or restart runs, so one of those must run between gestures.
 */
package com.welralio.secondfrep;

import android.accessibilityservice.GestureDescription;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Holds one PayloadSource, a SlotTracker sized from that source's maxKey, and a list for
 * EventScript results; flags and errorCode carry the outcome codes documented on them.
 */
public final class ConvertTask {

    /**
     * Indexes the device records that pass hasFlags(20): slots[key - 1] gets a fresh SlotState for
     * each such record, and every other position stays null. Keys must lie in 1..maxKey, because
     * key 0 would write to index -1.
     */
    public static final class PayloadSource {
        public final SparseArray<FrepStore.DeviceRecord> nodes;
        /**
         * Largest record key, or 0 when nodes is null or empty; it sizes both slots and the
         * tracker's slotMap.
         */
        public int maxKey = 0;
        /**
         * Device id of the last qualifying record in key order, or 0 if none qualifies.
         */
        public int devId = 0;
        public ConvertTask.SlotState[] slots = null;

        public PayloadSource(SparseArray<FrepStore.DeviceRecord> nodes, EventScript.ConfigBlock config) {
            this.devId = 0;
            this.nodes = nodes;
            this.maxKey = 0;
            if (nodes != null && nodes.size() > 0) {
                // SparseArray keeps its keys in ascending order, so the last key is the largest.
                maxKey = this.nodes.keyAt(this.nodes.size() - 1);
                // slots is still null while the constructor runs, so this always allocates exactly
                // maxKey entries.
                if (slots == null || slots.length < maxKey) slots = new ConvertTask.SlotState[maxKey];
                // clear
                for (int i=0,n=slots.length;i<n;i++) slots[i] = null;
                // build
                for (int i = 0, n = this.nodes.size(); i < n; i++) {
                    int index = this.nodes.keyAt(i);
                    FrepStore.DeviceRecord node = this.nodes.valueAt(i);
                    if (node == null) continue;
                    // Null records and records failing hasFlags(20) get no SlotState, so their
                    // slot stays null.
                    if (!node.hasFlags(20)) continue;
                    devId = node.devId;
                    ConvertTask.SlotState st = new ConvertTask.SlotState();
                    st.masks = null;
                    byte[] kd = node.keyData;
                    // The flag handed to StateWriter is false for missing or empty keyData;
                    // otherwise it comes from testBit(559, keyData).
                    boolean bitSet = kd != null && kd.length > 0 ? FrepStore.DeviceRecord.testBit(559, kd) : false;
                    node.testAbsBit(55);
                    st.feeder = new StrokeFeeder(node, config);
                    // Each new slot starts inactive, with mode 32, a slot count of 0 and no masks;
                    // finish() later switches it to active.
                    st.mode = 32;
                    st.active = false;
                    st.slotCount = 0;
                    st.devId = node.devId;
                    st.writer = new StateWriter(bitSet);
                    st.previous = new FrepState();
                    st.current = new FrepState();
                    st.counter = new Counter();
                    // The three bit sets and the indexes array each start with room for 32
                    // entries; SlotTracker likewise reserves 32 slotMap entries per device.
                    st.pressedBits = new BitSet(32);
                    st.activeBits = new BitSet(32);
                    st.indexes = new int[32];
                    st.seenBits = new BitSet(32);
                    new BitSet(32);
                    // Stored at key minus one, so key 1 lands in slots[0].
                    slots[index - 1] = st;
                }
            }
        }
    }

    public final ConvertTask.PayloadSource source;
    public int cursor;
    public int total;
    /** Keys met: 1 back, 2 home, 4 recents; 0x10000000 a key accessibility cannot press. */
    public int flags;
    /** 0, or why the last conversion failed: 2 too many touches, 3 a gesture too long, 256 an unknown device. */
    public int errorCode;
    public final ArrayList<EventScript> payloads;
    /**
     * Built with src.maxKey, so its slotMap has 32 entries for each device key.
     */
    public final ConvertTask.SlotTracker tracker;

    public ConvertTask(ConvertTask.PayloadSource src) {
        this.source = src;
        this.payloads = new ArrayList<>();
        this.tracker = new ConvertTask.SlotTracker(src.maxKey);
        this.cursor = 0;
        this.total = 0;
    }

    /**
     * Divides pixel coordinates by the size and clamps each axis to 0..1. Example: point (1620,
     * -10) on size (1080, 2400) gives 1.5 and about -0.004, which clamp to (1, 0). A zero size
     * component yields infinity, which clamps to 1, or NaN for 0/0, which passes both comparisons
     * unchanged.
     */
    public static void normalizePoint(PointF out, Point pt, Point size) {
        out.set(((float) pt.x) / ((float) size.x), ((float) pt.y) / ((float) size.y));
        if (out.x < 0f) out.x = 0f; else if (out.x > 1f) out.x = 1f;
        if (out.y < 0f) out.y = 0f; else if (out.y > 1f) out.y = 1f;
    }

    /**
     * Returns the non-null groups from start through end inclusive, each shifted by the same
     * amount so that the first non-null group begins at baseTime. Example: first group starting at
     * 1200 with baseTime 0 gives delta 1200, and every group moves 1200 earlier.
     */
    public static ArrayList<GestureBuilder.StrokeGroup> slice(int start, int end, int baseTime, ArrayList<GestureBuilder.StrokeGroup> groups) {
        if (groups == null || groups.size() <= 0) return null;
        // end is inclusive and must be a valid index; an empty list, a reversed span or an
        // out-of-range span returns null rather than a partial list.
        if (start < 0 || end < start || end >= groups.size()) return null;
        ArrayList<GestureBuilder.StrokeGroup> out = new ArrayList<>(end - start + 1);
        int origin = -1;
        int delta = 0;
        for (int i = start; i <= end; i++) {
            GestureBuilder.StrokeGroup g = groups.get(i);
            if (g == null) continue;
            // Only the first non-null group sets the offset, so the spacing between groups is
            // kept.
            if (origin < 0) {
                origin = g.start;
                delta = origin - baseTime;
            }
            out.add(g.shift(-delta));
        }
        return out;
    }

    /**
     * Serializes the groups into chunks of at most 196628 bytes each, every chunk
     * prefixed by a 17-byte header (type, size, delay, duration).
     */
    public static boolean packChunks(ArrayList<EventScript> out, ArrayList<GestureBuilder.StrokeGroup> groups, int delta) {
        // Each pass picks the longest run of groups from begin whose serialized sizes, plus 12
        // preamble bytes, stay within 196628, writes them after a blank header, then fills the
        // header and appends an EventScript. The loop repeats until every group is packed. Any
        // null group, a single group too large for one chunk, or a failed write returns false.
        final int sdk = Build.VERSION.SDK_INT;
        if (groups == null || groups.size() <= 0) return false;
        int begin = 0;
        int end = 0;
        boolean first = true;
        while (begin < groups.size()) {
            int remaining = groups.size();
            int needed = 12;
            int count = 0;
            // running and needed both start at 12, the bytes of the three ints (1, sdk, group
            // count) written after the header.
            int running = 12;
            int lastEnd;
            int i = begin;
            while (true) {
                lastEnd = -1;
                if (i >= remaining) {
                    break;
                }
                GestureBuilder.StrokeGroup g = groups.get(i);
                if (g == null) {
                    count = -1;
                    break;
                }
                running += g.getSerializedSize();
                // Stops before the group that would push the body past 196628 bytes; that group
                // opens the next chunk.
                if (running > 196628) {
                    break;
                }
                count++;
                i++;
            }
            // A first group that alone exceeds the limit leaves count at 0, and a null group sets
            // it to -1; both abort the call.
            if (count == 0) return false;
            if (count < 0) return false;
            int take;
            if (count <= 0) take = groups.size() - begin; else take = count;
            int endIdx = take + begin - 1;
            // Recomputes the body size over the groups chosen above; it equals running minus the
            // rejected group.
            for (i = begin; i <= endIdx; i++) {
                GestureBuilder.StrokeGroup g = groups.get(i);
                if (g == null) {
                    needed = -1;
                    break;
                }
                needed += g.getSerializedSize();
            }
            if (needed > 196628) return false;
            // Example: groups of 100000, 90000 and 20000 bytes. 12+100000+90000 = 190012 fits,
            // while adding 20000 would reach 210012, so the first chunk takes two groups in 190029
            // bytes and the third group forms a second chunk of 20012+17 bytes.
            byte[] data = new byte[needed + 17];
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) bb).position(17);
            write:
            {
                if (begin >= 0 && begin < groups.size()) {
                    int chunk = count <= 0 ? groups.size() - begin : count;
                    int groupEnd = begin + chunk - 1;
                    // Body preamble: the constant 1, the running device's SDK level, then how many
                    // groups follow.
                    bb.putInt(1).putInt(sdk);
                    bb.putInt(chunk);
                    int maxEnd = -1;
                    for (i = begin; i <= groupEnd; i++) {
                        GestureBuilder.StrokeGroup g = groups.get(i);
                        // A group that fails to write leaves lastEnd at -1, and that aborts the
                        // whole call below.
                        if (g == null || !g.write(bb)) {
                            break write;
                        }
                        int gEnd = g.end;
                        // lastEnd tracks the latest end among this chunk's groups, which need not
                        // be the end of its last group.
                        if (maxEnd < gEnd) maxEnd = gEnd;
                    }
                    lastEnd = maxEnd;
                }
            }
            // On abort, chunks already appended to out stay there and groups is not cleared.
            if (lastEnd < 0) return false;
            begin += count;
            // Type byte 110 marks the final chunk; 109 marks any chunk that still has groups after
            // it.
            int slot = begin >= groups.size() ? 110 : 109;
            ((Buffer) bb).position(0);
            // Header, 17 bytes: type, 0, body size, delay (delta only on the first chunk), and
            // duration counted from the previous chunk's lastEnd, or from 0 for the first.
            // Example: chunks ending at 900 and 1500 get durations 900 and 600.
            bb.put((byte) slot).putInt(0).putInt(needed).putInt(first ? delta : 0).putInt(lastEnd - end);
            out.add(new EventScript(data));
            first = false;
            end = lastEnd;
        }
        // Success consumes the input: groups is emptied once every chunk is in out.
        groups.clear();
        return true;
    }

    /**
     * Returns the non-null groups shifted so that the first non-null one starts at time 0; a first
     * start of 1500 moves every group 1500 earlier. Null or empty input gives null, and a list
     * holding only nulls gives an empty list.
     */
    public static ArrayList<GestureBuilder.StrokeGroup> rebaseGroups(ArrayList<GestureBuilder.StrokeGroup> groups) {
        int first;
        if (groups == null || groups.size() <= 0) return null;
        int n = groups.size();
        ArrayList<GestureBuilder.StrokeGroup> out = new ArrayList<>(n);
        first = -1;
        for (int i = 0; i < n; i++) {
            GestureBuilder.StrokeGroup g = groups.get(i);
            if (g == null) continue;
            if (first < 0) {
                first = g.start;
            }
            out.add(g.shift(-first));
        }
        return out;
    }

    /**
     * Per-device conversion state created by PayloadSource: previous and current FrepState, a
     * StateWriter and StrokeFeeder built for the device record, a counter, and 32-entry bit sets
     * and indexes.
     */
    public static final class SlotState {
        public FrepState current;
        public int devId;
        public boolean active;
        public Counter counter;
        public int slotCount;
        public int mode;
        public StateWriter writer;
        public FrepState previous;
        public BitSet pressedBits;
        public BitSet activeBits;
        public int[] indexes;
        public BitSet seenBits;
        public StrokeFeeder feeder;
        public ConvertTask.SlotState.SlotMasks masks;
        public int errorCode;

        public final class SlotMasks {
            public ConvertTask.SlotState.SlotMasks.SlotEntry[] entries;
            public BitSet setBits;
            public BitSet clearBits;
            public BitSet marks;

            /**
             * Exchanges the slot, index and stamp values of two entries instead of swapping array
             * references, so each SlotEntry object stays at its position; both indexes must point
             * at non-null entries.
             */
            public final void swap(int aIndex, int bIndex) {
                ConvertTask.SlotState.SlotMasks.SlotEntry a = entries[bIndex];
                int slot = a.slot;
                int idx = a.index;
                long stamp = a.stamp;
                ConvertTask.SlotState.SlotMasks.SlotEntry b = entries[aIndex];
                a.slot = b.slot;
                a.index = b.index;
                a.stamp = b.stamp;
                b.slot = slot;
                b.index = idx;
                b.stamp = stamp;
            }

            public final class SlotEntry {
                public int slot;
                public int index;
                public long stamp;

            }
        }

        /**
         * Marks the slot active and passes the same state to its StateWriter, keeping the two in
         * step.
         */
        public final void finish() {
            active = true;
            writer.setActive(true);
        }
    }

    /**
     * Collects touch samples into at most ten track histories and turns them into StrokeGroups.
     * trackPoint feeds it, buildGestures or buildGestureGroups read it, and reset clears it for
     * the next gesture.
     */
    public static final class SlotTracker {

        /**
         * One contact's samples. points may hold more objects than pointCount; only the first
         * pointCount are current, and the rest are kept for reuse after a reset. lastTime is the
         * time of the latest trackPoint call for this track, even when that call added no sample.
         */
        public static final class SlotHistory {
            public final ArrayList<SamplePoint> points;
            public int pointCount;
            public int lastTime;

            SlotHistory() {
                this.points = new ArrayList<>();
                this.pointCount = 0;
                this.lastTime = 0;
            }

            /**
             * Builds one stroke from every current sample: start is the first sample's time, end
             * is lastTime, and the points keep their order. It returns null when there are no
             * samples.
             */
            public final GestureBuilder.PointStroke buildStroke() {
                ArrayList<SamplePoint> pts = this.points;
                int count;
                if (pts == null || pointCount <= 0) return null;
                count = pts.size();
                // A list shorter than pointCount means the counters are out of step, so no stroke
                // is built.
                if (count < pointCount) return null;
                GestureBuilder.PointStroke stroke = new GestureBuilder.PointStroke(pointCount);
                stroke.end = this.lastTime;
                SamplePoint first = pts.get(0);
                stroke.start = first.time;
                stroke.setPoint(first.x, first.y, 0);
                for (int i = 1, n = pointCount; i < n; i++) {
                    SamplePoint sp = pts.get(i);
                    if (sp == null) continue;
                    stroke.setPoint(sp.x, sp.y, i);
                }
                return stroke;
            }

            /**
             * Builds the part of this track between start0 and end0 as a stroke, for splitting a
             * long touch into consecutive groups. seedX/seedY, when both are at least 0, are the
             * last point of the previous part and are used as the first point. The stroke may end
             * with a point interpolated at the end time, and its flags record a continuation.
             */
            public final GestureBuilder.PointStroke buildRangeStroke(boolean cont, int start0, int end0, float seedX, float seedY) {
                int start1 = start0, end1 = end0;
                ArrayList<SamplePoint> pts = this.points;
                if (pts == null || pointCount <= 0) return null;
                int count = pts.size();
                if (count < pointCount) return null;
                // A range that begins after the track's last time has nothing to draw.
                if (lastTime < start1) return null;
                // A negative start means from the first sample, and a negative or too-late end
                // means up to lastTime; a range that collapses to one instant returns null.
                if (start1 < 0) start1 = pts.get(0).time;
                if (end1 < 0 || lastTime < end1) end1 = lastTime;
                if (start1 == end1) return null;
                int startIndex = 0;
                int found = -1;
                boolean seeded;
                // Scans for the start: samples at exactly the start time set found, and earlier
                // ones are passed over. If every sample is at or before the start, startIndex
                // becomes the last exact match, or -1 when none matched.
                while (true) {
                    if (startIndex >= pointCount) {
                        startIndex = found;
                        seeded = false;
                        break;
                    }
                    int t = pts.get(startIndex).time;
                    if (t == start1) {
                        found = startIndex;
                    } else if (t > start1) {
                        // A later sample with a valid seed starts the stroke at the seed, followed
                        // by this sample; the exact match, if any, is replaced by the seed.
                        if (seedX >= 0f && seedY >= 0f) {
                            seeded = true;
                            break;
                        }
                        // Without a seed, a sample past the start time makes the stroke begin from
                        // the track's first sample.
                        startIndex = 0;
                        seeded = false;
                        break;
                    }
                    startIndex++;
                }
                // No sample at or after the start: only a seed can fill the range, giving a
                // one-point stroke that spans start1 to end1.
                if (startIndex < 0) {
                    if (seedX >= 0f && seedY >= 0f) {
                        GestureBuilder.PointStroke stroke = new GestureBuilder.PointStroke(1);
                        stroke.start = start1;
                        stroke.end = end1;
                        stroke.setPoint(seedX, seedY, 0);
                        if (end1 < lastTime) stroke.flags |= 1;
                        if (cont) stroke.flags |= 2;
                        return stroke;
                    }
                    return null;
                }
                int endIndex = -1;
                float endX, endY;
                SamplePoint prev = null;
                int i = startIndex;
                // Scans forward from startIndex over samples up to end1; an exact time match
                // becomes endIndex, and the first later sample decides how the stroke closes.
                while (true) {
                    if (i < pointCount) {
                        SamplePoint sp = pts.get(i);
                        int t = sp.time;
                        if (t == end1) {
                            endIndex = i;
                            i++;
                            prev = sp;
                            continue;
                        }
                        if (t <= end1) {
                            i++;
                            prev = sp;
                            continue;
                        }
                        if (endIndex < 0) {
                            if (prev != null) {
                                // interpolate the position at the end time
                                endIndex = i - 1;
                                float px = prev.x, x2 = sp.x;
                                int pt = prev.time, ct = t;
                                // Example: prev at t=100, x=0.2, and the next sample at t=200,
                                // x=0.6, with end1 = 150 give x = 0.2 + 0.4 × 50 / 100 = 0.4. The
                                // same is done for y, and the equal-time check avoids dividing by
                                // zero.
                                endX = (ct == pt) ? x2 : px + (x2 - px) * ((float) (end1 - pt)) / ((float) (ct - pt));
                                float py = prev.y, y2 = sp.y;
                                endY = (ct == pt) ? y2 : py + (y2 - py) * ((float) (end1 - pt)) / ((float) (ct - pt));
                                break;
                            }
                            // The very first scanned sample is already past end1, which needs a
                            // seed. endIndex becomes startIndex - 1, so above index 0 the stroke
                            // keeps the seed but no samples.
                            if (!(seedX >= 0f) || !(seedY >= 0f)) return null;
                            endIndex = startIndex - 1;
                        }
                    }
                    // Reached after an exact end match or after running out of samples; no
                    // interpolated end point is added.
                    endX = -1f;
                    endY = -1f;
                    break;
                }
                // Every scanned sample was before end1 with no exact match, so the stroke runs to
                // the last sample.
                if (endIndex < 0) endIndex = pointCount - 1;
                int extra = ((seeded) ? 1 : 0) + ((endX >= 0f && endY >= 0f) ? 1 : 0);
                // Example: seeded, samples 3..5, and an interpolated end give 3 + 2 = 5 points.
                int total = (endIndex - startIndex + 1) + extra;
                GestureBuilder.PointStroke stroke = new GestureBuilder.PointStroke(total);
                stroke.start = start1;
                stroke.end = end1;
                // Flag 1 marks a stroke that stops before the track's last time; flag 2 follows
                // cont, which callers set when the previous part stopped early.
                if (end1 < lastTime) stroke.flags |= 1;
                if (cont) stroke.flags |= 2;
                int idx = 0;
                if (seeded && seedX >= 0f && seedY >= 0f) {
                    stroke.setPoint(seedX, seedY, idx++);
                }
                for (i = startIndex; i <= endIndex; i++) {
                    SamplePoint sp = pts.get(i);
                    if (sp == null) {
                        // A null sample shrinks pointCount and leaves idx in place, so the later
                        // points close the gap.
                        stroke.pointCount -= 1;
                        continue;
                    }
                    stroke.setPoint(sp.x, sp.y, idx++);
                }
                if (endX >= 0f && endY >= 0f) {
                    stroke.setPoint(endX, endY, idx);
                }
                return stroke;
            }
        }

        /**
         * One sample: time plus the x and y passed to trackPoint.
         */
        public final class SamplePoint {
            public int time; public float x; public float y;
        }

        /**
         * One byte per device key and absolute index, 32 per device: 127 means unassigned, and
         * 0..9 names the history used.
         */
        public final byte[] slotMap;
        /**
         * Number of tracks handed out since the last reset; it never exceeds 10, and histories
         * 0..activeSlots-1 are the ones read.
         */
        public int activeSlots;
        public final EventScript.InputEvent2 scratch = new EventScript.InputEvent2();
        public final ArrayList<ConvertTask.SlotTracker.SlotHistory> histories;
        public int generation = 0;

        /**
         * Ten histories are created up front, so at most ten contacts are tracked between resets;
         * reset() then marks every slotMap entry as unassigned.
         */
        public SlotTracker(int maxKey) {
            this.histories = new ArrayList<>(10);

            for (int i = 0; i < 10; i++) {
                this.histories.add(new ConvertTask.SlotTracker.SlotHistory());
            }
            this.activeSlots = 0;
            this.slotMap = new byte[maxKey * 32];
            reset();
        }

        /**
         * Like reset, but also sets generation back to 0.
         */
        public final void restart() {
            generation = 0;
            reset();
        }

        /**
         * Records one sample and returns the track it went to, or -1 when the device id is not
         * positive, absIndex is negative, or no track is free. inactive marks a lifting contact:
         * its sample is still stored, but the mapping is released.
         */
        public final int trackPoint(int devId, int absIndex, float x, float y, int time, boolean inactive) {
            int track;
            if ((devId > 0) && (absIndex >= 0)) {
                // Only absIndex values below 32 stay within the device's own 32 entries.
                int index = 32 * (devId - 1) + absIndex;
                track = slotMap[index];
                if (track < 10) {
                    // Releasing the mapping means the next touch on this slot gets a new track, so
                    // each history holds one continuous contact.
                    if (inactive) {
                        slotMap[index] = 127;
                    }
                } else if (track == 127) {
                    // Unassigned: take the next unused track. A contact that arrives already
                    // inactive still uses up a track but is never mapped.
                    track = activeSlots;
                    if (track < 10) {
                        if (!inactive) {
                            slotMap[index] = (byte) track;
                        }
                        activeSlots = track + 1;
                    } else {
                        // All ten tracks are in use, so further new contacts are dropped until
                        // reset.
                        track = -1;
                    }
                } else {
                    track = -1;
                }
            } else {
                track = -1;
            }
            if (track < 0) {
                return -1;
            }
            ConvertTask.SlotTracker.SlotHistory history = histories.get(track);
            // lastTime advances even when the sample is skipped below, so the stroke's end still
            // reaches this time.
            history.lastTime = time;
            ArrayList<SamplePoint> pts = history.points;
            int curPoints = history.pointCount;
            if (curPoints > 0) {
                curPoints -= 1;
                SamplePoint last = pts.get(curPoints);
                // A repeated position adds nothing. Example: last (t=0, 0.1, 0.1), then (t=16,
                // 0.1, 0.1) only moves lastTime to 16; then (t=16, 0.2, 0.1) is appended, and a
                // further (t=16, 0.3, 0.1) overwrites it because the times match.
                if (last.x == x && last.y == y) {
                    return track;
                }
                if (last.time == time) {
                    last.x = x;
                    last.y = y;
                    return track;
                }
            }
            // Reuses a SamplePoint left from before the last reset, if there is one, instead of
            // allocating.
            if (pts.size() > history.pointCount) {
                SamplePoint sp = pts.get(history.pointCount);
                sp.time = time;
                sp.x = x;
                sp.y = y;
                history.pointCount = history.pointCount + 1;
            } else {
                SamplePoint sp = new SamplePoint();
                sp.time = time;
                sp.x = x;
                sp.y = y;
                pts.add(sp);
                history.pointCount = pts.size();
            }
            return track;
        }

        /**
         * Empties every history by zeroing its counters but keeps the SamplePoint objects, and
         * frees all ten tracks and slot mappings; generation is left as it is.
         */
        public final void reset() {
            this.activeSlots = 0;

            for (int i = 0; i < 10; i++) {
                ConvertTask.SlotTracker.SlotHistory history = this.histories.get(i);
                history.pointCount = 0;
                history.lastTime = 0;
            }
            byte[] slotMap1 = this.slotMap;

            for (int index = 0; index < slotMap1.length; index++) {
                slotMap1[index] = 127;
            }

        }

        /**
         * With one track on API 26 and later, cont and end ask for cuts at the second sample's
         * time and at the second-to-last sample's time, so that the first and last movement get
         * groups of their own. Example: samples every 16 ms from 0 to 480 with both flags give
         * groups 0–16, 16–464 and 464–480. Otherwise it defers to buildGestureGroups.
         */
        public final ArrayList<GestureBuilder.StrokeGroup> buildGestures(boolean cont, boolean end) {
            if (activeSlots <= 0) return null;
            // activeSlots is above 0 here, so this branch means exactly one track.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activeSlots <= 1) && (cont || end)) {
                ArrayList<GestureBuilder.StrokeGroup> groups = new ArrayList<>();
                TreeSet<Integer> times = null;
                ArrayList<SamplePoint> pts = this.histories.get(0).points;
                int cnt = this.histories.get(0).pointCount;
                if (pts != null && cnt > 1) {
                    times = new TreeSet<>();
                    if (cont) {
                        times.add(pts.get(1).time);
                    }
                    // The end cut needs at least three samples; with only two and end alone, times
                    // stays empty and a single whole stroke is built.
                    if (end && cnt > 2) {
                        times.add(pts.get(cnt - 2).time);
                    }
                }
                if (times != null && times.size() > 0) {
                    float[] originX = new float[this.activeSlots];
                    float[] originY = new float[this.activeSlots];
                    boolean[] wasOpen = new boolean[this.activeSlots];
                    for (int i = 0; i < this.activeSlots; i++)
                        originX[i] = -1f;
                    for (int i = 0; i < this.activeSlots; i++)
                        originY[i] = -1f;
                    for (int i = 0; i < this.activeSlots; i++) {
                        wasOpen[i] = false;
                    }
                    int lastCut = -1;
                    // Walks the cut times in ascending order; each track's stroke ends at the cut,
                    // and its last point seeds the next part when the track goes on past it.
                    for (Integer cur : times) {
                        ArrayList<GestureBuilder.PointStroke> mts = new ArrayList<>();
                        if (cur == null) continue;
                        for (int i = 0; i < activeSlots; i++) {
                            ConvertTask.SlotTracker.SlotHistory history = this.histories.get(i);
                            GestureBuilder.PointStroke stroke = history.buildRangeStroke(wasOpen[i], lastCut, cur, originX[i], originY[i]);
                            if (stroke != null && stroke.pointCount > 0) {
                                mts.add(stroke);
                                if (stroke.end < history.lastTime) {
                                    originX[i] = stroke.xs[stroke.pointCount - 1];
                                    originY[i] = stroke.ys[stroke.pointCount - 1];
                                    wasOpen[i] = true;
                                } else {
                                    wasOpen[i] = false;
                                }
                            } else {
                                wasOpen[i] = false;
                            }
                        }
                        GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(mts);
                        int kind = group.kind;
                        // kind keeps the bits StrokeGroup set and adds 0x1001 for a group that
                        // another group follows, or 0x3001 when it also follows a cut above 0; the
                        // closing group gets 0x0001, or 0x2001 after such a cut.
                        group.kind = kind | 0x1001;
                        if (lastCut > 0) group.kind = kind | 0x3001;
                        groups.add(group);
                        lastCut = cur;
                    }
                    ArrayList<GestureBuilder.PointStroke> mts = new ArrayList<>();
                    for (int i = 0; i < activeSlots; i++) {
                        ConvertTask.SlotTracker.SlotHistory history = this.histories.get(i);
                        GestureBuilder.PointStroke stroke = history.buildRangeStroke(wasOpen[i], lastCut, -1, originX[i], originY[i]);
                        if (stroke != null) mts.add(stroke);
                    }
                    GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(mts);
                    int kind = group.kind;
                    group.kind = kind | 0x0001;
                    if (lastCut > 0) group.kind = kind | 0x2001;
                    // Only the closing group is checked against
                    // GestureDescription.getMaxGestureDuration(); if it is too long, nothing is
                    // returned.
                    if (group.end - group.start > GestureDescription.getMaxGestureDuration()) {
                        return null;
                    }
                    groups.add(group);
                } else {
                    // No cut applies, so each track becomes one whole stroke in a single group.
                    ArrayList<GestureBuilder.PointStroke> mts = new ArrayList<>();
                    for (int i = 0; i < activeSlots; i++) {
                        GestureBuilder.PointStroke stroke = this.histories.get(i).buildStroke();
                        if (stroke != null) mts.add(stroke);
                    }
                    if (mts.size() <= 0) {
                        return null;
                    }
                    GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(mts);
                    group.kind |= 0x0001;
                    if (group.end - group.start > GestureDescription.getMaxGestureDuration()) {
                        return null;
                    }
                    groups.add(group);
                }
                return groups;
            }
            return buildGestureGroups();
        }

        /**
         * Splits the recording where the contacts pause, so that long input becomes consecutive
         * groups. On API 26 and later it finds slow stretches per track, merges them into shared
         * cut times at least 50 ms apart, and adds evenly spaced cuts wherever a gap reaches the
         * maximum gesture duration. Below API 26, or when no cut survives, one group holds whole
         * strokes.
         */
        public final ArrayList<GestureBuilder.StrokeGroup> buildGestureGroups() {
            if (activeSlots <= 0) {
                return null;
            }
            ArrayList<GestureBuilder.StrokeGroup> groups = new ArrayList<>();
            int sdk = Build.VERSION.SDK_INT;
            TreeSet<Integer> cuts;
            if (sdk >= 26) {
                ArrayList<ArrayList<GestureMath.GestureSegment>> pauses = new ArrayList<>();
                int earlyMinTime = -1;
                int lateMaxTime = -1;
                for (int i = 0; i < activeSlots; i++) {
                    ConvertTask.SlotTracker.SlotHistory history = this.histories.get(i);
                    int startTime = history.points.get(0).time;
                    // Despite its name, earlyMinTime ends as the latest first-sample time among
                    // the tracks.
                    if (earlyMinTime < 0 || earlyMinTime < startTime)
                        earlyMinTime = startTime;
                    int endTime = history.lastTime;
                    if (lateMaxTime < endTime)
                        lateMaxTime = endTime;
                    ArrayList<GestureMath.GestureSegment> pause;
                    ArrayList<SamplePoint> sp = history.points;
                    if (sp != null && history.pointCount > 0 && sp.size() >= history.pointCount) {
                        int pointCount = history.pointCount;
                        float[] xs = new float[pointCount];
                        float[] ys = new float[pointCount];
                        int[] times = new int[pointCount];
                        int[] next = new int[pointCount];
                        double[] speeds = new double[pointCount];
                        for (int j = 0; j < pointCount; j++) {
                            SamplePoint point = sp.get(j);
                            xs[j] = point.x;
                            ys[j] = point.y;
                            times[j] = point.time;
                        }
                        double avgSpeed = 0.0;
                        double maxSpeed = 0.0;
                        int speedCount = 0;
                        int nextJ;
                        // speed from each point to the last point at least 50 ms later
                        for (int j = 0; j < pointCount; j = nextJ) {
                            int startt = times[j];
                            nextJ = j + 1;
                            int match = -1;
                            // match is the first sample at least 50 ms after j, moved on past any
                            // later samples that share its time.
                            for (int k = nextJ; k < pointCount; k++) {
                                if (match >= 0) {
                                    if (times[k] - startt != times[match] - startt)
                                        break;
                                } else if (times[k] - startt < 50) {
                                    continue;
                                }
                                match = k;
                            }
                            if (match < 0) {
                                next[j] = -1;
                            } else {
                                // Entries at j are overwritten with the delta to match; matches
                                // always lie after j, so later iterations still read original
                                // values.
                                xs[j] = xs[match] - xs[j];
                                float yd = ys[match] - ys[j];
                                ys[j] = yd;
                                times[j] = times[match] - times[j];
                                next[j] = match;
                                float xd = xs[j];
                                // Speed is distance over elapsed time, in coordinate units per
                                // millisecond.
                                double v = Math.sqrt(yd * yd + xd * xd) / times[j];
                                speeds[j] = v;
                                if (maxSpeed < v)
                                    maxSpeed = v;
                                avgSpeed += v;
                                speedCount++;
                            }
                        }
                        pause = new ArrayList<>();
                        if (speedCount > 0) {
                            // Example: average speed 0.002 and maximum 0.01 give max(0.001,
                            // 0.0025) = 0.0025; samples slower than that count as pausing.
                            double threshold = Math.max(0.5 * (avgSpeed / speedCount), 0.25 * maxSpeed);
                            boolean inPause = speeds[0] < threshold;
                            int segbeg = 0;
                            // Scans only while a later partner exists; a pause run that ends at j
                            // spans from its first sample's time to the time of j's partner, about
                            // 50 ms past j.
                            for (int j = 1; j < pointCount && next[j] >= 0; j++) {
                                boolean pausing = speeds[j] < threshold;
                                if (inPause != pausing) {
                                    if (inPause) {
                                        GestureMath.mergeRange(pause, new GestureMath.GestureSegment(sp.get(segbeg).time, sp.get(next[j]).time));
                                    }
                                    segbeg = j;
                                    inPause = pausing;
                                }
                            }
                            if (inPause) {
                                // A pause still open at the end runs to the track's last sample.
                                GestureMath.mergeRange(pause, new GestureMath.GestureSegment(sp.get(segbeg).time, sp.get(pointCount - 1).time));
                            }
                        }
                    } else {
                        pause = null;
                    }
                    if (pause != null)
                        pauses.add(pause);
                }
                int earlyStart = earlyMinTime;
                int lateEnd = lateMaxTime;
                int maxDur = (int) GestureDescription.getMaxGestureDuration();
                // Spans shorter than 50 ms are not split at all.
                if (lateEnd - earlyStart >= 50) {
                    for (int i1 = 0; i1 < pauses.size(); i1++)
                        Collections.sort((List) pauses.get(i1));
                    ArrayList<GestureMath.GestureSegment> overall = new ArrayList<>();
                    ArrayList<Integer> extraCuts = new ArrayList<>();
                    for (int i1 = 0; i1 < pauses.size(); i1++) {
                        List<GestureMath.GestureSegment> list = pauses.get(i1);
                        for (int i = 0; i < list.size(); i++) {
                            GestureMath.GestureSegment seg = list.get(i);
                            int segEnd = seg.end;
                            // Pauses wholly before earlyStart or at or after lateEnd are ignored.
                            if (segEnd <= earlyStart)
                                continue;
                            int segStart = seg.start;
                            if (lateEnd <= segStart)
                                continue;
                            // A pause within 50 ms of either edge is stretched to that edge, so no
                            // sliver shorter than 50 ms remains outside it.
                            if (segStart < earlyStart + 50) seg.start = earlyStart;
                            int lateLimit = lateEnd - 50;
                            if (segEnd > lateLimit) seg.end = lateEnd;
                            // Pauses under 50 ms grow to exactly 50 ms around their centre.
                            // Example: 300–320 becomes 285–335; near lateEnd, it becomes
                            // lateEnd-50 to lateEnd.
                            int shortfall = 50 - (seg.end - seg.start);
                            if (shortfall > 0) {
                                seg.start = seg.start - shortfall / 2;
                                if (seg.start < earlyStart) seg.start = earlyStart;
                                seg.end = seg.start + 50;
                                if (seg.end > lateEnd) {
                                    seg.end = lateEnd;
                                    seg.start = lateLimit;
                                }
                            }
                            int cutEarly = earlyStart;
                            int cutLate = lateEnd;
                            boolean separate = true;
                            // Against every pause accepted so far, finds the boundary nearest this
                            // pause's start among earlyStart and the accepted starts and ends
                            // (ties keep the smaller time), and the boundary nearest its end among
                            // lateEnd and the same points (ties keep the larger).
                            for (int k = 0; k < overall.size(); k++) {
                                GestureMath.GestureSegment s2 = overall.get(k);
                                int start = seg.start;
                                boolean equal1 = start <= s2.start && s2.start <= seg.end;
                                boolean equal2 = start <= s2.end && s2.end <= seg.end;
                                boolean equal3 = s2.start <= start && seg.end <= s2.end;
                                int nearStart;
                                if (Math.abs(start - earlyStart) > Math.abs(start - s2.start))
                                    nearStart = s2.start;
                                else
                                    nearStart = earlyStart;
                                if (Math.abs(start - nearStart) > Math.abs(start - s2.end))
                                    nearStart = s2.end;
                                int startDiff = start - nearStart;
                                int curStartDiff = start - cutEarly;
                                if (Math.abs(startDiff) == Math.abs(curStartDiff) ? cutEarly >= nearStart : Math.abs(startDiff) <= Math.abs(curStartDiff))
                                    cutEarly = nearStart;
                                int end = seg.end;
                                int nearEnd;
                                if (Math.abs(end - lateEnd) > Math.abs(end - s2.end))
                                    nearEnd = s2.end;
                                else
                                    nearEnd = lateEnd;
                                if (Math.abs(end - nearEnd) > Math.abs(end - s2.start))
                                    nearEnd = s2.start;
                                int endDiff = end - nearEnd;
                                int curEndDiff = end - cutLate;
                                if (Math.abs(endDiff) == Math.abs(curEndDiff) ? cutLate <= nearEnd : Math.abs(endDiff) <= Math.abs(curEndDiff))
                                    cutLate = nearEnd;
                                // Any overlap with an accepted pause means this pause is not kept
                                // as a segment.
                                if (equal1 || equal2 || equal3) separate = false;
                            }
                            if (separate) {
                                // A separate pause is pushed 50 ms clear of the nearest
                                // boundaries. Example: pause 400–500 next to accepted 300–370 has
                                // its start 30 ms from 370, so it becomes 420–500, kept because 80
                                // ms remain.
                                if (cutEarly != earlyStart && Math.abs(seg.start - cutEarly) < 50 || cutLate != lateEnd && Math.abs(seg.end - cutLate) < 50) {
                                    int candStart = seg.start, candEnd = seg.end;
                                    if (Math.abs(candStart - cutEarly) < 50)
                                        candStart = cutEarly + 50;
                                    if (Math.abs(seg.end - cutLate) < 50)
                                        candEnd = cutLate - 50;
                                    if (candEnd - candStart >= 50) {
                                        seg.start = candStart;
                                        seg.end = candEnd;
                                        overall.add(seg);
                                    }
                                } else {
                                    overall.add(seg);
                                }
                            } else {
                                // An overlapping pause contributes its own edges as single cut
                                // times, but only where they are over 50 ms from the nearest
                                // boundaries.
                                if (50 < Math.abs(seg.start - cutEarly))
                                    GestureMath.addIfDistant(extraCuts, seg.start);
                                if (50 < Math.abs(seg.end - cutLate))
                                    GestureMath.addIfDistant(extraCuts, seg.end);
                            }
                        }
                    }
                    cuts = new TreeSet<>();
                    for (GestureMath.GestureSegment seg : overall) {
                        cuts.add(seg.start);
                        cuts.add(seg.end);
                    }
                    cuts.addAll(extraCuts);
                    // The outer edges are not cuts, since groups already begin and end there.
                    cuts.remove(earlyStart);
                    cuts.remove(lateEnd);
                    // split gaps longer than the maximum gesture duration, drop cuts closer than 50 ms
                    ArrayList<Integer> subdivideTimes = new ArrayList<>();
                    Iterator<Integer> iterator1 = cuts.iterator();
                    int marker = -1;
                    while (iterator1.hasNext()) {
                        Integer n = iterator1.next();
                        if (n != null) {
                            if (marker >= 0) {
                                int gap = n.intValue() - marker;
                                // Example: with a 60000 ms maximum and a 130000 ms gap, k=2 gives
                                // 65000, which is still too long, so k=3 adds cuts at 43333 and
                                // 86666 past the previous cut.
                                if (gap >= maxDur) {
                                    int k;
                                    for (k = 2; gap / k >= maxDur; k++) {}
                                    for (int i = 1; i < k; i++)
                                        subdivideTimes.add(Integer.valueOf(i * gap / k + marker));
                                } else if (gap < 50) {
                                    // A cut less than 50 ms after the previous kept cut is
                                    // dropped, and the gap to the next one is measured from that
                                    // kept cut.
                                    iterator1.remove();
                                    continue;
                                }
                            }
                            marker = n;
                        }
                    }
                    cuts.addAll(subdivideTimes);
                } else {
                    cuts = null;
                }
            } else {
                cuts = null;
            }
            // Same per-cut assembly as in buildGestures: seeds carry each open track's last point
            // into the next group, and kind bits mark groups that follow or precede a cut.
            if (cuts != null && cuts.size() > 0) {
                float[] xs = new float[this.activeSlots];
                float[] ys = new float[this.activeSlots];
                boolean[] wasOpen = new boolean[this.activeSlots];
                for (int i = 0; i < this.activeSlots; i++)
                    xs[i] = -1f;
                for (int i = 0; i < this.activeSlots; i++)
                    ys[i] = -1f;
                for (int i = 0; i < this.activeSlots; i++)
                    wasOpen[i] = false;
                int cutMarker = -1;
                for (Integer newCutMarker : cuts) {
                    ArrayList<GestureBuilder.PointStroke> strokes = new ArrayList<>();
                    if (newCutMarker == null) continue;
                    for (int i = 0; i < activeSlots; i++) {
                        ConvertTask.SlotTracker.SlotHistory history = this.histories.get(i);
                        GestureBuilder.PointStroke stroke = history.buildRangeStroke(wasOpen[i], cutMarker, newCutMarker, xs[i], ys[i]);
                        if (stroke != null && stroke.pointCount > 0) {
                            strokes.add(stroke);
                            if (stroke.end < history.lastTime) {
                                int last = stroke.pointCount - 1;
                                xs[i] = stroke.xs[last];
                                ys[i] = stroke.ys[last];
                                wasOpen[i] = true;
                            } else {
                                wasOpen[i] = false;
                            }
                        } else {
                            wasOpen[i] = false;
                        }
                    }
                    GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(strokes);
                    int kind = group.kind;
                    group.kind = kind | 0x1001;
                    if (cutMarker > 0) group.kind = kind | 0x3001;
                    groups.add(group);
                    cutMarker = newCutMarker;
                }
                ArrayList<GestureBuilder.PointStroke> strokes = new ArrayList<>();
                for (int i = 0; i < activeSlots; i++) {
                    ConvertTask.SlotTracker.SlotHistory hist = this.histories.get(i);
                    GestureBuilder.PointStroke stroke = hist.buildRangeStroke(wasOpen[i], cutMarker, -1, xs[i], ys[i]);
                    if (stroke != null)
                        strokes.add(stroke);
                }
                GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(strokes);
                int kind = group.kind;
                group.kind = kind | 0x0001;
                if (cutMarker > 0) group.kind = kind | 0x2001;
                // Only the closing group is checked against the maximum duration; a cut-free
                // stretch that is too long returns null for the whole gesture.
                if (group.end - group.start > GestureDescription.getMaxGestureDuration()) {
                    return null;
                }
                groups.add(group);
            } else {
                // No cuts: one group of whole strokes, rejected if it spans longer than the
                // maximum gesture duration.
                ArrayList<GestureBuilder.PointStroke> strokes = new ArrayList<>();
                for (int i = 0; i < activeSlots; i++) {
                    ConvertTask.SlotTracker.SlotHistory history = this.histories.get(i);
                    GestureBuilder.PointStroke stroke = history.buildStroke();
                    if (stroke != null)
                        strokes.add(stroke);
                }
                if (strokes.size() <= 0) {
                    return null;
                }
                GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(strokes);
                group.kind |= 0x0001;
                if (group.end - group.start > GestureDescription.getMaxGestureDuration()) {
                    return null;
                }
                groups.add(group);
            }
            return groups;
        }
    }

}
