/*
 * Provides static image helpers: reading a file into bytes, rotating a bitmap, and wrapping the
 * native enhancement calls. lightImage and clipImage follow one pattern: the native call fills a
 * fixed-size array, the reported length is copied out, written to the given file and decoded as an
 * RGB_565 bitmap. Failures print a stack trace and return null, except in clipAndLight, which
 * returns the native code unchanged.
 */
package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProcessingLib {
    /**
     * Output buffer size for the native calls, 640*240*4 = 614,400 bytes; only the first len bytes
     * they report are kept.
     */
    private static final int JPG_BUFFER_SIZE = 640*240*4;

    /**
     * Returns null if the file is missing or allocation fails. The array is assigned before the
     * read, so an exception from the read itself returns the allocated array as it stands.
     */
    public static byte[] getJpegBuffer(String filePath) {
        File file = new File(filePath);
        byte[] image = null;
        if(file.exists()){            
            FileInputStream ifs = null;
            try {
                ifs = new FileInputStream(file);
                image = new byte[ifs.available()];
                ifs.read(image);
                ifs.close();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                if (ifs != null) {                    
                    try {
                        ifs.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                if (ifs != null) {                    
                    try {
                        ifs.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Returns a new bitmap and does not recycle bmp. Positive angles turn clockwise on screen, so
     * 90 on a 400x300 bitmap gives 300x400. Null or recycled input, or running out of memory,
     * gives null.
     */
    public static Bitmap rotateImage(Bitmap bmp, int angle) {
        if(bmp == null || bmp.isRecycled())
            return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try{
            Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            return bitmap;
        }catch(OutOfMemoryError e) {
        }
        return null;
    }

    public static Bitmap lightImage(byte[] buffer1, String filePath) {
        Bitmap bitmap = null;
        byte[] image = new byte[JPG_BUFFER_SIZE];
        try {
            // A negative len makes the array allocation throw, which the outer catch turns into
            // null. A len of 0 still writes an empty file but skips decoding, so null is returned.
            int len = JNISDK_ENHANCE.LightCorrect(buffer1, 1, image);
            byte[] jpgImage = new byte[len];
            System.arraycopy(image, 0, jpgImage, 0, len);
            image = null;

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
                fos.write(jpgImage);
                fos.close();
            } catch (Exception e) {
                if (fos != null) {
                    fos.close();
                }
                return null;
            }
            if (len > 0) {
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 uses 2 bytes per pixel instead of 4, which halves the bitmap's memory.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeByteArray(jpgImage, 0, len,options);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * rect must hold at least eight values, four x,y corner pairs, each truncated to int; a
     * shorter array throws and yields null.
     */
    public static Bitmap clipImage(byte[] buffer1, float[] rect, String filePath) {
        Bitmap bitmap = null;
        try {
            int[] quard = new int[8];
            for (int i = 0; i < quard.length; i++) {
                quard[i] = (int) rect[i];
            }

            byte[] image = new byte[JPG_BUFFER_SIZE];
            /*
             * JNISDK_ENHANCE.QuardToRect(byte[] srcImage, int option, int[]
             * quard, byte[] output) option 1:for jpg option 2 or 3:for bmp
             */
            int len = JNISDK_ENHANCE.QuardToRect(buffer1, 1,// option
                    quard, image);
            byte[] jpgImage = new byte[len];
            System.arraycopy(image, 0, jpgImage, 0, len);
            image = null;

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
                fos.write(jpgImage);
                fos.close();
            } catch (Exception e) {
                if (fos != null) {
                    fos.close();
                }
                return null;
            }
            if (len > 0) {
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeByteArray(jpgImage, 0, len,options);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static int clipAndLight(byte[] pic_imgsrc, int[] quard,
            String OutFileName, String OutBinaryFileName, boolean is_colorpic) {
        // Returns the native result unchanged, and ImageEditTask treats 0 or more as success.
        // is_colorpic selects type 3 instead of 1, and both paths go to the native side as
        // default-charset bytes.
        int totalPaper = 0;

/*      int AutoImageProcess( byte[] srcImage, 
                int BmpSize, 
                int type, 
                int[] Quard, 
                byte[] binary_PicName,
                byte[] PicName, 
                int AutoDistinguish)
        Parameter:
        srcImage: 		The image stream.
        type:			Image processing type.
        int[] Quard:	Clip corner points, 8 points (x1, y1, x2, y2, ..)
        byte[] PicName:	The file stored after clipping.
*/
        totalPaper = JNISDK_ENHANCE.AutoImageProcess(pic_imgsrc, 1, is_colorpic ? 3 : 1, quard,
                OutBinaryFileName.getBytes(), OutFileName.getBytes(), 0);
        return totalPaper;
    }
}
