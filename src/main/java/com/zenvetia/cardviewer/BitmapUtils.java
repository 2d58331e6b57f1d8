package com.zenvetia.cardviewer;

import android.graphics.Bitmap;

import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;

import java.io.File;

/**
 * Bitmap loading for the card viewer pages.
 */
public class BitmapUtils {

	/**
	 * Decodes the image sampled down by a power of two so that it still covers a layout of the
	 * given size. Null when the path is null, the file is missing or it is not an image.
	 */
	public static Bitmap loadBitmapForLayout(String path, int width, int height) {
		if (path == null || !new File(path).isFile())
			return null;
		if (width <= 0 || height <= 0)
			return BitmapUtil.loadBitmap(path);
		return BitmapUtil.loadClearBitmapForLayout(path, width, height);
	}
}
