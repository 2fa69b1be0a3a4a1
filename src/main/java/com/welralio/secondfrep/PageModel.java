package com.welralio.secondfrep;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

// Thumbnail metadata and loading wrapper of image(s) on a database / file.
public final class PageModel
{
	/***************** Static Functions *****************/
	
	// Open existing image on DB or file into ImageInfo -
	// @context Current context for content URI queries.
	// @session Current DB session, null gives null.
	// @order Absolute image index, @page Column value, @tagname label text.
	// @img AppRef instance with DB or file reference, null gives null.
	// @return created ImageInfo object or null if the file/DB entry cannot be read.
	public static ImageInfo createInfo(Selections.AppRef img, Context context, FrepSession session, int order, String tagname, int page) {
		if (session == null || img == null || !img.hasBase())
			return null;
		
		long imageId = img.baseId;		// Base image DB reference.
		String filename = session.resolveImagePath(img);		// File name resolved by the session.
		int rotation = img.baseRotation;
		boolean check = false;
		ContentResolver r;
		
		// Check data: DB reference and/or existing readable image file or DB entry with raw image data.
		if ((imageId <= 0)&&(filename == null || filename.length() <= 0))
			return null;							// Neither DB ref nor file name.
		else if (filename != null && filename.length() > 0) {
			StorageLocation fr = StorageLocation.fromPath(filename);		// If file ref cannot be resolved error out.
			if (fr == null) 
				return null;
			else if (fr.isFile()) {		// If standard path, check if readable.
				try {
					File f = (File) fr.location;
					check = f.canRead();	// Check readable too, app may not be able to access files on external storage without permissions.
				} catch (SecurityException securityexception) { };
			}
			else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) 
				if ((fr.secondary) != null && context != null)
					if ((r = context.getContentResolver()) != null) {
					String[] c = { BaseColumns._ID, OpenableColumns.DISPLAY_NAME };
					// Any query failure leaves check false, so the image counts as unreadable. A
					// content reference below Android Q is never readable.
					try (Cursor m = r.query((Uri)fr.secondary,c,null,null,null)) {
						int l = m.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
						while (m.moveToNext()) {
							String s = m.getString(l);			// DISPLAY_NAME can be null if the provider treats it as such, check.
							if (s != null && s.length() > 0) {
								check = true;			// URI resolves to a named document.
								break;
							} } }
					catch (Exception e) { }
			}
		}
		else if (session.countMemImages(BaseColumns._ID+"="+imageId) > 0)
			check = true;							// Check raw data on DB.
		
		else
			return null;
		
		if (!check)
			return null;
		
