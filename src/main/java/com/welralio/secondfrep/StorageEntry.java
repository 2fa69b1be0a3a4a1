/*
 * Represents one storage item, backed either by a java.io.File or by a MediaStore content Uri that
 * carries a cached name, parent path, type flags, size and time. Each getter branches on isFile,
 * so file-based entries read live values from the File and the others return the cached fields.
 * Static helpers turn folders and items into string refs ("$$type:path" and "@type:path"), parse
 * them back, and resolve item refs to Uris by matching display name and relative path. Other
 * helpers read text up to a size cap, decode images and thumbnails with subsampling and rotation,
 * and save, copy, delete and probe writes. Most MediaStore branches give up below Android 10 (API
 * 29).
 */
package com.welralio.secondfrep;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Pattern;

/* Reference to a file or folder, either a plain File or a MediaStore entry */
public class StorageEntry extends StorageLocation {

	/**
	 * Folder flag for entries that are not file based; file-based entries ask the File instead, as
	 * isFolder shows.
	 */
	public boolean directory;
	/**
	 * Bit set of TYPE_*_MASK values. describe prints one label per set bit, while the encode
	 * methods write only the first set bit, in image, video, audio, text order.
	 */
	public int typeFlags;

	/**
	 * Cached display name, used only when the entry is not file based.
	 */
	public String name;
	/**
	 * Cached parent path with trailing slashes removed by init; empty rather than null after init.
	 */
	public String parentPath;

	/**
	 * Milliseconds, since findLatestImage converts MediaStore seconds; zero when unknown, as in
	 * entries built by the save and copy methods.
	 */
	public long modifiedTime;
	public long size;

	/**
	 * A folder ref is TYPE_SPECIFIER, a type prefix and a path, e.g. "$$img:DCIM/Camera"; an item
	 * ref starts with REF_SPECIFIER instead. Every type prefix is four characters, which
	 * fromTypedPath relies on.
	 */
	public static final String TYPE_SPECIFIER = "$$";
	public static final String REF_SPECIFIER = "@";
	public static final String IMAGE_SPECIFIER = "img:";
	public static final String VIDEO_SPECIFIER = "vid:";
	public static final String AUDIO_SPECIFIER = "aud:";
	public static final String TEXT_SPECIFIER = "txt:";

	/**
	 * Separate bits so that a folder can hold several media kinds at once; text uses a higher bit
	 * of its own.
	 */
	public static final int TYPE_IMG_MASK = 1;
	public static final int TYPE_VID_MASK = 2;
	public static final int TYPE_AUD_MASK = 4;
	public static final int TYPE_TXT_MASK = 0x100;

	/**
	 * Cap of 2 MiB (2 x 1024 x 1024) on text read into memory; readUriText also falls back to it
	 * for a non-positive limit.
	 */
	private static final int MAX_TEXT_BYTES = 2097152;

	/**
	 * Builds a virtual MediaStore folder with no Uri; init marks it as a directory with zero size
	 * and time and normalises parentPath.
	 */
	public StorageEntry(int typeFlags, String name, String parentPath) {
		location = null;
		secondary = null;
		init(null, name, parentPath, typeFlags, true,0,0);
	}

	/**
	 * The cached fields are blanked because the getters read from the File when the entry is file
	 * based.
	 */
	public StorageEntry(File f) {
		super(f);
		directory = false;
		typeFlags = 0;
		name = "";
		parentPath = "";
		size = 0;
		modifiedTime = 0;
	}

	/**
	 * Shallow copy: the File, Uri and strings are shared with o by reference.
	 */
	public StorageEntry(StorageEntry o) {
		super();
		location = (File) o.location;
		secondary = (Uri) o.secondary;
		directory = o.directory;
		typeFlags = o.typeFlags;
		name = o.name;
		parentPath = o.parentPath;
		modifiedTime = o.modifiedTime;
		size = o.size;
	}

	/**
	 * Builds a MediaStore item, with directory false, for the given uri, size and time.
	 */
	public StorageEntry(Uri uri, String name, String parentPath,int typeFlags,
			long size, long time) {
		super(uri);
		init(uri,name,parentPath,typeFlags,false,size,time);
	}

/***************************************************************/
/* utility */

	public final String getFullPath() {
		// For MediaStore entries parent and name are joined, e.g. parent "Pictures" and name
		// "Shots" give "Pictures/Shots". An empty name yields only the parent, and an empty parent
		// only the name.
		if( isFile()){
			return ((File)location).getAbsolutePath();
		}
		else{
			if( getParentPath() != null && getParentPath().length() > 0 ){
				if( getDisplayName() != null && getDisplayName().length() > 0 )
					return getParentPath() + File.separator + getDisplayName();
				else
					return getParentPath();
			}
			else
				return getDisplayName();
		}
	}

	public final boolean isFolder() {
		if( isFile()) return ((File)location).isDirectory();
		else return directory;
	}

	public final long getModifiedTime() {
		if(isFile()) return ((File)location).lastModified();
		else return modifiedTime;
	}

	public final long getSize() {
		if( isFile()) return ((File)location).length();
		else return size;
	}

	public final String getDisplayName() {
		if( isFile()) return ((File)location).getName();
		else return name;
	}

	public final String getParentPath() {
		if( isFile()) return ((File)location).getParent();
		else return parentPath;
	}

	public final StorageEntry getParentEntry() {
		if( isFile()) return new StorageEntry(((File)location).getParentFile());
		// A MediaStore parent path is split, so "DCIM/Camera" gives a folder named "Camera" under
		// "DCIM" that keeps this entry's typeFlags.
		String parentName = baseName(parentPath);
		String grandParentPath = parentDir(parentPath);
		return new StorageEntry(typeFlags, parentName, grandParentPath);
	}

