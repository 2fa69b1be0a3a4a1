/*
 * Wraps one SQLite database of recorded input data (membin), images (memimg), sequences (memseq,
 * funcseq, memedit), fingers, controls, functions and devices, plus two in-memory caches, behind a
 * process-wide session handed out by getInstance. The constructor sizes the caches from the heap
 * limit, opens the database through OpenHelper, which creates or upgrades the schema, and binds
 * each table helper's column indexes with a one-row query. Loaders read a sequence's rows, and
 * resolveSequenceItems attaches the membin, control and image that each row points at;
 * saveSequenceItems and the other save methods write these back, reusing an existing row where a
 * matching one is found. The remove and clean methods delete rows that nothing references any
 * more. The opened field is a busy flag that ensureOpen sets and endOperation clears, while
 * beginTransaction, commitTransaction and endTransaction act only on a writable database.
 */
package com.welralio.secondfrep;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class FrepSession {
	/**
	 * Shared session returned by getInstance; it is replaced whenever a call names a different
	 * database path.
	 */
	public static FrepSession instance;
	public final Context context;

	/**
	 * Opens the file named by the outer session's dbName at schema version 7, so it has to be
	 * built after dbName is final; ensureOpen creates it lazily on first open.
	 */
	public final class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, FrepSession.this.dbName, null, 7);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			FrepSession session = FrepSession.this;
			// Builds the version 7 schema directly; memseq and funcseq come from their
			// StorageLocation helpers, the same createTable calls the upgrade steps use to rebuild
			// them.
			db.execSQL("create table membin (_id integer primary key autoincrement, i_type integer not null, i_starttime integer not null, i_rectime integer not null, i_hash integer not null, b_devids blob, b_buf blob, b_abuf blob);");
			db.execSQL("create table memimg (_id integer primary key autoincrement, i_type integer not null, i_flag integer not null, i_hash integer not null, i_xleft integer not null, i_ytop integer not null, i_width integer not null, i_height integer not null, i_base integer not null, i_time integer not null, s_name text not null, b_buf blob not null);");
			session.memseqTable.createTable(db);
			db.execSQL("create table finger (_id integer primary key autoincrement, i_index integer not null, i_type integer not null, i_skip integer not null, i_repeat integer not null, i_drive integer not null, str_label text not null, str_cls text not null, str_pkg text not null, str_intent text not null, id_img integer not null, i_count integer not null, i_totaltime integer not null, i_color integer not null, i_created integer not null, i_updated integer not null, i_lastused integer not null, i_gtrigger integer not null,str_tag text not null, str_vars text not null);");
			db.execSQL("create table control (_id integer primary key autoincrement, i_type integer not null, l_imgid integer not null, l_memid integer not null, i_flag integer not null, i_timeout integer not null, i_from integer not null, i_to integer not null, i_reserved integer not null, str_pkg text not null, str_cls text not null, str_content text not null, str_reserved text not null);");
			db.execSQL("create table function (_id integer primary key autoincrement, i_flag integer not null, i_icon integer not null, str_label text not null, str_desc text not null, i_hash integer not null);");
			db.execSQL("create table memedit (_id integer primary key autoincrement, seqid integer not null, id_mem integer not null, i_flag integer not null, i_num integer not null, i_success integer not null, i_fail integer not null);");
			session.funcseqTable.createTable(db);
			db.execSQL("create table device (_id integer primary key autoincrement, devid integer not null, i_type integer not null, i_version integer not null, i_hash integer not null, b_data blob);");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each block upgrades one schema step and runs when the stored version is at or below
			// that step, so an old file passes through every later block in turn; for example,
			// version 4 runs the blocks for 4, 5 and 6. Each block has its own transaction, and
			// because the catch is empty an SQLException only rolls that block back, while the
			// remaining blocks still run.
			FrepSession session = FrepSession.this;
			if (oldVersion <= 1 && newVersion > 1) {
				db.beginTransaction();
				try {
					// Version 1 to 2: function loses i_index and i_type. Rows, including _id, are
					// copied into a backup table, the table is recreated with the six current
					// columns, and the rows are copied back through
					// ItemTable.getInsertSelectCommand.
					db.execSQL("create table function_bkup ("
							+ "_id integer primary key autoincrement,"
							+ " i_index integer not null,"
							+ " i_type integer not null,"
							+ " i_flag integer not null,"
							+ " i_icon integer not null,"
							+ " str_label text not null,"
							+ " str_desc text not null,"
							+ " i_hash integer not null);");
					db.execSQL("INSERT INTO function_bkup SELECT _id, i_index, i_type, i_flag, i_icon, str_label, str_desc, i_hash FROM function ");
					db.execSQL("DROP TABLE function");
					db.execSQL("create table function ("
							+ "_id integer primary key autoincrement,"
							+ " i_flag integer not null,"
							+ " i_icon integer not null,"
							+ " str_label text not null,"
							+ " str_desc text not null,"
							+ " i_hash integer not null);");
					db.execSQL("INSERT INTO function " + ItemTable.getInsertSelectCommand("function_bkup"));
					db.execSQL("DROP TABLE function_bkup");
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion <= 2 && newVersion > 2) {
				db.beginTransaction();
				try {
					// Version 2 to 3: memseq and funcseq are each copied out to a ten-column
					// backup, recreated by createTable and refilled, with an empty suffix passed
					// to buildSelectColumns on the way out and ",0" on the way back.
					db.execSQL("create table memseq_bkup ("
							+ "_id integer primary key autoincrement,"
							+ " seqid integer not null,"
							+ " i_type integer not null,"
							+ " i_num integer not null,"
							+ " id_mem integer not null,"
							+ " str_label text not null,"
							+ " i_count integer not null,"
							+ " i_success integer not null,"
							+ " i_fail integer not null,"
							+ " i_flag integer not null);");
					db.execSQL("INSERT INTO memseq_bkup " + StorageLocation.buildSelectColumns((String) session.memseqTable.location, ""));
					db.execSQL("DROP TABLE " + (String) session.memseqTable.location);
					session.memseqTable.createTable(db);
					db.execSQL("INSERT INTO " + (String) session.memseqTable.location + " " + StorageLocation.buildSelectColumns("memseq_bkup", ",0"));
					db.execSQL("DROP TABLE memseq_bkup");

					db.execSQL("create table funcseq_bkup ("
							+ "_id integer primary key autoincrement,"
							+ " seqid integer not null,"
							+ " i_type integer not null,"
							+ " i_num integer not null,"
							+ " id_mem integer not null,"
							+ " str_label text not null,"
							+ " i_count integer not null,"
							+ " i_success integer not null,"
							+ " i_fail integer not null,"
							+ " i_flag integer not null);");
					db.execSQL("INSERT INTO funcseq_bkup " + StorageLocation.buildSelectColumns((String) session.funcseqTable.location, ""));
					db.execSQL("DROP TABLE " + (String) session.funcseqTable.location);
					session.funcseqTable.createTable(db);
					db.execSQL("INSERT INTO " + (String) session.funcseqTable.location + " " + StorageLocation.buildSelectColumns("funcseq_bkup", ",0"));
					db.execSQL("DROP TABLE funcseq_bkup");

					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion <= 3 && newVersion > 3) {
				db.beginTransaction();
				try {
					// Version 3 to 4: memedit is renamed, recreated with the same seven columns,
					// refilled from the renamed copy, and the copy is dropped.
					db.execSQL("ALTER TABLE memedit RENAME TO oldmemedit");
					db.execSQL("create table memedit ("
							+ "_id integer primary key autoincrement,"
							+ " seqid integer not null,"
							+ " id_mem integer not null,"
							+ " i_flag integer not null,"
							+ " i_num integer not null,"
							+ " i_success integer not null,"
							+ " i_fail integer not null" + ");");
					db.execSQL("INSERT INTO memedit " + ItemTable.selectFrom("oldmemedit"));
					db.execSQL("DROP TABLE oldmemedit");
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion <= 4 && newVersion > 4) {
				db.beginTransaction();
				try {
					// Version 4 to 5: finger is rebuilt with three extra columns, and old rows get
					// 0 for i_gtrigger and empty strings for str_tag and str_vars through the
					// literal values in the copy-back SELECT.
					db.execSQL("create table finger_bkup ("
							+ "_id integer primary key autoincrement,"
							+ " i_index integer not null,"
							+ " i_type integer not null,"
							+ " i_skip integer not null,"
							+ " i_repeat integer not null,"
							+ " i_drive integer not null,"
							+ " str_label text not null,"
							+ " str_cls text not null,"
							+ " str_pkg text not null,"
							+ " str_intent text not null,"
							+ " id_img integer not null,"
							+ " i_count integer not null,"
							+ " i_totaltime integer not null,"
							+ " i_color integer not null,"
							+ " i_created integer not null,"
							+ " i_updated integer not null,"
							+ " i_lastused integer not null);");
					db.execSQL("INSERT INTO finger_bkup SELECT _id, i_index, i_type, i_skip, i_repeat, i_drive, str_label, str_cls, str_pkg, str_intent, id_img, i_count, i_totaltime, i_color, i_created, i_updated, i_lastused FROM finger ");
					db.execSQL("DROP TABLE finger");
					db.execSQL("create table finger ("
							+ "_id integer primary key autoincrement,"
							+ " i_index integer not null,"
							+ " i_type integer not null,"
							+ " i_skip integer not null,"
							+ " i_repeat integer not null,"
							+ " i_drive integer not null,"
							+ " str_label text not null,"
							+ " str_cls text not null,"
							+ " str_pkg text not null,"
							+ " str_intent text not null,"
							+ " id_img integer not null,"
							+ " i_count integer not null,"
							+ " i_totaltime integer not null,"
							+ " i_color integer not null,"
							+ " i_created integer not null,"
							+ " i_updated integer not null,"
							+ " i_lastused integer not null,"
							+ " i_gtrigger integer not null,"
							+ "str_tag text not null,"
							+ " str_vars text not null);");
					db.execSQL("INSERT INTO finger SELECT _id, i_index, i_type, i_skip, i_repeat, i_drive, str_label, str_cls, str_pkg, str_intent, id_img, i_count, i_totaltime, i_color, i_created, i_updated, i_lastused,0,'','' FROM finger_bkup ");
					db.execSQL("DROP TABLE finger_bkup");
					// Both sequence tables are rebuilt again, this time with backups that carry
					// i_tag and column lists from buildSelectColumnsWithTag.
					db.execSQL("create table memseq_bkup ("
							+ "_id integer primary key autoincrement,"
							+ " seqid integer not null,"
							+ " i_type integer not null,"
							+ " i_num integer not null,"
							+ " id_mem integer not null,"
							+ " str_label text not null,"
							+ " i_count integer not null,"
							+ " i_success integer not null,"
							+ " i_fail integer not null,"
							+ " i_flag integer not null,"
							+ " i_tag integer not null);");
					db.execSQL("INSERT INTO memseq_bkup " + StorageLocation.buildSelectColumnsWithTag((String) session.memseqTable.location, ""));
					db.execSQL("DROP TABLE " + (String) session.memseqTable.location);
					session.memseqTable.createTable(db);
					db.execSQL("INSERT INTO " + (String) session.memseqTable.location + " " + StorageLocation.buildSelectColumnsWithTag("memseq_bkup", ",0"));
					db.execSQL("DROP TABLE memseq_bkup");

					db.execSQL("create table funcseq_bkup ("
							+ "_id integer primary key autoincrement,"
							+ " seqid integer not null,"
							+ " i_type integer not null,"
							+ " i_num integer not null,"
							+ " id_mem integer not null,"
							+ " str_label text not null,"
							+ " i_count integer not null,"
							+ " i_success integer not null,"
							+ " i_fail integer not null,"
							+ " i_flag integer not null,"
							+ " i_tag integer not null);");
					db.execSQL("INSERT INTO funcseq_bkup " + StorageLocation.buildSelectColumnsWithTag((String) session.funcseqTable.location, ""));
					db.execSQL("DROP TABLE " + (String) session.funcseqTable.location);
					session.funcseqTable.createTable(db);
					db.execSQL("INSERT INTO " + (String) session.funcseqTable.location + " " + StorageLocation.buildSelectColumnsWithTag("funcseq_bkup", ",0"));
					db.execSQL("DROP TABLE funcseq_bkup");
					// control is rebuilt by rename, create and copy, keeping the same thirteen
					// columns in the same order.
					db.execSQL("ALTER TABLE control RENAME TO oldcontrol");
					db.execSQL("create table control ("
							+ "_id integer primary key autoincrement,"
							+ " i_type integer not null,"
							+ " l_imgid integer not null,"
							+ " l_memid integer not null,"
							+ " i_flag integer not null,"
							+ " i_timeout integer not null,"
							+ " i_from integer not null,"
							+ " i_to integer not null,"
							+ " i_reserved integer not null,"
							+ " str_pkg text not null,"
							+ " str_cls text not null,"
							+ " str_content text not null,"
							+ " str_reserved text not null);");
					db.execSQL("INSERT INTO control "
							+ "SELECT _id, i_type, l_imgid, l_memid, i_flag, i_timeout, i_from, i_to, i_reserved, str_pkg, str_cls, str_content, str_reserved "
							+ "FROM oldcontrol");
					db.execSQL("DROP TABLE oldcontrol");
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion <= 5 && newVersion > 5) {
				db.beginTransaction();
				try {
					// Version 5 to 6: memimg gains i_base and i_time. SQLite accepts a NOT NULL
					// column in ALTER TABLE only with a non-null default, so existing rows get 0.
					db.execSQL("ALTER TABLE memimg ADD COLUMN i_base INTEGER NOT NULL DEFAULT 0");
					db.execSQL("ALTER TABLE memimg ADD COLUMN i_time INTEGER NOT NULL DEFAULT 0");
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion <= 6 && newVersion > 6) {
				db.beginTransaction();
				try {
					// Version 6 to 7: finger gains str_tag and str_vars, with empty-string
					// defaults for existing rows.
					db.execSQL("ALTER TABLE finger ADD COLUMN str_tag TEXT NOT NULL DEFAULT ''");
					db.execSQL("ALTER TABLE finger ADD COLUMN str_vars TEXT NOT NULL DEFAULT ''");
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	public ArrayList<Long> idList;

	/**
	 * Created on the first ensureOpen and released by close, together with database.
	 */
	public OpenHelper openHelper = null;

	/**
	 * Null until ensureOpen succeeds and again after close; isDatabaseReady and isWritable test
	 * this field.
	 */
	public SQLiteDatabase database;

	/**
	 * The constructor prefixes or replaces this name, and getInstance compares it with path +
	 * "frep2.db" to decide whether a new session is needed.
	 */
	public String dbName = "frep2.db";

	/**
	 * A busy flag rather than an open state: ensureOpen sets it, endOperation and close clear it,
	 * and ensureOpen waits while it is set. The database itself stays open between operations.
	 */
	public boolean opened = false;

	/**
	 * Trimmed to memTrimLimit by trimCachesToLimit, and through trimPages after every image delete
	 * and on close.
	 */
	public BitmapSizer pageCache = null;

	/**
	 * Holds membin records keyed by row id; resolveSequenceItems fills it when it loads a membin
	 * outside lightweight mode.
	 */
	public ByteArraySizer imageCache = null;

	/**
	 * Each table helper keeps the column indexes it learned from a query. The constructor nulls
	 * and then binds them, and the fill methods bind them lazily if they are still null.
	 */
	public final RecordTable membinTable;

	public final Selections memimgTable;

	public final StorageLocation memseqTable;

	public final RecordReader fingerTable;

	public final ControlTable controlTable;

	public final ItemTable functionTable;

	public final ItemTable memeditTable;

	public final StorageLocation funcseqTable;
	/** Image ids that editors dropped; deleted on the next save once no row uses them. */
	public final ArrayList<Long> pendingDeletes = new ArrayList<Long>();

	public final FrepStore deviceTable;

	/**
	 * The four byte sizes are only starting values: each constructor call replaces all four with
	 * computeCacheSize of the heap limit, so a later session starts from the values an earlier one
	 * computed.
	 */
	public static int memTrimBytes = 1 * 1024 * 1024;

	public static int memTrimLimit = 2 * 1024 * 1024;

	public static int imageCacheBytes = 6 * 1024 * 1024;

	public static int pageCacheBytes = 8 * 1024 * 1024;

	public FrepSession(Context context, String dbName, boolean isFileName) {
		this.context = context.getApplicationContext();
		RecordTable membin = new RecordTable();
		membin.columnIndexes = null;
		// Names go into each helper's static array in the same order as the columns of the
		// matching create table statement; fillMembin reads slots in this same order, e.g. slot 6
		// as b_buf.
		String[] membinColumns = RecordTable.columns;
		membinColumns[0] = "_id";
		membinColumns[1] = "i_type";
		membinColumns[2] = "i_starttime";
		membinColumns[3] = "i_rectime";
		membinColumns[4] = "i_hash";
		membinColumns[5] = "b_devids";
		membinColumns[6] = "b_buf";
		membinColumns[7] = "b_abuf";
		this.membinTable = membin;
		Selections images = new Selections();
		images.columnIndices = null;
		String[] imageColumns = Selections.imageColumns;
		imageColumns[0] = "_id";
		imageColumns[1] = "i_type";
		imageColumns[2] = "i_flag";
		imageColumns[3] = "i_hash";
		imageColumns[4] = "i_xleft";
		imageColumns[5] = "i_ytop";
		imageColumns[6] = "i_width";
		imageColumns[7] = "i_height";
		imageColumns[8] = "i_base";
		imageColumns[9] = "i_time";
		imageColumns[10] = "s_name";
		imageColumns[11] = "b_buf";
		this.memimgTable = images;
		// memseq and funcseq use the same helper class, told apart only by the table name given
		// here.
		this.memseqTable = new StorageLocation("memseq");
		RecordReader fingers = new RecordReader();
		fingers.columnIndices = null;
		String[] fingerColumns = RecordReader.fingerColumns;
		fingerColumns[0] = "_id";
		fingerColumns[1] = "i_index";
		fingerColumns[2] = "i_type";
		fingerColumns[3] = "i_skip";
		fingerColumns[4] = "i_repeat";
		fingerColumns[5] = "i_drive";
		fingerColumns[6] = "str_label";
		fingerColumns[7] = "str_cls";
		fingerColumns[8] = "str_pkg";
		fingerColumns[9] = "str_intent";
		fingerColumns[10] = "id_img";
		fingerColumns[11] = "i_count";
		fingerColumns[12] = "i_totaltime";
		fingerColumns[13] = "i_color";
		fingerColumns[14] = "i_created";
		fingerColumns[15] = "i_updated";
		fingerColumns[16] = "i_lastused";
		fingerColumns[17] = "i_gtrigger";
		fingerColumns[18] = "str_tag";
		fingerColumns[19] = "str_vars";
		this.fingerTable = fingers;
		ControlTable controls = new ControlTable();
		controls.ids = null;
		String[] controlColumns = ControlTable.allColumns;
		controlColumns[0] = "_id";
		controlColumns[1] = "i_type";
		controlColumns[2] = "l_imgid";
		controlColumns[3] = "l_memid";
		controlColumns[4] = "i_flag";
		controlColumns[5] = "i_timeout";
		controlColumns[6] = "i_from";
		controlColumns[7] = "i_to";
		controlColumns[8] = "i_reserved";
		controlColumns[9] = "str_pkg";
		controlColumns[10] = "str_cls";
		controlColumns[11] = "str_content";
		controlColumns[12] = "str_reserved";
		this.controlTable = controls;
		ItemTable functions = new ItemTable();
		functions.columnIndices = null;
		String[] functionColumns = ItemTable.functionColumns;
		functionColumns[0] = "_id";
		functionColumns[1] = "i_flag";
		functionColumns[2] = "i_icon";
		functionColumns[3] = "str_label";
		functionColumns[4] = "str_desc";
		functionColumns[5] = "i_hash";
		this.functionTable = functions;
		ItemTable edits = new ItemTable();
		edits.columnIndices = null;
		String[] editColumns = ItemTable.editColumns;
		editColumns[0] = "_id";
		editColumns[1] = "seqid";
		editColumns[2] = "id_mem";
		editColumns[3] = "i_flag";
		editColumns[4] = "i_num";
		editColumns[5] = "i_success";
		editColumns[6] = "i_fail";
		this.memeditTable = edits;
		this.funcseqTable = new StorageLocation("funcseq");
		FrepStore devices = new FrepStore();
		devices.columnIndexes = null;
		String[] deviceColumns = FrepStore.COLUMNS;
		deviceColumns[0] = "_id";
		deviceColumns[1] = "devid";
		deviceColumns[2] = "i_type";
		deviceColumns[3] = "i_version";
		deviceColumns[4] = "i_hash";
		deviceColumns[5] = "b_data";
		this.deviceTable = devices;
		// Example for imageCacheBytes (default 6 MiB, ratios 8 and 16): a 32 MiB heap gives 32 / 8
		// = 4 MiB, below 6, so 4 MiB; a 256 MiB heap gives 32 MiB, not below 6, then 256 / 16 = 16
		// MiB, above 6, so 16 MiB; a 96 MiB heap gives 12 and then 6, so 6 MiB stays.
		final long maxMemory = Runtime.getRuntime().maxMemory();
		FrepSession.imageCacheBytes = computeCacheSize(maxMemory, FrepSession.imageCacheBytes, 8, 16);
		FrepSession.pageCacheBytes = computeCacheSize(maxMemory, FrepSession.pageCacheBytes, 6, 12);
		FrepSession.memTrimBytes = computeCacheSize(maxMemory, FrepSession.memTrimBytes, 32, 64);
		FrepSession.memTrimLimit = computeCacheSize(maxMemory, FrepSession.memTrimLimit, 16, 32);
		// Both caches take the sizes just computed, so they are created after the computeCacheSize
		// calls.
		this.pageCache = new BitmapSizer(FrepSession.pageCacheBytes, 0);
		this.imageCache = new ByteArraySizer(FrepSession.imageCacheBytes);
		// With isFileName the argument is the whole file name; otherwise it is a prefix, e.g.
		// "/data/x/" gives "/data/x/frep2.db". A null name keeps the default. This runs before
		// ensureOpen because OpenHelper reads dbName when it is created.
		if (dbName != null) {
			if (isFileName)
				this.dbName = dbName;
			else
				this.dbName = dbName + this.dbName;
		}
		// Opening runs onCreate or onUpgrade as needed. A one-row query per table then lets each
		// helper bind its column indexes once, and endOperation clears the busy flag but leaves
		// the database open. If the open fails, the indexes stay null and the fill methods bind
		// them on first use.
		if (this.ensureOpen(0)) {
			Cursor cursor = this.membinTable.query(this.database);
			if (cursor != null) {
				this.membinTable.bindColumns(cursor);
				cursor.close();
			}
			this.memimgTable.initColumns(this.database);
			cursor = this.memseqTable.queryOrdered(this.database, " LIMIT 1", false);
			if (cursor != null) {
				this.memseqTable.resolveColumnIndexes(cursor);
				cursor.close();
			}
			cursor = RecordReader.queryRecords(this.database, " LIMIT 1");
			if (cursor != null) {
				this.fingerTable.bindColumns(cursor);
				cursor.close();
			}
			cursor = this.database.rawQuery(ControlTable.querySql + " LIMIT 1", null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			if (cursor != null) {
				this.controlTable.bindColumns(cursor);
				cursor.close();
			}
			cursor = this.functionTable.queryRows(this.database, " LIMIT 1");
			if (cursor != null) {
				this.functionTable.bindColumns(cursor);
				cursor.close();
			}
			cursor = this.memeditTable.queryEdits(this.database, " LIMIT 1", false);
			if (cursor != null) {
				this.memeditTable.bindEditColumns(cursor);
				cursor.close();
			}
			cursor = this.funcseqTable.queryOrdered(this.database, " LIMIT 1", false);
			if (cursor != null) {
				this.funcseqTable.resolveColumnIndexes(cursor);
				cursor.close();
			}
			cursor = FrepStore.queryOrderedDevices(this.database, " LIMIT 1");
			if (cursor != null) {
				this.deviceTable.initColumnIndexes(cursor);
				cursor.close();
			}
			this.endOperation();
		}
	}

	/**
	 * Clamps currentSize between limit / uphalfRatio and limit / downRatio. It returns limit /
	 * downRatio when that is smaller than currentSize, limit / uphalfRatio when that is larger,
	 * and otherwise currentSize. downRatio must be the smaller ratio so that its quotient is the
	 * upper bound.
	 */
	public static int computeCacheSize(long limit, int currentSize, long downRatio, long uphalfRatio) {
		long size;
		size = limit / downRatio;
		if (size < currentSize)
			return (int) size;
		size = limit / uphalfRatio;
		if (size > currentSize)
			return (int) size;
		return currentSize;
	}

	/**
	 * Decodes media.data into a DecodedImage, sampling down so the result roughly fits
	 * desiredWidth by desiredHeight, and turns it by the rotation in the low two bits of
	 * media.type when media is flagged. Returns null only when media or its data is null; a failed
	 * decode gives a DecodedImage holding a null bitmap. The returned scale is media.scale times
	 * the sample size used.
	 */
	public static DecodedImage decodeBitmap(int desiredWidth, int desiredHeight, Selections.AppRef media, boolean highQuality) {
		int scaleWidth = 0;
		int scaleHeight = 0;
		Bitmap bitmap = null;
		BitmapFactory.Options options = null;
		int scale = 1;
		if (media != null && media.data != null) {
			final int maskRotation = media.type & 3;
			if (desiredWidth > 0 && desiredHeight > 0) {
				if (media.data.length > 0) {
					options = new BitmapFactory.Options();
					// This first pass reads only the bounds and allocates no pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(media.data, 0, media.data.length, options);
				}
				if (options != null) {
					// For rotation values 1 and 3, width and height trade places after rotating,
					// so the bounds are swapped before they are compared with the requested box.
					if (media.isFlagged()) {
						if (maskRotation == 1 || maskRotation == 3) {
							int temp = options.outWidth;
							options.outWidth = options.outHeight;
							options.outHeight = temp;
						}
					}
					// Example: a 1000 by 600 image into 300 by 200 gives 1000 / 300 = 3 and 600 /
					// 200 = 3, so scale 3. With highQuality, the width remainder of 100 rounds its
					// factor up to 4, so scale 4. Scale never drops below 1, so an image smaller
					// than the box is decoded at full size.
					scaleWidth = options.outWidth / desiredWidth;
					if (highQuality == true && options.outWidth % desiredWidth > 0) {
						scaleWidth++;
					}
					scaleHeight = options.outHeight / desiredHeight;
					if (highQuality == true && options.outHeight % desiredHeight > 0) {
						scaleHeight++;
					}
					scale = Math.max(1, (scaleWidth > scaleHeight) ? scaleWidth : scaleHeight);
					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;
				}
			}
			// Without a positive box, or with empty data, decoding happens at full size.
			if (options == null) {
				options = new BitmapFactory.Options();
				options.inSampleSize = 1;
			}
			bitmap = BitmapFactory.decodeByteArray(media.data, 0, media.data.length, options);
			final DecodedImage decodedImage = new DecodedImage(bitmap);
			// Rotation runs after sampling, so it works on the smaller bitmap.
			if (bitmap != null && media.isFlagged() && maskRotation != 0) {
				final float rotation = FileUtils.rotationToDegrees(maskRotation);
				if (decodedImage.bitmap != null) {
					decodedImage.bitmap = FileUtils.rotateBitmap(decodedImage.bitmap, rotation);
				}
			}
			decodedImage.scale = media.scale * scale;
			return decodedImage;
		}
		return null;
	}

	/**
	 * Turns a folder setting into an absolute path ending in "/", creating the directory when
	 * missing. "$SDDEFAULT" maps to the app's external files directory, and a leading "$SDCARD" is
	 * replaced by the external storage root. Returns null when the directory can be neither found
	 * nor made; a null or empty folder is returned unchanged.
	 */
	public static String resolveDirectory(Context context, String folder) {
		File file;
		String path;
		if (folder == null || folder.length() == 0)
			return folder;
		if (folder.equals("$SDDEFAULT")) {
			file = context.getExternalFilesDir(null);
			if (file != null)
				return file.getAbsolutePath() + "/";
			return null;
		}
		path = folder;
		if (path.startsWith("$SDCARD")) {
			// 7 is the length of "$SDCARD", so e.g. "$SDCARD/frep" keeps "/frep" and becomes the
			// storage root plus "/frep".
			String dir = path.substring(7);
			file = Environment.getExternalStorageDirectory();
			path = file.getAbsolutePath() + dir;
		}
		file = new File(path);
		if (file.exists() == false && file.mkdirs() == false) {
			return null;
		}
		if (file.exists())
			return file.getAbsolutePath() + "/";
		return null;
	}

	/**
	 * Returns every finger row through RecordReader, or null when the database is not open; the
	 * caller closes the cursor.
	 */
	public final Cursor queryFingers() {
		if (this.isDatabaseReady() == false)
			return null;
		return RecordReader.queryRecords(this.database, "");
	}

	/**
	 * Each by-id query returns a cursor already on its first row, or null when the database is not
	 * open. An unknown id gives an empty cursor, which fillMembin, fillControl and readRecord
	 * check through getCount. The caller closes the cursor.
	 */
	public final Cursor queryMembinById(long cursorId) {
		if (this.isDatabaseReady() == false)
			return null;
		Cursor cursor = this.database.rawQuery("SELECT _id, i_type, i_starttime, i_rectime, i_hash, b_devids, b_buf, b_abuf FROM membin  WHERE _id=" + cursorId + " LIMIT 1", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final Cursor queryControlById(long cursorId) {
		if (this.isDatabaseReady() == false)
			return null;
		Cursor cursor = this.database.rawQuery(ControlTable.querySql + " WHERE _id=" + cursorId + " LIMIT 1", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final Cursor queryFingerById(long cursorId) {
		if (this.isDatabaseReady() == false)
			return null;
		Cursor cursor = this.database.rawQuery(RecordReader.baseQuery + " WHERE _id=" + cursorId + " LIMIT 1", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * With no prefix, the memedit helper builds the query. Otherwise prefix becomes the WHERE
	 * clause and suffix follows the ORDER BY, so suffix can carry a LIMIT. Rows come ordered by
	 * sequence id and then by position.
	 */
	public final Cursor queryMemEdits(String prefix, String suffix) {
		if (this.isDatabaseReady() == false)
			return null;
		Cursor cursor;
		if (prefix == null || prefix.length() == 0) {
			cursor = this.memeditTable.queryEdits(this.database, suffix, true);
		} else {
			String order = "ORDER BY seqid ASC, i_num ASC " + suffix;
			cursor = this.database.rawQuery(ItemTable.selectFrom("memedit") + " WHERE " + prefix + " " + order, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	/**
	 * Paths beginning with "##" are returned as they are; any other refPath is resolved against
	 * the database by Selections.resolveFilePath.
	 */
	public final String resolveImagePath(Selections.AppRef media) {
		if (media == null || media.refPath == null)
			return null;
		if (this.database == null)
			return null;
		if (!media.refPath.startsWith("##"))
			return Selections.resolveFilePath(this.database, media.refPath);
		return media.refPath;
	}

	/**
	 * Collects the ids of membin rows whose b_buf is set. Returns null both when the database is
	 * not open and when no row matches, never an empty array.
	 */
	public final long[] listMembinIdsWithBuffer() {
		long[] ids = null;
		Cursor cursor;
		if (this.isDatabaseReady() == false)
			return null;
		cursor = this.database.query(
				"membin"
				, new String[]{ "_id" }
				, "b_buf IS NOT NULL"
				, null
				, null
				, null
				, null);
		if (cursor != null) {
			int max = cursor.getCount();
			if (max <= 0) {
				cursor.close();
				return ids;
			}
			ids = new long[max];
			cursor.moveToFirst();
			for (int loop = 0; loop < max; loop++) {
				ids[loop] = cursor.getLong(0);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Adds the type of each listed membin id to data, querying in chunks with an IN list. Example
	 * with 300 ids: the first pass covers offsets 0 to 127, the next 128 to 255, and the last is
	 * cut to 256 to 299. Ids absent from the table simply stay absent from data, and a null cursor
	 * ends the loop.
	 */
	public final void loadMembins(androidx.collection.LongSparseArray<Integer> data, ArrayList<Long> memberIds) {
		int offset;
		int last;
		StringBuilder builder;
		if (this.isDatabaseReady() == false)
			return;
		if (memberIds.size() <= 0)
			return;
		offset = 0;
		while (true) {
			// ids are queried in blocks of 128
			last = offset + 127;
			try {
				if (last > memberIds.size() - 1)
					last = memberIds.size() - 1;
				builder = new StringBuilder();
				builder.append("(");
				builder.append(memberIds.get(offset));
				// offset moves forward while the list is built, and ends at last + 1, the same
				// value it is set to again after the query.
				while (++offset <= last) {
					builder.append(",");
					builder.append(memberIds.get(offset));
				}
				builder.append(")");
				String ids = builder.toString();
				int loaded = -1;
				if (ids != null && ids.length() > 0) {
					Cursor cursor = this.database.rawQuery("SELECT _id,i_type FROM membin WHERE _id IN".concat(ids), null);
					if (cursor != null) {
						cursor.moveToFirst();
						int count = cursor.getCount();
						loaded = 0;
						for (int loop = 0; loop < count; loop++) {
							long cursorId = cursor.getLong(0);
							Integer type = cursor.getInt(1);
							// Only ids that data does not already hold (indexOfKey < 0) are added; any
							// exception stops loading silently.
							if (data.indexOfKey(cursorId) < 0) {
								data.put(cursorId, type);
								loaded++;
							}
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
				if (loaded < 0)
					return;
				offset = last + 1;
				if (offset < memberIds.size())
					continue;
			} catch (Exception ex) {
			}
			return;
		}
	}

	/**
	 * Appends every memimg row that has bit 1 of i_flag set and a file name. The return value is
	 * the list's total size, so entries already in list are counted too.
	 */
	public final int loadFlaggedImages(ArrayList<Selections.AppRef> list) {
		Cursor cursor;
		cursor = this.memimgTable.queryImages(
				this.database,
				"i_flag & 1=1",
				"");
		if (cursor == null) {
			return 0;
		}
		if (cursor.moveToFirst() == true) {
			int max = cursor.getCount();
			for (int loop = 0; loop < max; loop++) {
				Selections.AppRef media = new Selections.AppRef();
				if (cursor.getCount() > 0) {
					media.load(cursor, this.memimgTable.columnIndices);
					// Only rows with a file name are taken.
					if (media.fileName != null && media.fileName.length() > 0) {
						list.add(media);
					}
					cursor.moveToNext();
				}
			}
		}
		cursor.close();
		return list.size();
	}

	/**
	 * Makes caches hold the stroke groups for the memIds used by timed-wait controls in enabled
	 * groups with a non-negative orderKey. Entries for other ids are removed first, then missing
	 * ones are loaded with loadMemSequenceChecked. An id whose load fails is left out rather than
	 * stored as null.
	 */
	public final void refreshCache(HashMap<Long, StrokeGroup> caches, ItemList groups) {
		AppEntry group;
		ArrayList<Long> loads = new ArrayList<Long>();
		for (int loop = 0, max = groups.size(); loop < max; loop++) {
			group = groups.get(loop);
			if (group == null)
				continue;
			if (group.isDisabled())
				continue;
			if (group.orderKey < 0) {
				continue;
			}
			for (int itemLoop = 0; itemLoop < group.rows.size(); itemLoop++) {
				SearchEntry item;
				item = group.getRow(itemLoop);
				if (item == null)
					continue;
				if (item.item == null)
					continue;
				if (!item.item.isTimedWait()) {
					continue;
				}
				if (item.item.memId < 0) {
					continue;
				}
				// loads stays free of duplicates, so an id shared by several rows is loaded once.
				if (loads.contains(item.item.memId))
					continue;
				loads.add(item.item.memId);
			}
		}
		ArrayList<Long> deletes;
		deletes = new ArrayList<Long>();
		// Keys are removed through a separate list, because removing them while iterating keySet
		// would throw ConcurrentModificationException.
		for (Long cursorId : caches.keySet()) {
			if (cursorId == null)
				continue;
			if (!loads.contains(cursorId))
				deletes.add(cursorId);
		}
		for (Long cursorId : deletes) {
			if (cursorId == null)
				continue;
			caches.remove(cursorId);
		}
		for (int loop = 0; loop < loads.size(); loop++) {
			StrokeGroup strokes;
			if (loads.get(loop) == null)
				continue;
			if (loads.get(loop) < 0)
				continue;
			if (caches.get(loads.get(loop)) != null)
				continue;
			strokes = this.loadMemSequenceChecked(loads.get(loop), false);
			if (strokes != null) {
				caches.put(loads.get(loop), strokes);
			}
		}
	}

	/**
	 * An empty condition is turned into null, which counts every row; a null condition stays null
	 * and also counts every row. The matching ids are fetched and counted through getCount.
	 */
	public final int countControls(String condition) {
		if (this.isDatabaseReady() == false)
			return 0;
		int count = 0;
		Cursor cursor;
		cursor = this.database.query(
				"control"
				, new String[]{ "_id" }
				,
				condition != null && condition.length() == 0 ? null : condition
				, null
				, null
				, null
				, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public final ActionItem loadFinger(long cursorId) {
		ActionItem key = null;
		Cursor cursor;
		boolean result;
		if (cursorId < 0)
			return null;
		if (this.isDatabaseReady() == false)
			return null;
		cursor = this.queryFingerById(cursorId);
		if (cursor == null)
			return null;
		// The cursor from queryFingerById is already positioned; the result of readRecord decides
		// whether the item or null is returned.
		cursor.moveToFirst();
		key = new ActionItem();
		result = this.fingerTable.readRecord(key, cursor);
		cursor.close();
		return result == true ? key : null;
	}

	public final int countFingers(String condition) {
		if (this.isDatabaseReady() == false)
			return 0;
		int count = 0;
		Cursor cursor;
		cursor = this.database.query(
				"finger"
				, new String[]{ "_id" }
				,
				condition != null && condition.length() == 0 ? null : condition
				, null
				, null
				, null
				, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Reads the memedit rows of one sequence id into an ItemList, then fills each entry from its
	 * function row and that function's funcseq rows. A negative id, a sequence with no rows, or a
	 * failure in any entry returns null for the whole list.
	 */
	public final ItemList loadFunctionSequence(long cursorId, boolean checked) {
		ItemList group = null;
		Cursor cursor;
		if (cursorId < 0)
			return null;
		// 256 * 10 caps the read at 2560 rows.
		cursor = this.queryMemEdits("seqid=" + cursorId, "LIMIT " + 256 * 10);
		if (cursor == null)
			return null;
		if (cursor.getCount() > 0) {
			group = new ItemList();
			if (!this.memeditTable.readItems(group, cursor)) {
				group = null;
			}
		}
		cursor.close();
		if (group == null || group.size() <= 0)
			return null;
		for (int loop = 0, max = group.size(); loop < max; loop++) {
			if (!this.loadFunctionDetails(group.get(loop), checked))
				return null;
		}
		return group;
	}

	/**
	 * Unlike the other count methods, the condition is passed through unchanged, so an empty
	 * string goes to the query as it is; callers such as deleteUnusedImages pass a complete WHERE
	 * clause.
	 */
	public final int countMemImages(String condition) {
		if (this.isDatabaseReady() == false)
			return 0;
		int count = 0;
		Cursor cursor;
		cursor = this.database.query(
				"memimg"
				, new String[]{ "_id" }
				, condition
				, null
				, null
				, null
				, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Works like loadFlaggedImages, but selects rows whose s_name starts with "frep"; SQLite's
	 * LIKE matches ASCII letters without regard to case.
	 */
	public final int loadFrepImages(ArrayList<Selections.AppRef> list) {
		Cursor cursor;
		cursor = this.memimgTable.queryImages(
				this.database,
				"s_name LIKE 'frep%'",
				"");
		if (cursor == null) {
			return 0;
		}
		if (cursor.moveToFirst() == true) {
			int max = cursor.getCount();
			for (int loop = 0; loop < max; loop++) {
				Selections.AppRef media = new Selections.AppRef();
				if (cursor.getCount() > 0) {
					media.load(cursor, this.memimgTable.columnIndices);
					if (media.fileName != null && media.fileName.length() > 0) {
						list.add(media);
					}
					cursor.moveToNext();
				}
			}
		}
		cursor.close();
		return list.size();
	}

	/** Puts the type of each listed control row into types, keyed by its id. */
	public final void collectActionTypes(androidx.collection.LongSparseArray<Integer> types, ArrayList<Long> controlIds) {
		// One Control is reused for every id. fillControl resets it before each read, and a failed
		// read only skips that id.
		ControlTable.Control data = new ControlTable.Control();
		for (Long id : controlIds) {
			Cursor cursor = this.queryControlById(id);
			if (cursor == null)
				continue;
			if (this.fillControl(data, cursor))
				types.put(id, data.type);
			cursor.close();
		}
	}

	/**
	 * Walks three references backwards: control rows of type 17 or 19 whose l_memid is memberId;
	 * funcseq rows of type 8 whose id_mem names one of those controls; and memedit rows whose
	 * id_mem is one of those funcseq sequence ids. It returns the seqid of those memedit rows. The
	 * list can hold duplicates and is empty, not null, when the database is closed.
	 */
	public final ArrayList<Long> queryEditIdsForMem(long memberId) {
		ArrayList<Long> identifiers = new ArrayList<Long>();
		if (this.isDatabaseReady() == false)
			return identifiers;
		String sql =
				"SELECT seqid FROM memedit WHERE id_mem IN (SELECT seqid FROM "
						+ (String) this.funcseqTable.location
						+ " WHERE i_type=8 AND id_mem IN (SELECT _id FROM control WHERE (i_type=17 OR i_type=19) AND l_memid="
						+ memberId + "))"
				;
		Cursor cursor = this.database.rawQuery(sql, null);
		if (cursor == null)
			return identifiers;
		cursor.moveToFirst();
		for (int loop = 0, max = cursor.getCount(); loop < max; loop++) {
			identifiers.add(cursor.getLong(0));
			cursor.moveToNext();
		}
		cursor.close();
		return identifiers;
	}

	public final StrokeGroup loadMemSequence(long cursorId) {
		return this.loadMemSequenceChecked(cursorId, false);
	}

	/**
	 * Reads up to 4096 memseq rows for the sequence id and resolves their membin and control
	 * references, with checked choosing the lightweight mode of resolveSequenceItems. Returns null
	 * for a negative id, a closed database, an empty sequence or any failed lookup.
	 */
	public final StrokeGroup loadMemSequenceChecked(long cursorId, boolean checked) {
		StrokeGroup group = null;
		Cursor cursor;
		if (cursorId < 0)
			return null;
		String condition = "seqid=" + cursorId;
		if (this.isDatabaseReady() == false)
			cursor = null;
		else
			cursor = this.memseqTable.queryWhere(this.database, condition, "LIMIT 4096");
		if (cursor == null)
			return null;
		if (cursor.getCount() > 0) {
			group = new StrokeGroup();
			if (!this.memseqTable.readInto(group, cursor)) {
				group = null;
			}
		}
		cursor.close();
		if (group == null || group.rows.size() <= 0)
			return null;
		if (!this.resolveSequenceItems(group, checked))
			return null;
		return group;
	}

	public final boolean isDatabaseReady() {
		return this.database != null;
	}

	/**
	 * Writes need an open database that was not opened read-only; the write methods check this
	 * first and return early.
	 */
	public final boolean isWritable() {
		return this.database != null && this.database.isReadOnly() == false;
	}

	/**
	 * An image kept at an external refPath is loaded through StorageEntry; otherwise the base
	 * image row named by baseId is read and decoded. With safe set, database access waits up to
	 * 500 ms for another operation to finish and releases the busy flag afterwards; without it,
	 * there is no waiting and the flag is untouched. Returns null for a missing or unstored media.
	 */
	public final DecodedImage loadThumbnail(int desiredWidth, int desiredHeight, Selections.AppRef media, boolean safe) {
		DecodedImage bitmap = null;
		if (media == null || media.isStored() == false)
			return null;
		if (media.refPath != null && media.refPath.length() > 0) {
			StorageLocation entry = StorageLocation.fromPath(media.refPath);
			if (entry == null)
				return null;
			bitmap = StorageEntry.loadBitmap(this.context, entry, media.rotation, desiredWidth, desiredHeight, false);
		} else {
			if (media.baseId > 0) {
				if (safe == true && this.ensureOpen(500) == false)
					return null;
				Selections.AppRef media2 = new Selections.AppRef();
				if (this.loadImageWithData(media2, media.baseId) == true) {
					bitmap = FrepSession.decodeBitmap(desiredWidth, desiredHeight, media2, false);
				}
				if (safe == true)
					this.endOperation();
			}
		}
		return bitmap;
	}

	/**
	 * Copies the cursor's current row into data after a reset, so the cursor must already be
	 * positioned, as the by-id queries leave it. Column indexes are bound on first use if the
	 * constructor could not bind them. Returns false only for an empty cursor.
	 */
	public final boolean fillMembin(RecordTable.IdRange data, Cursor cursor) {
		boolean result = false;
		if (cursor.getCount() > 0) {
			if (this.membinTable.columnIndexes == null) {
				this.membinTable.bindColumns(cursor);
			}
			int[] indices = this.membinTable.columnIndexes;
			if (cursor.getCount() > 0) {
				data.reset();
				data.id = cursor.getLong(indices[0]);
				data.type = cursor.getInt(indices[1]);
				data.startTime = cursor.getInt(indices[2]);
				data.recTime = cursor.getInt(indices[3]);
				data.hash = cursor.getInt(indices[4]);
				data.devIds = cursor.getBlob(indices[5]);
				data.buf = cursor.getBlob(indices[6]);
				data.abuf = cursor.getBlob(indices[7]);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Uses the same pattern as fillMembin for control rows, reading the thirteen columns in the
	 * order the constructor named them.
	 */
	public final boolean fillControl(ControlTable.Control data, Cursor cursor) {
		boolean result = false;
		if (cursor.getCount() > 0) {
			if (this.controlTable.ids == null) {
				this.controlTable.bindColumns(cursor);
			}
			int[] indices = this.controlTable.ids;
			if (cursor.getCount() > 0) {
				data.reset();
				data.rowId = cursor.getLong(indices[0]);
				result = true;
				data.type = cursor.getInt(indices[1]);
				data.imgId = cursor.getInt(indices[2]);
				data.memId = cursor.getInt(indices[3]);
				data.flag = cursor.getInt(indices[4]);
				data.timeout = cursor.getInt(indices[5]);
				data.fromIndex = cursor.getInt(indices[6]);
				data.toIndex = cursor.getInt(indices[7]);
				data.reservedInt = cursor.getInt(indices[8]);
				data.pkg = cursor.getString(indices[9]);
				data.cls = cursor.getString(indices[10]);
				data.content = cursor.getString(indices[11]);
				data.reservedText = cursor.getString(indices[12]);
			}
		}
		return result;
	}

	/**
	 * Appends each device row of the given type that readRecord turns into a record. Nothing
	 * happens when the database or the list is null.
	 */
	public final void listDevices(ArrayList<FrepStore.DeviceRecord> list, int typeKey) {
		Cursor cursor;
		SQLiteDatabase db = this.database;
		FrepStore table = this.deviceTable;
		if (db == null)
			return;
		if (list == null)
			return;
		cursor = FrepStore.query(db, "i_type=" + typeKey, "");
		if (cursor == null)
			return;
		for (int loop = 0, max = cursor.getCount(); loop < max; loop++) {
			FrepStore.DeviceRecord node = table.readRecord(cursor);
			if (node != null)
				list.add(node);
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Closes the database and the helper, clears the busy flag, and trims both caches with a GC
	 * request. A second call returns at once because both references are then null.
	 */
	public final void close() {
		if (this.database == null && this.openHelper == null)
			return;
		if (this.database != null)
			this.database.close();
		if (this.openHelper != null)
			this.openHelper.close();
		this.database = null;
		this.openHelper = null;
		this.opened = false;
		this.trimPages();
		this.trimCaches(true);
	}

	/**
	 * Attaches to each row the record its updatedAt id points at: membins for types 0 to 3 go into
	 * extraInfo, and controls for type 8 go into item. In lightweight mode, membins are read
	 * straight from the database, controls of type 1, 20 or 22 with memId of 0 or more also load
	 * their image into extraData, and updatedAt is then set to -1. Otherwise membins go through
	 * imageCache. A missing row returns false, leaving earlier rows already changed.
	 */
	public final boolean resolveSequenceItems(CursorModel sequence, boolean lightweight) {
		if (this.isDatabaseReady() == false)
			return false;
		for (int loop = 0, count = sequence.rows.size(); loop < count; loop++) {
			SearchEntry row = sequence.getRow(loop);
			if (row == null)
				return false;
			if (row.type == 0 || row.type == 1 || row.type == 2 || row.type == 3) {
				if (lightweight == true) {
					Cursor cursor = this.queryMembinById(row.updatedAt);
					if (cursor == null)
						return false;
					RecordTable.IdRange membin = new RecordTable.IdRange();
					boolean result = this.fillMembin(membin, cursor);
					cursor.close();
					if (result == false)
						return false;
					row.extraInfo = membin;
				} else {
					long cursorId = row.updatedAt;
					RecordTable.IdRange membin;
					// A cache hit avoids the query; on a miss, the row is read and cached only if
					// fillMembin succeeded.
					membin = (RecordTable.IdRange) this.imageCache.get(cursorId);
					if (membin == null) {
						boolean opened = this.isDatabaseReady();
						// ensureOpen is tried only when the database is not ready, and
						// endOperation runs only in that case, so a busy flag the caller holds is
						// not cleared here.
						if (opened == false && this.ensureOpen(500) == false) {
							membin = null;
						} else {
							membin = new RecordTable.IdRange();
							Cursor cursor = this.queryMembinById(cursorId);
							if (cursor != null) {
								boolean result = this.fillMembin(membin, cursor);
								if (result == true)
									this.imageCache.put(cursorId, membin);
								cursor.close();
							}
							if (opened == false)
								this.endOperation();
						}
					}
					if (membin == null)
						return false;
					row.extraInfo = membin;
				}
			} else if (row.type == 8) {
				Cursor cursor = this.queryControlById(row.updatedAt);
				if (cursor == null)
					return false;
				ControlTable.Control control = new ControlTable.Control();
				boolean result = this.fillControl(control, cursor);
				cursor.close();
				if (result == false)
					return false;
				if (lightweight == true) {
					if (control.memId >= 0) {
						if (control.type == 1 || control.type == 20 || control.type == 22) {
							Selections.AppRef image = new Selections.AppRef();
							if (this.loadImageWithData(image, control.imgId) == false) {
								control.imgId = -1;
								return false;
							}
							row.extraData = image;
						}
					}
				}
				row.item = control;
			}
			if (lightweight == true)
				row.updatedAt = -1;
		}
		sequence.reset();
		return true;
	}

	/**
	 * Gives control the memimg id of media, saving media when needed. A media with an id that is
	 * dirty keeps its id and only has its file name rewritten. One that is not dirty has its id
	 * cleared and goes through saveImage, which reuses a matching row when one exists. Returns
	 * false only when no positive id results; a null media leaves control unchanged and returns
	 * true.
	 */
	public final boolean linkImageToControl(ControlTable.Control function, Selections.AppRef media) {
		if (media != null) {
			if (media.id > 0) {
				if (media.dirty) {
					if (this.isWritable() == true) {
						this.memimgTable.updateFileName(this.database, media);
					}
				} else {
					media.id = -1;
				}
			}
			if (media.id <= 0)
				media.id = this.saveImage(media, true);
			if (media.id <= 0)
				return false;
			function.imgId = media.id;
		}
		return true;
	}

	/**
	 * Fills function from its function row, then reads up to 2560 of its funcseq rows and resolves
	 * them like a memory sequence. Returns false when the database is closed, the id is not
	 * positive, the function row is missing or any later step fails.
	 */
	public final boolean loadFunctionDetails(AppEntry function, boolean lightweight) {
		Cursor cursor = null;
		if (this.isDatabaseReady() == false)
			return false;
		if (function == null || function.cursorId <= 0)
			return false;
		String condition = "_id=" + function.cursorId;
		ItemTable table = this.functionTable;
		Cursor subCursor;
		if (this.isDatabaseReady() == false)
			subCursor = null;
		else
			subCursor = table.queryFunctions(this.database, condition, "LIMIT 1");
		if (subCursor == null)
			return false;
		if (subCursor.getCount() <= 0) {
			subCursor.close();
			return false;
		}
		if (table.columnIndices == null) {
			table.bindColumns(subCursor);
		}
		int[] indices = table.columnIndices;
		if (subCursor.getCount() > 0) {
			// Slots follow the function column order set in the constructor: id, flag, icon (into
			// kind), label (into title), description (into indexCsv), hash.
			function.cursorId = subCursor.getLong(indices[0]);
			function.flags = subCursor.getInt(indices[1]);
			function.kind = subCursor.getInt(indices[2]);
			function.title = subCursor.getString(indices[3]);
			function.indexCsv = subCursor.getString(indices[4]);
			function.hash = subCursor.getInt(indices[5]);
		}
		subCursor.close();
		String seqCondition = "seqid=" + function.cursorId;
		if (this.isDatabaseReady() == true)
			cursor = this.funcseqTable.queryWhere(this.database, seqCondition, "LIMIT 2560");
		if (cursor == null)
			return false;
		if (!this.funcseqTable.readInto(function, cursor)) {
			cursor.close();
			return false;
		}
		cursor.close();
		return this.resolveSequenceItems(function, lightweight);
	}

	/**
	 * Prepares rows copied from sourceDb for saving into this session. Each control's image is
	 * loaded from the source and saved here unless bitmaps already maps its source id, so an image
	 * shared by several controls is copied once; bitmaps then records the source id against the
	 * new id. memIds of type 8 and timed-wait controls are swapped through editedItems. rowId is
	 * reset to 0, so saving inserts or matches a row here instead of updating by a source id.
	 */
	public final void remapImageIds(CursorModel group, FrepSession sourceDb, HashMap<Long, Long> editedItems, HashMap<Long, Long> bitmaps, ArrayList<Long> savedBitmaps) {
		for (int mLoop = 0, mCount = group.rows.size(); mLoop < mCount; mLoop++) {
			SearchEntry item;
			ControlTable.Control control;
			item = group.getRow(mLoop);
			if (item == null)
				continue;
			if (item.type != 8)
				continue;
			control = item.item;
			if (control == null)
				continue;
			if (control.imgId > 0) {
				Selections.AppRef image;
				long originalId;
				long destinationId;
				image = new Selections.AppRef();
				// The image is still copied when the data load fails but the row itself was read
				// (id above 0); only when neither worked does the control get -1.
				if (sourceDb.loadImageWithData(image, control.imgId) == false && image.id <= 0) {
					destinationId = -1;
					originalId = -1;
				} else {
					originalId = image.id;
					Long result = bitmaps.get(originalId);
					if (result != null && result > 0) {
						destinationId = result;
					} else {
						destinationId = this.saveImage(image, false);
						// savedBitmaps collects, once each, the new ids of stored images that have
						// a base image.
						if (image.isStored() && image.baseId > 0 && !savedBitmaps.contains(destinationId)) {
							savedBitmaps.add(destinationId);
						}
					}
				}
				control.imgId = destinationId;
				if (originalId > 0 && destinationId > 0) {
					bitmaps.put(originalId, destinationId);
				}
			}
			if (control.type == 8 || control.isTimedWait()) {
				Long editId = editedItems.get(control.memId);
				if (editId != null) {
					control.memId = editId;
				}
			}
			control.rowId = 0;
		}
	}

	/**
	 * Loads the memimg row and then its pixel data: from the file named by fileName when there is
	 * one, otherwise, or when the file read fails, from the row's b_buf column. The fallback
	 * counts as success only when the blob's first four bytes equal pngSignature. A successful
	 * file read marks media clean with scale 1. Returns false when the row cannot be loaded or the
	 * fallback throws.
	 */
	public final boolean loadImageWithData(Selections.AppRef media, long cursorId) {
		SQLiteDatabase db = this.database;
		if (this.memimgTable.loadRow(db, media, cursorId) == true) {
			boolean result;
			if (media.fileName != null && media.fileName.length() > 0) {
				File file = new File(Selections.resolveFilePath(db, media.fileName));
				byte[] bytes = Selections.readFileBytes(file);
				if (bytes == null)
					result = false;
				else {
					media.data = bytes;
					result = true;
				}
				if (result) {
					media.dirty = false;
					media.scale = 1;
				}
			} else {
				result = false;
			}
			if (!result) {
				try {
					String sql = "SELECT _id, i_type, i_flag, i_hash, i_xleft, i_ytop, i_width, i_height, i_base, i_time, s_name, b_buf FROM memimg  WHERE _id=" + cursorId + " LIMIT 1";
					Cursor cursor = db.rawQuery(sql, null);
					if (cursor != null) {
						cursor.moveToFirst();
					}
					if (cursor != null) {
						result = media.readRow(cursor, this.memimgTable.columnIndices);
						cursor.close();
					}
					if (result == false) {
						return false;
					}
					if (media.data == null || media.data.length < 4) {
						return false;
					}
					return media.data[0] == Selections.AppRef.pngSignature[0]
							&& media.data[1] == Selections.AppRef.pngSignature[1]
							&& media.data[2] == Selections.AppRef.pngSignature[2]
							&& media.data[3] == Selections.AppRef.pngSignature[3];
				} catch (Exception ex) {
					return false;
				}
			}
			return result;
		}
		return false;
	}

	public final boolean loadImageRow(Selections.AppRef media, long cursorId) {
		return this.memimgTable.loadRow(this.database, media, cursorId);
	}

	/**
	 * Begin, commit and end each act only on a writable database, so a closed or read-only session
	 * turns all three into no-ops; the removal code uses them as matched triples around each step.
	 */
	public final void beginTransaction() {
		if (this.isWritable() == true) {
			this.database.beginTransaction();
		}
	}

	/**
	 * Waits while another operation holds the busy flag, polling every 100 ms for up to limit
	 * milliseconds, so limit 500 means at most five sleeps and limit 0 means no wait; an interrupt
	 * ends the wait early. If the flag is still set, it returns false. Otherwise it opens the
	 * database writably, creating OpenHelper on first use, and sets the flag. An open error or a
	 * read-only result returns false with the flag left clear.
	 */
	public final boolean ensureOpen(int limit) {
		if (this.opened == true) {
			int index = 0;
			try {
				while (limit > index) {
					if (this.opened == false)
						break;
					Thread.sleep(100);
					index += 100;
				}
			} catch (InterruptedException ex) {
			}
			if (opened == true) {
				return false;
			}
		}
		try {
			if (this.openHelper == null) {
				this.openHelper = new OpenHelper(this.context);
			}
			this.database = this.openHelper.getWritableDatabase();
			if (this.isWritable() == false) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		this.opened = true;
		return true;
	}

	/**
	 * Trims imageCache with -1, where trimCachesToLimit passes a byte count, and asks the VM to
	 * collect when requested.
	 */
	public final void trimCaches(boolean requestGc) {
		this.imageCache.trim(-1);
		if (requestGc) {
			System.gc();
		}
	}

	/**
	 * Replaces all type 0 device rows: they are deleted first, then each type 0 record is written
	 * into a fresh 420-byte buffer with version 1 and its checksum, and inserted. Records of other
	 * types are skipped. Returns true whenever points is not null, even if it is empty. The
	 * database must already be open.
	 */
	public final boolean saveDevices(ArrayList<FrepStore.DeviceRecord> points) {
		SQLiteDatabase db = this.database;
		boolean result = false;
		if (points == null)
			return result;
		db.delete("device", "i_type=0", null);
		result = true;
		for (int loop = 0, max = points.size(); loop < max; loop++) {
			FrepStore.DeviceRecord point = points.get(loop);
			if (point == null)
				continue;
			if (point.type == 0) {
				int devId = point.devId;
				byte[] buffer = new byte[420];
				point.version = 1;
				// writeTo runs before computeChecksum, so the checksum is taken over the filled
				// buffer.
				point.writeTo(buffer);
				point.computeChecksum(buffer);
				FrepStore.insertDevice(db, devId, point.type, point.version, point.hash, buffer);
			}
		}
		return result;
	}

	public final void trimPages() {
		this.pageCache.trim(-1);
	}

	/**
	 * Saves every enabled function in the list, then writes one memedit row per enabled function
	 * under function.groupId. A function that is not nested reuses an existing function row with
	 * the same flags, icon, hash, label and description. Otherwise a row is inserted, its sequence
	 * items and funcseq rows are saved, and the row is updated with the hash recomputed after
	 * saving. Returns -1 as soon as one function ends without an id, with earlier writes kept;
	 * otherwise it returns the number of memedit rows inserted.
	 */
	public final int saveFunctionSequence(ItemList function) {
		Cursor cursor;
		if (this.isWritable() == false)
			return -1;
		int result = -1;
		for (int loop = 0, max = function.size(); loop < max; loop++) {
			AppEntry group;
			group = function.get(loop);
			if (group == null)
				continue;
			if (group.isDisabled())
				continue;
			long cursorId;
			if (this.isWritable() == false) {
				cursorId = -1;
			} else {
				ItemTable table = this.functionTable;
				if (!group.isNested()) {
					group.computeHash();
					cursor = table.queryFunctions(this.database,
							"i_flag=" + group.flags + " AND i_icon=" + group.kind + " AND i_hash=" + group.hash
									+ " AND str_label=" + DatabaseUtils.sqlEscapeString(group.title)
									+ " AND str_desc=" + DatabaseUtils.sqlEscapeString(group.indexCsv), " LIMIT 1");
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							if (table.columnIndices == null) {
								table.bindColumns(cursor);
							}
							cursorId = cursor.getLong(table.columnIndices[0]);
							cursor.close();
						} else {
							cursor.close();
							cursorId = -1;
						}
					} else {
						cursorId = -1;
					}
				} else {
					cursorId = -1;
				}
				// The function row is inserted before its items because loadFunctionDetails reads
				// funcseq rows by seqid equal to the function id, so that id has to exist first.
				if (cursorId < 0 && this.isWritable() == true) {
					ContentValues values = new ContentValues();
					group.computeHash();
					values.put("i_flag", group.flags);
					values.put("i_icon", group.kind);
					values.put("str_label", group.title);
					values.put("str_desc", group.indexCsv);
					values.put("i_hash", group.hash);
					group.cursorId = this.database.insert("function", null, values);
					if (group.cursorId > 0 && this.saveSequenceItems(group)) {
						this.funcseqTable.insertAll(this.database, group, true);
						ContentValues updateValues = new ContentValues();
						group.computeHash();
						updateValues.put("i_flag", group.flags);
						updateValues.put("i_icon", group.kind);
						updateValues.put("str_label", group.title);
						updateValues.put("str_desc", group.indexCsv);
						updateValues.put("i_hash", group.hash);
						if (this.database.update("function", updateValues, "_id=" + group.cursorId, null) > 0)
							cursorId = group.cursorId;
					}
				}
			}
			// A failed insert or update leaves -1 here, which ends the whole save.
			group.cursorId = cursorId;
			if (cursorId <= 0)
				return -1;
		}
		SQLiteDatabase db = this.database;
		if (function.size() > 0) {
			// One ContentValues is reused; each pass overwrites all five varying columns, so no
			// value carries over between rows.
			ContentValues values = new ContentValues();
			values.put("seqid", function.groupId);
			result = 0;
			for (int loop = 0; loop < function.size(); loop++) {
				AppEntry group = function.get(loop);
				if (group.isDisabled())
					continue;
				values.put("id_mem", group.cursorId);
				values.put("i_flag", group.styleFlags);
				values.put("i_num", group.orderKey);
				values.put("i_success", group.startRow);
				values.put("i_fail", group.startPage);
				if (db.insert("memedit", null, values) > 0) {
					result++;
				}
			}
		}
		return result;
	}

	public final void endOperation() {
		// Only the busy flag is cleared; the database stays open, and the next ensureOpen reuses
		// it through the helper.
		if (this.opened == false)
			return;
		this.opened = false;
	}

	/**
	 * Inserts one finger row and returns its row id, or -1 from SQLiteDatabase.insert on failure.
	 * iconBlobId goes into id_img and gTriger into i_gtrigger. The database must be open.
	 */
	public final long insertFinger(int type
			, int index, int skip
			, int repeat, int drive
			, String name, String className
			, String packageName, String intent
			, long iconBlobId, int count
			, int totalTime, int color
			, long created, long updated
			, long lastUsed, int gTriger
			, String tag, String vars
	) {
		ContentValues values = new ContentValues();
		values.put("i_index", index);
		values.put("i_type", type);
		values.put("i_skip", skip);
		values.put("i_repeat", repeat);
		values.put("i_drive", drive);
		values.put("str_label", name);
		values.put("str_cls", className);
		values.put("str_pkg", packageName);
		values.put("str_intent", intent);
		values.put("id_img", iconBlobId);
		values.put("i_count", count);
		values.put("i_totaltime", totalTime);
		values.put("i_color", color);
		values.put("i_created", created);
		values.put("i_updated", updated);
		values.put("i_lastused", lastUsed);
		values.put("i_gtrigger", gTriger);
		values.put("str_tag", tag);
		values.put("str_vars", vars);
		return this.database.insert("finger", null, values);
	}

	/**
	 * Saves each listed image that has an id through the memimg helper, each with its own open,
	 * transaction and release. Every visited entry is removed from list: null ones, ones without
	 * an id, and ones skipped because the database was busy. After a cancel, the list therefore
	 * holds only entries not yet reached. progress advances once per visited entry.
	 */
	public final void saveImages(ArrayList<Selections.AppRef> list, int flag, Progress progress) {
		if (list.size() <= 0)
			return;
		for (Iterator<Selections.AppRef> iterator = list.iterator(); iterator.hasNext(); ) {
			if (progress != null) {
				if (progress.cancelled == true)
					break;
			}
			Selections.AppRef media = iterator.next();
			if (media == null) {
				if (progress != null)
					progress.advance();
				continue;
			}
			if (media.id <= 0) {
				if (progress != null)
					progress.advance();
				continue;
			}
			if (this.ensureOpen(0) == true) {
				this.database.beginTransaction();
				try {
					this.memimgTable.saveRow(this.database, media, flag);
					this.database.setTransactionSuccessful();
				} catch (SQLException ex) {
				} finally {
					this.database.endTransaction();
				}
				this.endOperation();
			}
			iterator.remove();
			if (progress != null)
				progress.advance();
		}
	}

	/**
	 * Moves a screenshot file into memimg and returns the new row id, or -1. The file must be
	 * readable and writable, and an empty file is deleted. Depending on size and storeMode, the
	 * image ends up either as a file named by Selections.fileNameFor(id), with that name in b_buf,
	 * or as bytes in b_buf. Every call that reaches the insert deletes the source file, unless
	 * both the move and the copy fail.
	 */
	public final long importScreenshot(String path, boolean usePng, int colorFlags, int directoryFlags, int storeMode) {
		if (this.isWritable() == false)
			return -1;
		Selections.AppRef media;
		long result;
		Selections table;
		SQLiteDatabase db;
		File file;
		long bufferSize, lastModified;
		boolean useToDatabase, useBuffer, storeFile;
		if (path.length() <= 0)
			return -1;
		result = -1;
		db = this.database;
		file = new File(path);
		table = this.memimgTable;
		if (db == null)
			return result;
		if (file.canRead() == false)
			return result;
		if (file.canWrite() == false)
			return result;
		lastModified = file.lastModified();
		bufferSize = file.length();
		if (bufferSize <= 0) {
			file.delete();
			return result;
		}
		// For a file of at least 1,572,864 bytes: modes 0, 1 and 3 keep a file, and mode 2 with
		// usePng keeps one too if the image is not decodable. Mode 2 or 3 with usePng and a
		// decodable image sets flag 4 and puts media.packedData in b_buf. Mode 2 without usePng
		// stores the raw bytes. Smaller files keep a file only in mode 0; other modes put the raw
		// bytes into b_buf.
		storeFile = true;
		useToDatabase =
				storeMode == 0;
		useBuffer = false;
		// large screenshots may be kept as a file or as a packed buffer depending on the store mode
		if (bufferSize >= 1572864) {
			useToDatabase = useToDatabase || storeMode == 1 || storeMode == 3;
			useBuffer = storeMode == 2 || storeMode == 3;
			if (useBuffer && !usePng)
				useBuffer = false;
		}
		media = new Selections.AppRef();
		media.type = colorFlags;
		media.flags = directoryFlags;
		media.hash = 0;
		media.height = 0;
		media.width = 0;
		media.yTop = 0;
		media.xLeft = 0;
		media.timeStamp = lastModified;
		media.data = null;
		media.displayName = "screenshot.png";
		if (useBuffer) {
			media.data = Selections.readFileBytes(file);
			if (media.data == null || !media.isDecodable()) {
				media.data = null;
				useBuffer = false;
			} else {
				media.flags |= 4;
				storeFile = useToDatabase;
			}
		} else {
			if (!useToDatabase) {
				media.data = Selections.readFileBytes(file);
			}
			storeFile = useToDatabase;
		}
		// A row backed by a file gets hash 0; a row holding bytes is hashed from them.
		if (storeFile) {
			media.hash = 0;
		} else {
			if (useBuffer) {
				media.hash = media.computeHash();
			} else {
				media.computeHash();
			}
		}
		{
			ContentValues cv = new ContentValues();
			cv.put("i_type", media.type);
			cv.put("i_flag", media.flags);
			cv.put("i_hash", media.hash);
			cv.put("i_xleft", media.xLeft);
			cv.put("i_ytop", media.yTop);
			cv.put("i_width", media.width);
			cv.put("i_height", media.height);
			cv.put("i_base", media.baseId);
			cv.put("i_time", media.timeStamp);
			cv.put("s_name", media.nameText());
			if (useBuffer) {
				cv.put("b_buf", media.packedData);
			} else if (storeFile) {
				cv.put("b_buf", media.nameText().getBytes());
			} else {
				cv.put("b_buf", media.data);
			}
			result = db.insert("memimg", null, cv);
		}
		// The file is moved by rename first and copied when the rename fails, e.g. across storage
		// volumes. updateFileName runs only once the file is in place, and a failed copy leaves
		// the row and the source file as they are.
		if (storeFile && result > 0) {
			media.id = result;
			if (result > 0) {
				String filePath;
				media.fileName = Selections.fileNameFor(result);
				filePath = Selections.resolveFilePath(db, media.fileName);
				try {
					if (file.renameTo(new File(filePath)) == true) {
						table.updateFileName(db, media);
						file.delete();
					} else {
						if (FileUtils.copyFile(file, new File(filePath)) == true) {
							table.updateFileName(db, media);
							file.delete();
						}
					}
				} catch (Exception ex) {
				}
			}
		} else {
			file.delete();
		}
		return result;
	}

	/**
	 * Trims both caches to the byte limits computed in the constructor, where trimCaches passes
	 * -1, and optionally requests a GC.
	 */
	public final void trimCachesToLimit(boolean requestGc) {
		this.pageCache.trim(FrepSession.memTrimLimit);
		this.imageCache.trim(memTrimBytes);
		if (requestGc) {
			System.gc();
		}
	}

	/**
	 * Appends the group's rows to memseq without removing earlier rows of the same sequence;
	 * saveMemSequence is the variant that replaces them.
	 */
	public final int insertMemSequence(StrokeGroup group) {
		if (this.isWritable() == false) {
			return -1;
		}
		return this.memseqTable.insertAll(this.database, group, false);
	}

	/**
	 * Deletes nested functions that have an id, collecting the images and membins they referenced
	 * into imgIds and memberIds. It then drops disabled entries, removes the memedit rows of
	 * cursorId and saves the list again. The loop runs backwards so that remove does not shift
	 * entries not yet visited. saveFunctionSequence writes under function.groupId, so cursorId and
	 * groupId must name the same sequence for a true replacement; with cursorId 0 or below nothing
	 * is deleted.
	 */
	public final int replaceFunctionSequence(long cursorId, ItemList function
			, ArrayList<Long> imgIds, ArrayList<Long> memberIds
	) {
		if (this.isWritable() == false)
			return -1;
		if (cursorId > 0) {
			for (int gLoop = function.size() - 1; gLoop >= 0; gLoop--) {
				AppEntry group = function.get(gLoop);
				if (group.isNested()) {
					if (group.cursorId > 0) {
						if (this.deleteFunction(group.cursorId, imgIds, memberIds)) {
							group.cursorId = 0;
						}
					}
				}
				if (group.isDisabled())
					function.remove(gLoop);
			}
			String condition = "seqid=" + cursorId;
			Cursor cursor = this.database.query(
					"memedit"
					, new String[]{ "_id" }
					, condition
					, null
					, null
					, null
					, null);
			int count;
			if (cursor == null) {
				count = 0;
			} else {
				count = cursor.getCount();
				cursor.close();
			}
			if (count > 0) {
				this.database.delete("memedit", "seqid=" + cursorId, null);
			}
		}
		return this.saveFunctionSequence(function);
	}

	/**
	 * For each control id, adds the control's image id to imgIds once, then deletes the control
	 * row if no memseq row of type 8 still points at it. Images are only collected here;
	 * removeFingersWithProgress passes imgIds to deleteUnusedImages next.
	 */
	public final void cleanUnusedControls(ArrayList<Long> idList, ArrayList<Long> imgIds) {
		int count;
		count = idList.size();
		ControlTable.Control data = new ControlTable.Control();
		for (int loop = 0; loop < count; loop++) {
			Cursor subCursor = this.queryControlById(idList.get(loop));
			if (subCursor != null) {
				if (this.fillControl(data, subCursor) == true) {
					if (data.imgId >= 0) {
						if (!imgIds.contains(data.imgId)) {
							imgIds.add(data.imgId);
						}
					}
				}
				subCursor.close();
			}
			String condition = "i_type=8 AND id_mem=" + idList.get(loop);
			int result = 0;
			if (this.isDatabaseReady() == true) {
				Cursor cursor = this.database.query((String) this.memseqTable.location, new String[]{ "_id" }, condition, null, null, null, null);
				if (cursor != null) {
					result = cursor.getCount();
					cursor.close();
				}
			}
			if (result == 0) {
				long controlId = idList.get(loop);
				if (this.isWritable() == true) {
					this.database.delete("control", "_id=" + controlId, null);
				}
			}
		}
	}

	/**
	 * Replaces a memory sequence: any memseq rows with seqid cursorId are deleted, then the
	 * group's rows are inserted. Returns insertAll's result, or -1 when the database is not
	 * writable.
	 */
	public final int saveMemSequence(long cursorId, StrokeGroup memberIds) {
		if (this.isWritable() == false)
			return -1;
		StorageLocation table;
		table = this.memseqTable;
		if (cursorId > 0) {
			Cursor subCursor;
			String condition = "seqid=" + cursorId;
			subCursor = this.database.query(
					(String) table.location, new String[]{ "_id" }, condition, null, null, null, null);
			int count = 0;
			if (subCursor != null) {
				count = subCursor.getCount();
				subCursor.close();
			}
			if (count > 0) {
				condition = "seqid=" + cursorId;
				this.database.delete((String) table.location, condition, null);
			}
		}
		return table.insertAll(this.database, memberIds, false);
	}

	public final void deleteFinger(long cursorId) {
		if (this.isWritable() == false)
			return;
		this.database.delete("finger", "_id=" + cursorId, null);
	}

	/**
	 * Writes the record behind each row and stores its row id in updatedAt, where the sequence
	 * rows saved next take it from. Rows of types 0 to 3 go through saveMembin. Type 8 controls
	 * first get their image saved and then a row: type 0 controls update their own row or insert
	 * one, and other types reuse a control row with identical columns or insert one. Returns false
	 * on the first failure, with earlier rows already written.
	 */
	public final boolean saveSequenceItems(CursorModel sequence) {
		if (this.isWritable() == false)
			return false;
		for (int loop = 0, max = sequence.rows.size(); loop < max; loop++) {
			int allowed = 1;
			SearchEntry item = sequence.getRow(loop);
			if (item == null)
				return false;
			if (item.type == 0 || item.type == 1 || item.type == 2 || item.type == 3) {
				RecordTable.IdRange membin = item.extraInfo;
				// The hash is computed before saveMembin, which matches existing rows on it.
				membin.computeHash();
				long rowId = this.saveMembin(membin);
				membin.id = rowId;
				item.updatedAt = rowId;
				if (rowId < 0)
					return false;
			} else if (item.type == 8) {
				ControlTable.Control control = item.item;
				if (control == null)
					return false;
				Selections.AppRef media = item.extraData;
				// Type 12 links an image when one is attached but ignores the outcome. Types 1, 20
				// and 22 need either an attached image that saves or an existing memimg row with
				// imgId.
				if (control.type == 12) {
					if (media != null) {
						this.linkImageToControl(control, media);
					}
				} else if (control.type == 1 || control.type == 20 || control.type == 22) {
					if (media == null && this.countMemImages("_id=" + control.imgId) <= 0) {
						return false;
					}
					if (media != null && this.linkImageToControl(control, media) == false) {
						return false;
					}
				}
				// a modified control that is still shared by other sequences is stored as a new row
				if (control.modified == true && control.rowId > 0) {
					// allowed is 1 when item.id is positive and 0 otherwise; more references than
					// that clear rowId. Example: item.id 5 and two type 8 rows pointing at the
					// control give count 2, above 1, so rowId becomes 0 and the control is written
					// as a new row.
					if (item.id <= 0)
						allowed = 0;
					String condition = "i_type=8 AND id_mem=" + control.rowId;
					int count = 0;
					if (this.isDatabaseReady() == true) {
						Cursor cursor = this.database.query((String) this.memseqTable.location, new String[]{ "_id" }, condition, null, null, null, null);
						if (cursor != null) {
							count = cursor.getCount();
							cursor.close();
						}
					}
					if (count > allowed)
						control.rowId = 0;
				}
				ControlTable itemTable = this.controlTable;
				if (control.type == 0) {
					long rowId;
					if (this.isWritable() == false) {
						rowId = -1;
					} else {
						ContentValues cv = new ContentValues();
						cv.put("i_type", control.type);
						cv.put("l_imgid", control.imgId);
						cv.put("l_memid", control.memId);
						cv.put("i_flag", control.flag);
						cv.put("i_timeout", control.timeout);
						cv.put("i_from", control.fromIndex);
						cv.put("i_to", control.toIndex);
						cv.put("i_reserved", control.reservedInt);
						cv.put("str_pkg", control.pkg);
						cv.put("str_cls", control.cls);
						cv.put("str_content", control.content);
						cv.put("str_reserved", control.reservedText);
						// An update that changes no row, e.g. because the row was removed, falls
						// back to an insert.
						if (control.rowId <= 0 || this.database.update("control", cv, "_id=" + control.rowId, null) <= 0) {
							control.rowId = this.database.insert("control", null, cv);
						}
						rowId = control.rowId;
					}
					control.rowId = rowId;
				} else {
					long rowId = -1;
					if (this.isWritable() == true) {
						int type = control.type;
						long refCursor = control.imgId;
						long refSequence = control.memId;
						int refFlag2 = control.flag;
						int refOffset = control.timeout;
						int skipCount = control.fromIndex;
						int refSubIndex = control.toIndex;
						int refType = control.reservedInt;
						String refPkg = control.pkg;
						String refClass = control.cls;
						String refContent = control.content;
						String refReserved = control.reservedText;
						// The WHERE clause covers all twelve stored columns, with strings escaped
						// by sqlEscapeString, so only an exact duplicate is reused.
						StringBuilder builder = new StringBuilder("i_type=");
						builder.append(type);
						builder.append(" AND l_imgid=");
						builder.append(refCursor);
						builder.append(" AND l_memid=").append(refSequence).append(" AND i_flag=");
						String condition = builder.append(refFlag2).append(" AND i_timeout=").append(refOffset).append(" AND i_from=")
								.append(skipCount).append(" AND i_to=").append(refSubIndex).append(" AND i_reserved=").append(refType)
								.append(" AND str_pkg=").append(DatabaseUtils.sqlEscapeString(refPkg))
								.append(" AND str_cls=").append(DatabaseUtils.sqlEscapeString(refClass))
								.append(" AND str_content=").append(DatabaseUtils.sqlEscapeString(refContent))
								.append(" AND str_reserved=").append(DatabaseUtils.sqlEscapeString(refReserved)).toString();
						Cursor sqlCursor;
						if (condition != null && condition.length() != 0) {
							sqlCursor = this.database.rawQuery(ControlTable.querySql + " WHERE " + condition + "  LIMIT 1", null);
							if (sqlCursor != null) {
								sqlCursor.moveToFirst();
							}
						} else {
							sqlCursor = this.database.rawQuery(ControlTable.querySql + " LIMIT 1", null);
							if (sqlCursor != null) {
								sqlCursor.moveToFirst();
							}
						}
						if (sqlCursor != null) {
							if (sqlCursor.getCount() > 0) {
								sqlCursor.moveToFirst();
								if (itemTable.ids == null) {
									itemTable.bindColumns(sqlCursor);
								}
								rowId = sqlCursor.getLong(itemTable.ids[0]);
								sqlCursor.close();
							} else {
								sqlCursor.close();
								ContentValues cv = new ContentValues();
								cv.put("i_type", type);
								cv.put("l_imgid", refCursor);
								cv.put("l_memid", refSequence);
								cv.put("i_flag", refFlag2);
								cv.put("i_timeout", refOffset);
								cv.put("i_from", skipCount);
								cv.put("i_to", refSubIndex);
								cv.put("i_reserved", refType);
								cv.put("str_pkg", refPkg);
								cv.put("str_cls", refClass);
								cv.put("str_content", refContent);
								cv.put("str_reserved", refReserved);
								rowId = this.database.insert("control", null, cv);
							}
						}
					}
					// A null cursor leaves rowId at -1, which makes the check below fail the whole
					// save.
					control.rowId = rowId;
				}
				if (control.rowId < 0)
					return false;
				item.updatedAt = control.rowId;
			}
		}
		return true;
	}

	/**
	 * Reads each listed finger, marks it with a negated id, and removes the set through the
	 * targeted path of removeFingersWithProgress. Ids without a row are skipped, and nothing
	 * happens when none is found.
	 */
	public final void removeFingersById(ArrayList<Long> fingerIds) {
		if (this.isWritable() == false)
			return;
		ArrayList<ActionItem> fingers = new ArrayList<ActionItem>();
		for (int loop = 0, count = fingerIds.size(); loop < count; loop++) {
			Cursor cursor = this.queryFingerById(fingerIds.get(loop));
			ActionItem finger = new ActionItem();
			if (cursor != null) {
				if (this.fingerTable.readRecord(finger, cursor)) {
					// a negative id marks the finger for deletion
					finger.fileId = -finger.fileId;
					fingers.add(finger);
				}
				cursor.close();
			}
		}
		if (fingers.size() <= 0)
			return;
		this.removeFingers(fingers, false);
	}

	/**
	 * Returns the id of a membin row with the same type, start time, record time and hash,
	 * inserting one when none exists; b_buf and b_abuf are not compared. On a match, the stored
	 * device ids are replaced when the new ones are non-empty and differ. Returns -1 when not
	 * writable or when the lookup cursor is null.
	 */
	public final long saveMembin(RecordTable.IdRange membin) {
		if (this.isWritable() == false)
			return -1;
		Cursor subCursor;
		RecordTable table;
		SQLiteDatabase db = this.database;
		table = this.membinTable;
		long result = -1;
		String condition = new StringBuilder("i_type=").append(membin.type).append(" AND i_starttime=").append(membin.startTime)
				.append(" AND i_rectime=").append(membin.recTime).append(" AND i_hash=").append(membin.hash).toString();
		if (condition != null && condition.length() != 0) {
			subCursor = db.rawQuery("SELECT _id, i_type, i_starttime, i_rectime, i_hash, b_devids, b_buf, b_abuf FROM membin  WHERE "
					+ condition + "  LIMIT 1", null);
			if (subCursor != null) {
				subCursor.moveToFirst();
			}
		} else {
			subCursor = table.query(db);
		}
		if (subCursor != null) {
			if (subCursor.getCount() > 0) {
				subCursor.moveToFirst();
				if (table.columnIndexes == null) {
					table.bindColumns(subCursor);
				}
				result = subCursor.getLong(table.columnIndexes[0]);
				byte[] devIds = subCursor.getBlob(table.columnIndexes[5]);
				subCursor.close();
				if (membin.devIds != null && membin.devIds.length > 0
						&& (devIds == null || devIds.length <= 0 || !Arrays.equals(membin.devIds, devIds))) {
					ContentValues values = new ContentValues();
					values.put("b_devids", membin.devIds);
					db.update("membin", values, "_id=" + result, null);
				}
			} else {
				subCursor.close();
				result = table.insert(db,
						membin.type,
						membin.startTime,
						membin.recTime,
						membin.devIds,
						membin.buf,
						membin.abuf);
			}
		}
		return result;
	}

	/**
	 * Deletes one function row and, only if that row existed, its funcseq rows. When either list
	 * is given, the funcseq rows are read first and their ids are added without duplicates: media
	 * items into imgIds and basic items into memberIds. Returns whether the function row was
	 * deleted.
	 */
	public final boolean deleteFunction(long cursorId,
	                                    ArrayList<Long> imgIds, ArrayList<Long> memberIds
	) {
		if (this.isWritable() == false)
			return false;
		StorageLocation table;
		table = this.funcseqTable;
		if (imgIds != null || memberIds != null) {
			Cursor cursor;
			String condition;
			condition = "seqid=" + cursorId;
			CursorModel group = null;
			if (this.isDatabaseReady() == false)
				cursor = null;
			else
				cursor = this.funcseqTable.queryWhere(this.database, condition, "");
			if (cursor != null) {
				group = new AppEntry();
				if (!table.readInto(group, cursor)) {
					group = null;
				}
				cursor.close();
			}
			if (group != null) {
				for (int loop = 0; loop < group.rows.size(); loop++) {
					SearchEntry sequenceItem = group.getRow(loop);
					if (sequenceItem.updatedAt <= 0)
						continue;
					if (imgIds != null) {
						if (sequenceItem.isMediaItem()) {
							if (!imgIds.contains(sequenceItem.updatedAt)) {
								imgIds.add(sequenceItem.updatedAt);
							}
						}
					}
					if (memberIds != null) {
						if (sequenceItem.isBasic()) {
							if (!memberIds.contains(sequenceItem.updatedAt)) {
								memberIds.add(sequenceItem.updatedAt);
							}
						}
					}
				}
			}
		}
		if (this.database.delete("function", "_id=" + cursorId, null) > 0) {
			this.database.delete((String) table.location, "seqid=" + cursorId, null);
			return true;
		}
		return false;
	}

	/**
	 * Returns the id of a memimg row that matches media's type, flags, hash, position and size,
	 * inserting one when none matches. On a match with rename set, a changed name is written and
	 * nameChanged is cleared. On insert, media.id is set only when the image is stored as a file;
	 * for a row holding the bytes, the id is only returned.
	 */
	public final long saveImage(Selections.AppRef media, boolean rename) {
		long result = -1;
		Selections table;
		Cursor subCursor;
		SQLiteDatabase db;
		if (this.isWritable() == false)
			return -1;
		db = this.database;
		table = this.memimgTable;
		if (table.columnIndices == null) {
			table.initColumns(db);
		}
		subCursor = table.queryImages(db,
				"i_type=" + media.type + " AND i_flag=" + media.flags + " AND i_hash=" + media.hash
						+ " AND i_xleft=" + media.xLeft + " AND i_ytop=" + media.yTop
						+ " AND i_width=" + media.width + " AND i_height=" + media.height, " LIMIT 1");
		if (subCursor != null) {
			if (subCursor.getCount() > 0) {
				subCursor.moveToFirst();
				result = subCursor.getLong(table.columnIndices[0]);
			}
			subCursor.close();
		}
		if (result > 0) {
			if (rename && media.nameChanged) {
				ContentValues values = new ContentValues();
				values.put("s_name", media.nameText());
				db.update("memimg", values, "_id=" + result, null);
				media.nameChanged = false;
			}
		} else {
			// large images without a scaled copy are stored as files
			boolean storeFile = true;
			// Example: 2,000,000 bytes without flag 4 are stored as a file, and the row gets hash
			// 0 with the name in b_buf. The same data with flag 4 and scale 2, or any data under
			// 1,572,864 bytes, goes into b_buf with a computed hash.
			if (((media.flags & 4) != 0 && media.scale > 1) || media.data == null || media.data.length < 1572864) {
				storeFile = false;
			}
			if (storeFile) {
				media.hash = 0;
			} else {
				media.computeHash();
			}
			ContentValues values = new ContentValues();
			values.put("i_type", media.type);
			values.put("i_flag", media.flags);
			values.put("i_hash", media.hash);
			values.put("i_xleft", media.xLeft);
			values.put("i_ytop", media.yTop);
			values.put("i_width", media.width);
			values.put("i_height", media.height);
			values.put("i_base", media.baseId);
			values.put("i_time", media.timeStamp);
			values.put("s_name", media.nameText());
			if (storeFile) {
				values.put("b_buf", media.nameText().getBytes());
			} else {
				values.put("b_buf", media.data);
			}
			result = db.insert("memimg", null, values);
			if (storeFile && result > 0) {
				media.id = result;
				// media.id is set first, so writeImageFile sees the new row id.
				table.writeImageFile(db, media);
			}
		}
		return result;
	}

	/**
	 * Deletes a memimg row and, unless retain is set, the file at the path Selections.fileNameFor
	 * derives from the id. The page cache is trimmed after each delete.
	 */
	public final void deleteImage(long cursorId, boolean retain) {
		if (this.isWritable() == false)
			return;
		SQLiteDatabase db;
		db = this.database;
		if (!retain && db != null) {
			if (cursorId > 0) {
				String fileName = Selections.fileNameFor(cursorId);
				File file = new File(Selections.resolveFilePath(db, fileName));
				if (file.exists() && file.canWrite()) {
					file.delete();
				}
			}
		}
		db.delete("memimg", "_id=" + cursorId, null);
		this.trimPages();
	}

	public final void commitTransaction() {
		if (this.isWritable() == true) {
			this.database.setTransactionSuccessful();
		}
	}

	/**
	 * Deletes each listed image that no finger, control or other image's i_base still references,
	 * then retries the base images of the deleted ones, whose last reference may have been the
	 * image just removed. Example: image 7 with base 3; once 7 is gone, 3 is deleted too if
	 * nothing else uses it. Only one level of bases is followed. Returns false only for a null
	 * list.
	 */
	public final boolean deleteUnusedImages(ArrayList<Long> imgIds, boolean retain) {
		ArrayList<Long> relIds;
		if (imgIds == null)
			return false;
		relIds = new ArrayList<Long>();
		Selections.AppRef media = new Selections.AppRef();
		for (int loop = 0, count = imgIds.size(); loop < count; loop++) {
			long cursorId = imgIds.get(loop).longValue();
			if (this.countFingers("id_img=" + cursorId) == 0
					&& this.countControls("l_imgid=" + cursorId) == 0
					&& this.countMemImages("i_base=" + cursorId) == 0) {
				// The row is read before deleteImage removes it, to learn its base id; one AppRef
				// is reused for every read.
				if (this.loadImageRow(media, cursorId) == true) {
					long value = media.baseId;
					if (value > 0 && !relIds.contains(value))
						relIds.add(media.baseId);
				}
				this.deleteImage(cursorId, retain);
			}
		}
		for (int loop = 0, count = relIds.size(); loop < count; loop++) {
			long cursorId = relIds.get(loop);
			if (this.countFingers("id_img=" + cursorId) == 0
					&& this.countControls("l_imgid=" + cursorId) == 0
					&& this.countMemImages("i_base=" + cursorId) == 0) {
				this.deleteImage(cursorId, retain);
			}
		}
		return true;
	}

	/**
	 * Overwrites every column of the row with id membin.id, using the hash as stored in membin.
	 * update returns the number of rows changed, so zero changed rows still returns membin.id.
	 */
	public final long updateMembin(RecordTable.IdRange membin) {
		if (this.isWritable() == false)
			return -1;
		ContentValues cv = new ContentValues();
		cv.put("i_type", membin.type);
		cv.put("i_starttime", membin.startTime);
		cv.put("i_rectime", membin.recTime);
		cv.put("i_hash", membin.hash);
		cv.put("b_devids", membin.devIds);
		cv.put("b_buf", membin.buf);
		cv.put("b_abuf", membin.abuf);
		int result = this.database.update(
				"membin",
				cv,
				"_id=" + membin.id, null);
		if (result < 0)
			return -1;
		return membin.id;
	}

	/**
	 * Deletes every membin row that no memseq row with i_type 4 or less names in id_mem, then
	 * trims imageCache, which holds membin records.
	 */
	public final void cleanMembins() {
		if (this.isWritable() == false)
			return;
		StringBuilder builder = new StringBuilder("DELETE FROM membin WHERE _id NOT IN(SELECT DISTINCT id_mem FROM ");
		String sql = builder.append((String) this.memseqTable.location).append(" WHERE i_type<=4)").toString();
		this.database.execSQL(sql);
		this.trimCaches(false);
	}

	/**
	 * Writes all finger columns from the item, with id_img taken from startPos, i_type from flags
	 * and i_drive from attributes. Returns fileId whenever the update count is zero or more, so
	 * also when no row had that id.
	 */
	public final long updateFinger(ActionItem finger) {
		if (this.isWritable() == false)
			return -1;
		ContentValues values;
		if (finger != null) {
			values = new ContentValues();
			values.put("i_index", finger.order);
			values.put("i_type", finger.flags);
			values.put("i_skip", finger.skip);
			values.put("i_repeat", finger.repeat);
			values.put("i_drive", finger.attributes);
			values.put("str_label", finger.name);
			values.put("str_cls", finger.className);
			values.put("str_pkg", finger.packageName);
			values.put("str_intent", finger.intent);
			values.put("id_img", finger.startPos);
			values.put("i_count", finger.count);
			values.put("i_totaltime", finger.totalTime);
			values.put("i_color", finger.color);
			values.put("i_created", finger.created);
			values.put("i_updated", finger.updated);
			values.put("i_lastused", finger.lastUsed);
			values.put("i_gtrigger", finger.gtrigger);
			values.put("str_tag", finger.tag);
			values.put("str_vars", finger.vars);
			if (this.database.update("finger", values, "_id=" + finger.fileId, null) >= 0)
				return finger.fileId;
		}
		return -1;
	}

	/**
	 * Deletes each listed membin that no memseq row with i_type 4 or less still names; null, zero
	 * and negative ids are skipped. imageCache is trimmed after each delete.
	 */
	public final void deleteOrphanMembins(ArrayList<Long> memberIds) {
		if (this.isWritable() == false)
			return;
		for (Long memberId : memberIds) {
			if (memberId == null || memberId <= 0)
				continue;
			long cursorId = memberId;
			String condition = "i_type<=4 AND id_mem=" + cursorId;
			int count = 0;
			if (this.isDatabaseReady() == true) {
				Cursor cursor = this.database.query((String) this.memseqTable.location, new String[]{ "_id" }, condition, null, null, null, null);
				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}
			}
			if (count == 0 && this.isWritable() == true) {
				this.database.delete("membin", "_id=" + cursorId, null);
				this.trimCaches(false);
			}
		}
	}

	/**
	 * Writes only the usage counters, count and last-used time, for a finger with an id of 0 or
	 * more.
	 */
	public final void updateFingerUsage(ActionItem finger) {
		if (this.isWritable() == false)
			return;
		ContentValues values;
		if (finger != null && finger.fileId >= 0) {
			values = new ContentValues();
			values.put("i_count", finger.count);
			values.put("i_lastused", finger.lastUsed);
			this.database.update("finger", values, "_id=" + finger.fileId, null);
		}
	}

	/**
	 * Global counterpart of cleanUnusedControls: deletes every control row that no memseq row of
	 * type 8 names.
	 */
	public final void cleanControls() {
		if (this.isWritable() == false)
			return;
		String sql = new StringBuilder("DELETE FROM control WHERE _id NOT IN(SELECT DISTINCT id_mem FROM ").append((String) this.memseqTable.location).append(" WHERE i_type=8)").toString();
		this.database.execSQL(sql);
	}

	/**
	 * Deletes function rows and funcseq sequences that no memedit row names in id_mem. Both
	 * statements test memedit alone, so their order does not change the result.
	 */
	public final void cleanFunctions() {
		if (this.isWritable() == false)
			return;
		this.database.execSQL("DELETE FROM function WHERE _id NOT IN(SELECT DISTINCT id_mem FROM memedit)");
		String sql = new StringBuilder("DELETE FROM ").append((String) this.funcseqTable.location).append(" WHERE seqid NOT IN(SELECT DISTINCT id_mem FROM memedit)").toString();
		this.database.execSQL(sql);
	}

	/**
	 * Deletes every memimg row not named by any control's l_imgid, any image's i_base or any
	 * finger's id_img, through deleteImage, so their files go too unless retain is set. The ids
	 * are read into a list and the cursor is closed before any delete runs.
	 */
	public final void cleanImages(boolean retain) {
		Cursor cursor;
		if (this.isWritable() == false)
			return;
		cursor = this.database.rawQuery("SELECT _id FROM memimg WHERE _id NOT IN(SELECT DISTINCT l_imgid FROM control) AND _id NOT IN(SELECT DISTINCT i_base FROM memimg) AND _id NOT IN(SELECT DISTINCT id_img FROM finger)",
				null);
		if (cursor == null)
			return;
		ArrayList<Long> values = new ArrayList<Long>();
		cursor.moveToFirst();
		int max = cursor.getCount();
		for (int loop = 0; loop < max; loop++) {
			values.add(cursor.getLong(0));
			cursor.moveToNext();
		}
		cursor.close();
		for (int loop = 0, count = values.size(); loop < count; loop++) {
			this.deleteImage(values.get(loop), retain);
		}
		this.trimPages();
	}

	public final boolean removeFingers(ArrayList<ActionItem> groups, boolean reuseId) {
		return this.removeFingersWithProgress(groups, reuseId, false, null, null, -1, 0, 0);
	}

	/**
	 * Applies a batch of finger edits: items with a negative fileId are deleted together with
	 * their memseq and memedit rows, and the others are updated. With reuseId the cleanup is
	 * global, removing every unreferenced function, control, image and membin and then vacuuming.
	 * Without it, only records reached from the deleted fingers are checked. Each step has its own
	 * transaction, and cleanup steps swallow SQLiteException, so a failed step is rolled back and
	 * the next one still runs.
	 */
	public final boolean removeFingersWithProgress(ArrayList<ActionItem> groups
			,
	                                               boolean reuseId, boolean keepFiles
			,
	                                               NotificationManager notification
			, NotificationHelper.ProgressNotificationBuilder builder
			, int notificationId, int progress, int max
	) {
		boolean result = false;
		if (reuseId == true) {
			if (this.isWritable() == false)
				return result;
			ArrayList<Long> dstIds = new ArrayList<Long>();
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				for (int loop = 0, count = groups.size(); loop < count; loop++) {
					ActionItem group = groups.get(loop);
					// A negative id marks a deletion, and its positive form is collected only once
					// even if the same finger appears twice.
					if (group.fileId < 0) {
						long cursorId = -group.fileId;
						if (!dstIds.contains(cursorId)) {
							dstIds.add(-group.fileId);
						}
					} else {
						this.updateFinger(group);
					}
				}
				this.commitTransaction();
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				// Seven progress steps here: with progress 20 and max 90, (90 - 20) / 7 = 10, so
				// the steps show 30, 40, 50, 60, 70 and 80, then 90.
				builder.progress = (max - progress) / 7 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				for (int loop = 0; loop < dstIds.size(); loop++) {
					// The finger id is also the seqid of its memseq and memedit rows, so one id
					// removes all three.
					this.deleteFinger(dstIds.get(loop));
					String condition = "seqid=" + dstIds.get(loop);
					if (this.isWritable() == true) {
						StorageLocation table = this.memseqTable;
						this.database.delete((String) table.location, condition, null);
					}
					condition = "seqid=" + dstIds.get(loop);
					if (this.isWritable() == true) {
						this.database.delete("memedit", condition, null);
					}
				}
				this.commitTransaction();
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 2 / 7 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				this.cleanFunctions();
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 3 / 7 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				this.cleanControls();
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 4 / 7 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				this.cleanImages(keepFiles);
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 5 / 7 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				this.cleanMembins();
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 6 / 7 + progress;
				notification.notify(notificationId, builder.build());
			}
			// VACUUM runs after every transaction has ended, since SQLite rejects it inside one.
			if (this.isWritable() == true)
				this.database.execSQL("VACUUM " + "");
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = max;
				notification.notify(notificationId, builder.build());
			}
			result = true;
		} else {
			if (this.isWritable() == false)
				return result;
			ArrayList<Long> dstIds = new ArrayList<Long>();
			ArrayList<Long> araseIds = new ArrayList<Long>();
			ArrayList<Long> imgIds = new ArrayList<Long>();
			ArrayList<Long> memberIds = new ArrayList<Long>();
			ArrayList<Long> imageIds = new ArrayList<Long>();
			CursorModel sequence;
			ItemList items;
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = progress;
				notification.notify(notificationId, builder.build());
			}
			sequence = new StrokeGroup();
			items = new ItemList();
			this.beginTransaction();
			try {
				for (int loop = 0, count = groups.size(); loop < count; loop++) {
					ActionItem group = groups.get(loop);
					if (group.fileId < 0) {
						long cursorId = -group.fileId;
						if (!dstIds.contains(cursorId)) {
							dstIds.add(-group.fileId);
						}
						// startPos is what updateFinger stores as id_img, so it joins imgIds for
						// the unused-image check.
						long imgId = group.startPos;
						if (imgId >= 0 && !imgIds.contains(imgId)) {
							imgIds.add(group.startPos);
						}
						String condition = "seqid=" + -group.fileId;
						Cursor cursor;
						if (this.isDatabaseReady() == false) {
							cursor = null;
						} else {
							cursor = this.memseqTable.queryWhere(this.database, condition, "");
						}
						if (cursor != null) {
							boolean result2 = this.memseqTable.readInto(sequence, cursor);
							cursor.close();
							if (result2 == true && sequence.rows.size() > 0) {
								for (int gcount = 0; gcount < sequence.rows.size(); gcount++) {
									SearchEntry row = sequence.getRow(gcount);
									if (row.updatedAt <= 0)
										continue;
									// Basic rows go to memberIds for the membin check, and media
									// rows go to imageIds, which cleanUnusedControls later treats
									// as control ids.
									if (row.isBasic() && !memberIds.contains(row.updatedAt)) {
										memberIds.add(row.updatedAt);
									} else if (row.isMediaItem() && !imageIds.contains(row.updatedAt)) {
										imageIds.add(row.updatedAt);
									}
								}
							}
						}
						Cursor cursor2;
						cursor2 = this.queryMemEdits("seqid=" + -group.fileId, "");
						if (cursor2 != null) {
							boolean result3;
							result3 = this.memeditTable.readItems(items, cursor2);
							cursor2.close();
							if (result3 == true && items.size() > 0) {
								for (int eCount = 0; eCount < items.size(); eCount++) {
									AppEntry edit = items.get(eCount);
									// Nested functions used by the deleted edits are only
									// candidates; they are removed later, and only if no memedit
									// row still uses them.
									if (edit.cursorId > 0 && edit.isNested() && !araseIds.contains(edit.cursorId)) {
										araseIds.add(edit.cursorId);
									}
								}
							}
						}
					} else {
						this.updateFinger(group);
					}
				}
				this.commitTransaction();
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				// Six progress steps here: with progress 20 and max 80, (80 - 20) / 6 = 10, so the
				// steps show 30, 40, 50, 60 and 70, then 80.
				builder.progress = (max - progress) / 6 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				for (int loop = 0; loop < dstIds.size(); loop++) {
					this.deleteFinger(dstIds.get(loop));
					String condition = "seqid=" + dstIds.get(loop);
					if (this.isWritable() == true) {
						StorageLocation table = this.memseqTable;
						this.database.delete((String) table.location, condition, null);
					}
					condition = "seqid=" + dstIds.get(loop);
					if (this.isWritable() == true) {
						this.database.delete("memedit", condition, null);
					}
				}
				this.commitTransaction();
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 2 / 6 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				// The memedit rows of the deleted fingers were removed in the previous
				// transaction, so a count of zero now means no remaining sequence uses the
				// function.
				for (int loop = 0; loop < araseIds.size(); loop++) {
					String condition = "id_mem=" + araseIds.get(loop);
					int count = 0;
					if (this.isDatabaseReady() == true) {
						Cursor cursor = this.database.query("memedit", new String[]{ "_id" }, condition, null, null, null, null);
						if (cursor != null) {
							count = cursor.getCount();
							cursor.close();
						}
					}
					if (count == 0) {
						this.deleteFunction(araseIds.get(loop), imageIds, memberIds);
					}
				}
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 3 / 6 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				// Controls with no remaining type 8 reference are deleted here, and the image ids
				// found on them are added to imgIds before images are checked.
				this.cleanUnusedControls(imageIds, imgIds);
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 4 / 6 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				this.deleteUnusedImages(imgIds, keepFiles);
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = (max - progress) * 5 / 6 + progress;
				notification.notify(notificationId, builder.build());
			}
			this.beginTransaction();
			try {
				this.deleteOrphanMembins(memberIds);
				this.commitTransaction();
			} catch (SQLiteException ex) {
			} finally {
				this.endTransaction();
			}
			if (notification != null && builder != null) {
				builder.max = 100;
				builder.progress = max;
				notification.notify(notificationId, builder.build());
			}
			result = true;
		}
		return result;
	}

	public final void endTransaction() {
		if (this.isWritable() == true) {
			this.database.endTransaction();
		}
	}

	/**
	 * Shared progress for saveImages: step counts visited entries and is capped at maxSteps,
	 * cancelled stops the loop at the next entry, and table, when set, is asked to refresh after
	 * each change.
	 */
	public static final class Progress {
		public int step;

		public int maxSteps;

		public boolean cancelled;

		public StorageLocation table;

		/**
		 * Only the first cancel schedules a refresh; later calls change nothing.
		 */
		public final void cancel() {
			if (this.cancelled == false) {
				this.cancelled = true;
				if (this.table != null)
					this.table.scheduleRefresh();
			}
		}

		public final void advance() {
			this.step++;
			if (this.step > this.maxSteps)
				this.step = this.maxSteps;
			if (this.table != null)
				this.table.scheduleRefresh();
		}
	}

	/**
	 * Returns the shared session, building a new one under the class lock when there is none or
	 * when path + "frep2.db" differs from the current file name. A null path counts as an empty
	 * prefix, so null and "" share a session. The constructor gets isFileName false, so its dbName
	 * equals the compared name.
	 */
	public static FrepSession getInstance(Context context, String path) {
		FrepSession session;
		synchronized (FrepSession.class) {
			if (path == null)
				path = "";
			if (instance == null
					|| !instance.dbName.equals(path + "frep2.db")
					) {
				instance = new FrepSession(context.getApplicationContext(), path, false);
			}
			session = instance;
		}
		return session;
	}
}
