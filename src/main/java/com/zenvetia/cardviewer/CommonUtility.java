package com.zenvetia.cardviewer;

import android.content.Context;

import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PPUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Static helpers of the card viewer; the work is done by the image process helpers.
 */
public class CommonUtility {

	/**
	 * Copies everything left in the source stream to the destination stream. The caller opens and
	 * closes both streams; false when either is null or a read or write fails.
	 */
	public static boolean copyFile(FileInputStream source, FileOutputStream destination) {
		return PPUtility.copyFile(source, destination);
	}

	/** The whole file as bytes, or null when the path is null, the file missing or unreadable. */
	public static byte[] getJpegBuffer(String filePath) {
		if (filePath == null)
			return null;
		return ImageProcessingLib.getJpegBuffer(filePath);
	}

	/** Height of the theme's action bar in pixels, 0 when the theme defines none. */
	public static int getActionBarHeight(Context context) {
		return PPUtility.getActionBarHeight(context);
	}
}