	public final String describe(Resources res) {
		if (isFolder()) {
			if (isFile()) return ((File)location).getAbsolutePath()
					+File.separator;
			else {
				// Labels come first, each preceded by a space, then the path wrapped in
				// separators. An image folder "Camera" under "DCIM" gives " <images
				// label>/DCIM/Camera/". With res null the labels are left out.
				StringBuilder sb = new StringBuilder();
				if( res != null ) {
					if ((typeFlags & TYPE_IMG_MASK) != 0) {
						sb.append(' ');
						sb.append(res.getText(R.string.summary_hasimages));
					}
					if ((typeFlags & TYPE_VID_MASK) != 0) {
						sb.append(' ');
						sb.append(res.getText(R.string.summary_hasvideos));
					}
					if ((typeFlags & TYPE_AUD_MASK) != 0) {
						sb.append(' ');
						sb.append(res.getText(R.string.summary_hasaudio));
					}
					if ((typeFlags & TYPE_TXT_MASK) != 0) {
						sb.append(' ');
						sb.append(res.getText(R.string.summary_hastexts));
					}
				}
				if (parentPath != null && parentPath.length() > 0) {
					sb.append(File.separator);
					sb.append(parentPath);
				}
				if (name != null && name.length() > 0) {
					sb.append(File.separator);
					sb.append(name);
				}
				sb.append(File.separator);
				return sb.toString();
			}
		} else
			return getFullPath();
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if ( (o == null) || (getClass() != o.getClass()))
			return false;
		StorageEntry dnpo = (StorageEntry) o;
		// File-based entries match only other file-based entries with an equal File; a file-based
		// entry never equals a MediaStore one.
		if( isFile()){
			if( !dnpo.isFile()) return false;
			if (!((File) location).equals((File) dnpo.location)) {
				return false;
			}
			return true;
		}
		if (dnpo.isFile()) return false;
		// MediaStore folders match by name and parentPath only, ignoring Uri and typeFlags, so
		// folders of different media types at the same path are equal.
		if(isFolder()){
			if (name == null) {
				if (dnpo.name != null) return false;
			} else if (dnpo.name == null || !name.equals(dnpo.name))
				return false;
			if (parentPath == null) {
				if (dnpo.parentPath != null) return false;
			} else if (dnpo.parentPath == null
					|| !parentPath.equals(dnpo.parentPath))
				return false;
			return true;
		}
		else{
			// MediaStore items match by Uri.
			if (!((Uri) secondary).equals((Uri) dnpo.secondary))
				return false;
			return true;
		}
	}

	@Override
	public final int hashCode() {
		// Mirrors equals so that equal entries hash alike: the File hash, a name and parentPath
		// hash for MediaStore folders, or else the Uri hash.
		final int prime = 31;
		int result = 0;
		if (isFile()) return location.hashCode();
		if (isFolder()) {
			result = prime * result + (name == null ? 0 : name.hashCode());
			result = prime * result + (parentPath == null ? 0 : parentPath.hashCode());
			return result;
		}
		return secondary == null ? 0 : secondary.hashCode();
	}

	public final void init(Uri uri, String name, String parentPath, int typeFlags,
			boolean directory, long size, long time) {
		// Clears location and stores the Uri with the cached fields; both MediaStore constructors
		// end here.
		location = null;
		this.secondary = uri;
		this.name = name;
		// Trailing slashes are stripped: "DCIM/Camera//" keeps "DCIM/Camera", "///" becomes "",
		// and a null or empty path also becomes "".
		if (parentPath != null && parentPath.length() > 0) {
			int len = parentPath.length() - 1;
			char ch = parentPath.charAt(len);
			while (ch == '/' && --len >= 0)
				ch = parentPath.charAt(len);
			if (len < 0) this.parentPath = "";
			else if(len < parentPath.length()-1)
				this.parentPath = parentPath.substring(0, len+1);
			else
				this.parentPath = parentPath;
 		} else
 			this.parentPath = "";
		this.typeFlags = typeFlags;
		this.directory = directory;
		this.modifiedTime = time;
		this.size = size;
	}

/********************************************************/
// parse image /video etc

	public static StorageEntry fromTypedPath(int typeFlags, String path) {
		// path still carries its four-character type prefix, which the substring drops.
		// "img:DCIM/Camera" becomes name "Camera" with parent "DCIM". Paths of four characters or
		// fewer leave an empty tail, so both name and parent come out "".
		String tail = "";
		if( path.length() > 4 )
			tail = path.substring(IMAGE_SPECIFIER.length());
		return new StorageEntry(typeFlags,baseName(tail),
				parentDir(tail));
	}

	public static StorageEntry parse(String encodedRef) {
		// Null gives null, and a "$$" prefix with an unknown type gives null. Any string without
		// the "$$" prefix becomes a File entry.
		if (encodedRef == null) return null;
		String tail = null;
		if( encodedRef.startsWith(TYPE_SPECIFIER))
			tail = encodedRef.substring(TYPE_SPECIFIER.length());
		if(tail != null) {
			if (tail.startsWith(IMAGE_SPECIFIER))
				return fromTypedPath(TYPE_IMG_MASK, tail);
			else if (tail.startsWith(VIDEO_SPECIFIER))
				return fromTypedPath(TYPE_VID_MASK, tail);
			else if (tail.startsWith(AUDIO_SPECIFIER))
				return fromTypedPath(TYPE_AUD_MASK, tail);
			else if (tail.startsWith(TEXT_SPECIFIER))
				return fromTypedPath(TYPE_TXT_MASK, tail);
			else return null;
		}
		return new StorageEntry(new File(encodedRef));
	}

