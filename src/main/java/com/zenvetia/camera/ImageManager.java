package com.zenvetia.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Storage of the pictures taken by the legacy camera screen.
 */
public class ImageManager {
    private static final String TAG = "ImageManager";
    private static final int JPEG_QUALITY = 90;

    private ImageManager() {
    }

    /**
     * Makes sure the DCIM folder holds a "100ANDROID" folder, so that computers that only look
     * for DCF-style folders (such as OS X's image import) see the camera folder. A failure is only
     * logged.
     */
    public static void ensureOSXCompatibleFolder() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "100ANDROID");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not create " + dir.getPath());
        }
    }

    /**
     * Writes a picture to directory/filename (filename alone when directory is empty). The card
     * images are private to the app, so they are not added to the media store; cr, title and
     * dateTaken are accepted for the media-store form of the call only.
     *
     * @param source   bitmap to store, or null to store jpegData
     * @param jpegData JPEG bytes as delivered by the camera, used when source is null
     * @param degree   out: degree[0] receives the clockwise turn applied to the picture
     * @param rotation clockwise turn (0, 90, 180, 270) that makes the camera's picture upright;
     *                 the pixels are turned before writing, so readers that ignore EXIF see the
     *                 picture upright
     * @return the written file, or null if writing failed
     */
    public static File addImage(ContentResolver cr, String title, long dateTaken,
            String directory, String filename, Bitmap source, byte[] jpegData,
            int[] degree, int rotation) {
        File file = (directory == null || directory.length() == 0)
                ? new File(filename) : new File(directory, filename);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        rotation = ((rotation % 360) + 360) % 360;
        Bitmap bitmap = source;
        Bitmap rotated = null;
        if (rotation != 0) {
            if (bitmap == null && jpegData != null) {
                bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            }
            if (bitmap != null) {
                Matrix m = new Matrix();
                m.setRotate(rotation);
                try {
                    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "addImage: no memory to rotate, stored unrotated");
                    rotation = 0;
                }
            }
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (rotated != null) {
                rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } else if (source != null) {
                source.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                rotation = 0;
            } else if (jpegData != null) {
                out.write(jpegData);
                rotation = 0;
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "addImage: " + file.getPath(), e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "addImage close", e);
                }
            }
            if (rotated != null) {
                rotated.recycle();
            }
            if (bitmap != null && bitmap != source) {
                bitmap.recycle();
            }
        }
        if (degree != null && degree.length > 0) {
            degree[0] = rotation;
        }
        return file;
    }
}
