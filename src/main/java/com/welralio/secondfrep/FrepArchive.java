package com.welralio.secondfrep;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import com.welralio.secondfrep.NotificationHelper.ProgressNotificationBuilder;

// FREP archive for import/export operations
//
// Format (little endian byte order):
//
//  File header (not encrypted)
//      String;         File identifier "FREP2EXPORT" ("FREPANDROID" is also accepted when reading)
//      Int32;          Size of properties section
//      [Bytes];        Properties section: Int32 count, then count pairs of UTF key and value
//
//  Start of encryption zone, if the ENCRYPTED property is 1
//      16 random bytes
//      Int32;          Size of the entry table
//      Int64;          Size of the main data
//      Int32;          Number of entries
//
//  Entry table, repeated for each entry
//      Int64;          Entry data size
//      Int32;          Reserved (written as 0)
//      Int32;          Name length (0 for no name)
//      String;         Name; omitted if name length < 1
//
//  Main data, followed by the data of each entry in order
//
// Encryption:
//   Key: PBEWITHSHAAND256BITAES-CBC-BC; key length 256 bits; iterations 1024
//   Cipher: AES/CBC/PKCS5Padding with a fixed IV
public final class FrepArchive
{
	/**
	 * One row of the entry table: 8-byte length, 4-byte reserved int, 4-byte name length, then
	 * that many name bytes.
	 */
	public static final class ArchiveEntry
	{
		// Create item record for writing out file
		public ArchiveEntry()
		{
			file = null;
		}

		// Read header items; create item record for reading file
		public ArchiveEntry(ByteBuffer bb)
		{
			file = null;
			length = bb.getLong();							// Long
			modified = bb.getInt();                			// Integer
			nameLength = bb.getInt();         				// Integer (0 for no name)
			if (nameLength <= 0) nameBytes = null;			// ByteArray
			else
			{
				// Checks the name against the bytes left, so a bad length ends in
				// BufferUnderflowException, which extract catches, rather than a partial name.
				if (nameLength > bb.remaining()) throw new BufferUnderflowException();
				nameBytes = new byte[nameLength];
				int i = 0;
				while (i < nameLength)
				{
					nameBytes[i++] = bb.get();
				}
			}
		}

		public int				modified;						// Reserved, written as 0
		public byte[]			nameBytes;						// Item file name
		public int				nameLength;						// Item file name length
		public long			length;							// Item data length in bytes
		public File			file;
	}

	/**
	 * Maps bytes done onto 20..100 percent and posts a throttled progress notification.
	 */
	public static final class ProgressTracker
	{
		public long total;									// Total bytes
		public long done;									// Bytes completed
		public long stepSize;								// Bytes per percent
		public long step;									// Bytes from which the percentage is recomputed
		public int percent;								// Progress represented as percent
		public boolean enabled;							// Do not report if disabled (silent)
		public boolean finished;							// All bytes done
		public long lastNotifyTime;						// Time of the last posted notification
		public NotificationManager notificationManager;
		public ProgressNotificationBuilder builder;

		public final void advance(long count)
		{
			// A disabled tracker never posts anything and never changes its counts.
			if (!enabled) return;
			if (enabled && !finished && count != 0)
			{
				done += count;
				if (done >= total) finished = true;
				else if (count < 0 || done >= step) percent = computePercent();
			}
			// A percent of -1 posts nothing.
			if (-1 == percent) return;
			final long currentTimeMillis = System.currentTimeMillis();
			// Posts at most once per 500 ms, but always when finished, so 100% is not dropped by
			// the throttle.
			if (finished || currentTimeMillis > lastNotifyTime + 500)
			{
				final int percent = this.percent;
				final ProgressNotificationBuilder b = builder;
				b.max = 100;
				b.progress = percent;
				final Notification notification = b.build();
				// Uses notification id 2 each time, so each post replaces the previous one.
				notificationManager.notify(2, notification);
				lastNotifyTime = currentTimeMillis;
			}
		}