	/* Encodes a folder as "$$type:parent/name", or as its path when file based */
	public static String encodeFolderRef(StorageEntry entry) {
		String ret = null;
		// Returns null for null, for non-folders and for MediaStore folders without type flags. A
		// folder flagged for both image and video encodes as "$$img:".
		if (entry != null && entry.isFolder()) {
			if (entry.isFile()) return ((File) entry.location).getAbsolutePath();
			if (!entry.isFile() && entry.isFolder() && entry.typeFlags != 0) {
				StringBuilder sb = new StringBuilder(TYPE_SPECIFIER);
				int flags = entry.typeFlags;
				if ((flags & TYPE_IMG_MASK) != 0) sb.append(IMAGE_SPECIFIER);
				else if ((flags & TYPE_VID_MASK) != 0) sb.append(VIDEO_SPECIFIER);
				else if ((flags & TYPE_AUD_MASK) != 0) sb.append(AUDIO_SPECIFIER);
				else if ((flags & TYPE_TXT_MASK) != 0) sb.append(TEXT_SPECIFIER);
				// An empty parent writes no separator: name "Camera" with parent "" gives
				// "$$img:Camera", which parse turns back into name "Camera" with parent "".
				if (entry.parentPath != null && !entry.parentPath.equals(""))
					sb.append(entry.parentPath + File.separator);
				else
					sb.append("");
				ret = sb.append(entry.name).toString();
			}
		}
		return ret;
	}

	/* Encodes an item as "@type:parent/name", or as its path when file based */
	public static String encodeItemRef(StorageEntry entry) {
		// Returns null for null, for folders and for MediaStore items without type flags. Unlike
		// folder refs, an empty parent still writes a separator, and a parent that already ends in
		// a separator gets no second one.
		if (entry != null && !entry.isFolder()) {
			if (entry.isFile()) return ((File) entry.location).getAbsolutePath();
			if (entry.typeFlags == 0) return null;
			StringBuilder sb = new StringBuilder(REF_SPECIFIER);
			int flags = entry.typeFlags;
			if ((flags & TYPE_IMG_MASK) != 0) sb.append(IMAGE_SPECIFIER);
			else if ((flags & TYPE_VID_MASK) != 0) sb.append(VIDEO_SPECIFIER);
			else if ((flags & TYPE_AUD_MASK) != 0) sb.append(AUDIO_SPECIFIER);
			else if ((flags & TYPE_TXT_MASK) != 0) sb.append(TEXT_SPECIFIER);
			if (entry.parentPath != null && !entry.parentPath.equals("")) {
				sb.append(entry.parentPath);
				if (!entry.parentPath.endsWith(File.separator))
					sb.append(File.separator);
			} else {
				sb.append("");
				sb.append(File.separator);
			}
			return sb.append(entry.name).toString();
		}
		return null;
	}

	public static boolean samePath(String a, String b) {
		// Both null counts as equal and one null as unequal. Otherwise a single trailing separator
		// is ignored, so "Pictures/App" matches "Pictures/App/".
		if( a == null && b == null ) return true;
		if( a == null || b == null ) return false;
		String l,r;
		if( !a.endsWith(File.separator))
			l = a + File.separator;
		else
			l = a;
		if( !b.endsWith(File.separator))
			r = b + File.separator;
		else
			r = b;
		return l.equals(r);
	}

	public static String baseName(String path) {
		// "a/b/c" gives "c", "a/b/" gives "" and "c" gives "c"; null gives "".
		if (path == null) return "";
		int idx = path.lastIndexOf(File.separatorChar);
		if (idx < 0) return path;
		if (path.length() - 1 == idx) return "";
		return path.substring(idx + 1);
	}

	public static String parentDir(String path) {
		// "a/b/c" gives "a/b". A separator at index 0 or none at all gives "", so "/c" and "c"
		// both have an empty parent.
		if (path == null) return "";
		int idx = path.lastIndexOf(File.separatorChar);
		if (idx <= 0) return "";
		return path.substring(0, idx);
	}

	/* Resolves an '@' prefixed reference to an image or text item
	 * to its MediaStore uri */
	public static Uri resolveUri(ContextWrapper ctx, String refString){
		// Only "@img:" refs, looked up in the Images table, and "@txt:" refs, looked up in the
		// Files table, are resolved. A missing "@", any other prefix or no match gives null.
		if( refString == null || ctx == null ) return null;
		String tail = null;
		if( refString.startsWith(REF_SPECIFIER))
			tail = refString.substring(REF_SPECIFIER.length());
		
		if( tail == null ) return null;
		
		ContentResolver r = ctx.getContentResolver();
		if( r == null ) return null;
		Uri uri = null;		

		if( tail.startsWith(IMAGE_SPECIFIER) ) {
			String path = tail.substring(IMAGE_SPECIFIER.length());
			uri = findImageUri(r, StorageEntry.baseName(path),
					StorageEntry.parentDir(path));
		} else if( tail.startsWith(TEXT_SPECIFIER)) {
			String path = tail.substring(TEXT_SPECIFIER.length());
			uri = findFileUri(r, StorageEntry.baseName(path),
					StorageEntry.parentDir(path));
		}

		return uri;
	}

