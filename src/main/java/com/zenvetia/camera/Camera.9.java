package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {
    public static Handler mCameraHandler;
    public static boolean mMediaServerDied = false;
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;
    private static int mCardSide = 1;
    public static boolean mIsShowDialog = false;
    public static boolean mIsQRcode = false;
    public static boolean mIsDock = false;
    public static boolean mIsTouchFocus = false;
    public static int[] mStaticTouchFrame = new int[2];
    public static int[] mStaticTouchFocusView = new int[4];
    private android.hardware.Camera mCameraDevice;
    private CameraResult mCameraResult;
    private ImageView mInfoBtn;
    private ComboPreferences mPreferences;
    private Runnable doPeriodicTask;
    private ImageCapture mImageCapture;
    private int mStatus;
    private int mFocusState;
    private boolean mHasRecogText;
    private String mFocusMode;
    private int[] mTouch;
    private boolean mIsRunning;
    private boolean mIsQRRecog;
    private boolean mIsFirst;
    private byte[] mYUVData;
    private android.hardware.Camera.Size mPreviewSize;
    private Handler mPeriodicEventHandler;
    private boolean mIsAutoSnap;
    private long mFocusStartTime;
    public long mAutoFocusTime;
    private long mFocusCallbackTime;
    private Point mFirstFocusPoint;
    private long mJpegPictureCallbackTime;
    public long mJpegCallbackFinishTime;
    private int mNoQRCodeCount;
    private boolean mCanDetectQRCode;
    private ViewPager mViewPager;
    private String[] mCardName;
    private boolean mIsManually;
    private boolean mIsRecognizing;

    private final class PreviewCallback implements android.hardware.Camera.PreviewCallback {
        @Override
        public synchronized void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            Log.i("ZenveTia", "onPreviewFrame mIsDock=" + mIsDock);
            Log.i("ZenveTia", "onPreviewFrame mIsShowDialog=" + mIsShowDialog);
            if (mIsQRcode) {
                if (!mIsRunning && !mIsQRRecog) {
                    // Set before the task starts so that later frames skip starting a second
                    // recognition while this one is pending.
                    mIsQRRecog = true;
                    mYUVData = new byte[data.length];
                    System.arraycopy(data, 0, mYUVData, 0, data.length);
                    // The frame is copied before the task starts, so the task works on its own
                    // array and does not depend on the callback's buffer after this method
                    // returns.
                    new QRCodeRecognizeTask().execute(new Boolean[]{mIsQRcode, mIsDock});
                }
            } else if (mIsDock) {
                if (mIsShowDialog) {
                    return;
                }
                Log.i("ZenveTia", "onPreviewFrame mIsFirst=" + mIsFirst);
                Log.i("ZenveTia", "onPreviewFrame mNoQRCodeCount=" + mNoQRCodeCount);
                // mNoQRCodeCount goes up once per dock-mode focus callback, so after ten focus
                // attempts without a QR code one full-quality JPEG of the current frame is
                // written. Clearing mIsFirst makes this happen only once.
                if (mIsFirst && mNoQRCodeCount >= 10) {
                    // YuvImage exists only from API level 8, so older devices skip the snapshot.
                    if (Build.VERSION.SDK_INT >= 8) {
                        mIsFirst = false;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // 17 = NV21 preview format
                        YuvImage image = new YuvImage(data, 17, mPreviewSize.width, mPreviewSize.height, null);
                        image.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 100, stream);
                        FileOutputStream fileStream = null;
                        try {
                            String QRCodeImg = FileManager.TEMP_PATH + "QRCode.jpg";
                            fileStream = new FileOutputStream(QRCodeImg);
                            fileStream.write(stream.toByteArray());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fileStream != null) {
                                    fileStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.i("ZenveTia", "onPreviewFrame mIsRunning=" + mIsRunning);
                    Log.i("ZenveTia", "onPreviewFrame mIsQRRecog=" + mIsQRRecog);
                    Log.i("ZenveTia", "onPreviewFrame mIsAutoSnap=" + mIsAutoSnap);
                    Log.i("ZenveTia", "onPreviewFrame mCanDetectQRCode=" + mCanDetectQRCode);
                    Log.i("ZenveTia", "onPreviewFrame mIsManually=" + mIsManually);
                    // mIsRunning is set even in manual mode, where the frame is copied but no task
                    // starts. Later frames then keep skipping for as long as the flag stays set.
                    if (!mIsRunning && !mIsQRRecog && !mIsAutoSnap && mCanDetectQRCode) {
                        mIsRunning = true;
                        mYUVData = new byte[data.length];
                        System.arraycopy(data, 0, mYUVData, 0, data.length);
                        if (!mIsManually) {
                            new QRCodeRecognizeTask().execute(new Boolean[]{mIsQRcode, mIsDock});
                        }
                    }
                }
            }
        }
    }

    private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            Log.d("ZenveTia", "AutoFocusCallback aFocused = " + focused);
            Log.d("ZenveTia", "AutoFocusCallback mFocusState = " + mFocusState);
            if (mInfoBtn != null) {
                // While the info button is visible, the focus mode is set again from preferences
                // after every focus result, with "macro" as the default.
                if (mInfoBtn.getVisibility() == View.VISIBLE) {
                    mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                    android.hardware.Camera.Parameters p = mCameraDevice.getParameters();
                    p.setFocusMode(mFocusMode);
                    mCameraDevice.setParameters(p);
                }
            }
            // In QR mode, and in non-manual dock mode with no text yet, the periodic task runs
            // again 3000 ms after each focus result.
            if (mIsQRcode) {
                mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
            } else if (mIsDock && !mHasRecogText) {
                if (!mIsManually) {
                    mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
                } else {
                    mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }
            }
            // Once text is recognized or manual mode is on, outside QR mode, the periodic task is
            // stopped even if it was just posted above.
            if (!mIsQRcode && (mHasRecogText || mIsManually)) {
                mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            }
            mFocusCallbackTime = System.currentTimeMillis();
            // Elapsed focus time in milliseconds. For example, a start at 1000 and a callback at
            // 1350 gives 350.
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            // Focus states: 0 not started, 1 focusing, 2 focusing then snap, 3 success, 4 fail
            if (mFocusState == 2 || mIsAutoSnap) {
                if (focused) {
                    mFocusState = 3;
                } else {
                    mFocusState = 4;
                }
                mStatus = 1;
                if (!mIsQRcode) {
                    if (mImageCapture != null) {
                        mImageCapture.onSnap();
                    }
                }
                mIsAutoSnap = false;
            } else if (mFocusState == 1) {
                if (focused) {
                    mFocusState = 3;
                } else {
                    mFocusState = 4;
                }
            } else if (mFocusState == 0) {
                if (focused) {
                    mFocusState = 3;
                } else {
                    mFocusState = 4;
                }
            }
            // In dock mode, before any text is found, each focus result starts focusing on the
            // next default point chosen from the attempt count. These chained attempts are what
            // drive mNoQRCodeCount toward the snapshot threshold in onPreviewFrame.
            if (mIsDock && mIsFirst && !mHasRecogText) {
                mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                mNoQRCodeCount++;
            }
            updateFocusIndicator();
        }
    }

    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {

        @Override
        public void onError(int error, android.hardware.Camera camera) {
            // The flag is static, so it is shared by every Camera instance. This callback only
            // ever sets it.
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                mMediaServerDied = true;
            }
        }
    }

    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    initializeFirstTime();
                    Message m = new Message();
                    m.what = R.id.camera_mode;
                    // The camera_mode message goes out one second after first-time initialization,
                    // not immediately.
                    mCameraHandler.sendMessageDelayed(m, 1000);
                    break;
                case 3:
                    restartPreview();
                    // Zero means no picture timing is pending. Resetting it to zero means each
                    // picture's callback-to-preview time is measured only once.
                    if (mJpegPictureCallbackTime != 0) {
                        long jpegPostviewCallbackTime = System.currentTimeMillis();
                        mJpegCallbackFinishTime = jpegPostviewCallbackTime - mJpegPictureCallbackTime;
                        mJpegPictureCallbackTime = 0;
                    }
                    break;
                case 4:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 5:
                    setCameraParametersWhenIdle(0);
                    break;
            }
        }
    }

    private class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int pointerCount = event.getPointerCount();
            mStaticTouchFrame[0] = (int) event.getX();
            mStaticTouchFrame[1] = (int) event.getY();
            if (pointerCount == 1) {
                // Touches start focusing only while focus is idle (state 0) and only one finger is
                // down. The touch position is still recorded for every event.
                if (mFocusState == 0) {
                    if (mIsQRcode) {
                        mIsTouchFocus = false;
                    } else {
                        mIsTouchFocus = true;
                        Log.d("ZenveTia", "onTouch X: " + (int) event.getX() + ",Y:" + (int) event.getY());
                        setPreviewMeteringAreaDetect(transCoordinate((int) event.getX(), (int) event.getY()));
                        // The indicator box is 100 x 100, shifted 100 px from the touch. For
                        // example, a touch at (250, 300) gives (150, 400). The absolute value
                        // keeps x non-negative for touches near the left edge: x = 50 gives 50.
                        mStaticTouchFocusView[0] = Math.abs((int) event.getX() - 100);
                        mStaticTouchFocusView[1] = Math.abs((int) event.getY() + 100);
                        mStaticTouchFocusView[2] = 100;
                        mStaticTouchFocusView[3] = 100;
                        setPreviewFocusAreaDetect(mTouch);
                    }
                    clearFocusState();
                    doFocus(true);
                }
            }
            // Returning false leaves the event unconsumed, so other listeners still receive it.
            return false;
        }
    }

    class GuidePageAdapter extends PagerAdapter {
        private ArrayList<String> mList;

        public GuidePageAdapter(ArrayList<String> list) {
            this.mList = list;
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the currently selected page's title uses the focus color. The span covers the
            // whole title.
            if (mViewPager.getCurrentItem() == position) {
                SpannableString s = new SpannableString(this.mList.get(position));
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.camera_mode_focus)), 0, this.mList.get(position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return s;
            } else {
                SpannableString s = new SpannableString(this.mList.get(position));
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.camera_mode_normal)), 0, this.mList.get(position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return s;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflated view itself is the page key, which matches the identity check in
            // isViewFromObject and the cast in destroyItem.
            View view = getLayoutInflater().inflate(R.layout.camera_switch_indicator, null);
            container.addView(view);
            return view;
        }
    }

    private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = ProgressDialog.show(Camera.this, null, getString(R.string.Tip_PreparingData), true);
        }

        @Override
        protected Boolean doInBackground(Byte... params) {
            boolean bResult = false;

            try {
                PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);

                Signature[] sigs = packageInfo.signatures;
                // Set dataDirPath.
                String dataDirPath = getApplicationContext().getApplicationInfo().dataDir + File.separator;

                // Set card data.
                CardModel cardModel = new CardModel();
                // The card ID comes from mCardName[3], so that array must have at least four
                // entries before this task runs.
                cardModel.mID = mCardName[3];
                cardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                cardModel.mRecognizedTime = cardModel.mCreatedTime;

                // Set Parser param.
                ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();
                parserParam.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                parserParam.mCardType = 0;
                parserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                parserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);

                // One 2048-char result buffer is shared by every side. Each side's recognition
                // writes into the same array, and it is copied once after the loop.
                int nCharsLen = 2048;
                char[] result = new char[nCharsLen];
                // Stays true only if every side's image could be read.
                boolean loaded = true;
                // The front uses mFrontImageProcessSetting. From the second side on,
                // mImageProcessSetting replaces it.
                int processSetting = mFrontImageProcessSetting;
                for (int i = 0; i < params.length; ++i) {
                    byte[] data;
                    String tmpImg;
                    if (i == 0) {
                        // Read front card image.
                        tmpImg = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(cardModel.mID, true);

                        data = FileUtil.readBytesFromFile(tmpImg);
                        // A missing image for any side stops the loop. No editor is opened and the
                        // task result is false.
                        if (data == null) {
                            loaded = false;
                            break;
                        }
                    } else {
                        // Read rear card image.
                        processSetting = mImageProcessSetting;
                        tmpImg = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(cardModel.mID, false);

                        data = FileUtil.readBytesFromFile(tmpImg);
                        if (data == null) {
                            loaded = false;
                            break;
                        }
                    }

                    if (i == 0) {
                        cardModel.mFrontRecognizedLang = String.valueOf(params[i]);
                        parserParam.mCardSide = 0;
                    } else {
                        cardModel.mRearRecognizedLang = String.valueOf(params[i]);
                        parserParam.mCardSide = 1;
                    }

                    boolean is_processed = true;
                    // A non-zero setting runs image enhancement to a bitmap file. The recognizer
                    // then reads that file and is passed 0 instead of 1 for the processed flag.
                    if (processSetting != 0) { // Use bitmap.
                        is_processed = false;

                        // i != 1 is true for the front, so the front and rear bitmaps go to
                        // different paths.
                        String outputImg = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardBitmapPath(cardModel.mID, i != 1);

                        int[] CardCorner = new int[8];
                        // All eight corner values start at -1 before the enhancement call.
                        for (int j = 0; j < 8; j++)
                            CardCorner[j] = -1;

                        JNISDK_ENHANCE.AutoImageProcess(data, 1,
                                processSetting, CardCorner, outputImg.getBytes(),
                                tmpImg.getBytes(), 1
                        );

                        data = FileUtil.readBytesFromFile(outputImg);
                    }

                    byte lang = (byte) AppPreferenceManager.getInstance()
                            .getExportLang(Camera.this);

                    // The first signature of the app's own package is passed to the recognizer as
                    // a string. The call fails with an exception, caught below, if there are no
                    // signatures.
                    int iRet = JNISDK.Understanding_BizCard_Batch(dataDirPath.getBytes(), data, is_processed ? 1 : 0, 1, result, (byte) -1,
                            params[i], lang, sigs[0].toCharsString().getBytes()
                    );

                    // A positive return value is passed to JpegFileRotation as its rotation
                    // argument, and the source image file is rewritten in place.
                    if (iRet > 0) {
                        JNISDK.JpegFileRotation(tmpImg.getBytes(), iRet, tmpImg.getBytes());
                    }
                }

                if (loaded) {
                    parserParam.mResult = result.clone();

                    Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                    intent.putExtra("card_id", cardModel.mID);
                    intent.putExtra("parser_param_front", parserParam);
                    intent.putExtra("new_mode", 2);
                    Camera.this.startActivity(intent);
                }
                bResult = loaded;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Dismissal is guarded, because by this point the dialog may no longer be showing.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            mIsRecognizing = false;
            // The camera is finished whatever the recognition result was.
            finishCamera(0, true, mCameraResult);
        }
    }
}
