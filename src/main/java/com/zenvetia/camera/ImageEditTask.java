/*
 * Runs one image edit on a background thread, writes the result back over the JPEG at
 * PhotoInfo.mColorPath, then reports the outcome to a Handler. doInBackground dispatches on IPType
 * to light, clip, rotate or autoClipAndLight. Each stores its outcome in mbSuccess, which
 * onPostExecute turns into R.id.image_processing_finish or R.id.image_processing_fail. The Long
 * that doInBackground returns plays no part in that choice. Rotation reads its angle from the
 * static mAngle, which every instance shares, so it must be set before a ROTATE task executes.
 */
package com.zenvetia.camera;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageEditTask extends AsyncTask<Long, Integer, Long> {
    public enum IPType {
        LIGHT, CLIP, ROTATE, LIGHT_AND_CLIP, NONE
    }

    /**
     * Angle passed to ImageProcessingLib.rotateImage; zero makes rotate leave the file as it is.
     * Because it is static, a value set for one task stays for the next.
     */
    public static int mAngle = 0;

    private Bitmap mOutputBitmap = null;
    private int mDefaultJpgQulity = 0;
    private PhotoInfo mPhotoInfo = null;
    private Handler mMessageHandler = null;
    private byte[] mRawImage = null;
    /**
     * Single result flag read by onPostExecute. It is written on the worker thread, and AsyncTask
     * runs onPostExecute on the main thread only after doInBackground has returned.
     */
    private boolean mbSuccess = false;
    private IPType mIPType = IPType.LIGHT;
    private String mFilePath = null;
    private String mOutBinaryPath;
    /**
     * Eight corner coordinates. CLIP accepts null and then detects the corners itself.
     * LIGHT_AND_CLIP reads the array without a check, so there it must be non-null and hold at
     * most 8 values.
     */
    private float[] mRect = null;
    private boolean mIsLight;

    /**
     * pi must be non-null because its colour path is read at once. That file is both input and
     * output, so every edit overwrites it in place at JPEG quality 100.
     */
    public ImageEditTask(IPType ipType, PhotoInfo pi, float[] rect, Handler msgHandler, String outPath, boolean isLight) {
        this.mPhotoInfo = pi;
        this.mFilePath = pi.mColorPath;
        this.mIPType = ipType;
        this.mRect = rect;
        this.mMessageHandler = msgHandler;
        this.mOutBinaryPath = outPath;
        this.mIsLight = isLight;
        mDefaultJpgQulity = 100;
    }

    @Override
    protected Long doInBackground(Long... arg0) {
        // Starts at 0, so ROTATE and NONE, which compute no value, return 0.
        Long result = 0L;
        switch (mIPType) {
            case LIGHT:
                result = light();
                break;
            case CLIP:
                result = clip(mRect);
                break;
            case ROTATE:
                rotate();
                break;
            case LIGHT_AND_CLIP:
                result = autoClipAndLight(mOutBinaryPath, mIsLight);
                break;
            default:
                break;
        }
        // For ROTATE and NONE the outcome is forced to success whatever rotate did, so the handler
        // receives image_processing_finish.
        if (mIPType != IPType.LIGHT && mIPType != IPType.CLIP && mIPType != IPType.LIGHT_AND_CLIP) {
            mbSuccess = true;
        }
        return result;
    }

    private void rotate() {

        // Only a non-zero angle touches the file; with zero, mbSuccess is set at the end without
        // loading anything.
        if (ImageEditTask.mAngle != 0) {
            File file = new File(mFilePath);
            if (!file.exists())
                return;

            boolean isSuccess = false;
            // The image is decoded into memory, rotated into a second bitmap, then compressed back
            // over the same path.
            Bitmap oldImage = PPUtility.loadBitmap(mFilePath, 1);
            OutputStream fout = null;
            Bitmap newImage = null;
            if (oldImage != null) {
                newImage = ImageProcessingLib.rotateImage(oldImage, ImageEditTask.mAngle);
                if (newImage != null) {
                    try {
                        file = new File(mFilePath);
                        if (file.exists()) {
                            fout = new FileOutputStream(file);
                            newImage.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fout);
                            fout.close();
                            oldImage.recycle();
                            newImage.recycle();
                            isSuccess = true;
                        }
                    } catch (Exception e) {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (oldImage != null)
                            oldImage.recycle();
                        if (newImage != null)
                            newImage.recycle();
                        e.printStackTrace();
                    }
                }
            }
            // When any step fails, including a null decode or a null rotate result, whatever is
            // still open is released and mbSuccess is not set here.
            if (!isSuccess) {
                if (oldImage != null)
                    oldImage.recycle();
                if (newImage != null)
                    newImage.recycle();

                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            mbSuccess = true;
            oldImage.recycle();
        }
        mbSuccess = true;
    }

    private long clip(float rect[]) {
        // The raw JPEG bytes feed both corner detection and cropping; without them the method
        // stops with 1.
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage == null)
            return 1L;
        int[] getRect = new int[8];
        // With no caller rectangle, HoughTrans_Color fills getRect with eight integer coordinates
        // from the colour image. They are then copied into floats for clipImage.
        if ((rect == null) && (mRawImage != null))
            JNISDK_ENHANCE.HoughTrans_Color(mRawImage, 1, getRect);

        if (mRawImage != null) {
            if (rect == null) {
                float[] rectFloat = new float[8];
                for (int i = 0; i < 8; i++)
                    rectFloat[i] = getRect[i];
                mOutputBitmap = ImageProcessingLib.clipImage(mRawImage, rectFloat, mFilePath);
            } else {
                mOutputBitmap = ImageProcessingLib.clipImage(mRawImage, rect, mFilePath);
            }

            // A null crop result leaves mbSuccess unset, so the task reports failure.
            if (mOutputBitmap == null)
                return 1L;

            OutputStream fout = null;
            try {
                File file = new File(mFilePath);
                if (file.exists()) {
                    fout = new FileOutputStream(file);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fout);
                    fout.close();
                    mOutputBitmap.recycle();
                    mbSuccess = true;
                } else
                    mOutputBitmap.recycle();
            } catch (Exception e) {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
                return 1L;
            }
        }
        // Every path returns 1. Whether the crop succeeded is carried only by mbSuccess, which is
        // set once the file has been rewritten.
        return 1L;
    }

    /**
     * Passes the JPEG bytes to ImageProcessingLib.lightImage and rewrites the file with the bitmap
     * it returns. Here the return value matches mbSuccess: 0 on success, 1 otherwise.
     */
    private long light() {
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage != null) {
            mOutputBitmap = ImageProcessingLib.lightImage(mRawImage, mFilePath);
            if (mOutputBitmap == null) {
                return 1L;
            }
            OutputStream fout = null;
            try {
                File file = new File(mFilePath);
                if (file.exists()) {

                    fout = new FileOutputStream(file);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fout);
                    fout.close();
                    mOutputBitmap.recycle();
                    mbSuccess = true;
                }
                if (!mbSuccess) {
                    return 1L;
                } else {
                    return 0L;
                }
            } catch (Exception e) {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // The isRecycled check keeps this from recycling a bitmap that the try block
                // already released.
                if (mOutputBitmap != null && !mOutputBitmap.isRecycled()) {
                    mOutputBitmap.recycle();
                }
                e.printStackTrace();
                mbSuccess = false;
                return 1L;
            }
        } else {
            mbSuccess = false;
            return 1L;
        }
    }

    /**
     * Hands the JPEG bytes, the caller's corners truncated to ints and both output paths to
     * ImageProcessingLib.clipAndLight in one call. A result of zero or more counts as success.
     */
    private long autoClipAndLight(String outBinaryPath, boolean isLight) {

        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage != null) {

            int rectInt[] = new int[8];
            // The loop is bounded by mRect.length, so a longer array throws
            // ArrayIndexOutOfBoundsException and a shorter one leaves the remaining entries 0. For
            // example, 12.7f becomes 12.
            for (int idx = 0; idx < mRect.length; ++idx) {
                rectInt[idx] = (int) mRect[idx];
            }
            if (ImageProcessingLib.clipAndLight(mRawImage, rectInt, mFilePath, outBinaryPath, isLight) >= 0) {
                mbSuccess = true;
                return 0L;
            } else {
                mbSuccess = false;
                return 1L;
            }
        } else {
            mbSuccess = false;
            return 1L;
        }
    }

    /**
     * With a null handler the outcome is dropped and no message is sent.
     */
    @Override
    protected void onPostExecute(final Long result) {
        if (mMessageHandler != null) {
            if (mbSuccess)
                mMessageHandler.sendEmptyMessage(R.id.image_processing_finish);
            else
                mMessageHandler.sendEmptyMessage(R.id.image_processing_fail);
        }
    }
}