	/* Returns the text, up to the size limit, read into memory from file or uri */
	public static String readText(Context ctx, StorageLocation srcRef){

		// File sources are read directly; MediaStore sources go through readUriText, and only from
		// Android 10.
		if (srcRef.isFile()) {
			File src = (File) srcRef.location;
			boolean readable;
			try {
				readable = src.canRead();
			} catch (SecurityException e) {
				return null;
			}
			// Unreadable or non-regular files give null, as does a SecurityException from canRead.
			if (!readable || !src.isFile()) return null;

			int maxBytes = MAX_TEXT_BYTES;
			byte[] bytesFetched = new byte[maxBytes];
			int total = 0, rd;
			try {
				InputStream is = new FileInputStream(src);
				// read can return fewer bytes than requested, so the loop keeps filling from total
				// until end of stream or until the buffer is full. Content past the cap is cut
				// off.
				for (;;) {
					rd = is.read(bytesFetched, total, maxBytes - total);
					if (rd < 0) break;
					total += rd;
					if (total >= maxBytes) break;
				}
				is.close();
				// Bytes are decoded with the platform default charset.
				return new String(bytesFetched, 0, total);
			} catch (IOException e) {
				return null;
			}
		}

		// Try to get just bytes from srcRef
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
		return readUriText(ctx, (Uri)srcRef.secondary,
				MAX_TEXT_BYTES);
	}

	public static String readUriText(Context ctx, Uri src, int maxBytes) {

		// Null context or Uri gives null; any failure while opening the descriptor also gives
		// null.
		if( ctx == null || src == null ) return null;
		if( maxBytes <= 0 )
			maxBytes = MAX_TEXT_BYTES;

		ContentResolver r = ctx.getContentResolver();
		if( r == null ) return null;

		byte[] bytesFetched = null;

		try {
			AssetFileDescriptor afd = r.openAssetFileDescriptor(src, "r");
			if( afd == null ) return null;
			bytesFetched = new byte[maxBytes];
			int totalBytesRead = 0;

			// An error partway through reading keeps the bytes already read, so a partial text can
			// be returned.
			try (InputStream is = afd.createInputStream()) {
				while (true) {
					int rd = is.read(bytesFetched, totalBytesRead,
							maxBytes - totalBytesRead);
					// A negative read means end of stream; otherwise reading continues until the
					// buffer holds maxBytes.
					if (rd >= 0 ) {
						totalBytesRead += rd;
						if ( totalBytesRead < maxBytes ) continue;
					}
					break;
				}
			} catch (Exception e) {
				// keep what was read so far
			}

			afd.close();
			return new String(bytesFetched, 0, totalBytesRead);
		} catch (Exception e) {
			return null;
		}
	}

