package com.welralio.secondfrep;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the function table (a macro's blocks) and the memedit table (which blocks a macro uses,
 * in which order). One instance serves one of the two tables; columnIndices follows its columns.
 */
public final class ItemTable {
	public static final String[] functionColumns = new String[6];
	public static final String[] editColumns = new String[7];
	public int[] columnIndices;

	/** The function columns selected from table. */
	public static String getInsertSelectCommand(String table) {
		return "SELECT _id, i_flag, i_icon, str_label, str_desc, i_hash FROM " + table;
	}

	/** The memedit columns selected from table. */
	public static String selectFrom(String table) {
		return "SELECT _id, seqid, id_mem, i_flag, i_num, i_success, i_fail FROM " + table;
	}

	private static Cursor first(Cursor cursor) {
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final Cursor queryRows(SQLiteDatabase db, String suffix) {
		return first(db.rawQuery(getInsertSelectCommand("function") + " " + suffix, null));
	}

	/** The function rows matching where (all rows when empty). */
	public final Cursor queryFunctions(SQLiteDatabase db, String where, String suffix) {
		if (where == null || where.length() == 0) {
			return queryRows(db, suffix);
		}
		return first(db.rawQuery(getInsertSelectCommand("function") + " WHERE " + where + " " + suffix, null));
	}

	/** The memedit rows; ordered by macro and position when ordered is set. */
	public final Cursor queryEdits(SQLiteDatabase db, String suffix, boolean ordered) {
		return first(db.rawQuery(selectFrom("memedit") + " " + (ordered ? "ORDER BY seqid ASC, i_num ASC " + suffix : suffix), null));
	}

	private void bind(Cursor cursor, String[] columns) {
		this.columnIndices = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			this.columnIndices[i] = cursor.getColumnIndex(columns[i]);
		}
	}

	public final void bindColumns(Cursor cursor) {
		bind(cursor, functionColumns);
	}

	public final void bindEditColumns(Cursor cursor) {
		bind(cursor, editColumns);
	}

	/**
	 * Reads every memedit row from the cursor's current one into list as blocks (function id,
	 * style flags, position and jump targets), replacing its content; false for an empty cursor.
	 */
	public final boolean readItems(ItemList list, Cursor cursor) {
		final int n = cursor.getCount();
		if (n <= 0) {
			return false;
		}
		if (this.columnIndices == null) {
			bindEditColumns(cursor);
		}
		final int[] c = this.columnIndices;
		list.clear();
		for (int i = 0; i < n; i++) {
			final AppEntry entry = new AppEntry();
			list.groupId = cursor.getLong(c[1]);
			entry.cursorId = cursor.getLong(c[2]);
			entry.styleFlags = cursor.getInt(c[3]);
			entry.orderKey = cursor.getInt(c[4]);
			entry.startRow = cursor.getInt(c[5]);
			entry.startPage = cursor.getInt(c[6]);
			list.add(entry);
			cursor.moveToNext();
		}
		return true;
	}
}
