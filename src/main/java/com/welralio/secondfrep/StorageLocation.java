/*
 * Holds two untyped fields whose meaning depends on how the object is used. As a storage path,
 * location holds a File, or secondary holds a Uri; fromPath and getPath convert to and from a
 * string in which a "##" prefix marks the Uri form. As a table handle, location holds the SQLite
 * table name, and secondary caches the cursor column indexes that readInto uses. The class builds
 * the SELECT text, creates the twelve-column table, inserts rows from a CursorModel and runs
 * ordered queries. scheduleRefresh instead expects a Runnable in location and a Fragment in
 * secondary.
 */
package com.welralio.secondfrep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;

public class StorageLocation {
    /**
     * Shared by all instances and filled only by the String constructor, so its 12 slots stay null
     * until one table handle is built; the order matches the index array from
     * resolveColumnIndexes.
     */
    public static final String[] COLUMN_NAMES = new String[12];
    // File, table name or refresh runnable, depending on the constructor used
    public Object location;
    // Uri, cached column indexes or owning dialog, depending on the use
    public Object secondary;

    public StorageLocation() {
    }


    /**
     * Null or empty gives null. "##" followed by Uri text gives the Uri form, and any other string
     * gives a File; for example, "/data/a" becomes a File location.
     */
    public static StorageLocation fromPath(String str) {
        if (str == null || str.length() <= 0) {
            return null;
        }
        // This is the inverse of getPath, which writes the same "##" prefix for the Uri form.
        if (str.startsWith("##")) {
            Uri parse = Uri.parse(str.substring(2));
            if (parse != null) {
                return new StorageLocation(parse);
            }
            return null;
        }
        return new StorageLocation(new File(str));
    }

    public StorageLocation(Uri uri) {
        this.location = null;
        this.secondary = uri;
    }

    public StorageLocation(File file) {
        this.location = file;
        this.secondary = null;
    }

    /**
     * Table-handle form: secondary stays null until readInto or resolveColumnIndexes puts the
     * index array there.
     */
    public StorageLocation(String str) {
        this.secondary = null;
        this.location = str;
        COLUMN_NAMES[0] = "_id";
        COLUMN_NAMES[1] = "seqid";
        COLUMN_NAMES[2] = "i_type";
        COLUMN_NAMES[3] = "i_num";
        COLUMN_NAMES[4] = "id_mem";
        COLUMN_NAMES[5] = "str_label";
        COLUMN_NAMES[6] = "i_count";
        COLUMN_NAMES[7] = "i_success";
        COLUMN_NAMES[8] = "i_fail";
        COLUMN_NAMES[9] = "i_flag";
        COLUMN_NAMES[10] = "i_tag";
        COLUMN_NAMES[11] = "i_trigger";
    }

    /**
     * str2 is appended right after i_flag, so an extra column needs a leading ", "; ("t", ",
     * i_tag") gives "SELECT _id, ..., i_flag, i_tag FROM t ". The trailing space lets clauses
     * follow directly.
     */
    public static final String buildSelectColumns(String str, String str2) {
        return "SELECT _id, seqid, i_type, i_num, id_mem, str_label, i_count, i_success, i_fail, i_flag".concat(str2) + " FROM " + str + " ";
    }

    /**
     * queryOrdered and queryWhere pass ", i_trigger", which selects all twelve columns in
     * COLUMN_NAMES order.
     */
    public static final String buildSelectColumnsWithTag(String str, String str2) {
        return "SELECT _id, seqid, i_type, i_num, id_mem, str_label, i_count, i_success, i_fail, i_flag, i_tag".concat(str2) + " FROM " + str + " ";
    }

    /**
     * A File wins over a Uri; when neither is set the result is null, which fromPath also returns
     * for null input.
     */
    public String getPath() {
        if (isFile()) {
            return ((File) this.location).getAbsolutePath();
        }
        if (this.secondary != null) {
            return "##" + ((Uri) this.secondary).toString();
        }
        return null;
    }

    public boolean isFile() {
        // Only meaningful in the File and Uri forms, where location is a File or null.
        return ((File)this.location) != null;
    }

    /**
     * An empty cursor returns false without loading anything. Indexes are resolved from the first
     * non-empty cursor and reused, so later cursors need the same column layout.
     */
    public boolean readInto(CursorModel cursorModel, Cursor cursor) {
        if (cursor.getCount() <= 0) {
            return false;
        }
        if (((int[])this.secondary) == null) {
            resolveColumnIndexes(cursor);
        }
        cursorModel.load(cursor, (int[])this.secondary);
        return true;
    }

    /** Posts the refreshes on the main thread. */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Nothing is posted while the fragment has no activity. Removing the runnable before posting
     * it keeps at most one run pending, however often this is called.
     */
    public void scheduleRefresh() {
        if (((Fragment) this.secondary).getActivity() != null) {
            Runnable r = (Runnable) this.location;
            MAIN_HANDLER.removeCallbacks(r);
            MAIN_HANDLER.post(r);
        }
    }