	public static DecodedImage loadBitmap(Context ctx,
			StorageLocation src, int rotation, int maxSz , int minSz, boolean fitSmall){
		// Rotation values 1 and 3 swap width and height before sizing. maxSz and minSz must both
		// be positive for subsampling; otherwise the image is decoded at full size.
		if( src == null ) return null;

		DecodedImage retObj = null;
		if(src.isFile()){

			BitmapFactory.Options opts = null;
			int scale = 1;
			
			try {
				// File images are sized from their bounds first, so the decoder subsamples by
				// scale instead of loading full resolution.
				if( maxSz > 0 && minSz > 0 ){
					opts = FileUtils.decodeBounds( (File) src.location);
					if( opts != null ) {
						// if rotated to 90 degs inverse boundaries
						if( rotation == 1 ||  rotation == 3 ){
							int w = opts.outWidth;
							opts.outWidth = opts.outHeight;
							opts.outHeight = w;
						}

						scale = computeSampleSize( opts,maxSz,minSz, fitSmall);
						// The same options object is reused for the pixel decode, so its
						// inSampleSize, set by computeSampleSize, takes effect.
						opts.inJustDecodeBounds = false;
					}
				}
				// Without bounds, a plain options object decodes at full size.
				if (opts == null) {
					opts = new BitmapFactory.Options();
					opts.inSampleSize = 1;
				} 
				retObj = new DecodedImage(
						BitmapFactory.decodeFile(((File)src.location).getAbsolutePath(), opts));
				try{
					retObj.timestamp = ((File)src.location).lastModified();
				}catch(SecurityException ex){
					retObj.timestamp = 0;
				}
				// computeSampleSize can return 0 for images smaller than the bounds, so the
				// reported scale is clamped to 1.
				retObj.scale = Math.max(scale,1);
			} catch (Exception e) {
				return null;
			}
		}
		else {
			if( ctx == null || src.secondary == null ) return null;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

			// MediaStore images are decoded in full and then shrunk by integer division. For
			// example, 4000x3000 with scale 4 becomes 1000x750.
			Uri fileUri = (Uri) src.secondary;
			int scale = 1;

			ContentResolver vr = ctx.getContentResolver();
			if( vr == null ) return null;

			try {
				AssetFileDescriptor afd = vr.openAssetFileDescriptor(fileUri, "r");
				if( afd == null ) return null;
				Bitmap bitmap = BitmapFactory.decodeStream(afd.createInputStream());
				if( bitmap != null ) {
					if( maxSz > 0 && minSz > 0 ) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						if (rotation == 1 || rotation == 3) {
							opts.outWidth = bitmap.getHeight();
							opts.outHeight = bitmap.getWidth();
						} else {
							opts.outWidth = bitmap.getWidth();
							opts.outHeight = bitmap.getHeight();
						}
						scale = computeSampleSize(opts, maxSz, minSz, fitSmall);
						if (scale > 1) {
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale,
									bitmap.getHeight() / scale, false);
						}
					}
					retObj = new DecodedImage(bitmap);
					retObj.scale = Math.max(scale,1);
				}
				// A failure while closing the descriptor does not discard the decoded bitmap.
				try {
					afd.close();
				} catch (Exception e) {
					// the decoded image is still usable
				}
			} catch (Exception e) {
				return null;
			}
		}
		// Rotation is applied last, after scaling, to whichever bitmap was produced; a null decode
		// yields null.
		if( retObj != null && retObj.bitmap != null ) {
			if( rotation !=  0 ){
				float rotDeg = FileUtils.rotationToDegrees(rotation);
				if( retObj.bitmap != null ) {
					retObj.bitmap = FileUtils.rotateBitmap(retObj.bitmap, rotDeg);
				}
			}
			return retObj;
		}
		return null;
	}

	public static Bitmap loadThumbnail(Context ctx,
			StorageLocation src, int sxw, int sxh){
		if( src == null ) return null;
		Bitmap retObj = null;
		// File sources are handed to FileUtils.decodeThumbnail after a read check. MediaStore
		// sources ask the provider for an image rendition, which can come back larger than
		// requested.
		if (src.isFile()) {
			try {
				if (!((File) src.location).canRead())
					return null;
			} catch (SecurityException e) {
				return null;
			}
			return FileUtils.decodeThumbnail((File) src.location,
					sxw, sxh);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
			Uri srcUri = (Uri) src.secondary;
			if( ctx == null || srcUri == null ) return null;
			ContentResolver r = ctx.getContentResolver();
			if( r == null ) return null;
			int scale = 1;
			Bundle b = new Bundle(1);
			// EXTRA_SIZE is only a hint and is set only when both dimensions are positive.
			if( sxw >  0 && sxh > 0)
				b.putParcelable(ContentResolver.EXTRA_SIZE, new Point(sxw,sxh));
			try {
				AssetFileDescriptor sAfd = r.openTypedAssetFileDescriptor(srcUri, "image/*", b);
				if( sAfd != null ){
					retObj = BitmapFactory.decodeStream(sAfd.createInputStream());
					if( retObj != null && sxw > 0 && sxh > 0){
						// A result with more than four times the requested pixel count is shrunk
						// by the ratio on its longer side. A 200x200 request returning 1000x800
						// exceeds 160000 pixels, and scale 1000/200 = 5 gives 200x160. A ratio of
						// 1 or less is raised to 2, so 300x600 for a 100x400 request becomes
						// 150x300.
						if((long)retObj.getWidth()*(long)retObj.getHeight() >
								(long)sxw* (long)sxh*(long)4 ) {
							scale = retObj.getWidth() > retObj.getHeight() ?
									retObj.getWidth() / sxw : retObj.getHeight() / sxh;
							if( scale <= 1 ) scale = 2;
							retObj = Bitmap.createScaledBitmap( retObj, retObj.getWidth() / scale,
									retObj.getHeight() / scale, false);
						}
					}
					sAfd.close();
				}
			} catch (Exception e) {
				// return whatever was decoded
			}
		}
		return retObj;
	}

	/**
	 * Returns the trimmed name, or null when the input is null or empty or contains any listed
	 * character, tab, line feed, form feed or carriage return. Emptiness is checked before
	 * trimming, so "   " comes back as "", and the callers reject it with their own length check.
	 */
	public static String sanitizeName(String imgName) {
		// validate file name
		if (imgName == null || imgName.length() <= 0) return null;
		String simpleName = imgName.trim();
		if (simpleName.indexOf('\"') >= 0) return null;
		if (simpleName.indexOf('\'') >= 0) return null;
		if (simpleName.indexOf('*') >= 0) return null;
		if (simpleName.indexOf('?') >= 0) return null;
		if (simpleName.indexOf('$') >= 0) return null;
		if (simpleName.indexOf('#') >= 0) return null;
		if (simpleName.indexOf('[') >= 0) return null;
		if (simpleName.indexOf(']') >= 0) return null;
		if (simpleName.indexOf('%') >= 0) return null;
		if (simpleName.indexOf('&') >= 0) return null;
		if (simpleName.indexOf('\\') >= 0) return null;
		if (simpleName.indexOf('/') >= 0) return null;
		if (simpleName.indexOf('|') >= 0) return null;
		if (simpleName.indexOf('`') >= 0) return null;
		if (simpleName.indexOf('@') >= 0) return null;
		if (simpleName.indexOf(':') >= 0) return null;
		if (simpleName.indexOf(';') >= 0) return null;
		if (simpleName.indexOf('{') >= 0) return null;
		if (simpleName.indexOf('}') >= 0) return null;
		if (simpleName.indexOf('^') >= 0) return null;
		if (simpleName.indexOf('~') >= 0) return null;
		if (simpleName.indexOf('=') >= 0) return null;
		if (simpleName.indexOf('<') >= 0) return null;
		if (simpleName.indexOf('>') >= 0) return null;
		if (simpleName.indexOf((char) 9) >= 0) return null;
		if (simpleName.indexOf((char) 10) >= 0) return null;
		if (simpleName.indexOf((char) 12) >= 0) return null;
		if (simpleName.indexOf((char) 13) >= 0) return null;
		return simpleName;
	}

	public static int computeSampleSize(BitmapFactory.Options opts, int maxSz,
			int minSz, boolean fillSmall) {
		// Width is divided by maxSz and height by minSz, and the larger quotient is stored in
		// inSampleSize and returned. With fillSmall a remainder rounds up: 4000x3000 against 1000
		// and 800 gives 4 and 4, so 4. Without fillSmall, an image smaller than both bounds gives
		// 0. maxSz and minSz must be non-zero.
		int fitW = opts.outWidth / maxSz;
		if( fillSmall && ( (opts.outWidth%maxSz) > 0 ) ) ++fitW;
		int fitH = opts.outHeight/ minSz;
		if( fillSmall && ( (opts.outHeight%minSz) > 0 ) ) ++fitH;
		if (fitW > fitH ) fitH = fitW;
		opts.inSampleSize = fitH;
		return opts.inSampleSize;
	}

	public static StorageEntry savePng(Context ctx, Bitmap bmp, StorageEntry destDir, String imgName) {
		// Requires a bitmap and a folder. ".png" is appended when missing, so "shot" becomes
		// "shot.png". File folders are written through FileUtils.saveBitmap; MediaStore folders
		// get a PNG at quality 100.
		if( bmp == null || destDir == null || !destDir.isFolder() ) return null;
		String simpleName = sanitizeName(imgName);
		if( simpleName == null || simpleName.length() <= 0 ) return null;

		if( !simpleName.endsWith(".png" ) ) simpleName = simpleName + ".png";
		if( destDir.isFile() ) {
			String destPath = destDir.getFullPath();
			if( destPath == null ) return null;
			if( !destPath.endsWith(File.separator)) destPath+=File.separator;
			if( FileUtils.saveBitmap(bmp, destPath + simpleName))
				return new StorageEntry( new File(destPath+simpleName));
			else return null;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
		if (ctx != null) {
			String destPath = destDir.getFullPath();
			ContentResolver r = ctx.getContentResolver();
			if( r == null ) return null;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, simpleName);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
			if( destPath != null && destPath.length() > 0 )
				values.put( MediaStore.Images.ImageColumns.RELATIVE_PATH,destPath);
			// Looking up first means a repeat save reuses the row already found at that name and
			// relative path; only when none is found is a new row inserted.
			Uri vUri = findImageUri(r, simpleName, destPath);
			if( vUri == null ) {
				try{
					vUri = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}catch(Exception e){
					vUri = null;
				}
			}

			if( vUri == null ) return null;
			boolean ok;
			// Mode "wt" opens the row for writing with truncation, so no trailing bytes of an
			// earlier, longer image remain.
			try (OutputStream os = r.openOutputStream(vUri, "wt")) {
				ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			}catch(Exception exc){
				ok = false;
			}
			if( !ok ) return null;

			// The returned entry has size and time zero and uses the folder's full path as its
			// parent.
			return new StorageEntry(vUri, simpleName, destPath, TYPE_IMG_MASK, 0, 0);
		}
		return null;
	}

	/**
	 * Follows the same flow as savePng, with a ".bmp" suffix, the "image/bmp" type and
	 * FileUtils.writeBmp for MediaStore output.
	 */
	public static StorageEntry saveBmp(Context ctx, Bitmap bmp, StorageEntry destDir, String imgName) {
		if( bmp == null || destDir == null || !destDir.isFolder() ) return null;
		String simpleName = sanitizeName(imgName);
		if( simpleName == null || simpleName.length() <= 0 ) return null;

		if( !simpleName.endsWith(".bmp" ) ) simpleName = simpleName + ".bmp";
		if( destDir.isFile() ) {
			String destPath = destDir.getFullPath();
			if( destPath == null ) return null;
			if( !destPath.endsWith(File.separator)) destPath+= File.separator;
			if( FileUtils.saveBitmap(bmp, destPath + simpleName))
				return new StorageEntry( new File(destPath+simpleName));
			else return null;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
		if (ctx != null) {
			String destPath = destDir.getFullPath();
			ContentResolver r = ctx.getContentResolver();
			if( r == null ) return null;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, simpleName);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/bmp");
			if( destPath != null && destPath.length() > 0 )
				values.put( MediaStore.Images.ImageColumns.RELATIVE_PATH,destPath);
			Uri vUri = findImageUri(r, simpleName, destPath);
			if( vUri == null ) {
				try{
					vUri = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}catch(Exception e){
					vUri = null;
				}
			}

			if( vUri == null ) return null;
			boolean ok;
			try (OutputStream os = r.openOutputStream(vUri, "wt") ) {
				ok = FileUtils.writeBmp(bmp,os );
			}catch(Exception exc){
				ok = false;
			}
			if( !ok ) return null;

			return new StorageEntry(vUri, simpleName, destPath, TYPE_IMG_MASK, 0, 0);
		}
		return null;
	}

	public static StorageEntry getChild(Context ctx, StorageEntry parentDir, String basePath ){
		// Returns an entry only for a child that already exists: a readable File, or a MediaStore
		// image found by exact name and relative path. parentDir must not be null, and names
		// containing separators are rejected by sanitizeName.
		if( !parentDir.isFolder() ) return null;
		String simpleName = sanitizeName(basePath);
		if( simpleName == null || simpleName.length() <= 0 ) return null;

		if( parentDir.isFile() ) {
			String parentPath = parentDir.getFullPath();
			if (parentPath == null) return null;
			if(!parentPath.endsWith(File.separator)) parentPath += File.separator;
			File son = new File(parentPath + simpleName);
			StorageEntry ret = null;
			// A SecurityException or any other failure from canRead gives null.
			try {
				if (son.canRead()) ret = new StorageEntry(son);
			} catch (Exception ex) {
				return null;
			}
			return ret;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
		if (ctx != null) {
			ContentResolver r = ctx.getContentResolver();
			if( r == null ) return null;
			String parentPath = parentDir.getFullPath();
			ContentValues sonV = new ContentValues();
			sonV.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, simpleName);
			sonV.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
			if( parentPath != null && parentPath.length() > 0)
				sonV.put( MediaStore.Files.FileColumns.RELATIVE_PATH, parentPath);
			Uri vUri = findImageUri(r, simpleName, parentPath);
			if (vUri == null) return null;
			return new StorageEntry(vUri, simpleName, parentPath, TYPE_IMG_MASK, 0, 0);
		}
		return null;
	}

	/**
	 * Tests whether a file can be written by creating one and removing it again. Below Android 10
	 * it returns true without a test.
	 */
	public static boolean canWriteTo(Context ctx, StorageEntry parentDir, String baseName) {

		boolean writeAllowed = false;
		if( parentDir == null || !parentDir.isFolder() ) return false;

		// below Android 10
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;

		if( parentDir.isFile() ) {
			String dirPath = parentDir.getFullPath();
			if( dirPath == null ) return false;

			// With a base name the test targets baseName.png. An existing file is checked with
			// canWrite; otherwise the file is created and deleted again.
			if (baseName != null && baseName.length() > 0 ) {
				String fname = baseName;
				fname += ".png";
				File f = new File( dirPath, fname);
				try {
					if (f.exists()) writeAllowed = f.canWrite();
					else {
						writeAllowed = f.createNewFile();
						f.delete();
					}
				} catch (IOException | SecurityException ex){
					writeAllowed = false;
				}
			}
			else {
				// Without a base name, the first free name among _f2test0.png, _f2test1.png and so
				// on is created, checked and deleted, so existing files are left alone.
				String fname = "_f2test" + 0 + ".png";
				File f = new File(dirPath, fname);
				int k = 0;
				while (f.exists()) {
					fname = "_f2test" + (++k) + ".png";
					f = new File(dirPath, fname);
				}
				try {
					writeAllowed = f.createNewFile();
					if (writeAllowed) writeAllowed = f.canWrite();
					f.delete();
				} catch (IOException | SecurityException ex){
					writeAllowed = false;
				}
			}
			return writeAllowed;
		}

		if (ctx == null) return false;
		String destPath = parentDir.getFullPath();
		ContentResolver resolver = ctx.getContentResolver();
		if( resolver == null ) return false;
		// The MediaStore test inserts a pending image row and writes a 2x2 PNG into it; the row is
		// deleted after a successful write.
		ContentValues values = new ContentValues();
		if( baseName != null && baseName.length() > 0 )
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, baseName + ".png");
		else
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "_fr2tmp_.png");
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
		if( destPath != null && destPath.length() > 0 )
			values.put( MediaStore.Images.ImageColumns.RELATIVE_PATH,destPath);
		Uri vUri = null;
		try{
			vUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch(Exception ex){
			vUri = null;
		}
		if( vUri == null ) return false;
		Bitmap bmp = Bitmap.createBitmap(2,2,Bitmap.Config.ARGB_8888);
		try(OutputStream os = resolver.openOutputStream(vUri)){
			writeAllowed = bmp.compress(Bitmap.CompressFormat.PNG,100,os);
		} catch(Exception exc){
			writeAllowed = false;
		}
		// Cleanup: try to remove the test entry
		if( writeAllowed ){
			try{
				resolver.delete(vUri, null, null);
			}catch( Exception ex2 ){;}
		}

		return writeAllowed;
	}


	/**
	 * Returns true only when the File was deleted or the provider reported at least one removed
	 * row; exceptions give false.
	 */
	public static boolean deleteEntry(Context ctx, StorageLocation src){
		if( src == null ) return false;
		boolean writeAllowed = false;
		if( src.isFile() ) {
			try {
				writeAllowed = ((File)src.location).delete();
			} catch (Exception ex){
				writeAllowed = false;
			}
		}
		else {
			if( ctx == null || src.secondary == null ) return false;
			ContentResolver resolver = ctx.getContentResolver();
			if( resolver == null ) return false;
			try {
				writeAllowed = resolver.delete( (Uri)src.secondary, null, null) > 0;
			} catch (Exception ex){
				writeAllowed = false;
			}
		}
		return writeAllowed;
	}


	public static StorageEntry copyIntoDir(Context ctx, File src, StorageEntry destDir,
										   String destFileName, String fileExtension ){
		// destFileName is sanitized and fileExtension is appended exactly as given, dot included,
		// so "img" and ".png" give "img.png". A null fileExtension throws.
		if( destDir == null || !destDir.isFolder() ) return null;
		String simpleName = sanitizeName(destFileName);
		if( simpleName == null || simpleName.length() <= 0 ) return null;

		simpleName = simpleName.concat(fileExtension);
		boolean ok = false;
		StorageEntry ret = null;
		if( destDir.isFile() ) {
			String dirPath = destDir.getFullPath();
			if( dirPath == null ) return null;
			File dest = new File(dirPath, simpleName);
			try {
				ok = FileUtils.copyFile(src, dest);
			} catch (IOException ex) {
				ok = false;
			}
			if (!ok) return null;
			ret = new StorageEntry(dest);
			return ret;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
		if (ctx != null) {
			String destPath = destDir.getFullPath();
			ContentResolver r = ctx.getContentResolver();
			if( r == null ) return null;
			// Only ".png" and ".bmp" set a MIME type; other extensions are inserted without one.
			String mime = null;
			if( fileExtension.equals(".png")) mime = "image/png";
			else if( fileExtension.equals(".bmp")) mime = "image/bmp";

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, simpleName);
			if( mime != null )
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime );
			if( destPath != null && destPath.length() > 0 )
				values.put( MediaStore.Images.ImageColumns.RELATIVE_PATH,destPath);
			Uri vUri = findImageUri(r, simpleName, destPath);
			if( vUri == null ){
				try{
					vUri = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}catch(Exception e){
					vUri = null;
				}
			}

			if( vUri == null ) return null;

			// The source file is copied channel to channel with transferTo, from offset 0 for its
			// full size. Any failure leaves ok false, and the method returns null.
			try (AssetFileDescriptor afd = r.openAssetFileDescriptor(vUri, "wt", null);
				 FileOutputStream os = afd.createOutputStream()) {
				if( os == null ){
					ok = false;
				}
				else {
				// cp src dest
					FileChannel iC = null, oC = null;

					try {
						iC = new FileInputStream(src).getChannel();
						oC = os.getChannel();
						iC.transferTo(0, iC.size(), oC);
						ok = true;
					} catch (Exception ex) {
						ok = false;
					} finally {
						if (iC != null) iC.close();
						if (oC != null) oC.close();
					}
				}
			} catch( Exception ex2){
				ok = false;
			}

			if( !ok ) return null;
			// The result carries TYPE_IMG_MASK whatever the extension.
			ret = new StorageEntry(vUri, simpleName, destPath, TYPE_IMG_MASK, 0, 0);
			return ret;
		}
		return null;
	}

	/**
	 * Queries the external Files table for the exact display name and returns the first row whose
	 * relative path matches destPath under samePath. Null or empty inputs, no match or a query
	 * error give null.
	 */
	public static Uri findFileUri( ContentResolver r, String displayName, String destPath ){
		if( displayName == null || displayName.length() <= 0 ||
				destPath == null || destPath.length() <= 0) return null;

		try( Cursor cursor = r.query( MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
			new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.RELATIVE_PATH,
			},
			MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
			new String[] { displayName},
			null)
		) {
			// Cache column indices. Loop through every row
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
			int relPathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				String relPath = cursor.getString(relPathColumn);
				if (samePath(relPath, destPath))
					return ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), id);
			}
		}catch(Exception exc){
			;
		}

		return null;
	}

	/**
	 * Performs the same lookup as findFileUri, restricted to the external Images table and
	 * returning an Images content Uri.
	 */
	public static Uri findImageUri( ContentResolver r, String imgName,String destPath ){
		if( imgName == null || imgName.length() <= 0 ||
			destPath == null || destPath.length() <= 0) return null;

		try( Cursor cursor = r.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.RELATIVE_PATH,
		     },
			MediaStore.Images.Media.DISPLAY_NAME + " = ?",
			new String[] { imgName },
			null)
		) {
			// Cache column indices. Loop through every row
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int relPathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				String relPath = cursor.getString(relPathColumn);
				if (samePath(relPath, destPath))
					return ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			}
		}catch(Exception exc){
			;
		}

		return null;
	}

	public static StorageEntry findLatestImage(Context ctx, StorageEntry parentDir,
					String startsWith, String endsWith ){
		// Finds a PNG in parentDir whose name starts with startsWith and whose remainder matches
		// endsWith, treated as a regex fragment, followed by a case-insensitive ".png". parentDir
		// must not be null.
		if( !parentDir.isFolder() ||
			startsWith == null || startsWith.length() <= 0 ) return null;
		// With endsWith "[0-9]+" the pattern becomes "[0-9]+\.[Pp][Nn][Gg]$", and "cap12.PNG" with
		// startsWith "cap" leaves "12.PNG", which matches. With no endsWith, the remainder must be
		// ".png" in any case.
		String wanted ="\\.[Pp][Nn][Gg]$";
		if( endsWith != null && endsWith.length() > 0 )
			wanted = endsWith + wanted;
		Pattern pat = Pattern.compile(wanted);
		if( parentDir.isFile()) {
			String parentPath = parentDir.getFullPath();
			if( parentPath == null ) return null;
			if( !parentPath.endsWith(File.separator)) parentPath += File.separator;
			File parent = new File( parentPath );

			File[] sons = parent.listFiles(new NamePatternFilter(startsWith, pat));
			if (sons != null && sons.length > 0) {
				// File names are sorted by path and the last is taken, so "latest" means
				// lexicographically greatest, e.g. cap9.png wins over cap10.png.
				Arrays.sort(sons);
				StorageEntry ret = new StorageEntry((File)sons[sons.length - 1]);
				return ret;
			}
			return null;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

		StorageEntry ret = null;
		if( ctx == null ) return null;
		ContentResolver r = ctx.getContentResolver();
		if( r == null ) return null;

		String destPath = parentDir.getFullPath();

		// The LIKE pattern narrows rows by prefix only; the extra "%" adds no constraint, so the
		// regex does the exact check on the tail.
		String qrySartsWith = startsWith+"%";
		if( endsWith != null && endsWith.length() > 0 )
			qrySartsWith += "%";
		// Rows come sorted by DATE_MODIFIED ascending and each match overwrites ret, so the last
		// match kept is the most recently modified.
		try( Cursor cursor = r.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.RELATIVE_PATH,
						MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.DATE_MODIFIED
				},
				MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?",
				new String[] { qrySartsWith }, MediaStore.Images.Media.DATE_MODIFIED
		     )
		) {
			// Cache column indices. Loop through every row
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			int relPathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
			int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			int timestamp = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				String name = cursor.getString(displayNameColumn);
				String relPath = cursor.getString(relPathColumn);
				long size = cursor.getLong(sizeColumn);
				long modified = cursor.getLong(timestamp);
				// Rows are kept only when their relative path matches destPath under samePath.
				if (destPath != null) {
					if ((relPath != null && !relPath.startsWith(destPath))
					||
					 !samePath(relPath, destPath))
						continue;
				}
				// The LIKE prefix ensures the name is at least as long as startsWith, so the cut
				// leaves exactly the part the regex must match.
				String tail = name.substring(startsWith.length());
				if (pat.matcher(tail).matches()) {
					Uri fileUri = ContentUris.withAppendedId(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					// DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, the
					// unit File.lastModified uses.
					ret = new StorageEntry(fileUri, name, relPath,
							TYPE_IMG_MASK, size, modified * 1000L);
				}
			}
		}catch(Exception exc){
			// A query error discards any match found so far and returns null.
			ret = null;
		}
		return ret;
	}
}
