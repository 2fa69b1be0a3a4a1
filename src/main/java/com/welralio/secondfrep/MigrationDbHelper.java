/*
 * Rewrites several SQLite tables to the column layouts below when SQLiteOpenHelper reports a
 * downgrade, that is, when the stored version is higher than the one requested. Each migrate
 * method copies a table into a temporary table named bkup, drops the original, recreates it with
 * the new column set and copies the rows back with their _id values. onDowngrade runs all these
 * steps in a fixed order regardless of the version numbers, while onCreate and onUpgrade do
 * nothing.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MigrationDbHelper extends SQLiteOpenHelper {
    /**
     * control loses i_drive and str_label; the other columns, including _id, are copied across by
     * position, so row ids survive.
     */
    public static void migrateControlTable(SQLiteDatabase database) {
        database.execSQL("create table bkup (_id integer primary key autoincrement, i_type integer not null, l_imgid integer not null, l_memid integer not null, i_drive integer not null, i_flag integer not null, i_timeout integer not null, i_from integer not null, i_to integer not null, i_reserved integer not null, str_label text not null, str_pkg text not null, str_cls text not null, str_content text not null, str_reserved text not null);");
        // The source columns are named rather than selected with *, so the copy needs control to
        // have each of these columns; a missing one makes execSQL throw SQLException.
        database.execSQL("INSERT INTO bkup SELECT _id, i_type, l_imgid, l_memid, i_drive, i_flag, i_timeout, i_from, i_to, i_reserved, str_label, str_pkg, str_cls, str_content, str_reserved FROM control");
        database.execSQL("DROP TABLE control");
        database.execSQL("create table control (_id integer primary key autoincrement, i_type integer not null, l_imgid integer not null, l_memid integer not null, i_flag integer not null, i_timeout integer not null, i_from integer not null, i_to integer not null, i_reserved integer not null, str_pkg text not null, str_cls text not null, str_content text not null, str_reserved text not null);");
        database.execSQL("INSERT INTO control SELECT _id, i_type, l_imgid, l_memid, i_flag, i_timeout, i_from, i_to, i_reserved, str_pkg, str_cls, str_content, str_reserved FROM bkup");
        database.execSQL("DROP TABLE bkup");
    }

    /**
     * finger gains i_color, i_created, i_updated, i_lastused and i_gtrigger. Copied rows get 0 for
     * all of them except i_updated, which receives the current time in milliseconds, read once
     * when the statement string is built.
     */
    public static void migrateFingerTable(SQLiteDatabase database) {
        database.execSQL("create table bkup (_id integer primary key autoincrement, i_index integer not null, i_type integer not null, i_skip integer not null, i_repeat integer not null, i_drive integer not null, str_label text not null, str_cls text not null, str_pkg text not null, str_intent text not null, id_img integer not null, i_count integer not null, i_totaltime integer not null);");
        database.execSQL("INSERT INTO bkup SELECT _id, i_index, i_type, i_skip, i_repeat, i_drive, str_label, str_cls, str_pkg, str_intent, id_img, i_count, i_totaltime FROM finger");
        database.execSQL("DROP TABLE finger");
        database.execSQL("create table finger (_id integer primary key autoincrement, i_index integer not null, i_type integer not null, i_skip integer not null, i_repeat integer not null, i_drive integer not null, str_label text not null, str_cls text not null, str_pkg text not null, str_intent text not null, id_img integer not null, i_count integer not null, i_totaltime integer not null, i_color integer not null, i_created integer not null, i_updated integer not null, i_lastused integer not null, i_gtrigger integer not null);");
        database.execSQL("INSERT INTO finger SELECT _id, i_index, i_type, i_skip, i_repeat, i_drive, str_label, str_cls, str_pkg, str_intent, id_img, i_count, i_totaltime,0,0," + System.currentTimeMillis() + ",0,0 FROM bkup ");
        database.execSQL("DROP TABLE bkup");
    }

    /**
     * function loses i_index and i_type, and the remaining six columns are copied back in order.
     */
    public static void migrateFunctionTable(SQLiteDatabase database) {
        database.execSQL("create table bkup (_id integer primary key autoincrement, i_index integer not null, i_type integer not null, i_flag integer not null, i_icon integer not null, str_label text not null, str_desc text not null, i_hash integer not null);");
        database.execSQL("INSERT INTO bkup SELECT _id, i_index, i_type, i_flag, i_icon, str_label, str_desc, i_hash FROM function ");
        database.execSQL("DROP TABLE function");
        database.execSQL("create table function (_id integer primary key autoincrement, i_flag integer not null, i_icon integer not null, str_label text not null, str_desc text not null, i_hash integer not null);");
        database.execSQL("INSERT INTO function SELECT _id, i_flag, i_icon, str_label, str_desc, i_hash FROM bkup ");
        database.execSQL("DROP TABLE bkup");
    }

    /**
     * membin keeps its columns, but b_buf becomes nullable and b_devids and b_abuf are added. The
     * copy back names its columns, so the new blobs are NULL in every migrated row.
     */
    public static void migrateTableBackupVersion1(SQLiteDatabase database) {
        database.execSQL("create table bkup (_id integer primary key autoincrement, i_type integer not null, i_starttime integer not null, i_rectime integer not null, i_hash integer not null, b_buf blob not null);");
        database.execSQL("INSERT INTO bkup SELECT _id, i_type, i_starttime, i_rectime, i_hash, b_buf FROM membin ");
        database.execSQL("DROP TABLE membin");
        database.execSQL("create table membin (_id integer primary key autoincrement, i_type integer not null, i_starttime integer not null, i_rectime integer not null, i_hash integer not null, b_devids blob, b_buf blob, b_abuf blob);");
        database.execSQL("INSERT INTO membin(_id, i_type, i_starttime, i_rectime, i_hash, b_buf)SELECT _id, i_type, i_starttime, i_rectime, i_hash, b_buf FROM bkup ");
        database.execSQL("DROP TABLE bkup");
    }

    /**
     * Used for both memseq and funcseq, whose old layouts must contain the ten columns listed;
     * tableName is pasted into the SQL text. Both tables gain i_tag and i_trigger, set to 0 by the
     * two trailing literals.
     */
    public static void migrateSeqTable(SQLiteDatabase database, String tableName) {
        database.execSQL("create table bkup (_id integer primary key autoincrement, seqid integer not null, i_type integer not null, i_num integer not null, id_mem integer not null, str_label text not null, i_count integer not null, i_success integer not null, i_fail integer not null, i_flag integer not null);");
        database.execSQL("INSERT INTO bkup SELECT _id, seqid, i_type, i_num, id_mem, str_label, i_count, i_success, i_fail, i_flag FROM " + tableName + " ");
        database.execSQL("DROP TABLE ".concat(tableName));
        database.execSQL("create table " + tableName + " (_id integer primary key autoincrement, seqid integer not null, i_type integer not null, i_num integer not null, id_mem integer not null, str_label text not null, i_count integer not null, i_success integer not null, i_fail integer not null, i_flag integer not null, i_tag integer not null, i_trigger integer not null);");
        database.execSQL("INSERT INTO " + tableName + " SELECT _id, seqid, i_type, i_num, id_mem, str_label, i_count, i_success, i_fail, i_flag, 0, 0 FROM bkup ");
        database.execSQL("DROP TABLE bkup");
    }

    /**
     * memedit loses i_type. The copy back has no column list and maps by position, so the SELECT
     * order must match the create statement.
     */
    public static void migrateMemEditTable(SQLiteDatabase database) {
        database.execSQL("create table bkup (_id integer primary key autoincrement, seqid integer not null, id_mem integer not null, i_type integer not null, i_flag integer not null, i_num integer not null, i_success integer not null, i_fail integer not null);");
        database.execSQL("INSERT INTO bkup SELECT _id, seqid, id_mem, i_type, i_flag, i_num, i_success, i_fail FROM memedit ");
        database.execSQL("DROP TABLE memedit");
        database.execSQL("create table memedit (_id integer primary key autoincrement, seqid integer not null, id_mem integer not null, i_flag integer not null, i_num integer not null, i_success integer not null, i_fail integer not null);");
        database.execSQL("INSERT INTO memedit SELECT _id, seqid, id_mem, i_flag, i_num, i_success, i_fail FROM bkup ");
        database.execSQL("DROP TABLE bkup");
    }

    /**
     * name, factory and version go straight to SQLiteOpenHelper, which calls the callbacks below
     * when it opens the database against that version.
     */
    public MigrationDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    /**
     * No tables are created here, so a new database file gets none from this helper.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
    }

    // Each step runs in its own transaction; a failing step is skipped.
    @Override
    public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only android.database.SQLException is caught, so any other exception from a step leaves
        // onDowngrade and the later steps do not run. Every step reuses the table name bkup and
        // drops it as its last statement, so a step's create of bkup relies on the step before it
        // having finished.
        database.beginTransaction();
        try {
            migrateTableBackupVersion1(database);
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            migrateSeqTable(database, "memseq");
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            migrateSeqTable(database, "funcseq");
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            migrateFingerTable(database);
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            // The device table is created here; if it already exists the create throws and this
            // step is skipped.
            database.execSQL("create table device (_id integer primary key autoincrement, devid integer not null, i_type integer not null, i_version integer not null, i_hash integer not null, b_data blob);");
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            migrateControlTable(database);
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            migrateFunctionTable(database);
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            migrateMemEditTable(database);
            database.setTransactionSuccessful();
        } catch (SQLException ignored) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Upgrades change no tables.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
