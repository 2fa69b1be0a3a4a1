package com.welralio.secondfrep;

import android.database.Cursor;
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
    /** The devices stored in the database (load), used for blocks that name none. */
    public final ArrayList<FrepStore.DeviceRecord> devices = new ArrayList<>();
    /** With merge, applyData adds a block's devices to the maps instead of replacing them. */
    public final boolean merge;

    public GroupMatcher() {
        this(false);
    }

    public GroupMatcher(boolean merge) {
        this.merge = merge;
    }

    /**
     * Reads the stored devices matching where (all with null); with lock, the database is taken
     * for the read and handed back. Returns false when the database could not be read.
     */
    public final boolean load(FrepSession db, String where, boolean lock) {
        this.devices.clear();
        if (db == null || (lock && !db.ensureOpen(500))) return false;
        try {
            if (!db.isDatabaseReady()) return false;
            final Cursor cursor = FrepStore.query(db.database, where, "");
            if (cursor == null) return false;
            for (int i = 0, n = cursor.getCount(); i < n; i++) {
                final FrepStore.DeviceRecord node = db.deviceTable.readRecord(cursor);
                if (node != null) this.devices.add(node);
                cursor.moveToNext();
            }
            cursor.close();
            return true;
        } finally {
            if (lock) db.endOperation();
        }
    }

    /** Fills the maps with the loaded devices. */
    public final void prepare() {
        clearMaps();
        putAll(this.devices);
    }

    public final void putAll(ArrayList<FrepStore.DeviceRecord> nodes) {
        for (FrepStore.DeviceRecord node : nodes) {
            this.pointMap.put(node.devId, new Point(node.lengthFirst, node.lengthSecond));
            this.flagMap.put(node.devId, node.flags);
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

    /**
     * Replaces the maps with the devices of the block (adds them with merge); a block that names
     * no device leaves the stored devices of load in the maps.
     */
    public final void applyData(byte[] data) {
        final SparseArray<FrepStore.DeviceRecord> nodes = decodeItems(data);
        if (!this.merge) clearMaps();
        if (nodes.size() == 0) {
            putAll(this.devices);
            return;
        }
        final ArrayList<FrepStore.DeviceRecord> list = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) list.add(nodes.valueAt(i));
        putAll(list);
    }

    public final void clearMaps() {
        this.pointMap.clear();
        this.flagMap.clear();
    }
}
