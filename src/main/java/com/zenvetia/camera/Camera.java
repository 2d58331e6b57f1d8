package com.zenvetia.camera;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import java.util.ArrayList;

public class Camera extends NoSearchActivity
        implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        SensorEventListener {
    private static final int CLEAR_SCREEN_DELAY = 4;
    private static final int DO_CAPTURE_TIME = 500;                                                 // 拍照延遲（QRcode）
    private static final int UPDATE_PARAM_ALL = -1;
    private static final int UPDATE_PARAM_PREFERENCE = 4;                                           // 更新SharedPreferences
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;                                  // 空閒時更新相機參數
    private static final int IDLE = 1;                                                             // 相機狀態(閒置)
    /**
     * Values repeat across groups (2 here, for FOCUSING_SNAP_ON_FINISH and for FIRST_TIME_INIT; 4
     * for CLEAR_SCREEN_DELAY, UPDATE_PARAM_PREFERENCE and FOCUS_FAIL), so each constant must be
     * compared only within its own group.
     */
    private static final int SNAPSHOT_IN_PROGRESS = 2;
    /**
     * The value is 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    private static final int RESTART_PREVIEW = 3;                                                   // 重起預覽
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FIRST_TIME_INIT = 2;
// focus FSM status
    private static final int FOCUSING = 1;
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;
    private static final int FOCUS_BEEP_VOLUME = 60;
    /**
     * 3145728 = 2048 * 1536.
     */
    private static final long MAX_PIXELS = 3145728L;
    private static final int MIN_HEIGHT = 880;
    /**
     * 1267200 = MIN_WIDTH * MIN_HEIGHT = 1440 * 880.
     */
    private static final long MIN_PIXELS = 1267200L;
    private static final int MIN_WIDTH = 1440;
    private static final int STANDARD_HEIGHT = 1200;
    /**
     * 1920000 = STANDARD_WIDTH * STANDARD_HEIGHT = 1600 * 1200.
     */
    private static final long STANDARD_PIXELS = 1920000L;
    private static final int STANDARD_WIDTH = 1600;
    private final int MAX_MOVE_DISTANCE = 10;                                                       // 觸控滑動最大值
    private final int DOCK_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    private final int PICTURE_PORTRAIT = 1;
    private final int PICTURE_ORIENTATION = 2;
    /**
     * This stays -1 until the first sensor event; onSensorChanged assigns only 0 or 90.
     */
    private int mOrientation = -1;
    private int mStatus = IDLE;                                                                     // 相機狀態
    private SurfaceHolder mSurfaceHolder = null;                                                    // Holder
    private boolean mStartPreviewFail = false;
    private ImageCapture mImageCapture = null;
    private int mFocusState = FOCUS_NOT_STARTED;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mRawPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    private long mCaptureStartTime;                                                                 // 擷取時間
    private boolean mFirstTimeInitialized;
    private long mFocusStartTime;
    private long mFocusCallbackTime;
    private float[] mGravity;
    private float[] mGeomagnetic;
    private ComboPreferences mPreferences;
    private boolean mPausing;
    private boolean mPreviewing;
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ErrorCallback mErrorCallback = new ErrorCallback();
    public  static Handler mCameraHandler;
    private final Handler mHandler = new MainHandler();
    private android.hardware.Camera.Parameters mParameters;
    private android.hardware.Camera mCameraDevice;
    private ContentProviderClient mMediaProviderClient;
    private ContentResolver mContentResolver;
    private FrameLayout mFrame;
    public static SurfaceView mSurfaceView;
    private ShutterButton mShutterButton;
    private FocusRectangle mFocusRectangle;
    private ToneGenerator mFocusToneGenerator;
    private ImageView mFlashBtn;                                            // 閃光燈按鈕
    private ImageView mLightBtn;                                            // 補光按鈕
    private ImageView mInfoBtn;
    private ImageView mDuplexBtn;                                           // 翻面按鈕
    private ImageView mCutBtn;
    private boolean mIsLight = false;
    private boolean mIsCut = false;
    private boolean mIsDuplex = false;
    private boolean mIsBackSide = false;
    private String[] mCardName;                                             // 名片
    private byte[] mYUVData = null;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    private ImageView mQRcodeLightBtn;

    private Button mSkipBtn;
    private TextView mPicCountTextView;
    private PagerTabStrip mPagerTitleStrip;
    private TextView mTextViewLanguage;
    private ViewPager mViewPager;
    private String mCurrentImageName;
    private LinearLayout mPicCountLinearLayout;
    private LinearLayout mLinearLayoutLanguage;
    private String mStorePath = "";
    private ImageEditTask.IPType mIPType;
    private boolean mHasFlash = false;
    private boolean mHasQRcodeFlash = false;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private boolean mIsRunning = false;
    private  PopupWindow mLanguagePopWindow;
    private   View mLanguagePopWindow_layout;
    private ListView mLanguagePopWindowListView;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    private ArrayList<Byte> mLanguageOrder;
    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;
    private ArrayList<String> mTitleList;
    private boolean mIsQRRecog = false;
    private int mCameraID;
    private int mCameraMode;
    private android.hardware.Camera.Size mPreviewSize = null;
    public  long mAutoFocusTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;
    public long mShutterToPictureDisplayedTime;
    public long mShutterLag;
    private Handler mPeriodicEventHandler = new Handler();
    public static int mFrontImageProcessSetting = 3;
    public static int mImageProcessSetting = 3;
    public static boolean mIsTouchFocus;
    public static boolean mIsShowDialog;
    private SideRectangle mSideRectangle;
    private boolean mIsAutoSnap = false;
    private boolean mIsCanTakeCardImage = false;
    private boolean mCanDetection = false;
    private boolean mIsManually = false;
    private int mNoQRCodeCount = 0;
    private boolean mHasRecogText = false;
    private ArrayList<Integer> mImageRotateAngle;
    private Point mFirstFocusPoint = new Point(-1, -1);
    private boolean mIsFirst = true;
    private ProgressDialog mLoadingDialog = null;
    private String mFocusMode;
    private String mSceneMode;
    private  CameraResult mCameraResult;
    private static int mCardSide = 1;
    private int mPictureMode;
    private int  mTripleImageCount = 0;
    private Handler mTipsHandler = new Handler();
    private float mDownX = 0, mMoveX, mTotalOffset;
    public static Handler mAddPageFinishHandler;
    public boolean mIsViewPageAddPage;
    private int mOrientationAngle = 0;
    private CardModel mCardModel = new CardModel();
    private boolean mIsRecognizing = false;
    private boolean mCanDetectQRCode = false;
    private boolean mIsSafeTakePicture = true;
    private boolean mIsFocusFail = false;
    private boolean mIsTakePicture = false;
    public static int[] mStaticTouchFrame = new int[2];
    public static Rect mPreviewFrameRect;
    private int mTakePictureCount = 0;
    private int mCheckTouchAres = 0;
    public int mPicRotate = 0;
    public static int[] mStaticTouchFocusView = new int[4];
    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mLanguage;
    private byte mDefaultLanguage;
    private int mDefaultLanguageName;
    private ArrayList<Integer> mDockImageProcessOrder;
    public static boolean mIsQRcode;
    public static boolean mMediaServerDied;
    public static boolean mIsDock;
    private int mUpdateSet;
    private boolean mIsMove = false;
    private final static int MAX_QRCODE_NUM = 10;
    private int[] mTouch;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float X = sensorEvent.values[0];
        float Y = sensorEvent.values[1];
        float Z = sensorEvent.values[2];

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // This keeps the event's own array, not a copy. The matrix below needs one reading
            // from each sensor, so nothing is computed until both have reported at least once.
            mGravity = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = sensorEvent.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];

            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);

                float azimuth = orientation[0]; // rotation about -z axis
                // The pitch from getOrientation is in radians, so it replaces the raw values[1]
                // only when both sensors have reported and getRotationMatrix succeeds; otherwise Y
                // below is the raw second axis of whichever sensor fired. The ±0.6 band is about
                // ±34 degrees of pitch.
                Y = orientation[1]; // rotation about x-axis
                float roll = orientation[2]; // rotation about y-axis
            }

        }

        // In modes 0, 1 and 3, mIsQRcode takes precedence over mIsDock. Mode 2 shows only the
        // flash button. Any other mode leaves the button visibility as it was.
        switch (mCameraMode) {
            case 0:
            case 1:
            case 3:
                if (mIsQRcode) {
                    mFlashBtn.setVisibility(View.GONE);
                    mLightBtn.setVisibility(View.GONE);
                    mCutBtn.setVisibility(View.GONE);
                    mDuplexBtn.setVisibility(View.GONE);
                    mQRcodeLightBtn.setVisibility(View.VISIBLE);
                } else if (mIsDock) {
                    mFlashBtn.setVisibility(View.VISIBLE);
                    mLightBtn.setVisibility(View.VISIBLE);
                    mCutBtn.setVisibility(View.VISIBLE);
                    mDuplexBtn.setVisibility(View.VISIBLE);
                    mQRcodeLightBtn.setVisibility(View.GONE);
                } else {
                    mFlashBtn.setVisibility(View.VISIBLE);
                    mLightBtn.setVisibility(View.VISIBLE);
                    mCutBtn.setVisibility(View.VISIBLE);
                    mDuplexBtn.setVisibility(View.GONE);
                    mQRcodeLightBtn.setVisibility(View.GONE);
                }
                break;
            case 2:
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.GONE);
                mCutBtn.setVisibility(View.GONE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);
                break;
        }

        // This runs after the mode switch so it overrides it. Both flash buttons are hidden when
        // the default flash mode is unsupported. mParameters must be set before sensor events
        // arrive.
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        if (mPictureMode == PICTURE_ORIENTATION || mIsDock) {
            // Near-level pitch turns QR detection off and, outside dock mode, rotates the buttons
            // 90 degrees with mPicRotate 0. In dock mode both branches give rotation 0 and
            // mPicRotate 90, so only mCanDetectQRCode changes with tilt.
            if (Y > -0.6 && Y < 0.6) {
                if (!mIsDock) {
                    setAllBtnRotate(90);
                    setOrientationIndicator(-90);
                    mOrientation = 90;
                    mPicRotate = 0;
                } else {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                mCanDetectQRCode = false;

            } else {
                if (!mIsDock) {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                mCanDetectQRCode = true;
            }
        } else {
            setAllBtnRotate(0);
            setOrientationIndicator(0);
            mOrientation = 0;
            mPicRotate = 90;

        }
        updateSideIndicator();
    }



    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {

        public void onError(int error, android.hardware.Camera mCameraDevice) {
            // Only the server-died error is recorded, in a static flag shared by all instances.
            // Other error codes are ignored.
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                mMediaServerDied = true;
            }
        }
    }
    private void keepMediaProviderInstance() {
        // We want to keep a reference to MediaProvider in camera's lifecycle.
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver()
                    .acquireContentProviderClient("media");
        }
    }
    private void finishCamera(int JUDGE_CODE_ID, boolean IsNeedResult, CameraResult mResult) {
        Bundle bData = new Bundle();
        bData.putInt("JUDGE_CODE_ID", JUDGE_CODE_ID);
        // JUDGE_CODE_ID is always returned with RESULT_OK. The camera result, mode and image path
        // are added only when IsNeedResult is true.
        if (IsNeedResult) {
            bData.putSerializable("CAMERA_RESULT", mResult);
            bData.putInt("result_camera_mode", mCameraMode);
            bData.putString("result_image_path", mCurrentImageName);
        }
        Intent intent = new Intent();
        intent.putExtras(bData);
        setResult(Activity.RESULT_OK, intent);
        // Pending callbacks are removed before finishing so the periodic autofocus cannot run on a
        // finished activity.
        if(mPeriodicEventHandler != null && doPeriodicTask != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        Camera.this.finish();
    }

    private boolean mIsNextCard = false;
    private Runnable doPeriodicTask = new Runnable() {
        public void run() {
            // Autofocus runs only in dock mode while mIsFirst is set, or in QR mode. This runnable
            // does not repost itself.
            if ((mIsDock && mIsFirst) || (mIsQRcode)) {
                autoFocus();
            }
        }
    };

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {

        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            // Lag is measured from mCaptureStartTime, which must be set before the picture is
            // taken, e.g. start 1000 and shutter 1180 give 180 ms.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            // The focus state is cleared once the shutter fires, so the next capture starts from
            // an unfocused state.
            clearFocusState();
        }
    }

}
