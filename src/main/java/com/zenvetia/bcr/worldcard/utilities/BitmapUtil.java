package com.zenvetia.bcr.worldcard.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility functions relate to Android Bitmap.
 */
public class BitmapUtil {

    /** A default bitmap loader */
    public static Bitmap loadBitmap(String filePath) {
        // Returns whatever BitmapFactory decodes, so a missing or undecodable file gives null.
        return BitmapFactory.decodeFile(filePath);
    }

    public static Bitmap loadBitmap(byte[] data) {
        // Decodes the whole array; a null array throws here, before any decoding.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap loadBitmap(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    /**
     * Load bitmap using sampling method.
     *
     * @param filePath the path of original bitmap file
     * @param sampleSize the consatnt representing the power number of 2
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndSizeLimitBySampling(String filePath, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // BitmapFactory treats inSampleSize as a power of two, so a value of 3 decodes like 2, and
        // values below 1 act as 1.
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, so transparent images come
        // back opaque.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(filePath, opts);
    }

    public static Bitmap loadBitmapAndSizeLimitBySampling(byte[] data, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    public static Bitmap loadBitmapAndSizeLimitBySampling(Resources res, int id, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(res, id, opts);
    }

    /**
     * Load bitmap with size limiting by given the image's width and height.
     *
     * @param filePath the path of the file
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return bitmap loaded
     */
    public static Bitmap loadBitmapAndSizeLimitBySampling(String filePath, int dstWidth, int dstHeight) {

        // A bounds-only decode; for an unreadable file outWidth and outHeight stay -1, and the
        // sample-size helpers then return 1.
        BitmapFactory.Options opts = getSizeOptions(filePath);
        int sampleSize = computeSampleSizeTwoSide(opts.outWidth, opts.outHeight, dstWidth, dstHeight);

        return loadBitmapAndSizeLimitBySampling(filePath, sampleSize);
    }

    /**
     * Load bitmap sampled by a power of 2 chosen so that the result stays
     * at least as large as the given display size.
     */
    public static Bitmap loadClearBitmapAndSizeLimitBySampling(String filePath, int displayWidth, int displayHeight) {
        BitmapFactory.Options opts = getSizeOptions(filePath);
        // The scale compares long side with long side and short side with short side, so a
        // portrait image against a landscape display is still measured fairly.
        int scale = getThumbnailScale(opts.outWidth, opts.outHeight, displayWidth, displayHeight);

        return loadBitmapAndSizeLimitBySampling(filePath, scale);
    }

    private static int getThumbnailScale(int outWidth, int outHeight, int displayWidth, int displayHeight) {
        // Example: 3000x2000 into 800x600 gives max(3000/800, 2000/600) = max(3.75, 3.33), ceiling
        // 4.
        int initialScale = (int) Math.ceil(Math.max(((float) (Math.max(outWidth, outHeight)) /
                Math.max(displayWidth, displayHeight)), ((float) Math.min(outWidth, outHeight) /
                                                Math.min(displayWidth, displayHeight))));

        return getThumbnail2Square(initialScale, outWidth, outHeight, displayWidth, displayHeight);
    }

    private static int getThumbnail2Square(int initialScale, int outWidth, int outHeight, int displayWidth, int displayHeight) {
        // A zero or positive scale goes on to the loop; since the exponent starts at 1, a scale of
        // 0, 1 or 2 still rounds to 2.
        if (initialScale < 0) return 1;
        else {
            // Find the smallest power-of-2 that covers the scale.
            int exponent = 1;
            int roundedScale = (int) Math.pow(2.0, exponent);
            // Example: a scale of 5 stops at 8, and the fallback below is then 4.
            while (roundedScale < initialScale) {
                exponent++;
                roundedScale = (int) Math.pow(2.0, exponent);
            }

            // Step one power back unless the image would still exceed the display size.
            int lowerScale = (int) Math.pow(2.0, exponent - 1);
            // Integer division, so 3000/4 = 750 against a display width of 800 counts as fitting,
            // and the lower power is kept.
            if (outWidth / lowerScale > displayWidth || outHeight / lowerScale > displayHeight) {
                return roundedScale;
            }

            return lowerScale;
        }
    }

    /** Load cleared bitmap for displaying on dialog, which is conform to max belief of its displayed size */
    public static Bitmap loadClearBitmapForLayout(String filePath, int maxWidth, int maxHeight) {
        return loadClearBitmapAndSizeLimitBySampling(filePath, maxWidth, maxHeight);
    }

    /** Load cleared bitmap for displaying on cover flow, halving images larger than 720 x 720 pixels */
    public static Bitmap loadClearBitmapForCoverFlow(String filePath, int maxWidth, int maxHeight) {

        BitmapFactory.Options opts = getSizeOptions(filePath);
        // Compares pixel area, so 1000x500 (500000) stays at full size while 1000x600 (600000) is
        // halved; maxWidth and maxHeight play no part here.
        if (opts.outWidth * opts.outHeight > 720 * 720) {
            return loadBitmapAndSizeLimitBySampling(filePath, 2);
        }
        else {
            return loadBitmapAndSizeLimitBySampling(filePath, 1);
        }
    }

    /**
     * Load bitmap by sampling method and resizing to the size metching layout exactly.
     *
     * @param filePath the path of original bitmap file
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndSizeLimitByResizing(String filePath, float dstWidth, float dstHeight) {
        BitmapFactory.Options opts = getSizeOptions(filePath);
        // Sampling aims at twice the target so the decoded image stays larger than needed and the
        // Matrix scale below only shrinks, keeping detail.
        int sampleSize = computeSampleSizeOneSide(opts.outWidth, opts.outHeight,
                                (int) (dstWidth * 2.0F),
                                (int) (dstHeight * 2.0F));
        Bitmap bmp = loadBitmapAndSizeLimitBySampling(filePath, sampleSize);

        if (bmp != null) {
            // Taking the smaller ratio keeps the aspect ratio, so the result fits inside dstWidth
            // x dstHeight and one side may come out shorter.
            float scale = Math.min(dstWidth / bmp.getWidth(), dstHeight / bmp.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // When scale is exactly 1, createBitmap may return the same bitmap, and the recycle
            // below is then skipped.
            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (newBmp != bmp) bmp.recycle();
            return newBmp;
        }
        // Null means the image could not be decoded.
        return null;
    }

    /**
     * Load bitmap by sampling method and resizing to the size metching layout exactly.
     *
     * @param data the buffer of original bitmap data
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndSizeLimitByResizing(byte[] data, float dstWidth, float dstHeight) {
        BitmapFactory.Options opts = getSizeOptions(data);
        int sampleSize = computeSampleSizeOneSide(opts.outWidth, opts.outHeight,
                                (int) (dstWidth * 2.0F),
                                (int) (dstHeight * 2.0F));
        Bitmap bmp = loadBitmapAndSizeLimitBySampling(data, sampleSize);

        if (bmp != null) {
            float scale = Math.min(dstWidth / bmp.getWidth(), dstHeight / bmp.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (newBmp != bmp) bmp.recycle();
            return newBmp;
        }
        return null;
    }

    /**
     * Load bitmap by sampling method and resizing to the size metching layout exactly.
     *
     * @param res the Resources object containing the image data
     * @param id the resource id of the image data
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndSizeLimitByResizing(Resources res, int id, float dstWidth, float dstHeight) {
        BitmapFactory.Options opts = getSizeOptions(res, id);
        int sampleSize = computeSampleSizeOneSide(opts.outWidth, opts.outHeight,
                                (int) (dstWidth * 2.0F),
                                (int) (dstHeight * 2.0F));
        Bitmap bmp = loadBitmapAndSizeLimitBySampling(res, id, sampleSize);

        if (bmp != null) {
            float scale = Math.min(dstWidth / bmp.getWidth(), dstHeight / bmp.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (newBmp != bmp) bmp.recycle();
            return newBmp;
        }
        return null;
    }

    /**
     * Load bitmap by sampling method and resizing to the size metching layout exactly.
     *
     * @param filePath the path of original bitmap file
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndResizing(String filePath, float dstWidth, float dstHeight) {
        BitmapFactory.Options opts = getSizeOptions(filePath);
        int sampleSize = computeSampleSizeOneSide(opts.outWidth, opts.outHeight,
                                (int) (dstWidth * 2.0F),
                                (int) (dstHeight * 2.0F));
        Bitmap bmp = loadBitmapAndSizeLimitBySampling(filePath, sampleSize);

        if (bmp != null) {
            Matrix matrix = new Matrix();
            // Unlike the SizeLimitByResizing variants, the two axes are scaled separately, so the
            // output is stretched to exactly dstWidth x dstHeight.
            matrix.postScale(dstWidth / bmp.getWidth(), dstHeight / bmp.getHeight());

            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (newBmp != bmp) bmp.recycle();
            return newBmp;
        }
        return null;
    }

    /**
     * Load bitmap by sampling method and resizing to the size metching layout exactly.
     *
     * @param data the buffer of original bitmap data
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndResizing(byte[] data, float dstWidth, float dstHeight) {
        BitmapFactory.Options opts = getSizeOptions(data);
        int sampleSize = computeSampleSizeOneSide(opts.outWidth, opts.outHeight,
                                (int) (dstWidth * 2.0F),
                                (int) (dstHeight * 2.0F));
        Bitmap bmp = loadBitmapAndSizeLimitBySampling(data, sampleSize);

        if (bmp != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(dstWidth / bmp.getWidth(), dstHeight / bmp.getHeight());

            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (newBmp != bmp) bmp.recycle();
            return newBmp;
        }
        return null;
    }

    /**
     * Load bitmap by sampling method and resizing to the size metching layout exactly.
     *
     * @param res the Resources object containing the image data
     * @param id the resource id of the image data
     * @param dstWidth the image's width
     * @param dstHeight the image's height
     * @return loaded bitmap
     */
    public static Bitmap loadBitmapAndResizing(Resources res, int id, float dstWidth, float dstHeight) {
        BitmapFactory.Options opts = getSizeOptions(res, id);
        int sampleSize = computeSampleSizeOneSide(opts.outWidth, opts.outHeight,
                                (int) (dstWidth * 2.0F),
                                (int) (dstHeight * 2.0F));
        Bitmap bmp = loadBitmapAndSizeLimitBySampling(res, id, sampleSize);

        if (bmp != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(dstWidth / bmp.getWidth(), dstHeight / bmp.getHeight());

            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (newBmp != bmp) bmp.recycle();
            return newBmp;
        }
        return null;
    }

    /** Save the bitmap to given directory with JPG format */
    public static boolean saveBitmapToJPG(Bitmap bitmap, String path, String fileName) {
        File dirFile = new File(path);
        // Proceeds only if the directory already exists or could be created.
        if(!(dirFile.isDirectory() || dirFile.mkdirs())) {
            return false;
        }

        try {
            File file = new File(path, fileName);
            // Remove the file first in case it exists.
            if (file.exists()) {
                // The return value of delete is ignored; if the file survives, createNewFile
                // returns false and the method reports failure.
                file.delete();
            }

            if (!file.createNewFile()) {
                return false;
            }

            OutputStream outStream;
            outStream = new FileOutputStream(file);
            // Quality 70 here, while the single-path overload uses 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
            outStream.flush();
            // If compress or flush throws, this close is skipped and the stream stays open.
            outStream.close();

            return true;
        }
        catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }

        return false;
    }

    /** Save the bitmap to given file path with JPG format */
    public static boolean saveBitmapToJPG(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            // Remove the file first in case it exists.
            if (file.exists()) {
                file.delete();
            }

            if (!file.createNewFile()) {
                return false;
            }

            OutputStream outStream;
            outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();

            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /** Obtain the width and height of the bitmap without load into memory */
    public static BitmapFactory.Options getSizeOptions(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth, outHeight and outMimeType are filled and no
        // pixels are allocated; the decode call itself returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        return opts;
    }

    /** Obtain the width and height of the bitmap without load into memory */
    public static BitmapFactory.Options getSizeOptions(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return opts;
    }

    /** Obtain the width and height of the bitmap without load into memory */
    public static BitmapFactory.Options getSizeOptions(Resources res, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, opts);
        return opts;
    }

    /**
     * Compute the sample size by halving the bitmap while both its width
     * and its height are greater than the maximum.
     * <p>For example:
     * <ul>
     * <li>orginal size = 800x600, threshold = 500x500</li>
     * <li>sample size = 2, bitmap size = 400x300</li>
     * </ul>
     * </p>
     * <p>Due to the fact that the sampling method only handle powers of two, and the conformity
     * of width and height can be realized by resizing bitmap. Thus, we only check which of them
     * all greater than the maximum.</p>
     *
     * @param width original width of bitmap
     * @param height original height of bitmap
     * @param maxWidth maximum width we could accept
     * @param maxHeight maximum height we could accept
     * @return The sample size computed
     */
    public static int computeSampleSizeOneSide(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        // Unknown or invalid sizes, such as the -1 left by a failed bounds decode, mean no
        // subsampling.
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) return sampleSize;

        // Both sides must still exceed their limits, so 800x400 against 500x500 stays at 1.
        while (width > maxWidth && height > maxHeight) {
            // The check runs before doubling, so the largest value returned is 512.
            if (sampleSize > 256) break;
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Compute the sample size by halving the bitmap while its width or height
     * is greater than the maximum, stopping once either side drops below 1000.
     * <p>For example:
     * <ul>
     * <li>original size = 1600x1000, threshold = 1000x800</li>
     * <li>sample size = 2, bimap size = 800x500</li>
     * </ul>
     * </p>
     */
    public static int computeSampleSizeTwoSide(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) return sampleSize;
        // An image that already has a side under 1000 pixels is never subsampled, whatever the
        // limits are.
        if (width < 1000 || height < 1000) {
            return sampleSize;
        }

        // Either side over its limit triggers halving, but the break below keeps both sides at
        // 1000 or more; 2400x1800 against 500x500 returns 2 (1200x900 breaks the loop) rather than
        // 4.
        while (width > maxWidth || height > maxHeight) {
            if (sampleSize > 256) break;
            width /= 2;
            height /= 2;
            sampleSize *= 2;

            // Do not sample image too small
            if (width < 1000 || height < 1000) break;
        }
        return sampleSize;
    }

    /**
     * A simple getting-sample-size algorithm
     *
     * @param outWidth original width of bitmap
     * @param outHeight original height of bitmap
     * @param displayWidth maximum width we could accept
     * @param displayHeight maximum height we could accept
     * @return sampleSize
     */
    public static int computeSampleSize(int outWidth, int outHeight, int displayWidth, int displayHeight) {
        int initialScale = getScale(outWidth, outHeight, displayWidth, displayHeight);
        return get2Square(initialScale);
    }

    private static int getScale(int outWidth, int outHeight, int displayWidth, int displayHeight) {
        // Division by zero on a float gives Infinity or NaN; both cast to large or zero ints, so
        // display sizes should be positive.
        return (int) Math.ceil(
                Math.max(
                        ((float) (Math.max(outWidth, outHeight)) / Math.max(displayWidth, displayHeight)),
                        ((float) (Math.min(outWidth, outHeight)) / Math.min(displayWidth, displayHeight))
                )
        );
    }

    private static int get2Square(int scale) {
        if (scale < 0) return 1;
        else {
            // Find the smallest power-of-2 that covers the scale, then take the power below it.
            int exponent = 1;
            int roundedScale = (int) Math.pow(2.0, exponent);
            while (roundedScale < scale) {
                exponent++;
                roundedScale = (int) Math.pow(2.0, exponent);
            }
            // Returns the power of two just below the one that covers the scale: 5 gives 4, 8
            // gives 4, and 1 or 2 give 1.
            return (int) Math.pow(2.0, exponent - 1);
        }
    }

    /** Render the view into a bitmap of the given size */
    public static Bitmap createBitmapFromView(View view, int width, int height) {
        // Measure and layout must come before draw, or a view that has never been laid out draws
        // with zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);

        // RGB_565 has no alpha, so transparent parts of the view render as black.
        Bitmap viewBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas viewCanvas = new Canvas(viewBmp);
        view.draw(viewCanvas);

        return viewBmp;
    }

    /** Load the drawable with cropping the bitmap to square */
    public static Drawable loadCroppedDrawable(String imagePath, int dstWidth, int dstHeight, Resources res) {
        Bitmap sqrBmp = BitmapUtil.loadClearBitmapForLayout(imagePath, dstWidth, dstHeight);
        RoundedBitmapDrawable d = null;

        if (sqrBmp != null) {
            int orgWidth = sqrBmp.getWidth();
            int orgHeight = sqrBmp.getHeight();
            // Example: for a 300x200 bitmap, side = 300 and the image is placed 50 pixels down on
            // a 300x300 canvas.
            int side = Math.max(orgWidth, orgHeight);
            Rect rect = new Rect();

            // Set the size of rect by two different ways
            if (orgWidth != orgHeight) {
                // Not the squared bitmap
                if (side == orgWidth) {
                    int pos = (side - orgHeight) / 2;
                    // Right and bottom are one less than the size, so the destination is one pixel
                    // smaller than the source rect and the image is scaled by a pixel.
                    rect.set(0, pos, orgWidth - 1, pos + orgHeight - 1);
                } else {
                    int pos = (side - orgWidth) / 2;
                    rect.set(pos, 0, pos + orgWidth - 1, orgHeight - 1);
                }
            } else {
                // Always have the same size as original
                rect.set(0, 0, orgWidth - 1, orgHeight - 1);
            }

            // Center the original bitmap on a square canvas of the longer side
            int circleDiameter = (orgWidth > orgHeight ? orgWidth : orgHeight);
            // ARGB_8888 is used so the area outside the image, and later outside the circle, can
            // stay transparent.
            Bitmap circleBmp = Bitmap.createBitmap(circleDiameter, circleDiameter, Bitmap.Config.ARGB_8888);
            Canvas circleCanvas = new Canvas(circleBmp);
            Rect orgRect = new Rect(0, 0, orgWidth - 1, orgHeight - 1);
            circleCanvas.drawBitmap(sqrBmp, orgRect, rect, null);

            d = RoundedBitmapDrawableFactory.create(res, circleBmp);
            // A radius of the full side is at least half of it, so the drawable draws a circle.
            d.setCornerRadius(Math.max(orgWidth, orgHeight));

            // The drawable holds a reference to circleBmp, so only the source bitmap is
            // recycled here.
            sqrBmp.recycle();
        }
        return d;
    }

}
