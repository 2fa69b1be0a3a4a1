package com.welralio.secondfrep;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the finger table. columnIndices follows the order of fingerColumns and baseQuery.
 */
public final class RecordReader {
	public static final String[] fingerColumns = new String[20];
	public static final String baseQuery = "SELECT _id, i_index, i_type, i_skip, i_repeat, i_drive, str_label, str_cls, str_pkg, str_intent, id_img, i_count, i_totaltime, i_color, i_created, i_updated, i_lastused, i_gtrigger, str_tag, str_vars FROM finger";
	public int[] columnIndices;

	/** The finger rows with suffix appended (e.g. " LIMIT 1"), the cursor on its first row. */
	public static Cursor queryRecords(SQLiteDatabase db, String suffix) {
		final Cursor cursor = db.rawQuery(baseQuery + suffix, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final void bindColumns(Cursor cursor) {
		this.columnIndices = new int[fingerColumns.length];
		for (int i = 0; i < fingerColumns.length; i++) {
			this.columnIndices[i] = cursor.getColumnIndex(fingerColumns[i]);
		}
	}

	/** Reads the cursor's current row into finger; false for an empty cursor. */
	public final boolean readRecord(ActionItem finger, Cursor cursor) {
		if (cursor.getCount() <= 0) {
			return false;
		}
		if (this.columnIndices == null) {
			bindColumns(cursor);
		}
		final int[] c = this.columnIndices;
		finger.fileId = cursor.getLong(c[0]);
		finger.order = cursor.getInt(c[1]);
		finger.flags = cursor.getInt(c[2]);
		finger.skip = cursor.getInt(c[3]);
		finger.repeat = cursor.getInt(c[4]);
		finger.attributes = cursor.getInt(c[5]);
		finger.name = cursor.getString(c[6]);
		finger.className = cursor.getString(c[7]);
		finger.packageName = cursor.getString(c[8]);
		finger.intent = cursor.getString(c[9]);
		finger.startPos = cursor.getLong(c[10]);
		finger.count = cursor.getInt(c[11]);
		finger.totalTime = cursor.getInt(c[12]);
		finger.color = cursor.getInt(c[13]);
		finger.created = cursor.getLong(c[14]);
		finger.updated = cursor.getLong(c[15]);
		finger.lastUsed = cursor.getLong(c[16]);
		finger.gtrigger = cursor.getInt(c[17]);
		finger.tag = cursor.getString(c[18]);
		finger.vars = cursor.getString(c[19]);
		return true;
	}
}
