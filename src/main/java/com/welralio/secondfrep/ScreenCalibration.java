package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The touch calibration: the input devices measured for this screen (device table, type 0) and
 * the values kept in the "portable" preferences (version, calibdate, touchrot, touchextra,
 * hasabsprs). The recording made while calibrating is a macro tagged TAG.
 */
public final class ScreenCalibration {
    /** The tag of the macro recorded while calibrating. */
    public static final String TAG = "#calibration";
    /** The preference keys that belong to the calibration, as archive properties. */
    public static final String[] KEYS = {"calibdate", "version", "touchrot", "touchextra", "hasabsprs"};

    public final Point screenSize;
    public final PrefsHolder prefs;
    /** The calibration's version, 0 when the screen was never calibrated. */
    public int version;
    public final ArrayList<FrepStore.DeviceRecord> devices = new ArrayList<>();
    /** The margins ("touchextra") and rotation ("touchrot") being adjusted on the calibration screen. */
    public Rect rect;
    public int adjustRot;

    public ScreenCalibration(Point screenSize, PrefsHolder prefs) {
        this.screenSize = screenSize;
        this.prefs = prefs;
        if (prefs != null && prefs.prefs != null) {
            final Object stored = prefs.prefs.getAll().get("version");
            this.version = stored instanceof Integer ? (Integer) stored : 0;
        }
    }

    /** The margins of the touch axes in raw units ("touchextra", "left top right bottom"), or null. */
    public static Rect readTouchExtra(PrefsHolder prefs) {
        final String text = prefs.prefs.getString("touchextra", null);
        return text == null ? null : Rect.unflattenFromString(text);
    }

    public static boolean hasVersion(ScreenCalibration calibration) {
        return calibration != null && calibration.version > 0;
    }

    /** The newest calibration macro of db, or null; db must be open. */
    public static ActionItem loadLatestRecord(FrepSession db) {
        if (!db.isDatabaseReady()) return null;
        final Cursor cursor = db.database.rawQuery(RecordReader.baseQuery + " WHERE str_tag=? ORDER BY i_created DESC LIMIT 1",
                new String[]{TAG});
        if (cursor == null) return null;
        ActionItem record = null;
        if (cursor.moveToFirst()) {
            record = new ActionItem();
            if (!db.fingerTable.readRecord(record, cursor)) record = null;
        }
        cursor.close();
        return record;
    }

    /** Reads the measured devices of db. */
    public final boolean loadFromDb(FrepSession db) {
        if (db == null || !db.ensureOpen(500)) return false;
        try {
            this.devices.clear();
            db.listDevices(this.devices, 0);
            return true;
        } finally {
            db.endOperation();
        }
    }

    /** Replaces the measured devices of db with these. */
    public final boolean saveToDb(FrepSession db) {
        if (db == null || !db.ensureOpen(500)) return false;
        try {
            return db.saveDevices(this.devices);
        } finally {
            db.endOperation();
        }
    }

    /** Stores the integer property key, where the map has a number under it. */
    public static void putIntIfPresent(String key, HashMap<String, String> values, SharedPreferences.Editor editor) {
        final String text = values.get(key);
        if (text == null || text.length() <= 0) return;
        try {
            editor.putInt(key, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            // a value that is not a number is left out
        }
    }

    /** Puts the calibration preferences that are set into properties, as text ("1" for true). */
    public static void putProperties(PrefsHolder prefs, HashMap<String, String> properties) {
        if (prefs == null || prefs.prefs == null) return;
        for (String key : KEYS) {
            final Object value = prefs.prefs.getAll().get(key);
            if (value instanceof Boolean) properties.put(key, (Boolean) value ? "1" : "0");
            else if (value != null) properties.put(key, String.valueOf(value));
        }
    }
}