		public final int computePercent()
		{
			if (!enabled) return 20;
			if (finished) return 100;
			final long total = this.total;
			// Covers 20..100 in proportion to bytes done. For example, total 1000 and done 250
			// give 20 + (80 - 750*80/1000) = 40.
			return 20 + (int)(80 - (total - done) * 80 / total);
		}
	}

	// Placeholder; set the key derivation salt here
	public final static byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public final static byte[] IV = new byte[] {68, -2, 112, 13, 88, -110, -111, 18, 12, 72, -65, 106, 4, -125, 71, 49};

	public final Context context;
	public File tempFile;							// if not 'null', old import file (tmp) should be cleaned-up
	public File backupFile;						// if not 'null', old backup file should be removed
	public int dataSize;							// Size of properties section
	public HashMap<String, String> properties;
	public int formatVersion = 0;					// Import file format: 0=Unknown, 1=FREPANDROID, 2=FREP2EXPORT
	public FrepSession notifier = null;
	public static boolean writing = false;
	/** Import: the extracted database of the archive, its properties, where it came from and the folder of its images. */
	public FrepSession archiveSession = null;
	public HashMap<String, String> prefValues = null;
	public Object source = null;
	public File extractDir = null;
	/** Set when the user stops the import; the import then ends at its next step. */
	public volatile boolean cancelled = false;

	public FrepArchive(final Context context)
	{
		super();
		this.context = context;
		tempFile = null;								// No old temp files to delete
		backupFile = null;
		dataSize = -1;
		properties = null;
		notifier = null;
	}

	/**
	 * Returns null if key derivation or cipher setup fails, so callers must check. It uses the
	 * same salt, IV and algorithms as export, so it reverses export's encryption.
	 */
	public static CipherInputStream createDecryptStream(String password, final InputStream fis)
	{
		byte[] iv = IV;
		final SecretKey secretKey = deriveKey(password, SALT);
		if (secretKey == null) return null;
		Cipher cipherExport;
		try
		{
			cipherExport = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipherExport.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
		}
		catch (/* NoSuchAlgorithm | NoSuchPadding | InvalidKey | Invalid Algorithm */Exception ex)
		{
			return null;
		}
		return new CipherInputStream(fis, cipherExport);
	}