    /**
     * A null or empty model returns -1, which is distinct from 0 rows inserted. One ContentValues
     * is reused: seqid is set once from cursorId and every other column is overwritten for each
     * row. Field names differ from the column names; for example, i_count takes displayMode and
     * i_fail takes order.
     */
    public int insertAll(SQLiteDatabase sQLiteDatabase, CursorModel cursorModel, boolean blankLabels) {
        if (cursorModel == null || cursorModel.rows.size() <= 0) {
            return -1;
        }
        int inserted = 0;
        ContentValues cv = new ContentValues();
        cv.put("seqid", Long.valueOf(cursorModel.cursorId));
        for (int index = 0; index < cursorModel.rows.size(); index++) {
            SearchEntry row = cursorModel.getRow(index);
            cv.put("i_type", Integer.valueOf(row.type));
            cv.put("i_num", Integer.valueOf(row.num));
            cv.put("id_mem", Long.valueOf(row.updatedAt));
            // blankLabels stores an empty string, not null, which keeps the not-null str_label
            // constraint.
            cv.put("str_label", blankLabels ? "" : row.name);
            cv.put("i_count", Integer.valueOf(row.displayMode));
            cv.put("i_success", Integer.valueOf(row.group));
            cv.put("i_fail", Integer.valueOf(row.order));
            cv.put("i_flag", Integer.valueOf(row.flags));
            cv.put("i_tag", Integer.valueOf(row.mask));
            cv.put("i_trigger", Integer.valueOf(row.extra));
            // insert returns -1 on failure, so only rows with a positive id are counted; for
            // example, 5 rows with one failure return 4.
            if (sQLiteDatabase.insert((String)this.location, null, cv) > 0) {
                inserted++;
            }
        }
        return inserted;
    }

    /**
     * Replaces whatever secondary held with a 12-slot array in COLUMN_NAMES order; a column absent
     * from the cursor gets -1 from getColumnIndex.
     */
    public void resolveColumnIndexes(Cursor cursor) {
        this.secondary = new int[12];
        ((int[])this.secondary)[0] = cursor.getColumnIndex("_id");
        ((int[])this.secondary)[1] = cursor.getColumnIndex("seqid");
        ((int[])this.secondary)[2] = cursor.getColumnIndex("i_type");
        ((int[])this.secondary)[3] = cursor.getColumnIndex("i_num");
        ((int[])this.secondary)[4] = cursor.getColumnIndex("id_mem");
        ((int[])this.secondary)[5] = cursor.getColumnIndex("str_label");
        ((int[])this.secondary)[6] = cursor.getColumnIndex("i_count");
        ((int[])this.secondary)[7] = cursor.getColumnIndex("i_success");
        ((int[])this.secondary)[8] = cursor.getColumnIndex("i_fail");
        ((int[])this.secondary)[9] = cursor.getColumnIndex("i_flag");
        ((int[])this.secondary)[10] = cursor.getColumnIndex("i_tag");
        ((int[])this.secondary)[11] = cursor.getColumnIndex("i_trigger");
    }

    /**
     * Every column is not null, so each insert must supply all eleven non-id columns, as insertAll
     * does; _id is assigned by autoincrement.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + (String) ((Object)this.location) + " (_id integer primary key autoincrement, seqid integer not null, i_type integer not null, i_num integer not null, id_mem integer not null, str_label text not null, i_count integer not null, i_success integer not null, i_fail integer not null, i_flag integer not null, i_tag integer not null, i_trigger integer not null);");
    }

    /**
     * When ascending, extra follows the ORDER BY clause, so it can be something like "LIMIT 10".
     * Otherwise extra alone is the whole tail and may be empty or carry its own ordering. The
     * cursor is moved to the first row before it is returned.
     */
    public Cursor queryOrdered(SQLiteDatabase db, String extra, boolean ascending) {
        String baseQuery = ascending ? "ORDER BY seqid ASC, i_num ASC ".concat(extra) : extra;
        String sql = buildSelectColumnsWithTag((String)this.location, ", i_trigger");
        Cursor cur = db.rawQuery(sql + " " + baseQuery, null);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }


    /**
     * A null or empty selection defers to the ascending queryOrdered. Otherwise the selection is
     * spliced in as raw SQL with no bind arguments; for example, "i_type = 3" with extra "" gives
     * "... FROM t  WHERE i_type = 3 ORDER BY seqid ASC, i_num ASC ".
     */
    public Cursor queryWhere(SQLiteDatabase db, String selection, String extra) {
        Cursor cur;
        if (selection == null || selection.length() == 0) {
            cur = queryOrdered(db, extra, true);
        } else {
            String sql = buildSelectColumnsWithTag((String)this.location, ", i_trigger");
            String queryStr = sql + " WHERE " + selection + " " + ("ORDER BY seqid ASC, i_num ASC ".concat(extra));
            cur = db.rawQuery(queryStr, null);
            if (cur != null) {
                cur.moveToFirst();
            }
        }
        return cur;
    }
}
