/*
 * Runs one edit on a photo's image files off the main thread and reports the outcome through a
 * Handler. The constructor captures the photo's color path, its pending angle, the corner points
 * and the output options. doInBackground then dispatches on IPType to light, clip, rotate or the
 * combined native clip-and-light step, and each of these reads JPEG data from disk, processes it
 * and writes the result back over files. Each step records its outcome in the shared mbSuccess
 * field, which onPostExecute turns into an image_processing_finish or image_processing_fail
 * message. Steps that apply the stored rotation set the PhotoInfo's angle back to 0.
 */
package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The Long parameters are ignored and no progress is published; the returned Long is a status
 * code, but the outcome the caller sees comes from mbSuccess.
 */
public class ImageEditTask extends AsyncTask<Long, Integer, Long> {

    public enum IPType {
        LIGHT, CLIP, ROTATE, LIGHT_AND_CLIP, NONE
    }
    
    private Handler mMessageHandler = null;
    private PhotoInfo mPhotoInfo;
    private Bitmap mOutputBitmap;
    private byte[] mRawImage = null;
    /**
     * Starts false and is set by the chosen step, or after the switch for ROTATE and NONE;
     * onPostExecute reads it on the main thread.
     */
    private boolean mbSuccess = false;
    private String mFilePath;
    /**
     * Copied from the PhotoInfo at construction; steps reset PhotoInfo.mAngle to 0 but keep this
     * copy, so later rotations in the same step still use the original angle.
     */
    private int mAngle = 0;
    private IPType mIPType = IPType.LIGHT;
    private float[] mRect;
    private String mOutBinaryPath;
    private int mDefaultJpgQulity;
    private boolean mIsLight;

