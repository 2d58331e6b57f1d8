package com.zenvetia.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers of the image process screens: bitmap loading and size, stream copy and the
 * action bar height.
 */
public class PPUtility {

	private static final String TAG = "PPUtility";

	/**
	 * Decodes the file, keeping one pixel in sampleSize in each direction (1 for full size). Null
	 * when the path is null, the file is not an image or memory runs out.
	 */
	public static Bitmap loadBitmap(String path, int sampleSize) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// BitmapFactory treats values below 1 as 1 and rounds others down to a power of two, so 3
		// decodes like 2.
		options.inSampleSize = Math.max(1, sampleSize);
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError: " + path);
			return null;
		}
	}

	/** {width, height} of the image file without decoding its pixels, or null when it is none. */
	public static int[] getBitmapWH(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read; for a file that is not an image the sizes stay at or below 0,
		// which the check below turns into null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * Copies everything left in the source stream to the destination stream. The caller opens and
	 * closes both streams; false when either is null or a read or write fails.
	 */
	public static boolean copyFile(FileInputStream source, FileOutputStream destination) {
		if (source == null || destination == null)
			return false;
		byte[] buffer = new byte[8192];
		int length;
		try {
			// Copies from the source's current position until read returns -1.
			while ((length = source.read(buffer)) > 0) {
				destination.write(buffer, 0, length);
			}
			// Flushed but not closed; closing stays with the caller.
			destination.flush();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "IOException: " + e.getMessage());
			return false;
		}
	}

	/** Height of the theme's action bar in pixels, 0 when the theme defines none. */
	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		// Rounds to whole pixels, keeping a nonzero size at least 1 px.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		return 0;
	}
}
