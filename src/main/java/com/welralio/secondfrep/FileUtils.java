package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Static file, bitmap and rotation helpers. A rotation is a count of quarter turns clockwise
 * (0 to 3), as stored in the image rows, the step flags and the recognizer requests.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** True for a plain file whose folder lets it be deleted. */
	public static boolean isRemovable(File file) {
		if (file == null || !file.isFile()) return false;
		final File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.canWrite();
	}

	/** The image size of a file, read without decoding its pixels; null when it is no image. */
	public static BitmapFactory.Options decodeBounds(File file) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		return opts;
	}

	/**
	 * Decodes a file for a thumbnail of about width x height: an image with more than four times
	 * that area is sampled down. Width or height 0 decodes the whole image.
	 */
	public static Bitmap decodeThumbnail(File file, int width, int height) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			final BitmapFactory.Options bounds = decodeBounds(file);
			if (bounds == null) return null;
			if ((long) bounds.outWidth * bounds.outHeight > (long) width * height * 4L) {
				opts.inSampleSize = Math.max(2, bounds.outWidth > bounds.outHeight ?
						bounds.outWidth / width : bounds.outHeight / height);
			}
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/** Saves a bitmap to a path: BMP for a name ending in ".bmp", else PNG. */
	public static boolean saveBitmap(Bitmap bmp, String path) {
		try (OutputStream os = new FileOutputStream(path)) {
			if (path.toLowerCase().endsWith(".bmp")) return writeBmp(bmp, os);
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes a bitmap as a 24-bit bottom-up BMP. */
	public static boolean writeBmp(Bitmap bmp, OutputStream os) {
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		final int rowSize = (w * 3 + 3) & ~3;
		final int imageSize = rowSize * h;
		final ByteBuffer header = ByteBuffer.allocate(54).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put((byte) 'B').put((byte) 'M').putInt(54 + imageSize).putInt(0).putInt(54);
		header.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
		final int[] pixels = new int[w];
		final byte[] row = new byte[rowSize];
		try {
			os.write(header.array());
			for (int y = h - 1; y >= 0; y--) {
				bmp.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int x = 0; x < w; x++) {
					row[x * 3] = (byte) pixels[x];
					row[x * 3 + 1] = (byte) (pixels[x] >> 8);
					row[x * 3 + 2] = (byte) (pixels[x] >> 16);
				}
				os.write(row);
			}
			os.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The bitmap as PNG bytes. */
	public static byte[] toPngBytes(Bitmap bmp) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	public static boolean copyFile(File src, File dest) throws IOException {
		try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(dest)) {
			return copy(is, os);
		}
	}

	/** Copies a stream to its end; false without an output or on a read or write error. */
	public static boolean copy(InputStream is, OutputStream os) {
		if (is == null || os == null) return false;
		final byte[] buf = new byte[8192];
		try {
			int n;
			while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
			os.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Quarter turns clockwise (0 to 3) in degrees. */
	public static float rotationToDegrees(int rotation) {
		return (rotation & 3) * 90.0F;
	}

	/** The bitmap turned clockwise by degrees; the same bitmap for 0. */
	public static Bitmap rotateBitmap(Bitmap bmp, float degrees) {
		if (degrees % 360.0F == 0.0F) return bmp;
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Maps a rectangle of an image turned clockwise by rotation quarter turns back to the
	 * unturned image of width x height.
	 */
	public static void rotateRect(Rect rect, int rotation, int width, int height) {
		final int l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;
		switch (rotation & 3) {
			case 1:
				rect.set(t, height - r, b, height - l);
				break;
			case 2:
				rect.set(width - r, height - b, width - l, height - t);
				break;
			case 3:
				rect.set(width - b, l, width - t, r);
				break;
			default:
				break;
		}
	}

	/** The raw pixels of an ARGB_8888 bitmap, one int each in native byte order. */
	public static IntBuffer getPixelBuffer(Bitmap bmp) {
		final IntBuffer buf = IntBuffer.allocate(bmp.getWidth() * bmp.getHeight());
		bmp.copyPixelsToBuffer(buf);
		buf.position(0);
		return buf;
	}

	/** The raw pixel bytes of a bitmap (one byte a pixel for ALPHA_8). */
	public static ByteBuffer toByteBuffer(Bitmap bmp) {
		final ByteBuffer buf = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
		bmp.copyPixelsToBuffer(buf);
		buf.position(0);
		return buf;
	}

	/** Removes the element at index, moving the later ones down by one. */
	public static void removeAt(int index, int[] values) {
		System.arraycopy(values, index + 1, values, index, values.length - index - 1);
	}

	/** An int setting that a preference screen keeps as text; the default when absent or bad. */
	public static int getIntPref(SharedPreferences prefs, String key, int defValue) {
		try {
			return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
		} catch (NumberFormatException | ClassCastException e) {
			return defValue;
		}
	}
}
