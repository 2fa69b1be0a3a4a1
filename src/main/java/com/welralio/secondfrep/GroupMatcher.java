package com.welralio.secondfrep;

import android.graphics.Point;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * The input devices of a recording (the device block, EventScript kind 100) by device id: the
 * ranges of their x and y axes and their device class flags.
 */
public final class GroupMatcher {
    public final SparseArray<Point> pointMap = new SparseArray<>();
    public final SparseIntArray flagMap = new SparseIntArray();
    /** The calibrated input devices that prepare puts in the maps. */
    public final ArrayList<FrepStore.DeviceRecord> devices = new ArrayList<>();
    /** prepare fills flagMap as well as pointMap. */
    public final boolean withFlags;

    public GroupMatcher() {
        this(true);
    }

    public GroupMatcher(boolean withFlags) {
        this.withFlags = withFlags;
    }

    /** Reads the calibrated devices (type 0) of db, after those of extra; with clear the old ones go. */
    public final void load(FrepSession db, ArrayList<FrepStore.DeviceRecord> extra, boolean clear) {
        if (clear) this.devices.clear();
        if (extra != null) this.devices.addAll(extra);
        if (db == null || !db.ensureOpen(500)) return;
        try {
            db.listDevices(this.devices, 0);
        } finally {
            db.endOperation();
        }
    }

    /** Puts the loaded devices in the maps. */
    public final void prepare() {
        clearMaps();
        for (FrepStore.DeviceRecord node : this.devices) {
            if (node == null) continue;
            this.pointMap.put(node.devId, new Point(node.lengthFirst, node.lengthSecond));
            if (this.withFlags) this.flagMap.put(node.devId, node.flags);
        }
    }

    /** The devices of a device block by device id, or an empty array when the bytes hold none. */
    public final SparseArray<FrepStore.DeviceRecord> decodeItems(byte[] data) {
        final SparseArray<FrepStore.DeviceRecord> nodes = new SparseArray<>();
        final ArrayList<FrepStore.DeviceRecord> list = new ArrayList<>();
        if (data != null && data.length >= 17 && new EventScript(data).readItems(list)) {
            for (FrepStore.DeviceRecord node : list) nodes.put(node.devId, node);
        }
        return nodes;
    }

    /** Replaces the maps with the devices of the block. */
    public final void applyData(byte[] data) {
        clearMaps();
        final SparseArray<FrepStore.DeviceRecord> nodes = decodeItems(data);
        for (int i = 0; i < nodes.size(); i++) {
            final FrepStore.DeviceRecord node = nodes.valueAt(i);
            this.pointMap.put(node.devId, new Point(node.lengthFirst, node.lengthSecond));
            this.flagMap.put(node.devId, node.flags);
        }
    }

    public final void clearMaps() {
        this.pointMap.clear();
        this.flagMap.clear();
    }
}
