/*
 * Reads and writes rows of the membin table, where each row holds a type, a start time, a record
 * time, a hash and three byte arrays. IdRange is the in-memory row. insert fills one, has it
 * compute its hash, and stores its fields as column values. query returns a cursor on the first
 * row, and bindColumns looks up each column's index in the same order as query's select list.
 */
package com.welralio.secondfrep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public final class RecordTable {
    public int[] columnIndexes;
    public static final String[] columns = new String[8];

    public final Cursor query(SQLiteDatabase database) {
        // LIMIT 1 yields at most one row. If the table is empty, moveToFirst leaves the cursor
        // unpositioned, and the cursor is returned either way without being closed here.
        Cursor cursor = database.rawQuery("SELECT _id, i_type, i_starttime, i_rectime, i_hash, b_devids, b_buf, b_abuf FROM membin  LIMIT 1", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final long insert(SQLiteDatabase database, int type, int startTime, int recTime, byte[] devIds, byte[] buf, byte[] abuf) {
        IdRange audit = new IdRange();
        audit.type = type;
        audit.startTime = startTime;
        audit.recTime = recTime;
        audit.devIds = devIds;
        audit.buf = buf;
        audit.abuf = abuf;
        // The hash must be computed before the values are built, because i_hash is read from the
        // row after computeHash.
        audit.computeHash();
        ContentValues values = new ContentValues();
        values.put("i_type", Integer.valueOf(audit.type));
        values.put("i_starttime", Integer.valueOf(audit.startTime));
        values.put("i_rectime", Integer.valueOf(audit.recTime));
        values.put("i_hash", Integer.valueOf(audit.hash));
        values.put("b_devids", audit.devIds);
        values.put("b_buf", audit.buf);
        values.put("b_abuf", audit.abuf);
        // Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
        return database.insert("membin", null, values);
    }

    public final void bindColumns(Cursor cursor) {
        // Index positions 0 to 7 follow the select list in query; a column missing from the cursor
        // gets -1.
        columnIndexes = new int[8];
        this.columnIndexes[0] = cursor.getColumnIndex("_id");
        this.columnIndexes[1] = cursor.getColumnIndex("i_type");
        this.columnIndexes[2] = cursor.getColumnIndex("i_starttime");
        this.columnIndexes[3] = cursor.getColumnIndex("i_rectime");
        this.columnIndexes[4] = cursor.getColumnIndex("i_hash");
        this.columnIndexes[5] = cursor.getColumnIndex("b_devids");
        this.columnIndexes[6] = cursor.getColumnIndex("b_buf");
        this.columnIndexes[7] = cursor.getColumnIndex("b_abuf");
    }

    public static final class IdRange {
        public long id;
        public int type;
        public int startTime;
        public int recTime;
        public int hash;
        public byte[] devIds;
        public byte[] buf;
        public byte[] abuf;

        /**
         * devIds and id are not part of the hash, so changing only those leaves the stored hash
         * matching.
         */
        public final int computeHash() {
            Checksum checksum = new Checksum();
            checksum.addInt(this.type);
            checksum.addInt(this.startTime);
            checksum.addInt(this.recTime);
            checksum.addBytes(this.buf);
            checksum.addBytes(this.abuf);
            this.hash = checksum.hash;
            return this.hash;
        }

        /**
         * The byte arrays are fresh copies, so changing them does not affect the source; null
         * arrays stay null.
         */
        public IdRange(IdRange idRange) {
            this.reset();
            this.id = idRange.id;
            this.type = idRange.type;
            this.startTime = idRange.startTime;
            this.recTime = idRange.recTime;
            this.hash = idRange.hash;
            if (idRange.devIds != null) {
                this.devIds = Arrays.copyOf(idRange.devIds, idRange.devIds.length);
            } else {
                this.devIds = null;
            }
            if (idRange.buf != null) {
                this.buf = Arrays.copyOf(idRange.buf, idRange.buf.length);
            } else {
                this.buf = null;
            }
            if (idRange.abuf != null) {
                this.abuf = Arrays.copyOf(idRange.abuf, idRange.abuf.length);
            } else {
                this.abuf = null;
            }
        }

        public final void reset() {
            // Id starts at -1 rather than 0, so a new or reset instance carries no valid row id.
            this.id = -1L;
            this.hash = 0;
            this.recTime = 0;
            this.startTime = 0;
            this.type = 0;
            this.devIds = null;
            this.buf = null;
            this.abuf = null;
        }

        public IdRange() {
            this.reset();
        }
    }
}