		return new ImageInfo(order, tagname, page, imageId, filename, rotation);
	}
	
	// Decode bitmap from DB/Frep provided reference. For DB images the session is opened if needed
	// and closed again if it was not open before; context is required to read Android scoped file(s).
	// Returns bitmap container with file orientation and applied rotation (if set by user) on success.
	public static DecodedImage decodeImage(ImageInfo img, Context context, FrepSession session) {
		if (session == null) return null;
		// The session is closed afterwards only if this call opened it.
		boolean frepNoStop = session.opened;		// Session already open: leave it open afterwards.
		
		if (img != null)
			if (img.rotation >= 0 && ((img.imageId > 0)||((img.filePath != null)&&(img.filePath.length() > 0)))) {
				
				// When imageId is positive, the DB data is used even if a file path is also set.
				if (img.imageId > 0) {		// Decode DB reference data, open DB if necessary.
					// If the session cannot be opened, control falls through to the final null.
					if (frepNoStop || session.ensureOpen(500)) {
						DecodedImage dec = null;
						Selections.AppRef img2 = new Selections.AppRef();
						
						if (session.loadImageWithData(img2,img.imageId) && img2.data != null) {		// Load image to decode.
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(img2.data, 0, img2.data.length, opt);				// Decode bounds.
						
							// The low two bits of type give the stored rotation code. They count
							// only when the row is flagged.
							int flip = img2.type & 3;
							if (!img2.isFlagged())			// If no orientation flags set, ignore type values.
								flip = 0;
							
							if (flip == 1 || flip == 3) {	// Swap width and height if 90 or 270 degree rotation flagged.
								int w = opt.outWidth;
								opt.outWidth = opt.outHeight;
								opt.outHeight = w;
							}
							// A sample size of 1 decodes at full resolution.
							opt.inSampleSize = 1;
							opt.inJustDecodeBounds = false;
							Bitmap bmp = BitmapFactory.decodeByteArray(img2.data, 0, img2.data.length,opt);		// Decoded image to return.
							
							if (bmp != null) {
								// DB images keep their stored scale. File images below always use
								// scale 1.
								dec = new DecodedImage(bmp,img2.scale);
								if (flip != 0)			// If internal file orientation flip(s) flagged rotate with them applied.
									dec.bitmap = FileUtils.rotateBitmap(bmp, FileUtils.rotationToDegrees(flip));
							}
						}
						
						if (!frepNoStop)
							session.endOperation();
						return dec;
					}
				}
				else {	// Read image from a regular file or an Android content URI.
					StorageLocation fr = StorageLocation.fromPath(img.filePath);		// File ref object to manage and open file stream.
					if (fr == null)
						return null;
					
					Bitmap bmp = null;
					
					if (fr.isFile()) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(img.filePath, opt);		// Decode bounds.
						
						// Code 4: wider images take landscapeRotation and taller ones take
						// portraitRotation. Square images, or a negative choice, give 0. The
						// resolved code is written back into img, so later calls no longer see 4.
						if (img.rotation == 4)	{// Set portrait or landscape rotation based on bounds.
							if (opt.outWidth > opt.outHeight && img.landscapeRotation >= 0)
								img.rotation = img.landscapeRotation;
							else if (opt.outHeight > opt.outWidth && img.portraitRotation >= 0)
								img.rotation = img.portraitRotation;
							else img.rotation = 0;
						}
						
						if (img.rotation == 1 || img.rotation == 3) 	{	// Swap width and height if 90 or 270 degree rotation flagged.
							int w = opt.outWidth;
							opt.outWidth = opt.outHeight;
							opt.outHeight = w;
						}
						
						opt.inSampleSize = 1;
						opt.inJustDecodeBounds = false;
						
						bmp = BitmapFactory.decodeFile(img.filePath, opt);		// Decoded image to return.
					}
					else {
						// Content references are decoded only on Android Q and later, and only
						// with a context.
						if (context == null || fr.secondary == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
							return null;
						ContentResolver r;
						
						if ((r = context.getContentResolver()) == null)
							return null;
						
						try (AssetFileDescriptor asset = r.openAssetFileDescriptor((Uri) fr.secondary, "r")) {
							if (asset != null) bmp = BitmapFactory.decodeStream(asset.createInputStream());		// Decoded image to return.
							if (bmp != null && img.rotation == 4) {
								if (bmp.getWidth() > bmp.getHeight() && img.landscapeRotation >= 0)
									img.rotation = img.landscapeRotation;
								else if (bmp.getHeight() > bmp.getWidth() && img.portraitRotation >= 0)
									img.rotation = img.portraitRotation;
								else img.rotation = 0;
							}
						} catch (Exception e) { }
					}
					
					if (img.rotation != 0) {		// If non-zero rotation given try to rotate.
						float degrees = FileUtils.rotationToDegrees(img.rotation);
						if (degrees != 0) 
							bmp = FileUtils.rotateBitmap(bmp, degrees);		// Rotate or flip bitmap.
					}
					
					if (bmp != null)
						return new DecodedImage(bmp,1);		// Return file image.
				}
			}
		
		return null;
	}
	
	/***************** End Static Functions *****************/
	
	// Instance Variables
	public ArrayList<ImageInfo> infos = new ArrayList<ImageInfo>();		// Image display objects for Frep.
	/**
	 * Several orderKeys can map to the same ImageInfo when entries share an image.
	 */
	public SparseArray<ImageInfo> infosByIndex = new SparseArray<ImageInfo>();		// Image display objects indexed by (sort) order.
	public String separator;		// Appended once to the label of an image shared by several entries.
	
	public static final class ImageInfo {
		public final int sortIndex;		// Absolute image order, -1 for the start item.
		public int rotation;			// Rotation code; negative values are resolved in refresh(), 4 picks the rotation by image shape.
		public int portraitRotation = 0;	// Rotation used for code 4 when the image is taller than wide.
		public int landscapeRotation = 0;	// Rotation used for code 4 when the image is wider than tall.
		public long imageId;					// DB image reference, used before filePath when positive.
		public String filePath;				// Image file path or content reference.
		public String tagLabel;				// Label text, "n.title" for entries.
		public boolean multiSource;			// Image is shared by several entries.
		public final int column;
		public boolean selected = false;
		public boolean dirty = false;
		public boolean hidden = false;
		public Rect bounds = null;
		public int orientation = -1;
		public long sourceId = -1;
		public int sourceIndex = -1;
		public String sourceName = null;
		public ArrayList<Rect> rects = null;
		
		public long modified = 0;
		
		// constructors
		public ImageInfo(int order, String tagname, int page, long imageId, String filePath, int rotation) {
			this.sortIndex = order;
			this.tagLabel = tagname;
			this.column = page;
			multiSource = false;
			this.imageId = imageId;
			this.filePath = filePath;
			this.rotation = rotation;
		}
		public ImageInfo(AppEntry an, long imageId, String filePath, int rotation) {
			if (an != null) {
				this.sortIndex = an.orderKey;
				// Labels are 1-based, e.g. orderKey 4 with title "Maps" gives "5.Maps".
				this.tagLabel = (an.orderKey+1)+"."+an.title;
				this.column = an.pageNumber;
			}
			else {
				this.sortIndex = -1;
				this.tagLabel = "";
				this.column = 0;
			}
			multiSource = false;
			this.imageId = imageId;
			this.filePath = filePath;
			this.rotation = rotation;
		}
		
		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			
			ImageInfo other = (ImageInfo) obj;
			final boolean eq; 
			
			// Equality ignores label, sortIndex, column and flags, so two entries that show the
			// same image with the same rotation count as one item. refresh relies on this to merge
			// them.
			eq = !(imageId != other.imageId || rotation != other.rotation) 
				&& Objects.equals(filePath, other.filePath);	
			return eq;
		}
		@Override
		public final int hashCode() {
			// Uses the same three fields as equals. The hash changes when refresh rewrites
			// rotation, imageId or filePath.
			return Objects.hash(imageId, filePath, rotation);
		}
		@Override
		public final String toString() {
			StringBuilder m = new StringBuilder();
			m.append("Info{");
			m.append("sortidx:"+sortIndex+" ");
			m.append("taglabel:"+tagLabel+(multiSource?" multisrc":"")+(column != 0?" col":"")+" ");
			m.append("imgid:"+imageId+" ");
			m.append("imgsfu:"+filePath+" ");
			m.append("imgrot:"+rotation+"}");
			
			return m.toString();
		}
	}
	
	// Methods
	// Rebuilds the image list from the start item and the given entries, merging entries that show the same image.
	public final void refresh(Context context, FrepSession dbase, ActionItem start, ArrayList<AppEntry> sources) {
		// Both collections are cleared before the session is opened, so a failed open leaves the
		// model empty.
		final ArrayList<ImageInfo> infos = this.infos;
		infos.clear();
		final SparseArray<ImageInfo> infosByIndex = this.infosByIndex;
		infosByIndex.clear();
		// A session found closed is opened here and closed again at the end. One found open is
		// left open.
		boolean wasOpen = dbase.opened;
		if (!wasOpen && !dbase.ensureOpen(500))
			return;
		
		if (start != null) {
			long startId = start.startPos;
			if (startId > 0) {
				String title = start.name;
				int column = start.color;
				if (column == 0)
					column = Settings2.PanelSettings.tagColor;
				else {
					int first = Settings2.PanelSettings.scale;
				}
				// Rotation -1 tells refresh to take the rotation from the row's flags. The start
				// item is keyed -1 in infosByIndex.
				infos.add(new ImageInfo(-1, title, column, startId, null, -1));
				infosByIndex.put(-1, infos.get(0));
			}
		}
		
		ImageInfo head;
		for (AppEntry entry : sources) {
			if (entry != null && !entry.isDisabled() && !entry.isMarked() && entry.action != null) {
				ImageInfo tail;
				SearchEntry se = entry.firstEntry;
				
				// An entry with its own reference never falls back to the action's image id, even
				// when createInfo rejects it.
				if (se != null && se.extraData != null) {	// Entry with its own image reference.
					tail = createInfo(se.extraData, context, dbase, entry.orderKey, (entry.orderKey+1)+"."+entry.title, entry.pageNumber);
					if (tail != null) {
						int p = infos.indexOf(tail);		// Exists somewhere in list already?
						
						if (p >= 0) {							// Instead append tag for multiple source images.
							ImageInfo update = infos.get(p);
							if (update != null) {
								// The separator is appended only on the first merge, because
								// multiSource then blocks further appends.
								if (!update.multiSource) 				
									update.tagLabel = update.tagLabel + separator;
								update.multiSource = true;
								infosByIndex.put(entry.orderKey, update);
							}
							continue;
						}
						infos.add(tail);
						
						infosByIndex.put(entry.orderKey, tail);
					}
					continue;
				}
				
				// Otherwise use the image id of the entry's action.
				long refid = entry.action.imgId;
				if (refid > 0) {
					// Action type 0 takes its rotation from the row flags (-1). Other types are
					// re-checked through createInfo (-2).
					boolean mirror = (entry.action.type == 0); 
					if (mirror)
						tail = new ImageInfo(entry, refid, null, -1);
					else if (!mirror)
						tail = new ImageInfo(entry, refid, null, -2);
					else tail = null;
					
					if (tail != null) {
						int p = infos.indexOf(tail);
						if (p >= 0) {							// Instead append tag for multiple source images.
							ImageInfo update = infos.get(p);
							
							if (!update.multiSource)
								update.tagLabel = update.tagLabel + separator;
							update.multiSource = true;
							infosByIndex.put(entry.orderKey, update);
							continue;
						}
						infos.add(tail);
						
						infosByIndex.put(entry.orderKey, tail);
					}
				}
			}
		}
		
		// Resolve negative rotations from the database and drop unreadable images.
		Selections.AppRef iresult = new Selections.AppRef();
		ArrayList<ImageInfo> removeList = new ArrayList<ImageInfo>();
		SparseIntArray repositions = new SparseIntArray();
		for (int idx = 0; idx < infos.size(); idx++) {
			head = infos.get(idx);
			// contains also uses equals, so an entry equal to one already marked for removal is
			// left as it is.
			if (head != null && head.rotation < 0 && !removeList.contains(head)) {
				if (head.imageId <= 0) {
					removeList.add(head);	// Remove link if no link available.
				}
				else if (!dbase.loadImageRow(iresult, head.imageId)) {
						removeList.add(head);	// Remove link if the database row is not found.
				}
				else {
					if (head.rotation == -2) {
						// Re-check the image row through createInfo.
						String topic = head.tagLabel;
						int column = head.column;
						ImageInfo iReplace = createInfo(iresult, context, dbase, head.sortIndex, topic, column);
							
						if (iReplace == null) 
							removeList.add(head);
						else {
							head.rotation = iReplace.rotation;
							head.imageId = iReplace.imageId;
							head.filePath = iReplace.filePath;
						}
					}	
					else if (head.rotation == -1) {		// Take rotation from the image row flags.
						String name = Selections.resolveFilePath(dbase.database,iresult.fileName);
						
						if (name != null && name.length() > 0) {
							File f = new File(name);
							// An empty resolved name skips the file check, and the row flags are
							// used as they are.
							if (!f.exists() || !f.canRead()) {
								removeList.add(head);	// Drop entries whose file is missing or unreadable.
								continue;
							}
						}
						
						if (!iresult.isFlagged())
							head.rotation = 0;
						else
							head.rotation = iresult.type & 3;	// Read rotation flags.
					}
					
					// indexOf matches on imageId, rotation and filePath, so q is the first equal
					// entry. Because head itself sits at idx, q is never above idx, and q differs
					// from idx only when an earlier entry became equal after this rotation was
					// resolved.
					int q = infos.indexOf(head);	// Resolved entry may now equal an earlier one.
					if (idx != q) {
						ImageInfo tail = infos.get(q);
						
						if (tail != null) {
							if (!tail.multiSource) 				
								tail.tagLabel = tail.tagLabel + separator;
							tail.multiSource = true;
						}
						repositions.append(idx, q);		// Merge this entry into the earlier one below.
					}
				}
			}
		}
		// Walks the merges from the highest index down. SparseIntArray keys are sorted, so
		// removing position p never shifts a pending p below it, and q is always below p. Example:
		// merges (5→1) and (3→0) remove 5 first, then 3.
		for (int i = repositions.size()-1; i >= 0; i--) {
			int p = repositions.keyAt(i), q = repositions.valueAt(i);
			
			head = infos.remove(p);
			if (head != null) {
				ImageInfo iRepos = infos.get(q);
				if (iRepos != null && head != iRepos && head.equals(iRepos)) {
					// SparseArray.indexOfValue compares by identity, so this loop rewires every
					// orderKey that pointed at the removed object. Without it, the index would
					// keep objects that are no longer in the list.
					int u = infosByIndex.indexOfValue(head);
					while (u >= 0) {					// Point index references at the kept object.
						infosByIndex.setValueAt(u, iRepos);
						u = infosByIndex.indexOfValue(head);
					}
				}
			}
		}
		
		// ArrayList.remove(Object) uses equals and removes only the first equal element, which may
		// be a different object than the one marked.
		for (ImageInfo other: removeList) {
			infos.remove(other);			// Discard entries for broken/nonexistent file/DB links.
			int u = infosByIndex.indexOfValue(other);
			while (u >= 0) {
				infosByIndex.removeAt(u);
				u = infosByIndex.indexOfValue(other);
			}
		}
		// Repeated pass also drops a further equal entry left in the list.
		for (ImageInfo other: removeList) {
			infos.remove(other);
			int u = infosByIndex.indexOfValue(other);
			while (u >= 0) {
				infosByIndex.removeAt(u);
				u = infosByIndex.indexOfValue(other);
			}
		}
		
		if (!wasOpen)
			dbase.endOperation();
	}
	
} // end class
