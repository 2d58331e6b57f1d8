package com.zenvetia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Bitmap helpers of the camera's post-processing (clip, light, rotate).
 */
public class PPUtility {
    private static final String TAG = "PPUtility";

    private PPUtility() {
    }

    /**
     * Reads only the header of an image file.
     *
     * @return {width, height}, or null if the file is missing or not a decodable image
     */
    public static int[] getBitmapWH(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new int[] {options.outWidth, options.outHeight};
    }

    /**
     * Decodes an image file.
     *
     * @param scale sample size: 1 loads the full image, 2 half the width and height, and so on
     * @return the bitmap, or null if the file cannot be decoded or memory runs out
     */
    public static Bitmap loadBitmap(String path, int scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, scale);
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "loadBitmap out of memory: " + path);
            return null;
        }
    }
}