	/**
	 * Copies until end of stream, advancing progress per chunk. It closes the input but leaves bos
	 * open so further parts can follow.
	 */
	public static boolean copyStream(final InputStream is, final BufferedOutputStream bos, byte[] buffer, ProgressTracker progress)
	{
		final int length = buffer.length;
		int n;
		try (BufferedInputStream bis = new BufferedInputStream(is)) {
			while ((n = bis.read(buffer, 0, length)) != -1) {
				bos.write(buffer, 0, n);
				progress.advance(n);
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public static boolean copyToFile(final InputStream fis, final File retVal, byte[] buffer, long byteLimit)
	{
		// An empty buffer or a limit of zero or less fails without creating the file.
		if (buffer.length <= 0 || byteLimit <= 0) return false;
		final int bufferLen = buffer.length;
		try {
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(retVal));
			while (byteLimit > 0) {
				// Reads at most the bytes still owed, so the next entry's data stays in the
				// stream.
				int readLen = fis.read(buffer, 0, (int)Math.min(byteLimit, bufferLen));
				if (readLen < 0) break;
				if (readLen > 0) {
					bos.write(buffer, 0, readLen);
					byteLimit = byteLimit - readLen;
				}
			}
			bos.flush();
			bos.close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	// Build the part of the archive that precedes the data (random bytes, fixed header and entry table)
	public static byte[] buildHeader(final File inFile, final ArrayList<ArchiveEntry> entries) {
		int needed = 0;
		final long totalFileDataLen = inFile.length();
		final int totalFilesCount = entries.size();
		for (ArchiveEntry entry : entries) {
			if (entry == null) continue;
			int i2 = entry.nameBytes != null ? entry.nameBytes.length : 0;
			// 16 = 8-byte length + 4-byte reserved + 4-byte name length, plus the name bytes.
			needed += 16 + i2;
		}
		// The 32 extra bytes are 16 random bytes, table size (4), main data size (8) and entry
		// count (4). For example, names of 5 and 0 bytes give needed 37 and an array of 69.
		byte[] array = new byte[needed + 32];
		final ByteBuffer headerBuffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
		final Random random = new Random();
		// Random leading bytes go before the fixed header, so encrypted archives with the same
		// content start with different ciphertext.
		headerBuffer.putInt(random.nextInt()).putInt(random.nextInt()).putInt(random.nextInt()).putInt(random.nextInt());
		headerBuffer.putInt(needed).putLong(totalFileDataLen).putInt(totalFilesCount);
		for (int i = 0; i < entries.size(); i++) {
			ArchiveEntry oMainFileData = entries.get(i);
			if (oMainFileData == null) continue;
			long image_dat_len = oMainFileData.length;
			headerBuffer.putLong(image_dat_len);
			int image_date = oMainFileData.modified;
			headerBuffer.putInt(image_date);
			int image_name_length = oMainFileData.nameLength;
			// Writes nameLength but sizes by nameBytes.length, so the two must match, as export
			// sets them.
			headerBuffer.putInt(image_name_length);
			if (image_name_length > 0) headerBuffer.put(oMainFileData.nameBytes);
		}
		return array;
	}

	public static boolean extract(final InputStream fis, final File tmpFile, final File manyFilesDir)
			throws IOException
	{
		// Step 1: Skip the 16 random bytes and read in the fixed header
		byte[] array = new byte[16];
		// The first read discards the 16 random bytes. The second reads the 16-byte fixed header
		// into the same array.
		fis.read(array);
		if (fis.read(array) < 16) return false;
		final ByteBuffer headerBuffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
		final int hdrLen = headerBuffer.getInt();
		final long lCumulativeDataSize = headerBuffer.getLong();
		final int nItems = headerBuffer.getInt();
		// Caps the table at under 1 MiB and under 4096 entries, so a corrupt header cannot force a
		// huge allocation.
		if (hdrLen >= 1048576) return false;
		if (nItems >= 4096) return false;
		ArrayList<ArchiveEntry> loFileDataList = null;
		// Step 2: Read in the entry table
		if (hdrLen >= 0 && nItems >= 0)
		{
			final ArrayList<ArchiveEntry> loFileData = new ArrayList<>();
			if (hdrLen != 0 && nItems != 0)
			{
				final byte[] tableBytes = new byte[hdrLen];
				try
				{
					if (fis.read(tableBytes) < hdrLen) return false;
					else
					{
						ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes).order(ByteOrder.LITTLE_ENDIAN);
						tableBuffer.position(0);
						for (int itemNum = 0; itemNum < nItems; ++itemNum)
						{
							loFileData.add(new ArchiveEntry(tableBuffer));
						}
					}
				} catch (IOException ex)
				{
					return false;
				}
				catch (final BufferUnderflowException ex2) { return false; }
			}
			loFileDataList = loFileData;
		}
		// An archive with no main data is rejected.
		if (loFileDataList == null || lCumulativeDataSize <= 0) return false;
		byte[] buffer = new byte[8192];
		// Order matters: main data comes first, then each entry in table order, matching how
		// export writes them.
		if (!copyToFile(fis, tmpFile, buffer, lCumulativeDataSize)) return false;
		for (int itemNum = 0; itemNum < loFileDataList.size(); ++itemNum) {
			final ArchiveEntry loFileData = loFileDataList.get(itemNum);
			if (loFileData == null) continue;
			String image_name;
			if (loFileData.nameLength <= 0 || loFileData.nameBytes == null)
				image_name = "";
			else image_name = new String(loFileData.nameBytes);
			if (image_name.length() <= 0) continue;
			final long image_dat_len = loFileData.length;
			if (image_dat_len <= 0L) continue;
			// entry names are plain file names; refuse names that would leave the target folder
			if (image_name.indexOf('/') >= 0) return false;
			if (!copyToFile(fis, new File(manyFilesDir, image_name), buffer, image_dat_len))
				return false;
		}

		return true;
	}

	/**
	 * Returns null if the PBE algorithm is not available from the installed providers.
	 */
	public static SecretKey deriveKey(String password, byte[] salt)
	{
		final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1024, 256);
		try
		{
			return SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC").generateSecret(keySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException ex)
		{
			return null;
		}
	}

	/** Stops the import: it ends at its next step and its files are removed. */
	public final void cancel()
	{
		// Volatile, so the import thread sees the flag at its next step.
		cancelled = true;
	}

	// Removes the temporary import file with its journal, the extracted images and the old backup file
	public final void cleanup()
	{
		// Removes only the files directly inside extractDir before removing the folder itself.
		if (extractDir != null)
		{
			final File[] files = extractDir.listFiles();
			if (files != null) for (File f : files) f.delete();
			extractDir.delete();
			extractDir = null;
		}
		if (tempFile != null && tempFile.exists())
		{
			tempFile.delete();
			// delete the journal file beside it
			final File journalFile = new File(tempFile.getParent(), tempFile.getName() + "-journal");
			if (journalFile.exists()) journalFile.delete();
		}
		tempFile = null;								// reset temporary
		if (backupFile != null)
		{
			if (backupFile.exists())					// if any backup file
			{
				// The old backup is deleted only when FileUtils reports it removable.
				if (FileUtils.isRemovable(backupFile))
				{
					backupFile.delete();
				}
			}
		}
	}

	/**
	 * Only the exact value 1 counts as encrypted.
	 */
	public final boolean isEncrypted() {
		return encryptedFlag == 1;
	}

	// Load list of properties from byte-buffer into the properties map
	public final void readProperties(final byte[] propertiesBuffer)
	{
		properties = new HashMap<>();
		try
		{
			final ByteArrayInputStream bin3 = new ByteArrayInputStream(propertiesBuffer);
			final DataInputStream din = new DataInputStream(bin3);
			// A count of zero or less gives an empty map.
			for (int i = din.readInt(); i > 0; --i)
			{
				final String key = din.readUTF();
				final String value = din.readUTF();
				properties.put(key, value);
			}
			din.close();
			bin3.close();
		} catch (IOException ex)
		{
			// Keep what was read so far
		}
		// Recomputed from the map on every read, so a missing or non-numeric ENCRYPTED property
		// means not encrypted.
		encryptedFlag = 0;
		if (properties.containsKey("ENCRYPTED"))
		{
			try
			{
				encryptedFlag = Integer.parseInt(properties.get("ENCRYPTED"));
			} catch (NumberFormatException ex)
			{
				// Leave as not encrypted
			}
		}
	}

	public int encryptedFlag = 0;

	// Read file identifier and properties; false if the stream is not a FREP export
	public final boolean readHeader(final InputStream dataStream, long dataStreamByteCount)
	{
		// 15 bytes is the 11-byte identifier plus the 4-byte properties size.
		if (dataStreamByteCount < 15) return false;
		tempFile = null;
		backupFile = null;
		final String exportIdentifier2 = "FREP2EXPORT";
		final byte[] bytes1 = exportIdentifier2.getBytes();
		final byte[] array1 = new byte[bytes1.length];
		final byte[] propertiesSizeBuffer = new byte[4];
		try {
			// read in format identifier string
			dataStream.read(array1);
			final String s = new String(array1);
			if (exportIdentifier2.equals(s)) {
				formatVersion = 2;
			} else {
				if (!"FREPANDROID".equals(s)) return false;
				formatVersion = 1;
			}

			// size of properties section
			dataStream.read(propertiesSizeBuffer);
			final ByteBuffer bb = ByteBuffer.wrap(propertiesSizeBuffer);
			dataSize = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			// A size of zero or less leaves properties as it was and the encryption flag
			// unchanged.
			if (dataSize > 0) {
				final byte[] properties = new byte[dataSize];
				dataStream.read(properties);
				readProperties(properties);								// populates 'properties'
			}
			return true;
		} catch (Exception ex) {
			// Error reading file
		}
		return false;
	}

	// Export a main file and a list of further files into a package stream.
	public final boolean export(OutputStream stream, HashMap properties, File mainFilesFolder, ArrayList<File> manyFileNames,
							   String pass, NotificationManager notificationManager, ProgressNotificationBuilder builder)
	{
		// Static flag, true only while an export runs; reset at the end whatever the outcome.
		writing = true;
		this.properties = properties;
		// Only a non-empty password encrypts. It also adds ENCRYPTED=1 to the caller's map, so the
		// flag is written into the plain properties section.
		if (pass != null && pass.length() > 0) {
			properties.put("ENCRYPTED", "1");
			encryptedFlag = 1;
		} else encryptedFlag = 0;
		byte[] propertyBuffer = null;
		DataOutputStream out;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);
			if (this.properties != null)
			{
				out.writeInt(this.properties.size());
				for (Map.Entry<String, String> entry : this.properties.entrySet())
				{
					out.writeUTF(entry.getKey());
					out.writeUTF(entry.getValue());
				}
			} else out.writeInt(0);
			out.flush();
			baos.flush();
			propertyBuffer = baos.toByteArray();
			try
			{
				out.close();
				baos.close();
			} catch (IOException ex)
			{
			}
		} catch (IOException ex)
		{
		}
		if (propertyBuffer == null)
			dataSize = 0;						// Size of properties section
		else
			dataSize = propertyBuffer.length;

		// Step 1: Collect the readable, non-empty files into a list of archive entries
		final ArrayList<ArchiveEntry> archived = new ArrayList<>();
		if (manyFileNames != null)
		{
			for (int i = 0; i < manyFileNames.size(); i++)
			{
				File file = manyFileNames.get(i);
				// Unreadable and empty files are left out, so the table never lists a zero-length
				// entry.
				if (file != null && file.canRead())
				{
					long itemLength = file.length();
					if (itemLength > 0)
					{
						String image_name = null;
						image_name = file.getName();
						ArchiveEntry dat = new ArchiveEntry();
						dat.length = itemLength;				// Item data length in bytes
						dat.modified = 0;
						if (image_name != null && image_name.length() > 0)
						{
							dat.nameBytes = image_name.getBytes();// File Name bytes
							dat.nameLength = dat.nameBytes.length;
						}
						else
						{
							dat.nameBytes = null;
							dat.nameLength = 0;
						}
						dat.file = file;
						archived.add(dat);
					}
				}
			}
		}

		// Step 1a: Initialize progress reporting
		final ProgressTracker progressPercentage = new ProgressTracker();
		progressPercentage.notificationManager = notificationManager;
		progressPercentage.builder = builder;
		// Start at 20% so the export never shows 0 after it begins.
		progressPercentage.percent = 20;
		progressPercentage.enabled = notificationManager != null;
		progressPercentage.finished = false;
		progressPercentage.lastNotifyTime = 0L;
		// Count main file size and entry data size
		if (progressPercentage.enabled)
		{
			long cumulativeDataSize = 0;
			for (ArchiveEntry a : archived)
			{
				if (a == null) continue;
				cumulativeDataSize += a.length;
			}
			// The total counts main data and entry data only; the header bytes also advance
			// progress.
			final long totalDataSize = mainFilesFolder.length() + cumulativeDataSize;
			if (progressPercentage.enabled)
			{
				progressPercentage.total = totalDataSize;
				progressPercentage.done = 0;
				if (totalDataSize <= 0) progressPercentage.finished = true;
				// stepSize is one point of the 80-point range. For example, 8000 bytes give a step
				// of 100.
				if (progressPercentage.finished) progressPercentage.stepSize = 0;
				else progressPercentage.stepSize = (totalDataSize / 80);
				progressPercentage.step = progressPercentage.stepSize;
				if (progressPercentage.step > totalDataSize) progressPercentage.step = totalDataSize;
				progressPercentage.percent = progressPercentage.computePercent();
			}
		}

		// Step 2: Write the file header, then the (optionally encrypted) entry table and data
		boolean written = false;
		try
		{
			String s = "FREP2EXPORT";
			final byte[] propertyBuffer2 = s.getBytes();
			final ByteBuffer bb = ByteBuffer.allocate(propertyBuffer2.length + 4).order(ByteOrder.LITTLE_ENDIAN); // include properties size as int32
			bb.position(0);													// start at beginning of buffer
			bb.put(propertyBuffer2);												// write identifier string
			bb.putInt(dataSize);												// write properties section size
			stream.write(bb.array());

			// Write out properties buffer, if applicable
			if (dataSize > 0) stream.write(propertyBuffer);

			final byte[] buffer = new byte[8192];
			final byte[] byteData = buildHeader(mainFilesFolder, archived);
			final boolean encrypted = isEncrypted();
			written = true;

			// Apply encryption to byte-stream
			if (encrypted) {
				byte[] iv = IV;
				final SecretKey key = deriveKey(pass, SALT);
				Cipher cipherExport = null;
				if (key != null) {
					try {
						cipherExport = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipherExport.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
					} catch (/* NoSuchAlgorithm | NoSuchPadding | InvalidKey | Invalid Algorithm */Exception e) {
						cipherExport = null;
					}
				}
				// Closing the cipher stream writes the final padded block. Without it the last
				// block is lost.
				try (CipherOutputStream cipherOutputStream = cipherExport != null ? new CipherOutputStream(stream, cipherExport) : null) {
					if (cipherOutputStream == null) written = false;
					else {
						final BufferedOutputStream bos = new BufferedOutputStream(cipherOutputStream);
						// Header table, then main data, then entries in list order, the order
						// extract reads them.
						written = copyStream(new ByteArrayInputStream(byteData), bos, buffer, progressPercentage);
						if (written) {
							try (
									FileInputStream fis = new FileInputStream(mainFilesFolder);        // Write out main 'data' part of the archive
							) {
								written = copyStream(fis, bos, buffer, progressPercentage);
							}
						}
						// Write the data of each entry
						if (written) {
							for (int i = 0; i < archived.size(); i++) {
								final ArchiveEntry e = archived.get(i);
								File file = null;
								if (e != null) file = e.file;
								// An entry that became unreadable since step 1 fails the whole
								// export, because its length is already in the table.
								if (file == null || !file.canRead()) {
									written = false;
									break;
								}
								try (FileInputStream fis = new FileInputStream(file)) {
									written = copyStream(fis, bos, buffer, progressPercentage);
									if (!written) break;
								}
							}
						}
						cipherOutputStream.flush();
						bos.flush();
						// Closing bos also closes the cipher stream and the caller's stream.
						bos.close();
					}
				}
			} else {
				// Closing bos here also closes the caller's stream.
				try (BufferedOutputStream bos = new BufferedOutputStream(stream)){
					written = copyStream(new ByteArrayInputStream(byteData), bos, buffer, progressPercentage);
					if (written) {
						try (FileInputStream fis = new FileInputStream(mainFilesFolder)){        		// Write out main 'data' part of the archive
							written = copyStream(fis, bos, buffer, progressPercentage);
						}
					}
					// Write the data of each entry
					if (written) {
						for (int i = 0; i < archived.size(); i++) {
							final ArchiveEntry e = archived.get(i);
							File file = null;
							if (e != null) file = e.file;
							if (file == null || !file.canRead()) {
								written = false;
								break;
							}
							try (FileInputStream fis = new FileInputStream(file)) {
								written = copyStream(fis, bos, buffer, progressPercentage);
								if (!written) break;
							}
						}
					}
					bos.flush();
				}
			}
		} catch (Exception ex)
		{
			// an error before the last entry is written fails the export
			written = false;
		}
		// Finished
		tempFile = null;
		backupFile = null;
		dataSize = -1;
		this.properties = null;
		notifier = null;
		// Clears per-export state so the object can read or write another archive.
		writing = false;
		return written;
	}
}