    /**
     * Applies mAngle to three images in order: the brightened bitmap at mBrightPath, two JPEG
     * files handed to the native rotation, then the color image at mFilePath. Nothing happens when
     * the angle is 0 or the brightened file is missing, and a failed step returns early, leaving
     * the later images unrotated.
     */
    private void rotate() {
        if (mAngle != 0) {
            Bitmap orgBitmap = null;
            Bitmap outputBitmap = null;
            OutputStream out = null;
            File brightFile = new File(mPhotoInfo.mBrightPath);
            if(brightFile.exists()){
                boolean bSuccess = false;
                orgBitmap = PPUtility.loadBitmap(mPhotoInfo.mBrightPath, 1);
                if (orgBitmap != null) {
                    outputBitmap = ImageProcessingLib.rotateImage(orgBitmap, mAngle);
                    if (outputBitmap != null) {
                        try {
                            File jpgFile = new File(mPhotoInfo.mBrightPath);
                            if (jpgFile.exists()) {
                                out = new FileOutputStream(jpgFile);
                                outputBitmap.compress(Bitmap.CompressFormat.JPEG,
                                        mDefaultJpgQulity, out);
                                out.close();
                                orgBitmap.recycle();
                                outputBitmap.recycle();
                                bSuccess = true;
                            }
                        } catch (Exception ex) {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(orgBitmap != null)
                                orgBitmap.recycle();
                            if(outputBitmap != null)
                                outputBitmap.recycle();
                            ex.printStackTrace();
                        }
                    }
                }

                if (!bSuccess) {
                    if(orgBitmap != null)
                        orgBitmap.recycle();
                    if(outputBitmap != null)
                        outputBitmap.recycle();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                orgBitmap.recycle();

                // The prefix before "_copy" names the source files: for "/p/card_copy.jpg" it is
                // "/p/card", giving "/p/card.jpg" and "/p/card_tmp_for_image_process.jpg". Without
                // "_copy" the whole path is kept, so "/p/card.jpg" becomes "/p/card.jpg.jpg".
                String[] srcFile = mFilePath.split("_copy");
                mRawImage = ImageProcessingLib.getJpegBuffer(srcFile[0]+ ".jpg");
                if (mRawImage != null) {
                    // The native call receives the whole JPEG buffer, the angle, and the target
                    // path as bytes in the platform's default charset.
                    JNISDK.JpegBufferRotation(mRawImage, mAngle, (srcFile[0]
                            + ".jpg").getBytes());
                } else {
                    return;
                }
                // The temp copy is read here, and the rotated result is written back to the temp
                // copy path.
                mRawImage = ImageProcessingLib.getJpegBuffer(srcFile[0]+ "_tmp_for_image_process.jpg");
                if (mRawImage != null) {
                    JNISDK.JpegBufferRotation(mRawImage, mAngle, (srcFile[0]
                            + "_tmp_for_image_process.jpg").getBytes());
                } else {
                    return;
                }

                // Cleared before the color image is rotated, so the stored angle is 0 whether or
                // not the color rewrite below succeeds.
                mPhotoInfo.mAngle = 0;
                // bSuccess and out are reused for the second write, so they are reset here.
                bSuccess = false;
                out = null;

                Bitmap origColorBitmap = PPUtility.loadBitmap(mFilePath, 1);
                if (origColorBitmap != null) {
                    mOutputBitmap = ImageProcessingLib.rotateImage(
                            origColorBitmap, mAngle);
                    origColorBitmap.recycle();
                    if (mOutputBitmap != null) {
                        try {
                            mPhotoInfo.mAngle = 0;
                            File colorFile = new File(mFilePath);
                            if (colorFile.exists()) {
                                out = new FileOutputStream(colorFile);
                                mOutputBitmap.compress(
                                        Bitmap.CompressFormat.JPEG,
                                        mDefaultJpgQulity, out);
                                out.close();
                                mOutputBitmap.recycle();
                                bSuccess = true;
                            }
                        } catch (Exception ex) {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (mOutputBitmap != null)
                                mOutputBitmap.recycle();
                            ex.printStackTrace();
                        }
                    }
                    if (!bSuccess) {
                        if (mOutputBitmap != null
                                && !mOutputBitmap.isRecycled())
                            mOutputBitmap.recycle();
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clips the color JPEG to a quadrilateral and overwrites mFilePath twice: first with the
     * native clip output, then with the re-encoded bitmap, rotated when mAngle is non-zero. A null
     * rect means the corners come from HoughTrans_Color instead.
     */
    private long clip(float[] rect) {
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage == null) {
            return 1;
        }

        // Eight ints, read as four x,y corner pairs by the clip; they stay zero unless the
        // automatic path fills them.
        int[] Quad = new int[8];
        if (rect == null) {
            if (mRawImage != null)
                JNISDK_ENHANCE.HoughTrans_Color(mRawImage, 1, Quad);
        }

        if (mRawImage != null) {
            if (rect == null) {
                // clipImage takes float[] and casts each value back to int.
                float[] rect2 = new float[8];
                for (int i = 0; i < 8; i++) {
                    rect2[i] = Quad[i];
                }
                mOutputBitmap = ImageProcessingLib.clipImage(mRawImage, rect2,
                        mFilePath);
            } else {
                mOutputBitmap = ImageProcessingLib.clipImage(mRawImage, rect,
                        mFilePath);
            }
            if (mOutputBitmap == null) {
                return 1;
            }
            // If rotation returns null, the unrotated clip is saved and PhotoInfo.mAngle keeps its
            // value.
            if (mAngle != 0) {
                Bitmap rotateBitmap = ImageProcessingLib.rotateImage(mOutputBitmap, mAngle);
                if (rotateBitmap != null) {
                    mOutputBitmap.recycle();
                    mOutputBitmap = rotateBitmap;
                    mPhotoInfo.mAngle = 0;
                }
            }
            OutputStream out = null;
            try {
                File file = new File(mFilePath);
                if (file.exists()) {
                    out = new FileOutputStream(file);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG,
                            mDefaultJpgQulity, out);
                    out.close();
                    mOutputBitmap.recycle();
                    mbSuccess = true;
                } else {
                    mOutputBitmap.recycle();
                }
            } catch (Exception ex) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ex.printStackTrace();
            }
        }
        // Every path returns 1, including success, so the outcome is visible only through
        // mbSuccess.
        return 1;
    }

    /**
     * Runs light correction on the color JPEG, rotates the result by mAngle when it is non-zero,
     * and overwrites mColorPath. Since mFilePath is that same path, input and output are one file.
     * Returns 0 only when the final write succeeds and 1 on every other path.
     */
    private long light() {
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage != null) {
            mOutputBitmap = ImageProcessingLib.lightImage(mRawImage,
                    mPhotoInfo.mColorPath);
            if (mOutputBitmap == null) {
                return 1;
            }
            if (mAngle != 0) {
                boolean bRotated = false;
                if (mOutputBitmap != null) {
                    Bitmap rotateBitmap = ImageProcessingLib.rotateImage(
                            mOutputBitmap, mAngle);
                    if (rotateBitmap != null) {
                        mOutputBitmap.recycle();
                        mOutputBitmap = rotateBitmap;
                        mPhotoInfo.mAngle = 0;
                        bRotated = true;
                    } else {
                        // A failed rotation recycles the corrected bitmap and returns 1, although
                        // lightImage has already rewritten the color file.
                        mOutputBitmap.recycle();
                    }
                }
                if (!bRotated) {
                    return 1;
                }
            }

            OutputStream out = null;
            try {
                File lightFile = new File(mPhotoInfo.mColorPath);
                // The write happens only if the file exists, and lightImage has just written it; a
                // missing file leaves mbSuccess false, so the method returns 1 below.
                if (lightFile.exists()) {
                    out = new FileOutputStream(lightFile);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG,
                            mDefaultJpgQulity, out);
                    out.close();
                    mOutputBitmap.recycle();
                    mbSuccess = true;
                }
            } catch (Exception ex) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (mOutputBitmap != null && !mOutputBitmap.isRecycled()) {
                    mOutputBitmap.recycle();
                }
                ex.printStackTrace();
                mbSuccess = false;
                return 1;
            }

            if (!mbSuccess) {
                return 1;
            }
        } else {
            mbSuccess = false;
            return 1;
        }
        return 0;
    }

