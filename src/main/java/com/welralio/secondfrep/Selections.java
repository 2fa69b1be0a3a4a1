package com.welralio.secondfrep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The memimg table: the images of a macro's steps and the screenshots they were cut from. An
 * image keeps its PNG bytes in b_buf, or lives in a file beside the database ("frep" + id, named
 * in s_name) when it is too large for a row.
 */
public final class Selections {
	public static final String[] imageColumns = new String[12];
	/** Rows from this size on are kept in files (a cursor window holds 2 MiB at most). */
	public static final int FILE_BYTES = 1572864;
	public int[] columnIndices;

	/** The path of an image file beside the database; an absolute path stays; null for none. */
	public static String resolveFilePath(SQLiteDatabase db, String fileName) {
		if (fileName == null || fileName.length() == 0) return null;
		if (fileName.startsWith("/")) return fileName;
		return new File(new File(db.getPath()).getParentFile(), fileName).getAbsolutePath();
	}

	/** The file name of the image of row id. */
	public static String fileNameFor(long id) {
		return "frep" + id + ".png";
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readFileBytes(File file) {
		if (file == null || !file.isFile()) return null;
		final byte[] bytes = new byte[(int) file.length()];
		try (FileInputStream is = new FileInputStream(file)) {
			int off = 0;
			while (off < bytes.length) {
				final int n = is.read(bytes, off, bytes.length - off);
				if (n < 0) return null;
				off += n;
			}
			return bytes;
		} catch (IOException e) {
			return null;
		}
	}

	private static String columnList() {
		return "_id, i_type, i_flag, i_hash, i_xleft, i_ytop, i_width, i_height, i_base, i_time, s_name, b_buf";
	}

	public final void initColumns(SQLiteDatabase db) {
		final Cursor cursor = db.rawQuery("SELECT " + columnList() + " FROM memimg LIMIT 1", null);
		if (cursor == null) return;
		this.columnIndices = new int[imageColumns.length];
		for (int i = 0; i < imageColumns.length; i++) {
			this.columnIndices[i] = cursor.getColumnIndex(imageColumns[i]);
		}
		cursor.close();
	}

	/** The rows matching where (all when empty) with suffix appended, on the first row. */
	public final Cursor queryImages(SQLiteDatabase db, String where, String suffix) {
		if (this.columnIndices == null) initColumns(db);
		final String sql = "SELECT " + columnList() + " FROM memimg"
				+ (where == null || where.length() == 0 ? "" : " WHERE " + where) + " " + suffix;
		final Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) cursor.moveToFirst();
		return cursor;
	}

	/** Reads row id into media without its bytes; false when there is no such row. */
	public final boolean loadRow(SQLiteDatabase db, AppRef media, long id) {
		if (db == null) return false;
		final Cursor cursor = queryImages(db, "_id=" + id, " LIMIT 1");
		if (cursor == null) return false;
		final boolean found = cursor.getCount() > 0;
		if (found) media.load(cursor, this.columnIndices);
		cursor.close();
		return found;
	}

	/** Writes the name column (file name, outside path or display name) of media. */
	public final void updateFileName(SQLiteDatabase db, AppRef media) {
		final ContentValues values = new ContentValues();
		values.put("s_name", media.nameText());
		db.update("memimg", values, "_id=" + media.id, null);
		media.dirty = false;
		media.nameChanged = false;
	}

	/** Moves the bytes of a new row into its file and names the file in the row. */
	public final void writeImageFile(SQLiteDatabase db, AppRef media) {
		final String fileName = fileNameFor(media.id);
		try (FileOutputStream os = new FileOutputStream(resolveFilePath(db, fileName))) {
			os.write(media.data);
		} catch (IOException e) {
			return;
		}
		media.fileName = fileName;
		updateFileName(db, media);
	}

	/**
	 * Stores a file-backed image again as storeMode (the large-screenshot setting) asks: 0 keeps
	 * every image in its file; otherwise an image under FILE_BYTES moves into its row; a larger
	 * one stays a file (1), becomes a half-size copy in its row (2), or keeps its file beside
	 * such a copy (3).
	 */
	public final void saveRow(SQLiteDatabase db, AppRef media, int storeMode) {
		if (media.fileName == null || media.fileName.length() == 0) return;
		final File file = new File(resolveFilePath(db, media.fileName));
		final byte[] bytes = readFileBytes(file);
		if (bytes == null) return;
		final boolean large = bytes.length >= FILE_BYTES;
		final boolean keepFile = storeMode == 0 || (large && (storeMode == 1 || storeMode == 3));
		media.data = bytes;
		final boolean packed = large && (storeMode == 2 || storeMode == 3) && media.isDecodable();
		if (keepFile && !packed) return;
		final ContentValues values = new ContentValues();
		if (packed) {
			media.setData(2, media.packedData);
		}
		if (!keepFile) {
			// The row takes PNG bytes (what FrepSession reads back) with the rotation turned in, so
			// the row is no longer flagged.
			final DecodedImage decoded = FrepSession.decodeBitmap(0, 0, media, false);
			if (decoded == null || decoded.bitmap == null) return;
			media.data = FileUtils.toPngBytes(decoded.bitmap);
			media.flags &= ~1;
			media.fileName = null;
		}
		values.put("i_flag", media.flags);
		values.put("i_hash", keepFile ? 0 : media.computeHash());
		values.put("s_name", media.nameText());
		values.put("b_buf", media.data);
		db.update("memimg", values, "_id=" + media.id, null);
		if (!keepFile) file.delete();
	}

	/**
	 * One memimg row: where the image sits on the screen, its bytes (or the file or outside path
	 * holding them) and the screenshot it was cut from (baseId).
	 */
	public static final class AppRef {
		public static final byte[] pngSignature = new byte[] { (byte) 0x89, 'P', 'N', 'G' };
		public long id;
		/** Bits 0-1: the screen rotation of a flagged image, in quarter turns. */
		public int type;
		/** 1: screenshot with rotation; 4: a copy scaled down by scale (bits 16-23). */
		public int flags;
		public int hash;
		public int xLeft;
		public int yTop;
		public int width;
		public int height;
		public long baseId;
		public long timeStamp;
		public byte[] data;
		/** The file beside the database that holds the bytes. */
		public String fileName;
		/** An outside image (a path, or "##" and a Uri) this one refers to. */
		public String refPath;
		public String displayName;
		public int scale;
		public int rotation;
		public int baseRotation;
		public int status;
		public boolean dirty;
		public boolean nameChanged;
		/** The scaled-down copy that isDecodable makes of a large image. */
		public byte[] packedData;

		public AppRef() {
			this.id = -1;
			this.baseId = -1;
			this.scale = 1;
		}

		/** A copy; the bytes are shared unless withData is false, which leaves them out. */
		public AppRef(AppRef src, boolean withData) {
			this.id = src.id;
			this.type = src.type;
			this.flags = src.flags;
			this.hash = src.hash;
			this.xLeft = src.xLeft;
			this.yTop = src.yTop;
			this.width = src.width;
			this.height = src.height;
			this.baseId = src.baseId;
			this.timeStamp = src.timeStamp;
			this.data = withData ? src.data : null;
			this.fileName = src.fileName;
			this.refPath = src.refPath;
			this.displayName = src.displayName;
			this.scale = src.scale;
			this.rotation = src.rotation;
			this.baseRotation = src.baseRotation;
			this.status = src.status;
			this.dirty = src.dirty;
			this.nameChanged = src.nameChanged;
		}

		/** Reads the row's columns except its bytes. */
		public final void load(Cursor cursor, int[] c) {
			this.id = cursor.getLong(c[0]);
			this.type = cursor.getInt(c[1]);
			this.flags = cursor.getInt(c[2]);
			this.hash = cursor.getInt(c[3]);
			this.xLeft = cursor.getInt(c[4]);
			this.yTop = cursor.getInt(c[5]);
			this.width = cursor.getInt(c[6]);
			this.height = cursor.getInt(c[7]);
			this.baseId = cursor.getLong(c[8]);
			this.timeStamp = cursor.getLong(c[9]);
			final String name = cursor.getString(c[10]);
			this.fileName = null;
			this.refPath = null;
			this.displayName = null;
			if (name != null && name.equals(fileNameFor(this.id))) {
				this.fileName = name;
			} else if (name != null && (name.startsWith("##") || name.startsWith("/"))) {
				this.refPath = name;
			} else {
				this.displayName = name;
			}
			this.scale = (this.flags & 4) != 0 ? Math.max(1, (this.flags >>> 16) & 0xFF) : 1;
			this.rotation = isFlagged() ? this.type & 3 : 0;
			this.dirty = false;
			this.nameChanged = false;
		}

		/** Reads the whole row, its bytes included; false for an empty cursor. */
		public final boolean readRow(Cursor cursor, int[] c) {
			if (cursor.getCount() <= 0) return false;
			load(cursor, c);
			this.data = cursor.getBlob(c[11]);
			return true;
		}

		/** The s_name text: the file name, else the outside path, else the display name. */
		public final String nameText() {
			if (this.fileName != null && this.fileName.length() > 0) return this.fileName;
			if (this.refPath != null && this.refPath.length() > 0) return this.refPath;
			return this.displayName == null ? "" : this.displayName;
		}

		public final void setPath(String path) {
			this.refPath = path;
			this.nameChanged = true;
		}

		/** Sets the PNG bytes of an image scaled down by scale. */
		public final void setData(int scale, byte[] png) {
			this.data = png;
			this.scale = Math.max(1, scale);
			this.flags &= ~(0xFF0000 | 4);
			if (this.scale > 1) {
				this.flags |= 4 | (this.scale << 16);
			}
			computeHash();
		}

		public final boolean hasBase() {
			return this.baseId > 0;
		}

		public final boolean isFlagged() {
			return (this.flags & 1) == 1;
		}

		/** True when the image is cut from a picture kept elsewhere (a path or a base row). */
		public final boolean isStored() {
			return (this.refPath != null && this.refPath.length() > 0) || this.baseId > 0;
		}

		/**
		 * True when data decodes; a large image also gets packedData, a half-size PNG copy.
		 */
		public final boolean isDecodable() {
			if (this.data == null) return false;
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = this.data.length >= FILE_BYTES ? 2 : 1;
			final Bitmap bmp = BitmapFactory.decodeByteArray(this.data, 0, this.data.length, opts);
			if (bmp == null) return false;
			this.packedData = opts.inSampleSize > 1 ? FileUtils.toPngBytes(bmp) : this.data;
			return true;
		}

		/** The hash of the position, size and bytes, also kept in hash. */
		public final int computeHash() {
			final Checksum checksum = new Checksum();
			checksum.addInt(this.type);
			checksum.addInt(this.xLeft);
			checksum.addInt(this.yTop);
			checksum.addInt(this.width);
			checksum.addInt(this.height);
			checksum.addBytes(this.data);
			this.hash = checksum.hash;
			return this.hash;
		}

		public final Rect bounds() {
			return new Rect(this.xLeft, this.yTop, this.xLeft + this.width, this.yTop + this.height);
		}
	}
}