    /**
     * Passes the corner points and both output paths to the native combined step, and any result
     * of 0 or more counts as success. mRect must be non-null and hold at most eight values, or the
     * copy into quard throws. The angle is not applied here.
     */
    private long autoClipAndLight(String bin_pic_path, boolean select_photo) {
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage != null) {
            int[] quard = new int[8];
            for (int i = 0; i < mRect.length; i++) {
                quard[i] = (int) mRect[i];
            }
            if (ImageProcessingLib.clipAndLight(mRawImage, quard, mFilePath,
                    bin_pic_path, select_photo) >= 0) {
                mbSuccess = true;
                return 0;
            }
        }
        mbSuccess = false;
        return 1;
    }

    /**
     * Captures everything the background step needs, including the angle, so later edits to
     * photoInfo.mAngle do not affect this task. select_photo becomes mIsLight, which picks the
     * native processing type; JPEG quality is fixed at 100.
     */
    public ImageEditTask(IPType mIPType, PhotoInfo photoInfo, float[] mWHRect,
            Handler messageHandler, String bin_pic_path, boolean select_photo) {
        mPhotoInfo = photoInfo;
        mFilePath = mPhotoInfo.mColorPath;
        this.mIPType = mIPType;
        this.mRect = mWHRect;
        mMessageHandler = messageHandler;
        mAngle = mPhotoInfo.mAngle;
        mOutBinaryPath = bin_pic_path;
        mIsLight = select_photo;
        mDefaultJpgQulity = 100;
    }

    @Override
    protected Long doInBackground(Long... params) {
        // LIGHT and LIGHT_AND_CLIP return 0 or 1 and CLIP always returns 1; ROTATE and any other
        // type fall through and report success.
        switch (mIPType) {
        case LIGHT:
            return light();
        case CLIP:
            return clip(mRect);
        case ROTATE:
            rotate();
            break;
        case LIGHT_AND_CLIP:
            return autoClipAndLight(mOutBinaryPath, mIsLight);
        default:
            break;
        }
        mbSuccess = true;
        return 0L;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Runs on the main thread after doInBackground. With no handler the result is dropped;
        // otherwise the message ID tells success from failure.
        if (mMessageHandler != null) {
            if (mbSuccess) {                
                mMessageHandler.sendEmptyMessage(R.id.image_processing_finish);
            } else {
                mMessageHandler.sendEmptyMessage(R.id.image_processing_fail);
            }
        }
    }
}
