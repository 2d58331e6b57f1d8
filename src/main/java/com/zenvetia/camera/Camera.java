/*
 * Runs a card-capture screen on the legacy android.hardware.Camera API in three modes chosen from
 * a ViewPager: dock (automatic or manual), plain camera, and QR code. switchModeInterface sets the
 * static flags mIsDock and mIsQRcode, and switchModeCameraSetting attaches or detaches the preview
 * callback and the periodic autofocus runnable to match. In QR mode and automatic dock mode,
 * preview frames are copied into mYUVData and analysed by a QRCodeRecognizeTask, whose result
 * either opens the card editor or drives doAction, which may arm an auto-snap. JpegPictureCallback
 * stores each capture: in dock mode it writes files and batch rows directly, and in other modes it
 * goes through mAddPageFinishHandler, jump and ImagePreview, whose result onActivityResult turns
 * into the next card side. finishCamera packs a CameraResult into the activity result and ends the
 * session.
 */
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
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PhotoInfo;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.qrcode.JNISDK_QRCODE;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Camera Activity.
 * <p>
 * Camera activity of Card Scanner.
 * <p>
 * Camera capture screen for cards. It handles clicks, shutter events, preview surface callbacks
 * and sensor events, and keeps the front/back and image-process state used when saving captures.
 * <p>
 * Camera activity for capturing card sides. It drives preview, autofocus and capture, plus the
 * dock (automatic) and QR code modes, which analyse preview frames on a periodic task.
 * <p>
 * Capture screen with dock, camera and QR code modes, chosen from a ViewPager. Mode flags and the
 * handler are static and shared across instances.
 * <p>
 * The deprecated android.hardware.Camera API is used throughout, so the deprecation warnings are
 * silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class Camera extends NoSearchActivity
        implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        SensorEventListener {
    /**
     * Matches message 4 of MainHandler, which clears FLAG_KEEP_SCREEN_ON; resetScreenOn and
     * keepScreenOnAwhile pass the literal 4 rather than this constant.
     */
    private static final int CLEAR_SCREEN_DELAY = 4;
    private static final int DO_CAPTURE_TIME = 500;                                                 // 拍照延遲（QRcode）
    /**
     * All bits set, so it passes the (updateSet & 4) test in setCameraParameters; startPreview
     * passes the literal -1 to get a full preference update.
     */
    private static final int UPDATE_PARAM_ALL = -1;
    /**
     * This is the bit that setCameraParameters tests before it calls
     * updateCameraParametersPreference.
     */
    private static final int UPDATE_PARAM_PREFERENCE = 4;                                           // 更新SharedPreferences
    /**
     * MainHandler handles message 5 by calling setCameraParametersWhenIdle(0), which retries with
     * the bits already collected in mUpdateSet.
     */
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;                                  // 空閒時更新相機參數
    private static final int IDLE = 1;                                                             // 相機狀態(閒置)
    /**
     * onSnap sets mStatus to 2 and refuses a second snap while it holds; startPreview and
     * switchModeCameraSetting put it back to 1.
     */
    private static final int SNAPSHOT_IN_PROGRESS = 2;
    /**
     * 2 * 60 * 1000 = 120000 ms, the same span keepScreenOnAwhile passes as the literal 120000L.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    /**
     * MainHandler message 3 restarts the preview after a dock capture and records how long the
     * JPEG callback took to finish.
     */
    private static final int RESTART_PREVIEW = 3;                                                   // 重起預覽
    /**
     * doSnap moves mFocusState from 1 to this value when the shutter is clicked during focusing,
     * and AutoFocusCallback then takes the picture.
     */
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    /**
     * MainHandler message 2, sent from surfaceChanged, runs initializeFirstTime and then posts
     * camera_mode after 1000 ms.
     */
    private static final int FIRST_TIME_INIT = 2;
// focus FSM status
    private static final int FOCUSING = 1;
    /**
     * Same 0.7 that initializeScreenBrightness writes as a literal when the system brightness mode
     * is automatic.
     */
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUS_SUCCESS = 3;
    /**
     * When mFocusState is 4 and the dock stability task returns 3, mIsFocusFail is set; after
     * that, captures snap without waiting for autofocus.
     */
    private static final int FOCUS_FAIL = 4;
    private static final int FOCUS_BEEP_VOLUME = 60;
    /**
     * Equals 3072 * 1024, the exclusive upper area bound written inline in getOptimalPictureSize.
     */
    private static final long MAX_PIXELS = 3145728L;
    private static final int MIN_HEIGHT = 880;
    /**
     * Equals MIN_WIDTH * MIN_HEIGHT (1440 * 880), which is also 1584 * 800, the exclusive lower
     * area bound written inline in getOptimalPictureSize.
     */
    private static final long MIN_PIXELS = 1267200L;
    private static final int MIN_WIDTH = 1440;
    private static final int STANDARD_HEIGHT = 1200;
    /**
     * STANDARD_WIDTH * STANDARD_HEIGHT (1600 * 1200); getOptimalPictureSize measures each
     * candidate's distance from this same 1920000 and picks the closest.
     */
    private static final long STANDARD_PIXELS = 1920000L;
    private static final int STANDARD_WIDTH = 1600;
    /**
     * The pager touch listener uses the literal 10: a release less than 10 px from the last move
     * counts as a tap.
     */
    private final int MAX_MOVE_DISTANCE = 10;                                                       // 觸控滑動最大值
    /**
     * These three values are the type argument of switchModeInterface. They are not mCameraMode
     * values, which describe how the activity was launched (0, 1, 2, or 3 for an INSERT intent).
     */
    private final int DOCK_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    /**
     * mPictureMode takes 1 in dock mode and 2 otherwise; onSensorChanged rotates the controls only
     * when it is 2 or dock mode is on.
     */
    private final int PICTURE_PORTRAIT = 1;
    private final int PICTURE_ORIENTATION = 2;
    /**
     * Stays -1 until the first sensor event, then becomes 0 or 90. setPreviewCardImage and
     * getCardSideResourceID use portrait sizes only for 0 or 180, so both -1 and 90 give the
     * landscape variant.
     */
    private int mOrientation = -1;
    private int mStatus = IDLE;                                                                     // 相機狀態
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; onResume runs first- or second-time
     * initialization only while it is non-null.
     */
    private SurfaceHolder mSurfaceHolder = null;                                                    // Holder
    /**
     * Written by the preview thread in onCreate when startPreview throws CameraHardwareException.
     * onCreate reads it after join, and onResume does not try a restart while it is true.
     */
    private boolean mStartPreviewFail = false;
    /**
     * Image capture class responsible for capturing.
     */
    private ImageCapture mImageCapture = null;
    // Focus states: 0 idle, 1 focusing, 2 focusing with snap on finish, 3 success, 4 fail.
    private int mFocusState = FOCUS_NOT_STARTED;
    /**
     * Set in onShutter, then used for mShutterLag and for the shutter-to-picture span in
     * JpegPictureCallback.
     */
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    /**
     * Read in JpegPictureCallback when mPostViewPictureCallbackTime is 0, to compute the
     * shutter-to-picture and picture-to-JPEG spans.
     */
    private long mRawPictureCallbackTime;
    /**
     * Set when the JPEG arrives. It is reset to 0 once mJpegCallbackFinishTime is computed, either
     * by message 3 after the preview restart or right away when no restart is pending; onResume
     * also zeroes it.
     */
    private long mJpegPictureCallbackTime;
    /**
     * Set by onSnap just before initiate; onShutter subtracts it to get the shutter lag.
     */
    private long mCaptureStartTime;                                                                 // 擷取時間
    /**
     * Guards initializeFirstTime so its setup runs once. Afterwards onResume and surfaceChanged
     * call initializeSecondTime, and the focus and camera keys act only once this is true.
     */
    private boolean mFirstTimeInitialized;
    /**
     * autoFocus sets this; AutoFocusCallback subtracts it from mFocusCallbackTime to get
     * mAutoFocusTime.
     */
    private long mFocusStartTime;
    private long mFocusCallbackTime;
    /**
     * Each holds the values array of the latest event from its sensor; both must be non-null
     * before onSensorChanged can build a rotation matrix.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Created in onCreate with the local id set to the chosen camera. It stores the focus mode,
     * the learned focus position, the scene mode and the flash mode keys read throughout this
     * class.
     */
    private ComboPreferences mPreferences;
    // Flag to record camera is in pause state or not.
    private boolean mPausing;
    /**
     * True after startPreview or switchModeCameraSetting. False after stopPreview, closeCamera, or
     * capture (takePicture ends the preview). canTakePicture requires it, and the camera_mode
     * message is ignored while it is false.
     */
    private boolean mPreviewing;
    /**
     * One instance of each callback is reused for every registration, so detaching with
     * setPreviewCallback(null) and attaching again always refer to the same object.
     */
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ErrorCallback mErrorCallback = new ErrorCallback();
    /**
     * Static state outlives this activity instance, so onKeyDown resets mIsQRcode and mIsDock
     * before the camera is finished.
     */
    //change camera mode
    public  static Handler mCameraHandler;
    /**
     * Handles the numeric messages 2 (first-time init), 3 (restart preview), 4 (clear
     * keep-screen-on) and 5 (retry parameters) on the main thread.
     */
    private final Handler mHandler = new MainHandler();
    /**
     * Cached parameter set, reloaded by setCameraParameters. setFlashMode edits it and writes it
     * back to the device, and capture pushes it to the device again before takePicture.
     */
    private android.hardware.Camera.Parameters mParameters;
    /**
     * Opened through CameraHolder by ensureCameraDevice and set to null by closeCamera, which is
     * why most camera calls check it first.
     */
    private android.hardware.Camera mCameraDevice;
    /**
     * Content provider client.
     */
    private ContentProviderClient mMediaProviderClient;
    /**
     * Assigned in initializeFirstTime and passed to ImageManager.addImage when a camera-mode
     * picture is stored.
     */
    private ContentResolver mContentResolver;
    /**
     * Touches on this frame go to MyTouchListener, which sets the metering and focus areas and
     * starts autofocus.
     */
    private FrameLayout mFrame;
    /**
     * Static so that the static setFocusRect can read the preview size. It is reassigned in every
     * onCreate.
     */
    public static SurfaceView mSurfaceView;
    private ShutterButton mShutterButton;
    /**
     * updateFocusIndicator sizes it to the preview, or to a centred square in QR mode, and shows
     * the start, success or fail look from mFocusState.
     */
    private FocusRectangle mFocusRectangle;
    private ToneGenerator mFocusToneGenerator;
    private ImageView mFlashBtn;                                            // 閃光燈按鈕
    private ImageView mLightBtn;                                            // 補光按鈕
    /**
     * Toggles the stored focus mode between auto and macro. onCreate and switchModeInterface hide
     * it unless the camera supports both modes.
     */
    private ImageView mInfoBtn;
    private ImageView mDuplexBtn;                                           // 翻面按鈕
    private ImageView mCutBtn;
    /**
     * mIsLight and mIsCut are loaded from preferences in init and combined into
     * mImageProcessSetting as light * 2 + cut.
     */
    private boolean mIsLight = false;
    private boolean mIsCut = false;
    /**
     * Loaded from the card-side preference in onCreate and saved again by the duplex button. When
     * true, dock captures alternate between front and back.
     */
    private boolean mIsDuplex = false;
    // Whether the back side is being taken.
    private boolean mIsBackSide = false;
    /**
     * Card name list.
     * front/back image name & card id.
     */
    private String[] mCardName;                                             // 名片
    /**
     * A fresh copy of the preview frame for each recognition task, so the background task reads a
     * stable array while later frames keep arriving.
     */
    private byte[] mYUVData = null;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    private ImageView mQRcodeLightBtn;

    /**
     * Shown only in dock duplex mode while the back side is expected; pressing it gives up the
     * back and starts a new card.
     */
    private Button mSkipBtn;
    /**
     * Shows mTakePictureCount; its container stays hidden while the count is 0.
     */
    private TextView mPicCountTextView;
    private PagerTabStrip mPagerTitleStrip;
    // Shows the current recognition language.
    private TextView mTextViewLanguage;
    // View pager.
    private ViewPager mViewPager;
    /**
     * Current photo path.
     */
    private String mCurrentImageName;
    private LinearLayout mPicCountLinearLayout;
    private LinearLayout mLinearLayoutLanguage;
    // Directory where photos are stored.
    private String mStorePath = "";
    /**
     * Set by jump from mImageProcessSetting; with setting 0 it keeps its last value, but no edit
     * task is started in that case.
     */
    private ImageEditTask.IPType mIPType;
    /**
     * Mirrors the stored camera-flash preference; the flash button flips it and saves it again.
     */
    private boolean mHasFlash = false;
    /**
     * Torch state for QR mode, restored from its own preference when switchModeInterface enters QR
     * mode.
     */
    private boolean mHasQRcodeFlash = false;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * True while a dock stability task is in flight, so onPreviewFrame starts no other. doAction
     * and QRCodeRecognizeTask.onPostExecute clear it.
     */
    private boolean mIsRunning = false;
    /**
     * Built in init only for mode 0 or an INSERT intent; the language label's touch listener shows
     * it and hides it.
     */
    private  PopupWindow mLanguagePopWindow;
    private   View mLanguagePopWindow_layout;
    private ListView mLanguagePopWindowListView;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    /**
     * Kernel language IDs in the same order as the resource IDs in mLanguage; the popup's click
     * listener uses one position to index both lists.
     */
    private ArrayList<Byte> mLanguageOrder;
    /**
     * Dock status bar with mHintTextView, which shows the detection or insert hints for the
     * current card side.
     */
    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;
    /**
     * Pager titles: dock, capture and QR in the three-page layout, or only capture and QR when
     * VersionManager drops the dock page.
     */
    private ArrayList<String> mTitleList;
    // QRCodeMode
    private boolean mIsQRRecog = false;
    /**
     * Read from preferences in onCreate and used both to open the device and to set its display
     * orientation.
     */
    private int mCameraID;
    /**
     * Mode of camera.
     */
    private int mCameraMode;
    /**
     * Chosen in updateCameraParametersPreference. Its width and height describe every YUV frame
     * passed to the native decoders and the JPEG dump in onPreviewFrame.
     */
    private android.hardware.Camera.Size mPreviewSize = null;
    public  long mAutoFocusTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;
    public long mShutterToPictureDisplayedTime;
    public long mShutterLag;
    /**
     * Main-thread handler for doPeriodicTask; onPause, closeCamera, finishCamera and the mode
     * switches remove the pending runnable.
     */
    private Handler mPeriodicEventHandler = new Handler();
    /**
     * Copied from mImageProcessSetting when a front image goes to ImagePreview. The front-side
     * batch rows and RecognizeCardTask's front pass use it, while the back uses the current
     * setting.
     */
    public static int mFrontImageProcessSetting = 3;
    /**
     * Image process type, 0 to 3: light adds 2 and cut adds 1. The default 3 means both are on.
     */
    // Image process setting: 0 none, 1 clip, 2 light, 3 light and clip.
    public static int mImageProcessSetting = 3;
    // Set when a touch focus is pending; the next shutter focus then takes the photo.
    public static boolean mIsTouchFocus = false;
    // Used for phonekit verfication
    public static boolean mIsShowDialog = false;
    /**
     * Card outline overlay; updateSideIndicator sizes it by orientation and picks the front or
     * back drawable.
     */
    private SideRectangle mSideRectangle;
    // Check whether do auto snap;
    private boolean mIsAutoSnap = false;
    /**
     * Set by doAction(1). When the next focus succeeds in dock mode, updateFocusIndicator clears
     * it and snaps once.
     */
    private boolean mIsCanTakeCardImage = false;
    // This decide to run thread
    private boolean mCanDetection = false;
    /**
     * True for manual dock capture with the shutter button. It starts as the negation of the
     * phone-kit mode preference, and the warning dialog's manual button sets it.
     */
    private boolean mIsManually = false;
    /**
     * Counts default-focus attempts while the first QR position is being searched. Each step moves
     * the default focus point 150 px down. At 10, doAction shows the warning dialog and
     * onPreviewFrame saves one frame as QRCode.jpg.
     */
    private int mNoQRCodeCount = 0;
    /**
     * Set when the dock stability task first reports 3. From then on the periodic autofocus stops
     * and a 0 result refreshes the insert hint.
     */
    private boolean mHasRecogText = false;
    /**
     * Rotate angles of the taken photos.
     */
    private ArrayList<Integer> mImageRotateAngle;
    /**
     * Preview-view point used for the default dock/QR focus. Its y may come from the saved
     * pref_camera_focus_position_key value.
     */
    private Point mFirstFocusPoint = new Point(-1, -1);
    /**
     * True until the dock task first reports 3; while it is true, doPeriodicTask keeps refocusing
     * at the default point.
     */
    private boolean mIsFirst = true;
    /**
     * Transparent, non-cancelable dialog shown while jump runs image processing; while it is
     * showing, onResume stops the preview instead of restarting it.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Read from preferences in onCreate and refreshed on many paths. doSnap and doFocus compare it
     * with the fixed-focus modes, so it must be set before any shutter event.
     */
    private String mFocusMode;
    private String mSceneMode;
    // Camera result
    private  CameraResult mCameraResult;
    /**
     * Static, so the side value is shared by every instance of this activity. The code below only
     * tests it against 1 and 2.
     * <p>
     * Static, so the side survives a new instance of this activity within the same process. Skip
     * and duplex switches only ever move it back to 1.
     * <p>
     * Static, so the side is shared by every instance of this activity.
     */
    // 1 = front side, 2 = rear side
    // Current card side, 1: front, 2: back.
    // 1: front side of the card, 2: back side of the card
    private static int mCardSide = 1; // 1: front, 2: back
    // get the information from ImagePreview or be sent to ImagePreview.
    private int mPictureMode;
    /**
     * Seeded from mCardName[2] in mode 0. The skip button and the change_save_image_name message
     * for the front side increment it, and it travels in every CameraResult.
     */
    private int mTripleImageCount=0; // check which image is doing ocr
                                     // image(0->1->2);
    private Handler mTipsHandler = new Handler();
    /**
     * Pager gesture state: down x, last move x, and the offset between them, which decide whether
     * a release is a tap.
     */
    private float mDownX = 0, mMoveX, mTotalOffset;
    // Message handler after camera finish.
    public static Handler mAddPageFinishHandler;
    /**
     * Cleared by onKeyDown together with the static mode flags.
     */
    public boolean mIsViewPageAddPage;
    // Current rotation angle of the buttons.
    private int mOrientationAngle = 0;
    /**
     * Model of the card being taken.
     */
    private CardModel mCardModel = new CardModel();
    /**
     * Set before the dock done button starts RecognizeCardTask, so a second press does not start
     * another; onPostExecute clears it.
     */
    private boolean mIsRecognizing = false;
    /**
     * Set by onSensorChanged when the pitch is outside ±0.6 radians; automatic dock frames are
     * analysed only while it is true.
     */
    private boolean mCanDetectQRCode = false;
    /**
     * takePicture is called only while this is true. JpegPictureCallback sets it back on every
     * exit path so the next capture can proceed.
     */
    private boolean mIsSafeTakePicture = true;
    /**
     * Once set by the dock task (result 3 with focus state 4), doAction(1) snaps directly, and
     * each later dock capture resets detection and refocuses.
     */
    private boolean mIsFocusFail = false;
    private boolean mIsTakePicture = false;
    /**
     * Last touch position on the preview frame, written by MyTouchListener for each touch event.
     */
    public static int[] mStaticTouchFrame = new int[2];
    public static Rect mPreviewFrameRect;
    // Number of cards taken.
    private int mTakePictureCount = 0;
    /**
     * Set to 1 by transCoordinate. The metering and focus area setters act only when it is
     * non-zero, and the focus setter resets it to 0.
     */
    private int mCheckTouchAres = 0;
    /** 校正后摄像头的旋转角度 */
    public int mPicRotate = 0;
    /**
     * Touch focus marker box as {left, top, width, height}, written by MyTouchListener with a
     * fixed 100 x 100 size.
     */
    public static int[] mStaticTouchFocusView = new int[4];
    /**
     * Focus marker images (white, red, green), found in onCreate and held statically.
     */
    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;
    /**
     * Recognition language of each taken card image.
     */
    private ArrayList<Byte> mCardLanguageOrder;
    /**
     * Resource IDs of the recognition language names shown in the popup, in the same order as
     * mLanguageOrder.
     */
    private ArrayList<Integer> mLanguage;
    // Language setting
    private byte mDefaultLanguage;
    /**
     * String resource of mDefaultLanguage, shown on the language label; it is recomputed whenever
     * the side or the card changes.
     */
    private int mDefaultLanguageName;
    /**
     * One image process setting per captured image, appended in JpegPictureCallback and returned
     * in CameraResult.
     */
    private ArrayList<Integer> mDockImageProcessOrder;
    /**
     * Static, so it survives this instance; onKeyDown, the cancel buttons and finishing paths
     * reset it.
     */
    public static boolean mIsQRcode = false;
    /**
     * Set only by ErrorCallback on CAMERA_ERROR_SERVER_DIED; being static it is shared across
     * instances.
     */
    public static boolean mMediaServerDied = false;
    // docking mode
    public static boolean mIsDock = false; // Check whether do dock;
    /**
     * Update bits collected by setCameraParametersWhenIdle while the camera is busy; applied and
     * reset to 0 once it is idle.
     */
    private int mUpdateSet;
    /**
     * Set by any ACTION_MOVE on the pager and cleared again for very short drags, so a release
     * counts as a tap only when it stays false.
     */
    private boolean mIsMove = false;
    /**
     * Same threshold as the literal 10 that doAction and onPreviewFrame compare mNoQRCodeCount
     * with.
     */
    private final static int MAX_QRCODE_NUM = 10;
    /**
     * Written by transCoordinate as {top, left, bottom, right} in the camera's -1000..1000 area
     * space, and then read by MyTouchListener for the focus area.
     */
    private int[] mTouch;

    // when add manual, next take pic is next card
    private boolean mIsNextCard = false;
    // periodic task
    private Runnable doPeriodicTask = new Runnable() {
        // Runs autoFocus only during the first dock phase or in QR mode; autoFocus itself does
        // nothing while the camera is busy. AutoFocusCallback reposts this runnable after 3000 ms,
        // and the mode switches post it after 1000 or 1500 ms.
        public void run() {
            if ((mIsDock && mIsFirst) || (mIsQRcode)) {
                autoFocus();
            }
        }
    };

    /**
     * Called for each accelerometer or magnetometer event. It refreshes the control visibility for
     * the current mode, hides the flash controls when the default flash mode is unsupported, and
     * chooses the control rotation and capture rotation from the pitch.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only Y is used further on. It starts as this event's second raw value and becomes the
        // pitch in radians when both sensor arrays exist and a rotation matrix can be built.
        float X = sensorEvent.values[0];
        float Y = sensorEvent.values[1];
        float Z = sensorEvent.values[2];

        // Each event updates only the array of its own sensor type, so both are needed before the
        // orientation step below can run.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = sensorEvent.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];

            // getRotationMatrix can return false; Y then keeps the raw value taken from this
            // event.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);

                float azimuth = orientation[0]; // rotation about -z axis
                // Pitch in radians; the band check below uses ±0.6, about ±34 degrees.
                Y = orientation[1]; // rotation about x-axis
                float roll = orientation[2]; // rotation about y-axis
            }

        }

        // For modes 0, 1 and 3, the control set follows the current flag: QR shows only the torch,
        // dock adds duplex, and plain camera hides duplex. Mode 2 shows only the flash.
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

        // Reads mParameters, which startPreview fills; the flash and torch buttons are hidden
        // whenever the default flash mode is not in the supported list.
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        // Example for camera mode with pitch 0.2: the controls rotate to 90, the indicators to
        // -90, mOrientation is 90 and mPicRotate is 0. With pitch 1.0 they are 0, 0, 0 and 90. In
        // dock mode a pitch inside the band forces orientation 0 and blocks QR detection, and a
        // pitch outside it only allows detection.
        if (mPictureMode == PICTURE_ORIENTATION || mIsDock) {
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
        // Refreshes the card outline, whose size and drawable depend on mOrientation.
        updateSideIndicator();
    }
    /**
     * Acquires the media provider client once; onStop releases it and sets the field back to null.
     */
    private void keepMediaProviderInstance() {
        // We want to keep a reference to MediaProvider in camera's lifecycle.
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver()
                    .acquireContentProviderClient("media");
        }
    }
    /**
     * Result codes used by the callers: 0 ends with a result (CameraResult, launch mode, image
     * path), 2 cancels without extras, and 3 ends after a failure. The periodic runnable is
     * removed first so that no autofocus runs while the activity finishes.
     */
    private void finishCamera(int JUDGE_CODE_ID, boolean IsNeedResult, CameraResult mResult) {
        Bundle bData = new Bundle();
        bData.putInt("JUDGE_CODE_ID", JUDGE_CODE_ID);
        if (IsNeedResult) {
            bData.putSerializable("CAMERA_RESULT", mResult);
            bData.putInt("result_camera_mode", mCameraMode);
            bData.putString("result_image_path", mCurrentImageName);
        }
        Intent intent = new Intent();
        intent.putExtras(bData);
        setResult(Activity.RESULT_OK, intent);
        if(mPeriodicEventHandler != null && doPeriodicTask != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        Camera.this.finish();
    }

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {

        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            // Lag runs from onSnap's start time to the shutter callback.
            // Lag is measured from mCaptureStartTime, which must be set before the picture is
            // taken, e.g. start 1000 and shutter 1180 give 180 ms.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            // Resets mFocusState to 0 once the shutter fires, so the next shutter press starts a
            // new focus.
            clearFocusState();
        }
    }

    /**
     * Runs once per instance, after the surface exists and the preview is running. It binds the
     * shutter, language, count and cancel controls, sets their visibility for the launch mode,
     * wires the done/cancel logic, then sets brightness and registers an idle task.
     */
    private void initializeFirstTime() {
        if (mFirstTimeInitialized)
            return;

        // keep media provider instance
        keepMediaProviderInstance();

        mContentResolver = getContentResolver();

        // shutter button
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);
        mSideRectangle = (SideRectangle) findViewById(R.id.side_rectangle);
        mLinearLayoutLanguage = (LinearLayout) findViewById(com.zenvetia.fileexplorer.R.id.linearLayout_language);
        mTextViewLanguage = (TextView) findViewById(R.id.textView_language);
        mPicCountTextView = (TextView) findViewById(R.id.textview_pic_count);
        mPicCountTextView.setText(String.valueOf(mTakePictureCount));
        mPicCountLinearLayout = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
        mCancelButton = (RotateImageView) findViewById(R.id.btn_camera_done);
        mCancelQRcodeButton = (RotateImageView) findViewById(R.id.btn_camera_qr_cancel);

        mLinearLayoutLanguage.setOnTouchListener(new View.OnTouchListener() {

            // Shows or hides the language popup on ACTION_DOWN and mirrors the pressed state on
            // the label; it returns false so the event is not consumed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLinearLayoutLanguage.getVisibility() == View.VISIBLE) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mLanguagePopWindow != null) {
                                if (!mLanguagePopWindow.isShowing()) {
                                    // The popup is placed above the label with negative offsets.
                                    // Example: a 48 px item height with 5 languages gives y = 240,
                                    // and the offset adds the view height and half the arrow
                                    // height. When the list is taller than the screen, the screen
                                    // height is used instead.
                                    int y = (int) getResources().getDimension(R.dimen.camera_lang_item_minHeight) * mLanguagePopWindowListView.getCount();
                                    int x = (int) getResources().getDimension(R.dimen.camera_lang_window_margin_left);
                                    int hei = y + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)/2;
                                    int screen_hei = getWindowManager().getDefaultDisplay().getHeight();

                                    if (y > screen_hei) {
                                        y = screen_hei + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)/2;
                                    } else {
                                        y = hei;
                                    }
                                    mLanguagePopWindow.showAsDropDown(mLinearLayoutLanguage, -x, -y);
                                } else {
                                    // A second press while the popup is showing dismisses it; an
                                    // exception from dismiss is ignored.
                                    try {
                                        if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
                                            mLanguagePopWindow.dismiss();
                                        }
                                    } catch (Exception e) {
                                        // nothing to do
                                    }
                                }
                            }
                            mTextViewLanguage.setPressed(true);
                            break;
                            default:
                                mTextViewLanguage.setPressed(false);
                                break;
                    }
                }
                return false;
            }
        });

        // Mode 0 always shows the language picker. Mode 3 shows it only for an INSERT intent and
        // always shows the card outline and the cancel icon.
        if (mCameraMode == 0) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
        } else if (mCameraMode == 3) {
            if (getIntent() == null || getIntent().getAction() == null || !getIntent().getAction().equalsIgnoreCase("android.intent.action.INSERT")) {
                mLinearLayoutLanguage.setVisibility(View.GONE);
            } else {
                mTextViewLanguage.setText(getString(mDefaultLanguageName));
                mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            }
            mSideRectangle.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
        }
        
        mPictureMode = 2;

        /* btn click events */
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dock done: when exactly one card has been captured and its back is still
                    // expected, the front alone is recognized, and RecognizeCardTask finishes the
                    // activity. Otherwise the session ends with CameraResult type 2.
                    if (mIsDock) { // Dock Mode.
                        if (mTakePictureCount == 1 && mCardSide == 2) {
                            if (!mIsRecognizing) {
                                // Set before the task starts so that repeated presses do not queue
                                // another recognition.
                                mIsRecognizing = true;
                                saveHasTokenPic();
                            }
                        } else {
                            mIsDock = false;
                            mIsQRcode = false;
                            mCameraResult = new CameraResult(2, 2,
                                    mDockImageProcessOrder,mCardLanguageOrder, mTripleImageCount,
                                    mImageRotateAngle);
                            
                            finishCamera(0, true, mCameraResult);
                        }
                        
                        // The batch_recognize update broadcast is sent on both dock paths.
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("batch_recognize", true);
                        sendBroadcast(intent);
                    } else {   // normal camera mode
                        // In plain camera mode a count of zero simply cancels with code 2.
                        if (mTakePictureCount > 0) {
                            mCameraResult = new CameraResult(0, 2,
                                    mDockImageProcessOrder,mCardLanguageOrder, mTripleImageCount,
                                    mImageRotateAngle);
                             
                            // A single card that was not continued with "next card" goes straight
                            // to recognition instead of returning a batch result.
                            if (mTakePictureCount == 1 && !mIsNextCard) {
                                saveHasTokenPic();
                            } else {
                                // When the back was pending, the front already captured is saved
                                // as a one-side batch row (image source 0) before the activity
                                // finishes.
                                if (mIsBackSide) {
                                    BatchModel batch = new BatchModel();
                                    batch.mCardID = mCardModel.mID;
                                    batch.mGroupID = MainActivity.mGroupID;
                                    batch.mStatus = 0;
                                    batch.mImageSource = 0;
                                    batch.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
                                    
                                    ModelInfo info = new ModelInfo();
                                    info.mAngle = 0;
                                    info.mZoomSize = 1;
                                    info.mImageProcessType = mFrontImageProcessSetting;
                                    info.mCardSide = 0;
                                    info.mRecogLang = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(Camera.this, false);
                                    batch.mInfos.add(info);
                                    
                                    DBManager.mBatch.insertBatchCard(batch);
                                }
                                finishCamera(0, true, mCameraResult);
                            }
                            Intent intent = new Intent();
                            intent.setAction("com.zenvetia.update");
                            intent.putExtra("batch_recognize", true);
                            sendBroadcast(intent);
                        } else {
                            finishCamera(2, false, null);
                        }
                    }
                }
            });
        }
        
        if (mCancelQRcodeButton != null) {
            mCancelQRcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the static QR flag before cancelling, because static state outlives
                    // this instance.
                    mIsQRcode = false;
                    finishCamera(2, false, null);
                }
            });
        }

        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        // Sizes the focus rectangle to the preview now that it exists.
        updateFocusIndicator();

        initializeScreenBrightness();
        initializeFocusTone();
        mFirstTimeInitialized = true;
        // Must come after mFirstTimeInitialized is set; the idle task checks the storage folder
        // once the message queue is idle.
        addIdleHandler();
    }

    /**
     * Returning false from queueIdle removes the handler, so the folder check runs once.
     */
    private void addIdleHandler() {
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ImageManager.ensureOSXCompatibleFolder();
                return false;
            }
        });
    }

    /**
     * Runs on later resumes or surface changes after first-time init, so only the tone setup and
     * the provider client are refreshed.
     */
    private void initializeSecondTime() {
        initializeFocusTone();
        keepMediaProviderInstance();
    }
    
    // this handle every camera action.
    private void doAction(int aReturnCode) {

        // -1000 recreates the native capture buffer before the result is handled. The result codes
        // from the stability task are: 1 card stable, 0 no card, 2 QR position not found, 3 focus
        // position found, -1 memory error.
        if (aReturnCode == -1000) {
            JNISDK_ENHANCE.CreateCaptram();
        }
        Log.d("ZenveTia", "doAction aReturnCode = " + aReturnCode);
        Log.d("ZenveTia", "doAction mFocusState = " + mFocusState);
        // Reset button visible status
        mSkipBtn.setVisibility(View.GONE);
        if( mIsDock && mIsDuplex && mCardSide==2 ) {
                mSkipBtn.setVisibility(View.VISIBLE);
        }

        if (aReturnCode == 1) { // Recognized ing
            if (mHintTextView != null)
                mHintTextView.setText(R.string.Tip_dock_hint_capture);
            // Detection pauses while the auto-snap runs; JpegPictureCallback re-enables it.
            mCanDetection = false;
            mIsCanTakeCardImage = true;
            mHasRecogText = false;
            mIsAutoSnap = true;
            mFocusState = 0;
            // After an earlier focus failure the picture is taken at once. Otherwise autoFocus
            // runs and AutoFocusCallback snaps because mIsAutoSnap is set.
            if (mIsFocusFail) {
                mIsAutoSnap = false;
                if (mImageCapture!=null) mImageCapture.onSnap();
            }
            else {
                autoFocus();
            }
        } else if (aReturnCode == 0) { // 无名片
            // The hint is refreshed only after the QR position has been learned (mHasRecogText),
            // so early 0 results leave the detection hint as it is.
            if (mHasRecogText) {
                if (mHintTextView != null) {                	
                    if (!mIsDuplex) {            // normal rectangle drawing
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else {
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                            mSideRectangle.setDrawable(getCardSideResourceID());
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                            mSideRectangle.setDrawable(getCardSideResourceID());
                        }
                    }
                }
            }
        } else if (aReturnCode == 2) { // Focus QR code Position fail
            // After 10 failed attempts in the first phase the warning dialog appears, and
            // detection stops so later results only reset native memory.
            if (mNoQRCodeCount >= 10) {
                if (mIsFirst) {
                    CreateWarning1DLG();
                    mCanDetection = false;
                }
            } else if (mFocusState != 1) {
                focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                mNoQRCodeCount++;
            }
        } else if (aReturnCode == 3) { // Focus OK
            if (mIsFirst) {
                // The QR y is converted from preview-image pixels to view pixels using view height
                // / preview width, because the preview is rotated 90 degrees. Example: a 1920 px
                // view with a 1280 px preview width gives a ratio of 1.5, so qrPosy 400 becomes
                // 600, which is saved for the next session.
                int qrPosy = JNISDK_ENHANCE.getQRPosy();
                if (qrPosy > 0) {
                    float ratioForSnapImage = (float)mSurfaceView.getHeight() / mPreviewSize.width;
                    mFirstFocusPoint.y = (int) (qrPosy * ratioForSnapImage);
                    mPreferences.edit().putInt(
                        "pref_camera_focus_position_key", mFirstFocusPoint.y).commit();
                }                
            }
            // Once the position is known the periodic refocus stops, and further frames only check
            // for a stable card.
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                mIsFirst = false;
                mHasRecogText = true;
                // After the first capture the pager is hidden so the mode cannot change in the
                // middle of a batch.
                if (mTakePictureCount > 0){
                    mViewPager.setVisibility(View.INVISIBLE);
                }
                if (mHintTextView != null) {
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                    } else {
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                        }
                    }
            }
        } else if (aReturnCode == -1) {
            	Toast.makeText(this,
    		                R.string.Tip_dock_warning_memory_error, Toast.LENGTH_LONG)
    		                .show();
        }

        // Clearing the flag lets the next preview frame start a new stability task.
        mIsRunning = false;
    }

    /**
     * Points the focus area at a view coordinate when the device supports focus areas. When first
     * is false it also selects the focus mode: the stored mode if macro is supported, otherwise
     * auto. Parameter errors are only logged.
     */
    public void focusOnDefault(float x, float y, boolean first) {
    	
    	if (mCameraDevice == null) return;
        android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
        if (parameters != null && parameters.getMaxNumFocusAreas() > 0) {
            // The rectangle is calculateTapArea's 400 x 400 square in driver coordinates, with the
            // maximum weight of 1000.
            Rect newRect = calculateTapArea(x, y, 1f);
            List<android.hardware.Camera.Area> areas = new ArrayList<android.hardware.Camera.Area>();
            areas.add(new android.hardware.Camera.Area(newRect, 1000));
            parameters.setFocusAreas(areas);
        }

        if (!first) {   // not first
            List<String> modes = parameters.getSupportedFocusModes();

            if ((modes != null) && (modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO))) {
		   // When macro is supported the stored preference wins, with macro as its default; a null
		   // result falls back to auto.
		   mFocusMode = mPreferences.getString("pref_camera_focusmode_key", android.hardware.Camera.Parameters.FOCUS_MODE_MACRO);
	  	   if (mFocusMode==null) {
		   		mFocusMode = android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
			  }		   
                parameters.setFocusMode(mFocusMode);
            } else if ((modes != null) && (modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO))) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        try {
        	mCameraDevice.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a view point to a 400 x 400 rectangle (for coefficient 1) in the camera's -1000..1000
     * area space, swapping the axes because the preview is rotated. Example with a 1080 x 1920
     * view and a tap at (540, 960): x mirrors to 540, both centres are 0, left clamps from -200 to
     * 0 and top is -200, giving (0, -200, 400, 200).
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
    	float focusAreaSize = 400;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
    	
        RectF rectF;
        
        if (mSurfaceView!=null && mSurfaceView.getHeight()!=0 && mSurfaceView.getWidth()!=0)  {   // maybe first opening
            // x is mirrored first; the 270-degree branch mirrors it back and negates left, so that
            // left falls in -600..0 instead of 0..600.
            x = mSurfaceView.getWidth() - x;
        	if (getCorrectCameraOrientation() == 270) {
            	x = mSurfaceView.getWidth() - x;
            	if (x<0) x = 0;
            	
                int centerX = (int) (x * 2000 / mSurfaceView.getWidth()  - 1000);
                int centerY = (int) (y * 2000 / mSurfaceView.getHeight()  - 1000);
                
                //This rect is NOT Rotated..
                int left = 0, right, top = 0, bottom;
                left = clamp(centerY - areaSize / 2, 0, 1000 - areaSize) * -1;
                top = clamp(centerX - areaSize / 2, areaSize - 1000, 0);
                
                right = left + areaSize;
                bottom = top + areaSize;
                
                rectF = new RectF(left, top, right, bottom);
            }
            else {
                int centerY = (int) (y * 2000 / mSurfaceView.getHeight()  - 1000);
                int centerX = (int) (x * 2000 / mSurfaceView.getWidth()  - 1000);
                
                //This rect is NOT Rotated..
                int left = 0, right, top = 0, bottom;
                left = clamp(centerY - areaSize / 2, 0, 1000 - areaSize);
                top = clamp(centerX - areaSize / 2, areaSize - 1000, 0);
                
                right = left + areaSize;
                bottom = top + areaSize;

                rectF = new RectF(left, top, right, bottom);
            }


        } else {   // initial value
            // Before layout the view size is 0, so a fixed 200 x 200 rectangle is returned instead
            // of dividing by zero.
            rectF  = new RectF( 0, -100, 200, 100);
        }


        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));
    }

    
    /**
     * Non-cancelable dialog shown after the QR position search fails. "Manual" focuses at the
     * preview centre and re-enters dock mode with shutter capture. "Send problem" collects logs
     * off the UI thread, offers them by email, and then ends the session the same way the done
     * button does.
     */
    private void CreateWarning1DLG() {
        new AlertDialog.Builder(this)
        .setCancelable(false)
        .setMessage(R.string.Tip_dock_button_error_message1)
        .setPositiveButton(R.string.Com_dock_button_manual,
            new DialogInterface.OnClickListener() {
        
                @Override
                public void onClick(DialogInterface dialog, int which) {
        
                    dialog.dismiss();
                    
                    // Focus areas need API 14; getDefaultFocusPoint(0) is the centre of the
                    // preview.
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                    	Point p = getDefaultFocusPoint(0);
                    	focusOnDefault(p.x, p.y, false);
                    }
                    mIsManually = true;
                    switchModeInterface(0);
                    autoFocus();
                }
            })
        .setNegativeButton(R.string.Com_dock_button_problem_send,
            new DialogInterface.OnClickListener() {
        
                @Override
                public void onClick(DialogInterface dialog, int which) {
        
                    dialog.dismiss();
        
                    // The AsyncTask collects logs on a pool thread, and onPostExecute builds the
                    // email on the UI thread.
                    new AsyncTask<Void, Void, Boolean>() {
        
                        private ProgressDialog mProgressDialog;
        
                        private LogCollector mLogCollector = new LogCollector(Camera.this);
                        
                        @Override
                        protected void onPreExecute() {
        
                            mProgressDialog = ProgressDialog.show(
                                Camera.this,
                                null,
                                getString(R.string.Tip_setting_active_code_message_activating),
                                true);
                        }
        
                        @Override
                        protected Boolean doInBackground(Void... args1) {
        
                            return mLogCollector.collect();
        
                        }
        
                        @Override
                        protected void onPostExecute(Boolean result) {
        
                            String now = DateTimeUtil.getNowDateInfo();
        
                            String toAddress = getResources()
                                .getString(R.string.Com_app_feedback_email_address);
                            String title = getResources()
                                .getString(R.string.Com_app_feedback_email_subject)
                                +" "+DateTimeUtil.getBuildVersion(Camera.this) + " " + now;
                            if (VersionManager.isLiteVersion(Camera.this)){
                                title +=" Lite";
                            }
                            String content = getResources()
                                .getString(R.string.Tip_app_feedback_email_prompt);
                            String submitInfo = LogUtil.getFeedbackInfo(
                                Camera.this, content, MainActivity.mIsLitePurchased);
                            
                            // The time string is made file-safe: spaces become underscores and
                            // colons and hyphens are removed, so "a-b c:d" becomes "ab_cd".
                            String fileName = now.replace(" ", "_");
                            fileName = fileName.replace(":", "");
                            fileName = fileName.replace("-", "");
                            // The feedback text moves into content, and submitInfo is then
                            // replaced with the fixed preface text.
                            content = submitInfo;
                            submitInfo = "Preface\nPreface line 2";
                            
                            String sdRoot = Environment.getExternalStorageDirectory().toString();
                            fileName = sdRoot + File.separator + fileName + ".txt";
                            String logPath = fileName;
                            try {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {
        
                            } finally {
                                mProgressDialog = null;
                            }
                            String qrCodeLogPath = FileManager.TEMP_PATH + "QRCode.jpg";
                            // EMail
                            if (!mLogCollector.sendLogFile(
                                toAddress, title, content, submitInfo, logPath, qrCodeLogPath)) {
                                
                                // Send a normal mail
                                String uriText;
        
                                uriText = "mailto:"
                                    + getResources()
                                        .getString(R.string.Com_app_feedback_email_address);
        
                                Uri uri = Uri.parse(uriText);
                                Intent its = new Intent(Intent.ACTION_SENDTO, uri);
                                its.putExtra(Intent.EXTRA_SUBJECT, title);// 主题
                                its.putExtra(Intent.EXTRA_TEXT, content);// 内容
                                startActivity(Intent.createChooser(its, null));
                            }
        
                            // Whichever way the mail went, the session then ends as the done
                            // button would end it for the current mode and count.
                            if (mIsDock) {
                                mIsDock = false;
                                mIsQRcode = false;
                                mCameraResult = new CameraResult(2, 2,
                                        mDockImageProcessOrder,mCardLanguageOrder, mTripleImageCount,
                                        mImageRotateAngle);
                                finishCamera(0, true, mCameraResult);
                            } else {   // normal camera mode
                                if (mTakePictureCount > 0) {
                                    mCameraResult = new CameraResult(0, 2,
                                            mDockImageProcessOrder,mCardLanguageOrder, mTripleImageCount,
                                            mImageRotateAngle);
                                     
                                    if (mTakePictureCount == 1 ) {
                                        saveHasTokenPic();
                                    } else {
                                        finishCamera(0, true, mCameraResult);
                                    }
                                } else {
                                    finishCamera(2, false, null);
                                }
                            }
                            
                        }
        
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
                }
            }).show();
    
    }
	
	/**
	 * mIsShowDialog stops switchModeInterface from showing this again and makes onPreviewFrame
	 * ignore dock frames while it is up. "Purchased" stores the flag. "Close" switches to camera
	 * mode, saves that choice, moves the pager and posts camera_mode.
	 */
	private void showPhoneKitDLG() {
		mIsShowDialog = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_PhoneKit_Warning_Dialog_Message).setNeutralButton(R.string.Com_Button_purchased, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppPreferenceManager.setIsBuyPhoneKit(Camera.this, true);
				mIsShowDialog = false;
			}
		}).setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mIsShowDialog = false;
				switchModeInterface(1);
				mIsQRRecog = false;
				mIsRunning = false;
				mViewPager.setCurrentItem(1, true);
				AppPreferenceManager.setCameraMode(Camera.this, 1);
				Message message = new Message();
				message.what = R.id.camera_mode;
				mCameraHandler.sendMessage(message);
			}
		});
		builder.show();
	}
	
	/**
	 * Dismissal errors are ignored, and the field is always set to null, so later isShowing checks
	 * see no dialog.
	 */
	private void doLoadingDialogDismiss() {
		try {
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		} catch (Exception e) {
			
		} finally {
			
			mLoadingDialog = null;
		}
	}
	
	/**
	 * File title from the localized date pattern in image_file_name_format applied to the capture
	 * time.
	 */
	private String createName(long dateTaken) {
		return new SimpleDateFormat(getString(R.string.image_file_name_format)).format(new Date(dateTaken));
	}

	/**
	 * Only the capture count and the current card ID are kept, so a recreated activity continues
	 * the same card's file names.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mTakePictureCount", mTakePictureCount);
		outState.putString("mCardModel.mID", mCardModel.mID);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh instance gets a new 10-character card ID; a restored one keeps the saved ID and
		// count.
		if (savedInstanceState != null) {
			mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
			mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
		} else {
			mCardModel.mID = CardModelManager.createUniqueID(10);
		}
		mIsDuplex = AppPreferenceManager.getCardSideValue(this.getApplicationContext());
		mIsManually = !AppPreferenceManager.getPhonekitModeValue(this);
		// The fullscreen flag is set before setContentView so the window is laid out without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.camera);
		// The control overlay is inflated on top of the preview layout; later findViewById calls
		// reach into both.
		getLayoutInflater().inflate(R.layout.camera_control, mainLayout);
		mDockImageProcessOrder = new ArrayList<Integer>();
		mCardLanguageOrder = new ArrayList<Byte>();
		mImageRotateAngle = new ArrayList<Integer>();
		mDrawOne = (ImageView)findViewById(R.id.iv_focus_white);
		mDrawTwo = (ImageView)findViewById(R.id.iv_focus_red);
		mDrawThree = (ImageView)findViewById(R.id.iv_focus_green);
		mFrame = (FrameLayout) findViewById(R.id.frame);
		mFrame.setOnTouchListener(new MyTouchListener());

		mHintLinearLayout = (LinearLayout) findViewById(R.id.ll_dock_status);
		mHintTextView = (TextView) findViewById(R.id.tv_dock_status);
		
		mSkipBtn = (Button) findViewById(R.id.skip_button);
		mFlashBtn = (ImageView) findViewById(R.id.iv_flash);
		mLightBtn = (ImageView) findViewById(R.id.iv_light);
		mCutBtn = (ImageView) findViewById(R.id.iv_cut);
		mInfoBtn = (ImageView) findViewById(R.id.iv_info);
		mDuplexBtn = (ImageView) findViewById(R.id.iv_duplex);
		mQRcodeLightBtn = (ImageView) findViewById(R.id.iv_qrcode_light);
		//
		// Launched through an INSERT intent
		//
		if ((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equalsIgnoreCase("android.intent.action.INSERT"))) {
			ArrayList<Byte> buffer = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
			mCameraMode = 3;// intent mode
			FileManager.createDirs(getApplicationContext());
			mStorePath = FileManager.IMAGES_PATH;
			if (mCardName == null)
				mCardName = new String[4];
			mCardName[0] = mCardModel.mID + "Front.jpg";
			mCardName[1] = mCardModel.mID + "Back.jpg";
			mCardName[2] = "1";
			mCardName[3] = mCardModel.mID;
			initView();// display camera's button
			mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(buffer);
			mLanguageOrder = buffer;
			mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
			mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

			if (mViewPager != null) {
				mViewPager.setVisibility(View.INVISIBLE);
			}
		} else {
			// For other launches the caller's CameraPref supplies the mode, store path, image
			// names and the back-side flag.
			CameraPref mCameraPref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");
			if (mCameraPref != null) {
				mCameraMode = mCameraPref.mType;
				mStorePath = mCameraPref.mStorePath;
				mCardName = mCameraPref.mImageName;
				mIsBackSide = mCameraPref.mIsBackSide;
			}
			if (mCameraMode == 0) {
				// Mode 0 reads the running image count from the caller's slot 2, then rebuilds the
				// names for this instance's card ID, leaving slot 2 null.
				mTripleImageCount = Integer.valueOf(mCardName[2]);
				mCardName = new String[4];
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;
				initView();// Display Buttons at camera.
				mLanguage = mCameraPref.mLanguage;
				mLanguageOrder = mCameraPref.mLanguageOrder;
				mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
				mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
			}
		}
		// init needs the views and, for the popup, mLanguage, so it runs after both branches
		// above.
		init();

		mSurfaceView = (SurfaceView) this.findViewById(R.id.camera_preview);
		mPreferences = new ComboPreferences(this);
		CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());
		// The preferred camera ID decides which device is opened and which local preference set is
		// used.
		mCameraID = CameraSettings.readPreferredCameraId(mPreferences);
		mPreferences.setLocalId(this, mCameraID);
		CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());

		if(mInfoBtn != null){
			// The focus button icon shows the stored focus mode, with "auto" as the default here.
			mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "auto");
			if (android.hardware.Camera.Parameters.FOCUS_MODE_MACRO.equals(mFocusMode)) {
				mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
			} else {
				mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
			}
		}
		
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
			mLoadingDialog.setCancelable(false);
		}

		if (mIsTakePicture) {
			mIsTakePicture = false;
		}

		// Every session starts on the front image of the current card.
		mCurrentImageName = mStorePath + mCardName[0];// init at front side

		//
		// Camera Handler.
		//
		mCameraHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// focus_finish resets the focus state and the marker; change_focus_mode clears the
				// focus and starts it again.
				if (msg.what == R.id.focus_finish) {
					mFocusState = 0;
					if(mFocusRectangle != null){
						mFocusRectangle.clearFocusPoint();
					}
				}else if (msg.what == R.id.change_focus_mode) {//switch focus mode
					clearFocusState();
					doFocus(true);
				}else if (msg.what == R.id.qrcode_mode) {
					// In mode 0, the saved pager index picks the mode. In the two-page layout the
					// QR page has index 1, so the value is forced to 2.
					int cameraMode = 2;
					if (mCameraMode == 0) {
						cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
						if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
							cameraMode = 2;
						}
					}
					switchModeInterface(cameraMode);
				}else if (msg.what == R.id.camera_mode) {
					// Mode changes are ignored until the preview is running, because
					// switchModeInterface reads camera parameters.
					if (!mPreviewing) {
						return;
					}
					closeQRcodeLight();
					// In the two-page layout a saved index of 1 is the QR page, so it maps to 2;
					// any other saved value leaves plain camera mode (1).
					int cameraMode = 1;
					if (mCameraMode == 0) {
						int savedMode = AppPreferenceManager.getCameraMode(Camera.this);
						if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
							cameraMode = savedMode;
						} else if (savedMode == 1) {
							cameraMode = 2;
						}
					}
					switchModeInterface(cameraMode);
					// The runnable is posted only when neither flag is set; it autofocuses only if
					// one of them has become true by the time it runs.
					if (!mIsQRcode && !mIsDock) {
						mPeriodicEventHandler.postDelayed(doPeriodicTask, 1500);
					}
				}else if (msg.what == R.id.dock_mode) {
					// Entering dock mode always resets the control rotation to 0.
					int cameraMode = 0;
					if (mCameraMode == 0) {
						cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
					}
					switchModeInterface(cameraMode);
					setAllBtnRotate(0);
					setOrientationIndicator(0);
				}
				super.handleMessage(msg);
			}
		};
		//
		// end Camera Handler.
		//

		if (!ensureCameraDevice()) {
			Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// mSurfaceHolder is still null here. The thread sets up parameters and starts the preview,
		// and surfaceChanged later attaches the real surface through restartPreview or
		// setPreviewDisplay.
		final Thread startPreviewThread = new Thread(new Runnable() {
			public void run() {
				try {
					mStartPreviewFail = false; 
					startPreview();
				} catch (CameraHardwareException e) {
					// In eng build, the exception is rethrown
					if ("eng".equals(Build.TYPE)) {
						throw new RuntimeException(e);
					}
					mStartPreviewFail = true;
				}
			}
		});
		startPreviewThread.start();
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		try {
			// onCreate waits for the thread, so mParameters is filled before the flash and focus
			// checks below. An interruption is ignored.
			startPreviewThread.join();
			if(mStartPreviewFail) {
				showCameraErrorAndFinish();
				return;
			}
			
		} catch (InterruptedException ex) {

		}

		// Messages: camera_save_pic_dialog runs jump; image_processing_finish forwards to
		// go_to_view_pager; go_to_view_pager opens ImagePreview or finishes, depending on
		// mCameraMode; change_save_image_name points mCurrentImageName at the current side.
		mAddPageFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.camera_save_pic_dialog) {
					jump();
				} else if (msg.what == R.id.image_processing_finish) {
					//
					// Begin show view pager the result
					//
					Message message = new Message();
					message.what = R.id.go_to_view_pager;
					mAddPageFinishHandler.sendMessage(message);
				} else if (msg.what == R.id.go_to_view_pager) {
					switch (mCameraMode) {
						case 0 : {
							if (mViewPager != null) {
								// In the two-page layout page 0 is the camera page, so the index
								// is moved up by one and both layouts use 1 for plain camera. Only
								// that page opens ImagePreview, with request 2004.
								int index = mViewPager.getCurrentItem();
								if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
									if (index == 0)
										++index;
								}
								if (index == 1) {
									mPictureMode = 2;
									Bundle bundle = new Bundle();
									bundle.putString("STORE_PATH", mStorePath);
									bundle.putString("IMAGE_NAME", mCurrentImageName);
									bundle.putString("CARD_ID", mCardName[3]);
									bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
									bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
									bundle.putInt("COUNT", mTakePictureCount);
									bundle.putBoolean("BACKSIDE", mIsBackSide);
									bundle.putBoolean("INTENT", false);
									// The front's process setting is remembered here, because the
									// back may be taken with different settings.
									mFrontImageProcessSetting = mImageProcessSetting;
									Intent intent = new Intent();
									intent.putExtras(bundle);
									intent.setClass(Camera.this, ImagePreview.class);
									startActivityForResult(intent, 2004);
								}
							}
							break;
						}
						case 1 : {
							mPictureMode = 2;
							if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
								// isDestroyed exists only from API 17; older devices dismiss
								// without checking.
								if (Build.VERSION.SDK_INT >= 17) {
									if (!isDestroyed()) {
										doLoadingDialogDismiss();
									}
								} else {
									doLoadingDialogDismiss();
								}
							}
							mCameraResult = new CameraResult(0, 2);
							finishCamera(0, true, mCameraResult);
							break;
						}
						// Mode 3 opens ImagePreview flagged INTENT only for a real INSERT intent;
						// otherwise it finishes with a plain result.
						case 3: {// call from Camera Intent
							if((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equalsIgnoreCase("android.intent.action.INSERT"))) {
								if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
									if (Build.VERSION.SDK_INT >= 17) {
										if (!isDestroyed()) {
											doLoadingDialogDismiss();
										}
									} else {
										doLoadingDialogDismiss();
									}
								}
								Bundle bundle = new Bundle();
								bundle.putString("STORE_PATH", mStorePath);
								bundle.putString("IMAGE_NAME", mCurrentImageName);
								bundle.putString("CARD_ID", mCardName[3]);
								bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
								bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
								bundle.putInt("COUNT", mTakePictureCount);
								bundle.putBoolean("BACKSIDE", mIsBackSide);
								bundle.putBoolean("INTENT", true);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Camera.this, ImagePreview.class);
								startActivityForResult(intent, 2004);
							}else {
								mPictureMode = 2;
								if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
									if (Build.VERSION.SDK_INT >= 17) {
										if (!isDestroyed()) {
											doLoadingDialogDismiss();
										}
									} else {
										doLoadingDialogDismiss();
									}
								}
								mCameraResult = new CameraResult(0, 2);
								finishCamera(0, true, mCameraResult);
							}

							break;
						}
						case 2: {// go to done.
							mPictureMode = 2;
							mCameraResult = new CameraResult(0, 2);
							finishCamera(0, true, mCameraResult);
							break;
						}
					}
				} else if (msg.what == R.id.change_save_image_name) {
					// Only the front side advances mTripleImageCount; the back side just switches
					// the target file.
					switch (mCardSide) {
						case 1 :
							++mTripleImageCount;
							mCurrentImageName = mStorePath + mCardName[0];
							break;
						case 2 :
							mCurrentImageName = mStorePath + mCardName[1];
							break;
					}
				}
				super.handleMessage(msg);
			}
		};
		// Initial control set: modes 0, 1 and 3 show flash, light and clip; mode 2 shows only
		// flash.
		switch (mCameraMode) {
			case 3 :
			case 0 :
			case 1 : {
				mFlashBtn.setVisibility(View.VISIBLE);
				mLightBtn.setVisibility(View.VISIBLE);
				mCutBtn.setVisibility(View.VISIBLE);
				mDuplexBtn.setVisibility(View.GONE);
				mQRcodeLightBtn.setVisibility(View.GONE);
				break;
			}
			case 2 : {
				mFlashBtn.setVisibility(View.VISIBLE);
				mLightBtn.setVisibility(View.GONE);
				mCutBtn.setVisibility(View.GONE);
				mDuplexBtn.setVisibility(View.GONE);
				mQRcodeLightBtn.setVisibility(View.GONE);
				break;
			}
		}
		mPictureMode = 2;
		   // Sensors are only looked up here; onResume registers the listeners and onPause
		   // unregisters them.
		   mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	     	mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	     	mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// mParameters was filled by the preview thread joined above.
		if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}

		// Hide the focus mode button unless both auto and macro focus are supported.
		boolean isSupportAuto = false;
		boolean isSupportMacro = false;
		for (String buffer : mParameters.getSupportedFocusModes()) {
			if (buffer.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
				isSupportAuto = true;
			} else if (buffer.equals(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO)) {
				isSupportMacro = true;
			}
		}
		if (isSupportAuto && isSupportMacro) {
			mInfoBtn.setVisibility(View.VISIBLE);
		} else {
			mInfoBtn.setVisibility(View.GONE);
		}
	}
    
    /**
     * Applies one of the pager modes (0 dock, 1 camera, 2 QR): sets the static flags and
     * mPictureMode, shows the matching controls and hints, and may ask about the phone kit. It
     * then resets mCardSide to 1, clears focus, rewires the preview callback and periodic
     * autofocus, and restores the QR torch.
     */
    private void switchModeInterface(int type){
    	boolean hasAutoFocus = false;
    	boolean hasMacroFocus = false;
    	for (String mode : mParameters.getSupportedFocusModes()) {
            if (mode.equals(Parameters.FOCUS_MODE_AUTO))
            	hasAutoFocus = true;
            else if (mode.equals(Parameters.FOCUS_MODE_MACRO))
            	hasMacroFocus = true;
        }
        
        // dock mode without a purchased phone kit
        if (type == 0 && !AppPreferenceManager.getIsBuyPhoneKit(this) && mIsShowDialog == false){
			// Entering dock mode without a recorded phone-kit purchase shows the dialog once;
			// mIsShowDialog stops repeats while it is open.
			showPhoneKitDLG();
        }
        switch (type) {
        	case 0: //Dock mode
        		mIsDock = true;
        		mIsQRcode = false;
        		mPictureMode = 1;
        		mShutterButton.setOnShutterButtonListener(this);
        		mCancelButton.setVisibility(View.VISIBLE);
        		mLinearLayoutLanguage.setVisibility(View.VISIBLE);
        		mCancelQRcodeButton.setVisibility(View.GONE);
        		mFlashBtn.setVisibility(View.VISIBLE);
        		mLightBtn.setVisibility(View.VISIBLE);
        		mCutBtn.setVisibility(View.VISIBLE);
        		if (!hasAutoFocus || !hasMacroFocus)
        			mInfoBtn.setVisibility(View.GONE);
    			mDuplexBtn.setVisibility(View.VISIBLE);    	
        		mQRcodeLightBtn.setVisibility(View.GONE);
        		mHintTextView.setVisibility(View.VISIBLE);
        		mHintLinearLayout.setVisibility(View.VISIBLE);
        		mPicCountLinearLayout.setVisibility(View.VISIBLE);

    			// With no capture yet, the count is hidden and the button reads cancel; otherwise
    			// it reads done.
    			if (mTakePictureCount == 0) {
    				mPicCountLinearLayout.setVisibility(View.GONE);
    				mPicCountTextView.setVisibility(View.GONE);
    				mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
    			}
    			else{
            		mPicCountLinearLayout.setVisibility(View.VISIBLE);
            		mPicCountTextView.setVisibility(View.VISIBLE);
            		mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
            	}
				
        		// If the native capture buffer cannot be created, the session ends with code 3.
        		if (!JNISDK_ENHANCE.CreateCaptram()){
    				finishCamera(3, false, null);
    				return;
    			}
            	
    			//manually and auto mode
    			if (!mIsManually){
					mShutterButton.setVisibility(View.INVISIBLE);
					mHintTextView.setText(R.string.Tip_dock_hint_detection);
				}
				else{
					mShutterButton.setVisibility(View.VISIBLE);
					
					if (!mIsDuplex)
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
					else if (mCardSide == 2)
						mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
					else if (mCardSide == 1)
						mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
				}   
  				
				updateSideIndicator();
        		break; 
        		
        	case 2: //QR code mode
        		mIsDock = false;
        		mIsQRcode = true;
        		mPictureMode = 2;
        		mShutterButton.setVisibility(View.GONE);
        		mCancelButton.setVisibility(View.GONE);
        		mLinearLayoutLanguage.setVisibility(View.GONE);
        		mCancelQRcodeButton.setVisibility(View.VISIBLE);
        		mFlashBtn.setVisibility(View.GONE);
        		mLightBtn.setVisibility(View.GONE);
        		mCutBtn.setVisibility(View.GONE);
        		if (!hasAutoFocus || !hasMacroFocus)
    				mInfoBtn.setVisibility(View.GONE);
        		mDuplexBtn.setVisibility(View.GONE);    
        		mQRcodeLightBtn.setVisibility(View.VISIBLE);
        		mHintTextView.setVisibility(View.GONE);
        		mHintLinearLayout.setVisibility(View.GONE);
        		mPicCountLinearLayout.setVisibility(View.GONE);
   				mSideRectangle.setVisibility(View.GONE);	
   				break; 
   				
        	case 1: //Camera mode
        		mIsDock = false;
        		mIsQRcode = false;
        		mPictureMode = 2;
    			mShutterButton.setOnShutterButtonListener(this);
        		mShutterButton.setVisibility(View.VISIBLE);
        		mCancelButton.setVisibility(View.VISIBLE);
        		mLinearLayoutLanguage.setVisibility(View.VISIBLE);
        		mCancelQRcodeButton.setVisibility(View.GONE);
        		mFlashBtn.setVisibility(View.VISIBLE);
    			mLightBtn.setVisibility(View.VISIBLE);
        		mCutBtn.setVisibility(View.VISIBLE);
        		if (!hasAutoFocus || !hasMacroFocus)
    				mInfoBtn.setVisibility(View.GONE);
        		mDuplexBtn.setVisibility(View.GONE);    
        		mQRcodeLightBtn.setVisibility(View.GONE);
        		mHintTextView.setVisibility(View.GONE);
        		mHintLinearLayout.setVisibility(View.GONE);
        		mPicCountLinearLayout.setVisibility(View.GONE);
        		if (mTakePictureCount == 0) {
    				mPicCountTextView.setVisibility(View.GONE);
    				mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
    			}
            	else{
            		mPicCountLinearLayout.setVisibility(View.VISIBLE);
            		mPicCountTextView.setVisibility(View.VISIBLE);
            		mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
            	}
        		mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
    			
           		updateSideIndicator();
           		break; 
        				
        }
        
    	// Every mode switch goes back to the front side; mIsBackSide is not changed here.
    	mCardSide = 1;
		
		clearFocusState();
		
		// switchModeCameraSetting reads the flags set above, so it must run after the switch.
		switchModeCameraSetting();
        

    	// QR mode restores the torch from its own preference, which can differ from the camera
    	// flash setting.
    	if (type == 2){

			mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(this);
			if (mHasQRcodeFlash){
				setFlashMode(Parameters.FLASH_MODE_TORCH);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
			}
			else{
				setFlashMode(Parameters.FLASH_MODE_OFF);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
			}
		}
		
		// The flash controls are hidden for any mode when the default flash mode is unsupported.
		if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())){
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}
	}
    
    /**
     * Sets up the mode pager: three titles (dock, capture, QR) or two when VersionManager drops
     * the dock page. Page selection and edge taps save the page index and post the matching mode
     * message to mCameraHandler.
     */
    private void initView(){
    	mPagerTitleStrip = (PagerTabStrip) findViewById(R.id.viewpager_title);
		mPagerTitleStrip.setGravity(Gravity.CENTER);
		mPagerTitleStrip.setVisibility(View.VISIBLE);
		mPagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mPagerTitleStrip.setDrawFullUnderline(false);
		mPagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.camera_background));
		ViewPager.LayoutParams params = (ViewPager.LayoutParams) mPagerTitleStrip.getLayoutParams();
		params.isDecor = true;

		mTitleList = new ArrayList<String>();
		if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this))
			mTitleList.add(getResources().getString(R.string.Com_camera_mode_base));
		mTitleList.add(getResources().getString(R.string.Com_camera_mode_capture));
		mTitleList.add(getResources().getString(R.string.Com_camera_mode_qrcode));

		int cameraMode = AppPreferenceManager.getCameraMode(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new GuidePageAdapter(mTitleList));
		// The saved mode is used directly as the page index, so it shares the pager's numbering.
		mViewPager.setCurrentItem(cameraMode);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    
		    @Override  
		    public void onPageSelected(int position) {
		    	
		    	// Three-page layout: index 0 dock, 1 camera, 2 QR. Selecting QR also clears the QR
		    	// task flags so a fresh scan can start.
		    	if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this))
		    	{
		    		// dock, camera and QR code pages
			    	Message message = new Message();
			        switch (position) {
		
			            case 0://Dock mode
			            	mViewPager.setCurrentItem(0, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 0);
			            	message.what = R.id.dock_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
		
			            case 1://Camera
			            	mViewPager.setCurrentItem(1, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 1);
			            	message.what = R.id.camera_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
		
			            case 2: //qrcode
			            	mIsQRRecog = false;
			    			mIsRunning = false;
		
			            	mViewPager.setCurrentItem(2, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 2);
			            	message.what = R.id.qrcode_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
			        }
				} else {
					// KDDI or tablet version: camera and QR code pages only
		    		Message message = new Message();
		    		// Two-page layout: index 0 is the camera and 1 is QR; the saved value is the
		    		// page index, which mCameraHandler translates back.
		    		switch (position) {
		    		
			        	case 0://Camera
			        		mViewPager.setCurrentItem(0, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 0);
			            	message.what = R.id.camera_mode;
			            	mCameraHandler.sendMessage(message);
			            	break;
			            case 1: //qrcode
		        			mIsQRRecog = false;
		        			mIsRunning = false;
			            	mViewPager.setCurrentItem(1, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 1);
			            	message.what = R.id.qrcode_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
			        }
				}
		    }
		    
		    @Override  
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  

		    }
		    
		    @Override  
		    public void onPageScrollStateChanged(int state) {
		    }
		    
		});
		// Lets a tap on the pager's left or right third step to the neighbouring mode, while drags
		// are handled by the ViewPager as usual; it returns false so the pager still receives the
		// event.
		mViewPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {  
			    //get kind of action
			    switch(event.getAction() & MotionEvent.ACTION_MASK)  
				{
				
				case MotionEvent.ACTION_DOWN:
					
					mDownX = event.getX();
					mMoveX = 0;
					mIsMove = false;
					break;
					
				case MotionEvent.ACTION_MOVE:
					
					// During a drag the parent must not intercept, so the pager keeps the gesture.
					mViewPager.requestDisallowInterceptTouchEvent(true);
					mMoveX = event.getX();
					
					mIsMove = true;
					
					break;
					
				case MotionEvent.ACTION_UP:

					// A release less than 10 px from the last move counts as a tap. Example: down
					// at 300 and last move at 305 give an offset of -5, so it is a tap.
					mTotalOffset = mDownX - mMoveX;
					
					boolean isSlow = mMoveX>0 && Math.abs(mTotalOffset)<10;
					if (isSlow)
						mIsMove = false;
					
					// a tap: switch pages depending on which third of the pager was touched
					if (!mIsMove){
						// For a tap, the down x decides the direction. Example with a 900 px
						// pager: thirds are 300 px, so x 100 goes to the previous page, x 700 to
						// the next, and x 450 does nothing.
						mTotalOffset = mDownX;
						
						int Distance = 0;
						int width = mViewPager.getWidth();
						int glideLenght = mViewPager.getWidth()/3;
						
						//tap on the left third
						if(mTotalOffset>0 && mTotalOffset<glideLenght)  
							Distance = 1;  

						//tap on the right third
						else if(mTotalOffset>glideLenght*2 
								&& mTotalOffset<width)  
							Distance = -1;  
						
						// go to the previous page
						if (Distance == 1)
						{
							if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this))
							{
								Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						            case 1:  
						            	mViewPager.setCurrentItem(0, true);
						            	AppPreferenceManager.setCameraMode(Camera.this, 0);
						            	message.what = R.id.dock_mode;
						            	mCameraHandler.sendMessage(message);
						                break; 
						            case 2: //qrcode
						            	mIsQRRecog = false;
						    			mIsRunning = false;
						    			
						            	mViewPager.setCurrentItem(1, true);
						            	AppPreferenceManager.setCameraMode(Camera.this, 1);
						            	message.what = R.id.camera_mode;
						            	mCameraHandler.sendMessage(message);
						                break;
						        }
							} else {
								// KDDI or tablet version
				            	Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						            case 1:  
						            	mIsQRRecog = false;
						    			mIsRunning = false;
						    			
						            	mViewPager.setCurrentItem(0, true);
						            	AppPreferenceManager.setCameraMode(Camera.this, 0);
						            	message.what = R.id.camera_mode;
						            	mCameraHandler.sendMessage(message);
						            	break;
						        }
							}
						}
						// go to the next page
						else if (Distance == -1)
						{
							if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this))
							{
								Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						        case 0: 
						        	
				            		mViewPager.setCurrentItem(1, true);
						        	AppPreferenceManager.setCameraMode(Camera.this, 1);
					            	message.what = R.id.camera_mode;
					            	mCameraHandler.sendMessage(message);
					            	
						        	break;
						        case 1:  
						        	
						        	mViewPager.setCurrentItem(2, true);
						        	AppPreferenceManager.setCameraMode(Camera.this, 2);
						        	message.what = R.id.qrcode_mode;
					            	mCameraHandler.sendMessage(message);
					            	
						        	break;  
						        }  
							} else {
								// KDDI or tablet version
				            	Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						        case 0: 
						        	mViewPager.setCurrentItem(1, true);
						        	AppPreferenceManager.setCameraMode(Camera.this, 1);
					            	message.what = R.id.qrcode_mode;
					            	mCameraHandler.sendMessage(message);
					            	
						        	break; 
						        }
							}
						}
							
					}
					// Interception is allowed again after each release.
					mViewPager.requestDisallowInterceptTouchEvent(false);
				}
			    return false;  
		    }
		});
    }
    
	/**
	 * Applies the mode only when it is supported. When it is not, the button is hidden if the
	 * camera reports no flash mode at all. The parameters are written to the device in either
	 * case.
	 */
	private void setFlashMode(String flashMode) {
		if (isSupported(flashMode, mParameters.getSupportedFlashModes())) {
			mParameters.setFlashMode(flashMode);
		} else {
			flashMode = mParameters.getFlashMode();
			if (flashMode == null) {
				mFlashBtn.setVisibility(View.GONE);
			}
		}
		if (mCameraDevice != null) {
			if (mParameters != null)
				mCameraDevice.setParameters(mParameters);
		}
	}
	
	/**
	 * Builds the language popup (mode 0 or INSERT only) and wires the skip, flash, torch, light,
	 * clip, duplex and focus-mode buttons, loading each toggle's initial state and icon from
	 * preferences.
	 */
	private void init() {
		Intent intent = getIntent();
		
		if (mCameraMode == 0
				|| (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(
						"android.intent.action.INSERT"))) {
			final LayoutInflater inflater = (LayoutInflater) 
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLanguagePopWindow_layout = inflater.inflate(R.layout.camera_language_popwindow_layout, null);
			mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
			mLanguagePopWindowListView.setDivider(null);
			mLanguagePopWindowListView.setMinimumHeight((int)getResources().getDimension(R.dimen.camera_lang_item_minHeight));
			mCameraLanguageAdapter = new CameraLanguageAdapter(this, 
				mLanguage);
	
			mLanguagePopWindowListView.setAdapter(mCameraLanguageAdapter);
			// The popup takes 65% of the screen width; a 1080 px wide display gives 702 px.
			int width = getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
			mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout,
					width, ViewGroup.LayoutParams.WRAP_CONTENT);
			mLanguagePopWindow.setFocusable(true);
			mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(
					android.graphics.Color.TRANSPARENT));
			mLanguagePopWindow.setOutsideTouchable(true);
			mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mTextViewLanguage.setText(
						getString(mLanguage.get(position)));
					// The clicked position indexes both parallel lists: the label from mLanguage,
					// the kernel ID from mLanguageOrder. The choice is saved for the current side.
					mDefaultLanguage = mLanguageOrder.get(position);
					
					if(!mIsBackSide) {
						AppPreferenceManager.getInstance().setRecognizeLanguage(
								getBaseContext(), mIsBackSide, mDefaultLanguage);
	                } else {
	                	AppPreferenceManager.getInstance().setRecognizeLanguage(
								getBaseContext(), mIsBackSide, mDefaultLanguage);
	                }					
				
					try {
						if(mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
							mLanguagePopWindow.dismiss();
						}				  
					} catch (Exception e) {
					
					}
				
				}
			});
		}
		// Skip gives up the pending back. When the first card's back was expected, its front is
		// saved as a one-side batch row (image source 1). A new card ID and front file names
		// follow, and automatic dock detection restarts.
		mSkipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTakePictureCount == 1 && mCardSide == 2) {
					BatchModel batchModel = new BatchModel();						
					batchModel.mCardID = mCardModel.mID;
					batchModel.mGroupID = MainActivity.mGroupID;
					batchModel.mStatus = 0;							
					batchModel.mImageSource = 1;
					batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
			
					ModelInfo info = new ModelInfo();
					info.mAngle = 0;
					info.mZoomSize = 1;
					info.mImageProcessType = mFrontImageProcessSetting;
					info.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
					info.mCardSide = 0;
					batchModel.mInfos.add(info);
					DBManager.mBatch.insertBatchCard(batchModel);				
				}

				mCardSide = 1;
				mTripleImageCount++;	
									
				mCurrentImageName = mStorePath + mCardName[0];
							
				mIsBackSide = false;
				mCardSide = 1;
				mCardModel.mID = CardModelManager.createUniqueID(10);
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;
				if (mTakePictureCount > 0) {
					mPicCountLinearLayout.setVisibility(View.VISIBLE);
					mPicCountTextView.setVisibility(View.VISIBLE);
					mPicCountTextView.setText(String.valueOf(mTakePictureCount));	
					mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
					if(mIsDock)  {
						mViewPager.setVisibility(View.INVISIBLE);					
					}						
				} else {
					mPicCountLinearLayout.setVisibility(View.GONE);
				}				
				
				if (!mIsManually) { // auto detection.
					if (mHintTextView != null) {
						mHintTextView.setText(R.string.Tip_dock_hint_detection);
					}
				} else {
					if (!mIsDuplex) {
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
						mSideRectangle.setDrawable(getCardSideResourceID());
					} else {
						if (mCardSide == 2) {
							mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
							mSideRectangle.setDrawable(getCardSideResourceID());
						} else if (mCardSide == 1) {
							mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
							mSideRectangle.setDrawable(getCardSideResourceID());
						}
					}
				}
				
				// mCardSide was set to 1 above, so the front-side language is the one loaded.
				mDefaultLanguage = (byte) AppPreferenceManager	
						.getRecognizeLanguage(Camera.this, false);
				if(mCardSide == 2) {
					mDefaultLanguage = (byte) AppPreferenceManager	
							.getRecognizeLanguage(Camera.this, true);
				}
				
				mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
				mTextViewLanguage.setText(getString(mDefaultLanguageName));
				
				updateSideIndicator();
				if (mIsDock && mViewPager != null)  {
					if (mTakePictureCount == 0)  {
						mViewPager.setVisibility(View.VISIBLE);
					} else {
						mViewPager.setVisibility(View.INVISIBLE);
					}					
				}
				
				// In automatic dock mode the native buffer and task flags are reset, so detection
				// starts again for the new card.
				if (!mIsManually) {
					JNISDK_ENHANCE.ResetCapRAM();
					mIsRunning = false;
					mIsQRRecog = false;
	            	mCanDetection = true;
	            	mHasRecogText = false;
				}
				mSkipBtn.setVisibility(View.GONE);	
								
			}
		});
		mFlashBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHasFlash) {
					setFlashMode("off");	
					mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
					mHasFlash = false;
					// 0 is Toast.LENGTH_SHORT; the new state is saved to preferences after the
					// toast.
					Toast.makeText(Camera.this, R.string.Tip_camera_flash_off_toast, 0).show();
				} else {
					setFlashMode("on");
					mHasFlash = true;
					mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
					Toast.makeText(Camera.this, R.string.Tip_camera_flash_on_toast, 0).show();
				}
				// save status
				AppPreferenceManager.setCameraFlashValue(
						getApplicationContext(), mHasFlash);
			}
		});
		mHasFlash = AppPreferenceManager.getCameraFlashValue(
				getApplicationContext());
		if (mHasFlash) {
			mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
		} else {
			mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
		}
		
		mQRcodeLightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Torch toggle for QR mode; it keeps its own preference, separate from the camera
				// flash.
				if (mHasQRcodeFlash) {
					
					setFlashMode("off");// off
					mHasQRcodeFlash = false;
					Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_off_toast, 0).show();
					mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
				} else {
					setFlashMode("torch");// on
					mHasQRcodeFlash = true;
					mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
					Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_on_toast, 0).show();
				}
				// save status
				AppPreferenceManager.setQRCodeCameraFlashValue(Camera.this, mHasQRcodeFlash);
			}
		});
		mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(Camera.this);
		if (mHasQRcodeFlash) {
			mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
		} else {
			mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
		}		
		
		mLightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle recomputes mImageProcessSetting as light * 2 + cut; for example,
				// turning light on while clip is on gives 3.
				if (mIsLight) {					
					mIsLight = false;
					mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_off);
					if (mIsCut) {
						mImageProcessSetting = 1;
					} else {
						mImageProcessSetting = 0;
					}
					Toast.makeText(Camera.this, R.string.Tip_camera_ip_light_off_toast, 0).show();
				} else {
					mIsLight = true;
					mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_on);
					if (mIsCut) {
						mImageProcessSetting = 3;
					} else {
						mImageProcessSetting = 2;
					}
					Toast.makeText(Camera.this, R.string.Tip_camera_ip_light_on_toast, 0).show();
				}
				// save status
				AppPreferenceManager.setImageProcessLightValue(
						getApplicationContext(), mIsLight);
			}
		});
		mIsLight = AppPreferenceManager.getImageProcessLightValue(
				getApplicationContext());
		if (mIsLight) {
			mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_on);
		} else {
			mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_off);
		}
		mCutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsCut) {
					mIsCut = false;
					mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_off);
					if (mIsLight) {
						mImageProcessSetting = 2;
					} else {
						mImageProcessSetting = 0;
					}
					Toast.makeText(Camera.this, R.string.Tip_camera_ip_cut_off_toast, 0).show();
				} else {
					mIsCut = true;
					mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_on);
					if (mIsLight) {
						mImageProcessSetting = 3;
					} else {
						mImageProcessSetting = 1;
					}
					Toast.makeText(Camera.this, R.string.Tip_camera_ip_cut_on_toast, 0).show();
				}
				// save status
				AppPreferenceManager.setImageProcessTwistValue(
						getApplicationContext(), mIsCut);
			}
		});
		mIsCut = AppPreferenceManager.getImageProcessTwistValue(
				getApplicationContext());
		if (mIsCut) {
			mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_on);
		} else {
			mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_off);
		}
		// combine the light and cut settings into the image process type
		if (mIsLight && mIsCut) {
			mImageProcessSetting = 3;
		} else if (mIsLight && !mIsCut) {
			mImageProcessSetting = 2;
		} else if (!mIsLight && mIsCut) {
			mImageProcessSetting = 1;
		} else {
			mImageProcessSetting = 0;
		}
		// Turning duplex off while the first card's back is pending saves its front as a one-side
		// batch row. Leaving the back side also starts a new card ID and refreshes the count and
		// language.
		mDuplexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsDuplex) {
					mIsDuplex = true;
					mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
					Toast.makeText(Camera.this, R.string.Tip_camera_card_side_duplex_toast, 0).show();
				} else {
					if(mTakePictureCount == 1 && mCardSide == 2) {
						BatchModel batchModel = new BatchModel();						
						batchModel.mCardID = mCardModel.mID;
						batchModel.mGroupID = MainActivity.mGroupID;
						batchModel.mStatus = 0;							
						batchModel.mImageSource = 1;
						batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
				
						ModelInfo info = new ModelInfo();
						info.mAngle = 0;
						info.mZoomSize = 1;
						info.mImageProcessType = mFrontImageProcessSetting;
						info.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
						info.mCardSide = 0;
						batchModel.mInfos.add(info);
						DBManager.mBatch.insertBatchCard(batchModel);				
					}					
					mIsDuplex = false;
					mDuplexBtn.setImageResource(R.drawable.selector_camera_image_single);
					Toast.makeText(Camera.this, R.string.Tip_camera_card_side_single_toast, 0).show();
				}
				// save status
				AppPreferenceManager.setCardSideValue(getApplicationContext(), mIsDuplex);
				switch (mCardSide) {
					case 0:
						mCardSide = 1;
						break;

					case 2: // currently back

						mCardSide = 1;
						mIsBackSide = false;
						mCardModel.mID = CardModelManager.createUniqueID(10);
						mCardName[0] = mCardModel.mID + "Front.jpg";
						mCardName[1] = mCardModel.mID + "Back.jpg";
						mCardName[3] = mCardModel.mID;
						if (mTakePictureCount > 0) {
							mPicCountLinearLayout.setVisibility(View.VISIBLE);
							mPicCountTextView.setVisibility(View.VISIBLE);
							mPicCountTextView.setText(String.valueOf(mTakePictureCount));	
							mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
							if(mIsDock) {
								mViewPager.setVisibility(View.INVISIBLE);						
							}
						} else {
							mPicCountLinearLayout.setVisibility(View.GONE);
							mPicCountLinearLayout.setVisibility(View.GONE);
						}
				
						mDefaultLanguage = (byte) AppPreferenceManager	
								.getRecognizeLanguage(Camera.this, false);
						// mCardSide was just set to 1, so the front-side language is loaded.
						if(mCardSide == 2) {
							mDefaultLanguage = (byte) AppPreferenceManager	
									.getRecognizeLanguage(Camera.this, true);
						}			
						mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
						mTextViewLanguage.setText(getString(mDefaultLanguageName));
						break;
					case 1:	 // currently front 
						break;
				}
				
				if (!mIsManually) { // auto detection.
					if (mHintTextView != null) {
						mHintTextView.setText(R.string.Tip_dock_hint_detection);
					}
				} else {
					if (!mIsDuplex) {
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
						mSideRectangle.setDrawable(getCardSideResourceID());
					} else {
						if (mCardSide == 2) {
							mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
							mSideRectangle.setDrawable(getCardSideResourceID());
						} else if (mCardSide == 1) {
							mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
							mSideRectangle.setDrawable(getCardSideResourceID());
						}
					}
				}
				updateSideIndicator();
				if (mIsDock && mViewPager != null)  {
					if (mTakePictureCount == 0)  {
						mViewPager.setVisibility(View.VISIBLE);
					} else {
						mViewPager.setVisibility(View.INVISIBLE);
					}					
				}				
				mSkipBtn.setVisibility(View.GONE);
				// In automatic dock mode detection is re-armed after the toggle, as the skip
				// button does.
				if (!mIsManually) {
					JNISDK_ENHANCE.ResetCapRAM();
					mIsRunning = false;
					mIsQRRecog = false;
	            	mCanDetection = true;
	            	mHasRecogText = false;
				}
			}
		});
		if (mIsDuplex) {
			mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
		} else {
			mDuplexBtn.setImageResource(R.drawable.selector_camera_image_single);
		}
		// Flips the stored focus mode between auto and macro (a missing value reads as macro and
		// becomes auto). When the camera is idle and previewing, the new mode is applied at once
		// and the periodic autofocus is posted immediately.
		mInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mFocusMode = mPreferences.getString(
						"pref_camera_focusmode_key", "macro");
				if (mFocusMode.equalsIgnoreCase("auto")) {
					mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
					mPreferences.edit().putString("pref_camera_focusmode_key",
							"macro").commit();
					Toast.makeText(Camera.this, R.string.Tip_camera_marco_on_toast, 0).show();
				} else if (mFocusMode.equalsIgnoreCase("macro")) {
					mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
					mPreferences.edit().putString("pref_camera_focusmode_key",
							"auto").commit();
					Toast.makeText(Camera.this, R.string.Tip_camera_marco_off_toast, 0).show();
				}
				if (canTakePicture()) {
					mFocusMode = mPreferences.getString("pref_camera_focusmode_key",
							"macro");
					// change the focus mode of the camera
					android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
					parameters.setFocusMode(mFocusMode);
					mCameraDevice.setParameters(parameters);
					mPeriodicEventHandler.postDelayed(doPeriodicTask, 0L);
				}
			}
		});
	}

    /**
     * After 50 ms, builds the first-run tips: a swipe-gesture tip on the visible pager and a
     * duplex tip on the dock page once the phone kit is bought. It plays them through TipsManager,
     * rotated to mOrientationAngle. aIsDirectlyShow shows them even when the first-run flags are
     * already cleared.
     */
    private void showTips(final boolean aIsDirectlyShow) {
        mTipsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // In mode 0 the tip follows the pager page, mode 3 counts as the camera page, and
                // other modes get only the gesture tip.
                int modeTip = 0;
                if (mCameraMode == 0) {
                    if (mViewPager != null) {
                        modeTip = mViewPager.getCurrentItem();
                    } else {
                        modeTip = -1;
                    }
                } else if (mCameraMode == 3) {
                    modeTip = 1;
                } else {
                    modeTip = -1;
                }

                ArrayList<String> tipsTitle = new ArrayList<String>();
                ArrayList<String> tipsContent = new ArrayList<String>();
                ArrayList<Integer> tipsPosition = new ArrayList<Integer>();
                // Single/double mode tips
                if ((AppPreferenceManager.getInstance().getIsFirstOpenCameraWithSlidingGesture(Camera.this) || aIsDirectlyShow) && mViewPager != null && mViewPager.getVisibility() == View.VISIBLE) {
                    tipsTitle.add(getString(R.string.Tip_title_camera_mode));
                    if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
                        tipsContent.add(getString(R.string.Tip_content_camera_mode_kddi));
                    } else {
                        tipsContent.add(getString(R.string.Tip_content_camera_mode));
                    }
                    tipsPosition.add(-1);
                    AppPreferenceManager.getInstance().setIsFirstOpenCameraWithSlidingGesture(Camera.this, false);
                }

                // Two-page indices are shifted (0 to 1, 1 to 2) to match the three-page numbering
                // of the switch below.
                if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
                    switch (modeTip) {
                        case 0:
                            modeTip = 1;
                            break;
                        case 1:
                            modeTip = 2;
                            break;
                    }
                }

                // Each version
                switch (modeTip) {
                    case 0:
                        // Duplex tip
                        if (AppPreferenceManager.getIsBuyPhoneKit(Camera.this) && (AppPreferenceManager.getInstance().getIsFirstOpenCameraBase(Camera.this) || aIsDirectlyShow)) {
                            mDuplexBtn = (ImageView) findViewById(R.id.iv_duplex);
                            if (mDuplexBtn != null && mDuplexBtn.getVisibility() == View.VISIBLE) {
                                tipsTitle.add(getString(R.string.Tip_title_camera_duplex));
                                tipsContent.add(getString(R.string.Tip_content_camera_duplex));
                                tipsPosition.add(R.id.iv_duplex);
                            }
                            AppPreferenceManager.getInstance().setIsFirstOpenCameraBase(Camera.this, false);
                        }
                        break;
                    // The camera page only clears its first-open flag; it adds no tip.
                    case 1:
                        if (AppPreferenceManager.getInstance().getIsFirstOpenCamera(Camera.this) || aIsDirectlyShow) {
                            AppPreferenceManager.getInstance().setIsFirstOpenCamera(Camera.this, false);
                        }
                        break;
                }

                if (tipsTitle.size() > 0) {
                    final TipsManager tipsManager = new TipsManager();
                    for (int i = 0; i < tipsTitle.size(); i++) {
                        TipsWindow tipsBubble = new TipsWindow(Camera.this);
                        tipsBubble.setTitle(tipsTitle.get(i));
                        tipsBubble.setDescription(tipsContent.get(i));
                        if (tipsTitle.get(i).equals(getString(R.string.Tip_title_camera_mode))) {
                            Drawable translate;
                            translate = ContextCompat.getDrawable(Camera.this, R.drawable.ic_tips_sliding_gesture);
                            final int translate_w = translate.getIntrinsicWidth();
                            final int translate_h = translate.getIntrinsicHeight();

                            final int[] location = new int[2];
                            mViewPager.getLocationInWindow(location);
                            // The gesture drawable is centred on the pager in window coordinates.
                            final int TRANSLATE_INITIAL_X = location[0] + mViewPager.getWidth() / 2 - translate_w / 2;
                            final int TRANSLATE_INITIAL_Y = location[1] + mViewPager.getHeight() / 2 - translate_h / 2;

                            Target translateFromTarget = new Target() {
                                @Override
                                public Point getPoint() {
                                    /* Offset 70 for the target icon to be under the layout. */
                                    int OFFSET_Y = 70;
                                    return new Point(location[0] + mViewPager.getWidth() / 2, location[1] + mViewPager.getHeight() / 2 + OFFSET_Y);
                                }

                                @Override
                                public Rect getRect() {
                                    return new Rect(TRANSLATE_INITIAL_X, TRANSLATE_INITIAL_Y, TRANSLATE_INITIAL_X + translate_w, TRANSLATE_INITIAL_Y + translate_h);
                                }

                                @Override
                                public int getWidth() {
                                    return translate_w;
                                }

                                @Override
                                public int getHeight() {
                                    return translate_h;
                                }

                                @Override
                                public void refreshTarget() {

                                }
                            };

                            tipsBubble.setMainTarget(translateFromTarget);

                            tipsBubble.setMainTargetVisible(false);

                            tipsBubble.setTranslateAnimation(
                                    ContextCompat.getDrawable(Camera.this, R.drawable.ic_tips_sliding_gesture), translateFromTarget, translateFromTarget,
                                    -1, 1000
                            );
                            tipsBubble.setRotationDegree(mOrientationAngle);
                        } else {
                            tipsBubble.setMainTarget(new ViewTarget(tipsPosition.get(i), Camera.this));
                            tipsBubble.setMainTargetVisible(true);
                            tipsBubble.setButtonDismiss(true);
                            tipsBubble.setRotationDegree(mOrientationAngle);
                        }
                        tipsManager.add(tipsBubble);
                    }
                    tipsManager.play();
                }
            }
        }, 50);
    }

    /**
     * Turn off QR light immediately.
     */
    private void closeQRcodeLight() {
        // Only acts when the torch is on. The preference is not changed, so QR mode switches the
        // torch back on from it next time.
        if (mHasQRcodeFlash) {
            setFlashMode("off");
            mHasQRcodeFlash = false;
            mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
        }
    }

    /**
     * On destroy.
     * <p>
     * Resets {@link #mIsTouchFocus} and drops the loading dialog.
     */
    @Override
    protected void onDestroy() {
        // mIsTouchFocus is static, so it is cleared here to stop a pending touch focus from
        // carrying into the next instance.
        super.onDestroy();
        mIsTouchFocus = false;
        mLoadingDialog = null;
    }

    /**
     * Handles the result of the card check activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles ImagePreview (request 2004). Codes: 1 continue with the back side, 0 done, 5
        // next card, 4 decline, 3 finish with failure; a missing result counts as -1 and is
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2004) {
            mIsNextCard = false;
            int codeID = -1;
            if (data != null && data.getExtras() != null) {
                codeID = data.getExtras().getInt("JUDGE_CODE_ID");
            }
            switch (codeID) {
                case 1:
                    // Each accepted image adds its rotation angle, in the same order as the other
                    // per-image lists.
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    mCardSide = 2;
                    updateSideIndicator();
                    mViewPager.setVisibility(View.INVISIBLE);
                    // The back becomes the capture target, and the back-side recognition language
                    // is loaded.
                    mIsBackSide = true;
                    mCurrentImageName = mStorePath + mCardName[1];

                    mDefaultLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(getBaseContext(), mIsBackSide);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    if (mTextViewLanguage != null)
                        mTextViewLanguage.setText(getString(mDefaultLanguageName));
                    break;
                case 0:
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    finishCamera(0, true, mCameraResult = new CameraResult(0, 2,
                            mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle));
                    break;
                case 5:
                    mIsNextCard = true;
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));

                    mCardSide = 1;
                    updateSideIndicator();
                    mViewPager.setVisibility(View.INVISIBLE);

                    // Next card: a new ID and file names, front side, and the count refreshed on
                    // screen.
                    mCardModel.mID = CardModelManager.createUniqueID(10);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";

                    mCardName[3] = mCardModel.mID;
                    mCurrentImageName = mStorePath + mCardName[0];

                    if (mTakePictureCount > 0) {
                        if (mPicCountLinearLayout != null) mPicCountLinearLayout.setVisibility(View.VISIBLE);
                        if (mPicCountTextView != null) {
                            mPicCountTextView.setVisibility(View.VISIBLE);
                            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                        }
                    } else {
                        if (mPicCountLinearLayout != null) mPicCountLinearLayout.setVisibility(View.GONE);
                        if (mPicCountTextView != null) mPicCountTextView.setVisibility(View.GONE);
                    }
                    mIsBackSide = false;

                    mDefaultLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(getBaseContext(), mIsBackSide);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    if (mTextViewLanguage != null)
                        mTextViewLanguage.setText(getString(mDefaultLanguageName));

                    break;
                case 4: // Decline
                    mViewPager.setVisibility(View.INVISIBLE);

                    // Decline removes the last language entry and deletes the image file. A
                    // declined front also lowers the count; backs were never counted.
                    if (mCardLanguageOrder.size() > 0) // drop the language of the declined photo
                        mCardLanguageOrder.remove(mCardLanguageOrder.size() - 1);

                    // Delete photo
                    File oldFile = new File(mCurrentImageName);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    if (!mIsBackSide) {
                        mTakePictureCount--;
                    }
                    if (mTakePictureCount > 0) {
                        if (mPicCountLinearLayout != null) mPicCountLinearLayout.setVisibility(View.VISIBLE);
                        if (mPicCountTextView != null) {
                            mPicCountTextView.setVisibility(View.VISIBLE);
                            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                        }
                        if (mCancelButton != null)
                            mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                    } else {
                        if (mPicCountLinearLayout != null) mPicCountLinearLayout.setVisibility(View.GONE);
                        if (mPicCountTextView != null) mPicCountTextView.setVisibility(View.GONE);
                        if (mCancelButton != null)
                            mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
                    }
                    break;
                case 3:
                    finishCamera(3, false, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Modes 1 and 3 run optional processing before showing the result; other modes go straight to
     * go_to_view_pager. With a setting other than 0, it shows the loading dialog, finds or assumes
     * card corners, and starts ImageEditTask, which reports back through mAddPageFinishHandler.
     */
    private void jump() {

        if (mCameraMode != 1 && mCameraMode != 3) {
            Message msg = new Message();
            msg.what = R.id.go_to_view_pager;
            mAddPageFinishHandler.sendMessage(msg);
        } else {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
            boolean doClip = false;
            boolean doLight = false;
            // Setting 1 clips, 2 lightens, 3 does both; 0 leaves the image unchanged.
            switch (mImageProcessSetting) {
                case 1:
                    mIPType = ImageEditTask.IPType.CLIP;
                    doClip = true;
                    break;
                case 2:
                    mIPType = ImageEditTask.IPType.LIGHT;
                    break;
                case 0:
                    //do nothing
                    break;
                case 3:
                    mIPType = ImageEditTask.IPType.LIGHT_AND_CLIP;
                    doClip = true;
                    doLight = true;
                    break;
            }

            if (mImageProcessSetting == 0) {
                Message msg = new Message();
                msg.what = R.id.go_to_view_pager;
                mAddPageFinishHandler.sendMessage(msg);
            } else {

                float[] cardPoint = new float[8];
                // For clipping, native Hough detection fills the eight corner values; when the
                // file cannot be read they stay 0.
                if (doClip) {
                    byte[] imgBuf = ImageProcessingLib.getJpegBuffer(mCurrentImageName);
                    int[] corner = new int[8];
                    if (imgBuf != null) {
                        JNISDK_ENHANCE.HoughTrans_Color(imgBuf, 1, corner);
                    }

                    cardPoint[0] = corner[0];
                    cardPoint[1] = corner[1];
                    cardPoint[2] = corner[2];
                    cardPoint[3] = corner[3];
                    cardPoint[4] = corner[4];
                    cardPoint[5] = corner[5];
                    cardPoint[6] = corner[6];
                    cardPoint[7] = corner[7];
                } else {
                    // Without clipping the whole image is the card. Example: a 1600 x 1200 image
                    // gives [0,1200, 1600,1200, 0,0, 1600,0].
                    int[] wh = PPUtility.getBitmapWH(mCurrentImageName);
                    if (wh != null) {
                        cardPoint[0] = 0;
                        cardPoint[1] = wh[1]; //0 ,h
                        cardPoint[2] = wh[0];
                        cardPoint[3] = wh[1]; // w, h
                        cardPoint[4] = 0;
                        cardPoint[5] = 0; //0,0
                        cardPoint[6] = wh[0];
                        cardPoint[7] = 0; //w,0
                    }
                }

                PhotoInfo photoObj = new PhotoInfo(mCurrentImageName);
                ImageEditTask editTask = new ImageEditTask(mIPType, photoObj, cardPoint, mAddPageFinishHandler, mCurrentImageName, doLight);
                editTask.execute();
            }
        }
    }

    /**
     * Set rotate to all buttons.
     *
     * @param aAngle angle
     */
    private void setAllBtnRotate(int aAngle) {
        // The angle is also kept in mOrientationAngle so that tips are rotated to match.
        mFlashBtn.setRotation(aAngle);
        mLightBtn.setRotation(aAngle);
        mCutBtn.setRotation(aAngle);
        mInfoBtn.setRotation(aAngle);
        mQRcodeLightBtn.setRotation(aAngle);
        if (mSideRectangle != null) mSideRectangle.setRotation(aAngle);
        if(mPicCountTextView != null) mPicCountTextView.setRotation(aAngle);
        mOrientationAngle = aAngle;
    }

    private void setOrientationIndicator(int degree) {
        // Looks up the shutter, done and QR-cancel views on each call and sets their degree.
        RotateImageView shutter = (RotateImageView) findViewById(R.id.shutter_button);
        shutter.setDegree(degree);

        RotateImageView done = (RotateImageView) findViewById(R.id.btn_camera_done);
        done.setDegree(degree);

        RotateImageView cancel = (RotateImageView) findViewById(R.id.btn_camera_qr_cancel);
        cancel.setDegree(degree);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Releases the media provider client.
     *
     * @see NoSearchActivity
     */
    @Override
    public void onStop() {
        // Releases the provider client held since keepMediaProviderInstance; the next onResume
        // acquires it again.
        super.onStop();
        if (mMediaProviderClient != null) {
            mMediaProviderClient.release();
            mMediaProviderClient = null;
        }
    }

    /**
     * Called when shutter button gets focus.
     *
     * @see {@link ShutterButton.OnShutterButtonListener}
     */
    @Override
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {

        // With a touch focus pending the picture is taken at once, since MyTouchListener has
        // already started focusing. Otherwise pressing starts autofocus and releasing cancels it.
        if (mPausing) {
            return;
        }

        switch (b.getId()) {
            case R.id.shutter_button:
                if (mIsTouchFocus) {
                    if (mImageCapture != null) {
                        mImageCapture.onSnap();
                    }
                    mIsTouchFocus = false;
                } else {
                    doFocus(pressed);
                }
                break;
        }
    }

    /**
     * Called when shutter button gets click.
     *
     * @see {@link ShutterButton.OnShutterButtonListener}
     */
    @Override
    public void onShutterButtonClick(ShutterButton b) {
        // Ignored while paused; doSnap decides between snapping now and snapping after the focus
        // ends.
        if (mPausing) {
            return;
        }
        switch (b.getId()) {
            case R.id.shutter_button:
                doSnap();
                break;
        }
    }

    /**
     * When auto brightness is on, sets the window brightness to a fixed level.
     */
    private void initializeScreenBrightness() {
        // Only when the system brightness mode is automatic does the window get a fixed 0.7;
        // manual settings are left alone.
        int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Window win = getWindow();
            if (win != null) {
                WindowManager.LayoutParams winParams = win.getAttributes();
                if (winParams != null) {
                    winParams.screenBrightness = 0.7f;
                    win.setAttributes(winParams);
                }
            }
        }
    }
    
    /**
     * Sets the pager visibility, then either stops the preview (while processing is showing) or
     * rebuilds ImageCapture, restarts the preview, runs first- or second-time init and restores
     * the saved dock or QR mode after a pause. Sensors are registered in every case except a
     * failed preview restart.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mViewPager != null) {
            if (mCameraMode == 0 && mTakePictureCount > 0) {
                mViewPager.setVisibility(View.INVISIBLE);
            } else if (mCameraMode == 0) {
                mViewPager.setVisibility(View.VISIBLE);
            }

            mViewPager.requestLayout();
        }

        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            stopPreview();
        } else {
            mJpegPictureCallbackTime = 0;
            // onPause sets mImageCapture to null, so a new one is made here before any capture can
            // run.
            mImageCapture = new Camera.ImageCapture();

            if (!mPreviewing && !mStartPreviewFail) {
                // If the restart fails the activity is already finishing, so the method returns
                // before touching the sensors.
                if (!restartPreview()) {
                    mPausing = false;
                    return;
                }
            }

            Log.i("CardCam", "onResume() mSurfaceHolder=" + mSurfaceHolder);
            if (mSurfaceHolder != null) {
                // First-time init needs the surface holder; camera_mode is posted one second later
                // so the controls exist when it runs.
                if (!mFirstTimeInitialized && !mPausing) {
                    initializeFirstTime();
                    Message message = new Message();
                    message.what = R.id.camera_mode;
                    mCameraHandler.sendMessageDelayed(message, 1000);
                } else {
                    initializeSecondTime();
                }
            }

            Log.i("CardCam", "onResume() mPausing=" + mPausing);
            Log.i("CardCam", "onResume() mCameraMode=" + mCameraMode);

            // mPausing still true means the activity is returning from onPause, so the saved dock
            // or QR mode is set up again with fresh detection state.
            if (mPausing && mCameraMode == 0) {
                Log.i("CardCam",
                        "onResume() getCameraMode=" + AppPreferenceManager.getCameraMode(this));
                // recover the Dock mode.
                if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this) &&
                        AppPreferenceManager.getCameraMode(this) == 0) {
                    mIsDock = true;
                    mIsFirst = true;
                    mHasRecogText = false;
                    mNoQRCodeCount = 0;
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;

                    JNISDK_ENHANCE.ResetCapRAM();

                    Message message = new Message();
                    message.what = R.id.dock_mode;
                    mCameraHandler.sendMessageDelayed(message, 1000);

                    mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
                }
                if (AppPreferenceManager.getCameraMode(this) == 2) {
                    mIsQRcode = true;
                    Message message = new Message();
                    message.what = R.id.qrcode_mode;
                    mCameraHandler.sendMessageDelayed(message, 1000);

                    mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
                }
            }
            mPausing = false;
            // Starts the 2-minute keep-screen-on window; any user interaction restarts it.
            keepScreenOnAwhile();

        }

        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        }

        updateFocusIndicator();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Stops sensors and periodic autofocus, stops the preview (errors are logged), releases the
     * camera and clears keep-screen-on. Pending restart (3) and first-init (2) messages are
     * dropped so they cannot touch the closed device.
     */
    @Override
    protected void onPause() {
        Log.i("CardCam", "onPause()");

        mSensorManager.unregisterListener(this);

        mPausing = true;
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);

        try {
            stopPreview();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        closeCamera();

        resetScreenOn();

        mImageCapture = null;
        mHandler.removeMessages(3);
        mHandler.removeMessages(2);

        super.onPause();
    }

    /**
     * Idle means no snapshot is running (status 1) and no focus is in progress (state 1 or 2);
     * status 1 with state 3 is idle.
     */
    private boolean isCameraIdle() {
        return (mStatus == 1 && (mFocusState != 1 && mFocusState != 2));
    }

    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing;
    }

    /**
     * Only starts when idle and previewing; the state becomes 1 before the call so the indicator
     * shows focusing. Driver exceptions are logged.
     */
    private void autoFocus() {
        if (canTakePicture()) {
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = 1;
            updateFocusIndicator();

            if (mCameraDevice != null && mAutoFocusCallback != null) {
                try {
                    mCameraDevice.autoFocus(mAutoFocusCallback);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The driver is not asked to cancel during a snapshot. State 2 is kept so that releasing the
     * shutter does not drop a pending snap.
     */
    private void cancelAutoFocus() {
        if (mStatus != 2) {
            if (mFocusState == 1 ||
                    mFocusState == 3 ||
                    mFocusState == 4) {
                mCameraDevice.cancelAutoFocus();
            }
        }
        if (mFocusState != 2) {
            clearFocusState();
        }
    }

    private void clearFocusState() {
        mFocusState = 0;
        updateFocusIndicator();
    }

    /**
     * Sizes the focus rectangle, as a centred square in QR mode or the full preview otherwise, and
     * shows the start, success or fail look. On success in dock mode with a capture armed, it
     * takes the picture once.
     */
    private void updateFocusIndicator() {
        if (mFocusRectangle == null) {
            return;
        }

        if (mIsQRcode) {
            // Both sides come from the preview width minus the margin, so the box is square.
            // Example: 1080 - 120 = 960 and (1920 - 960) / 2 gives a 480 px top margin.
            int width = mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_qrcode_margin);
            int height = mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_qrcode_margin);
            int topMargin = (mSurfaceView.getHeight() - width) / 2;
            int leftMargin = (int)getResources().getDimension(R.dimen.camera_qrcode_margin) / 2;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = topMargin;
            layoutParams.leftMargin = leftMargin;
            layoutParams.rightMargin = leftMargin;

            mFocusRectangle.setLayoutParams(layoutParams);
        } else {
            int width = mSurfaceView.getWidth();
            int height = mSurfaceView.getHeight();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            mFocusRectangle.setLayoutParams(layoutParams);

        }

        if (mFocusState == 1 || mFocusState == 2) {
            mFocusRectangle.showStart();
        } else if (mFocusState == 3 && mIsFocusFail == false) {
            mFocusRectangle.showSuccess();
            mCanDetection = true;

            if (mIsDock && mIsCanTakeCardImage) {
                mIsCanTakeCardImage = false;
                mCanDetection = false;

                if (mImageCapture != null) {
                    mImageCapture.onSnap();
                }
            }
        } else if (mFocusState == 4) {
            mFocusRectangle.showFail();
        } else {
            mFocusRectangle.clearFocusPoint();
            // With no focus in progress, QR mode keeps showing the start frame as a scan target.
            if (mIsQRcode) {
                mFocusRectangle.showStart();
            }
        }
    }

    /**
     * Dock mode always uses dock_w by dock_h. Otherwise the sides are swapped unless mOrientation
     * is 0 or 180.
     */
    private FrameLayout.LayoutParams setPreviewCardImage() {
        FrameLayout.LayoutParams layoutParams;
        if (mIsDock) {
            layoutParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_w), (int) getResources().getDimension(R.dimen.dock_h));
        } else {
            switch (mOrientation) {
                case 0:
                case 180:
                    layoutParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_w), (int) getResources().getDimension(R.dimen.dock_h));
                    break;
                default:
                    layoutParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_h), (int) getResources().getDimension(R.dimen.dock_w));
                    break;
            }
        }

        layoutParams.gravity = Gravity.CENTER;

        return layoutParams;
    }

    /**
     * Portrait drawables for dock mode and for orientation 0 or 180, landscape ones for any other
     * orientation; mIsBackSide picks front or back.
     */
    private int getCardSideResourceID() {
        int resourceID;
        if (mIsDock) {
            if (mIsBackSide) {
                resourceID = R.drawable.card_port_back_side;
            } else {
                resourceID = R.drawable.card_port_front_side;
            }
        } else {
            switch (mOrientation) {
                case 0:
                case 180:
                    if (mIsBackSide) {
                        resourceID = R.drawable.card_port_back_side;
                    } else {
                        resourceID = R.drawable.card_port_front_side;
                    }
                    break;
                default:
                    if (mIsBackSide) {
                        resourceID = R.drawable.card_land_back_side;
                    } else {
                        resourceID = R.drawable.card_land_front_side;
                    }
                    break;
            }
        }

        return resourceID;
    }

    /**
     * The outline is visible in mode 0 unless QR is active, always visible in mode 3, and hidden
     * in every other mode.
     */
    public void updateSideIndicator() {
        if (mSideRectangle == null) {
            return;
        }

        mSideRectangle.setLayoutParams(setPreviewCardImage());
        mSideRectangle.setDrawable(getCardSideResourceID());

        if (mCameraMode == 0) {
            if (!mIsQRcode) {
                mSideRectangle.setVisibility(View.VISIBLE);
            } else {
                mSideRectangle.setVisibility(View.GONE);
            }
        } else if (mCameraMode == 3) {
            mSideRectangle.setVisibility(View.VISIBLE);
        } else {
            mSideRectangle.setVisibility(View.GONE);
        }

    }

    /**
     * Back is ignored while a snapshot or focus is in progress.
     */
    @Override
    public void onBackPressed() {
        if (!isCameraIdle())
            return;

        super.onBackPressed();
    }

    /**
     * Volume keys return false so the system handles them, and keys during focusing are ignored.
     * Any other key first ends the session (as the done button would, or with code 2 when nothing
     * was taken) and resets the static mode flags. Then the focus, camera and centre keys still
     * act.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            default:
                break;
        }

        if (mFocusState == 1) {
            return false;
        }

        if (mTakePictureCount != 0) {

            if (mIsDock) {
                mCameraResult = new CameraResult(2, 2,
                        mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount,
                        mImageRotateAngle);
            } else {
                mCameraResult = new CameraResult(0, 2,
                        mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount,
                        mImageRotateAngle);
            }

            // One card not continued with "next card" goes to recognition, which finishes the
            // activity itself.
            if (mTakePictureCount == 1 && !mIsNextCard) {
                saveHasTokenPic();
            } else {
                if (mIsBackSide) {
                    BatchModel mBatchModel = new BatchModel();
                    mBatchModel.mCardID = mCardModel.mID;
                    mBatchModel.mGroupID = MainActivity.mGroupID;
                    mBatchModel.mStatus = 0;
                    mBatchModel.mImageSource = 0;
                    mBatchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);

                    ModelInfo model = new ModelInfo();
                    model.mAngle = 0;
                    model.mZoomSize = 1;
                    model.mImageProcessType = mFrontImageProcessSetting;
                    model.mCardSide = 0;
                    model.mRecogLang = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(this, false);
                    mBatchModel.mInfos.add(model);
                    // Same one-side front row as the done button, through the static Batch entry
                    // point.
                    Batch.insertBatchCard(mBatchModel);
                }
                finishCamera(0, true, mCameraResult);
            }

            // Broadcast the batch recognition update.
            Intent i = new Intent();
            i.setAction("com.zenvetia.update");
            i.putExtra("batch_recognize", true);
            sendBroadcast(i);
        } else {
            finishCamera(2, false, null);
        }

        mIsQRcode = false;
        mIsDock = false;
        mIsViewPageAddPage = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doFocus(true);
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doSnap();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doFocus(true);
                    if (mShutterButton.isInTouchMode()) {
                        mShutterButton.requestFocusFromTouch();
                    } else {
                        mShutterButton.requestFocus();
                    }
                    mShutterButton.setPressed(true);
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (mFirstTimeInitialized) {
                    doFocus(false);
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With a fixed-focus mode or a finished focus (3 or 4), the picture is taken now. During
     * focusing the state becomes 2 so AutoFocusCallback snaps. With no focus started it snaps at
     * once.
     */
    private void doSnap() {
        Log.i("CardCam", "doSnap: mFocusState=" + mFocusState);
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(Parameters.FOCUS_MODE_EDOF)
                || mFocusState == 3
                || mFocusState == 4) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        } else if (mFocusState == 1) {
            mFocusState = 2;
        } else if (mFocusState == 0) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        }
    }

    /**
     * Fixed-focus modes never start or cancel autofocus.
     */
    private void doFocus(boolean pressed) {
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(Parameters.FOCUS_MODE_EDOF)) {
            return;
        }
        if (pressed) {
            autoFocus();
        } else {
            cancelAutoFocus();
        }
    }

    /**
     * Stores the holder and, while not pausing or finishing, either attaches the new surface
     * (already previewing and the surface is still being created) or restarts the preview.
     * First-time init is queued through message 2.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("CardCam", "surfaceChanged aHolder=" + holder);
        if (holder.getSurface() == null) {
            Log.i("CardCam", "holder.getSurface() == null");
            return;
        }

        mSurfaceHolder = holder;

        if (mCameraDevice == null) {
            return;
        }

        if (!mPausing && !isFinishing()) {
            if (mPreviewing && holder.isCreating()) {
                setPreviewDisplay(holder);
            } else {
                restartPreview();
            }

            if (!mFirstTimeInitialized) {
                mHandler.sendEmptyMessage(2);
            } else {
                initializeSecondTime();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    /**
     * Removes the periodic autofocus and detaches the preview callback before CameraHolder
     * releases the device, then marks the preview stopped.
     */
    private void closeCamera() {
        if (mPeriodicEventHandler != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        if (mCameraDevice != null) {
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    /**
     * Returns true at once when a device is already held. When opening fails or returns null, the
     * activity finishes and false is returned; the device-policy check takes the same finishing
     * path. A new device gets display orientation 90.
     */
    private boolean ensureCameraDevice() {
        if (mCameraDevice == null) {
            android.hardware.Camera camera;
            try {
                camera = CameraHolder.instance().open(mCameraID);
                mCameraDevice = camera;
                if (camera == null) {
                    // Camera may be disabled by device policy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                            && ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null)) {
                        finish();
                        return false;
                    }
                    finish();
                    return false;
                }
            } catch (CameraHardwareException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        && ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null)) {
                    finish();
                    return false;
                }
                finish();
                return false;
            }
            camera.setDisplayOrientation(90);
        }
        return true;
    }

    /**
     * Shared error path: a long toast and then finish.
     */
    private void showCameraErrorAndFinish() {
        Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Used by onResume, surfaceChanged and message 3. It reopens the device if needed and finishes
     * the activity when opening or the preview fails.
     */
    private boolean restartPreview() {
        if (!ensureCameraDevice()) {
            Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        try {
            startPreview();
            return true;
        } catch (CameraHardwareException e) {
            showCameraErrorAndFinish();
            return false;
        }
    }

    /**
     * On failure the camera is closed before the error is rethrown, so no half-attached device is
     * left behind.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    /**
     * In QR or automatic dock mode, and during the first phase, it focuses at the default point
     * and posts the periodic autofocus after 1 s. The preview callback is attached only in those
     * modes and detached otherwise. It finally marks the preview running and the camera idle.
     */
    private void switchModeCameraSetting() {
        if (mIsQRcode || (mIsDock && !mIsManually)) {
            if (mFocusState != 1 && mIsFirst) {
                // Example with a 1080 x 1920 preview: attempt 0 gives (540, 960), and a saved y of
                // 600 replaces it; attempt 1 gives y 1110.
                mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                if (mNoQRCodeCount == 0) {
                    int position = mPreferences.getInt("pref_camera_focus_position_key", -1);
                    if (position != -1) {
                        mFirstFocusPoint.y = position;
                    }
                }
                mNoQRCodeCount++;
                focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
            }
            mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }

        if (!mIsQRcode && (!mIsDock || mIsManually)) {
            if (mCameraDevice != null) {
                mCameraDevice.setPreviewCallback(null);
            }
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        } else {
            if (mCameraDevice != null && mPreviewCallback != null) {
                mCameraDevice.setPreviewCallback(mPreviewCallback);
            }
        }

        mPreviewing = true;
        mStatus = 1;
    }

    /**
     * Restarts cleanly: it stops any running preview, attaches the surface, sets orientation, runs
     * a full parameter update, installs the error callback and starts. A start failure closes the
     * camera and is rethrown as RuntimeException.
     */
    private void startPreview() throws CameraHardwareException {
        if (isFinishing()) {
            return;
        }

        if (mPreviewing) {
            stopPreview();
        }

        setPreviewDisplay(mSurfaceHolder);
        Util.setCameraDisplayOrientation(this, mCameraID, mCameraDevice);
        setCameraParameters(-1);

        mCameraDevice.setErrorCallback(mErrorCallback);

        try {
            mCameraDevice.startPreview();
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("startPreview failed", ex);
        }

        mPreviewing = true;
        mStatus = 1;
    }

    /**
     * stopPreview and cancelAutoFocus run only on an open, previewing device, but the flag and
     * focus state are cleared in every case.
     */
    private void stopPreview() {
        if (mCameraDevice != null && mPreviewing) {
            mCameraDevice.stopPreview();
            mCameraDevice.cancelAutoFocus();
        }
        mPreviewing = false;
        clearFocusState();
    }

	/**
	 * Takes one picture per onSnap; mStatus 2 and mIsSafeTakePicture together keep a second
	 * request out while one is being processed.
	 */
	private class ImageCapture {
        /**
         * Adds the JPEG through ImageManager with mPicRotate and returns the degree it reports;
         * any exception is logged and gives 0.
         */
        private int storeImage(byte[] data, String strPath) {
            try {
		        long dateTaken = System.currentTimeMillis();
				String title = createName(dateTaken);
	            int[] degree = new int[1];

	            ImageManager.addImage(mContentResolver, title,
						dateTaken, "", strPath, null, data, degree, mPicRotate);
	            return degree[0];
            } catch (Exception e) {
            	Log.i("ZenveTia", "storeImage Exception=", e);
            	return 0;
            }
        }

        public void initiate() {
            if (mCameraDevice == null) return;
            capture();
        }

        /**
         * Pushes mParameters again (a failure is only logged), then calls takePicture only when no
         * picture is in flight. mPreviewing becomes false because takePicture ends the preview.
         */
        private void capture() {
        	try {
                mCameraDevice.setParameters(mParameters);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

        	if (mIsSafeTakePicture) {
        		mCameraDevice.takePicture(mShutterCallback, null, null,
        				new JpegPictureCallback());
        		mIsSafeTakePicture=false;
        	}

            mPreviewing = false;
        }

        /**
         * Refused while paused or during another snapshot; otherwise it records the start time for
         * shutter lag and marks status 2, which isCameraIdle treats as busy.
         */
        public void onSnap() {

            // status 2: a capture is already being processed
            if (mPausing || mStatus == 2) {
                return;
            }
            mCaptureStartTime = System.currentTimeMillis();
            mPostViewPictureCallbackTime = 0;
            mStatus = 2;
            if (mImageCapture != null) {
            	mImageCapture.initiate();
            }
        }
    }

	/**
	 * Prefers exactly 1600 x 1200. Otherwise it takes the 16:9 size whose area lies strictly
	 * between 1267200 and 3145728 and is closest to 1920000, and failing that any size larger than
	 * 1267200 closest to it. Example: from 1920 x 1080 and 2048 x 1536 it picks 1920 x 1080. Null
	 * means the caller keeps the current size.
	 */
	private android.hardware.Camera.Size getOptimalPictureSize(List<android.hardware.Camera.Size> sizes) {
		Log.d("ZenveTia", "getOptimalPictureSize");

		if (sizes == null)
			return null;

		android.hardware.Camera.Size mOptimalSize = null;

		Long minDiff = Long.MAX_VALUE;
		Long targetArea = 1920000L;//1600 * 1200;
		//for 包含16:9
		int index = 0;
		int getIndex = -1;

		for (android.hardware.Camera.Size size : sizes) {

			if (size.width == 1600 && size.height == 1200) {
				mOptimalSize = size;
				break;
			}

			Long area = (long) (size.width * size.height);

			float aspectRatio = size.width / (float)size.height;

			if(area > 800 * 1584 && area <3072 * 1024){
				if (aspectRatio == 16f/9f) {

					if (Math.abs(area - targetArea) < minDiff) {
						minDiff = Math.abs(area - targetArea);
						getIndex = index;
					}
				}
			}
			index++;
		}
		Log.d("ZenveTia", "getOptimalPictureSize getIndex1=" + getIndex);
		// The second pass ignores aspect ratio and the upper bound, and reuses minDiff, which is
		// still Long.MAX_VALUE when the first pass matched nothing.
		if (getIndex == -1) {

		    index = 0;
			for (android.hardware.Camera.Size size : sizes) {
				//for 不包含16:9
				Long area = (long) (size.width * size.height);
				if(area > 1584 * 800){
					if (Math.abs(area - targetArea) < minDiff ) {
						minDiff = Math.abs(area - targetArea);
						getIndex = index;
					}
				}
				index++;
			}

		}

		Log.d("ZenveTia", "getOptimalPictureSize getIndex2=" + getIndex);
		if (mOptimalSize == null && getIndex != -1) {
			mOptimalSize = sizes.get(getIndex);
		}
		Log.d("ZenveTia", "getOptimalPictureSize getIndex2=" + getIndex);
		return mOptimalSize;
    }

	/**
	 * Matches sizes within 0.05 of the target ratio and, among those at least 400 px tall, picks
	 * the height closest to the display's short side. With no match it picks the closest height at
	 * any ratio. With a match and a short side over 1000, a second pass aims for half the short
	 * side.
	 */
	private android.hardware.Camera.Size getOptimalPreviewSize(List<android.hardware.Camera.Size> sizes, double targetRatio) {
		Log.d("ZenveTia", "getOptimalPreviewSize");
		Log.d("ZenveTia", "aTargetRatio: " + targetRatio);
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) return null;

        android.hardware.Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

		Display display=getWindowManager().getDefaultDisplay();
		// The preview runs in portrait, so the display's short side is compared with the sizes'
		// heights.
		int getTargetHeight=Math.min(display.getHeight(), display.getWidth());

		Log.d("ZenveTia", "getTargetHeight: " + getTargetHeight);

		if(getTargetHeight<=0){
			android.view.WindowManager wm = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
			android.view.Display d= wm.getDefaultDisplay();
			getTargetHeight= d.getHeight();
		}

        // Try to find an size match aspect ratio and size
        for (android.hardware.Camera.Size ptrSize : sizes) {
        	Log.d("ZenveTia", "ptrSize: [" + ptrSize.width+"] [" + ptrSize.height+"]");
            double ratio = (double) ptrSize.width / ptrSize.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
	            if (ptrSize.height >= 400) {
	            	if (Math.abs(ptrSize.height - getTargetHeight) < minDiff) {
	                    optimalSize = ptrSize;
	                    minDiff = Math.abs(ptrSize.height - getTargetHeight);

								Log.d("ZenveTia", "minDiff = " + minDiff);
	                }
	            }
        }

        // Cannot find the one match the aspect ratio. This should not happen.
        // Ignore the requirement.
        if (optimalSize == null) {
        	Log.d("ZenveTia", "getOptimalSize = " + optimalSize);
            Log.i("ZenveTia", "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;

            for (android.hardware.Camera.Size ptrSize : sizes) {
            	Log.d("ZenveTia", "ptrSize: [" + ptrSize.width+"] [" + ptrSize.height+"]");
                if (Math.abs(ptrSize.height - getTargetHeight) < minDiff) {
                    optimalSize = ptrSize;
                    minDiff = Math.abs(ptrSize.height - getTargetHeight);
					Log.d("ZenveTia", "minDiff = " + minDiff);

                }
            }
        }
         else {
			 Log.d("ZenveTia", "getOptimalSize: [" + optimalSize.width+"] [" + optimalSize.height+"]");
			 // Example with a 1080 short side and 16:9 sizes 1920x1080, 1280x720, 960x540: the
			 // first pass takes 1080 with minDiff 0. In the second pass minDiff 0 accepts the
			 // first size, then 720 (diff 180) and 540 (diff 0) replace it, giving 960 x 540. The
			 // result depends on list order.
			 if (getTargetHeight > 1000) {
				 for (android.hardware.Camera.Size ptrSize : sizes) {
					 Log.d("ZenveTia", "ptrSize: [" + ptrSize.width+"] [" + ptrSize.height+"]");
					 double ratio = (double) ptrSize.width / ptrSize.height;
					 if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
					 if (Math.abs(ptrSize.height - getTargetHeight/2) < minDiff || minDiff == 0) {
						 optimalSize = ptrSize;
						 minDiff = Math.abs(ptrSize.height - getTargetHeight/2);

						 Log.d("ZenveTia", "minDiff = " + minDiff);
					 }
				 }
			 }
		 }
		Log.d("ZenveTia", "getOptimalSize = " + optimalSize);
        return optimalSize;
    }

	/**
	 * A null list counts as no support.
	 */
	private boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

	/**
	 * Chooses the picture size, fits the preview frame to its aspect ratio, and picks a preview
	 * size with the same ratio. It then sets the focus mode for QR, or the scene, flash and focus
	 * modes otherwise. Example: a 1600 x 1200 picture gives a frame aspect of 0.75 and a preview
	 * target ratio of 1.333.
	 */
	private void updateCameraParametersPreference() {
		// Set picture size
		List<android.hardware.Camera.Size> sizes = mParameters.getSupportedPictureSizes();
		Log.d("ZenveTia", "getPictureSizes=" + sizes);
		android.hardware.Camera.Size optimalSize =  getOptimalPictureSize(sizes);
		Log.d("ZenveTia", "getPictureOptimalSize=" + optimalSize);

		if (optimalSize  != null) {
			mParameters.setPictureSize(optimalSize.width, optimalSize.height);
		}
		android.hardware.Camera.Size getSize = mParameters.getPictureSize();
		Log.d("ZenveTia", "getPictureSize=" + getSize);

		// 根據取得的尺寸 重新設定預覽view的長寬
		PreviewFrameLayout lay = (PreviewFrameLayout) findViewById(R.id.frame_layout);
		if (getSize != null) {
			lay.setAspectRatio(getSize.height / (double) getSize.width);
			Log.d("ZenveTia", "getPictureSize.width: " + getSize.width + " getPictureSize.height: " + getSize.height);
		}

		// Set preview size
		List<android.hardware.Camera.Size> sizes2 = mParameters.getSupportedPreviewSizes();
        Log.d("ZenveTia", "getSizes=" + sizes2);
		android.hardware.Camera.Size optimalSize2 =  getOptimalPreviewSize(sizes2, getSize.width / (double) getSize.height);
		Log.d("ZenveTia", "getOptimalSize=" + optimalSize2);

		if (optimalSize2  != null) {
			Log.d("ZenveTia", "getOptimalSize.width: " + optimalSize2.width + " getOptimalSize.height: " + optimalSize2.height);

			mPreviewSize = optimalSize2;
			// The device is written and the parameters reloaded only when the preview size really
			// changes.
			if(!mParameters.getPreviewSize().equals(optimalSize2)){
				mParameters.setPreviewSize(optimalSize2.width, optimalSize2.height);
				mCameraDevice.setParameters(mParameters);
				mParameters = mCameraDevice.getParameters();
			}
		}

		// QR mode uses the stored focus mode, defaulting to auto; when it is unsupported, the
		// camera's current mode is kept, or auto if that is null.
		if(mIsQRcode){
			mFocusMode=mPreferences.getString("pref_camera_focusmode_key", "auto");

			if (isSupported(mFocusMode,
					mParameters.getSupportedFocusModes()))
				mParameters.setFocusMode(mFocusMode);
			else {
				mFocusMode = mParameters.getFocusMode();
				if (mFocusMode == null) {
					mFocusMode = "auto";
				}
				mParameters.setFocusMode(mFocusMode);
			}

		}else{

			// The stored scene mode is applied only when supported and different; otherwise the
			// camera's own scene mode is kept.
			mSceneMode=mPreferences.getString("pref_camera_imagemode_key",getString(R.string.pref_camera_scenemode_default));
			if (isSupported(mSceneMode,
					mParameters.getSupportedSceneModes())) {
				if (!mParameters.getSceneMode().equals(mSceneMode)) {
					mParameters.setSceneMode(mSceneMode);
					mCameraDevice.setParameters(mParameters);
					mParameters = mCameraDevice.getParameters();
				}
			} else {
				mSceneMode = mParameters.getSceneMode();
				if (mSceneMode == null)
					mSceneMode = "auto";
			}
			// Set flash mode.
			if ("auto".equals(mSceneMode)) {
				mHasFlash=AppPreferenceManager.getCameraFlashValue(getApplicationContext());

				if (mHasFlash) {
					String flashMode = mPreferences.getString("pref_camera_flashmode_key",getString(R.string.pref_camera_flashmode_default));
					List<String> supportedFlash = mParameters
							.getSupportedFlashModes();
					if (isSupported(flashMode, supportedFlash))
						mParameters.setFlashMode(flashMode);
					else
						setFlashMode("off");
				}else{
					setFlashMode("off");
				}

				mFocusMode=mPreferences.getString("pref_camera_focusmode_key",getString(R.string.pref_camera_focusmode_default));
				if (isSupported(mFocusMode,
						mParameters.getSupportedFocusModes()))
					mParameters.setFocusMode(mFocusMode);
				else {
					mFocusMode = mParameters.getFocusMode();
					if (mFocusMode == null) {
						mFocusMode = "auto";
					}
				}
			} else {
				mFocusMode = mParameters.getFocusMode();
			}
		}
	}

	/**
	 * Always starts from fresh device parameters, so earlier edits to the cached object are
	 * replaced. Bit 4 adds the preference update, and the result is written back.
	 */
	private void setCameraParameters(int updateSet) {
        mParameters = mCameraDevice.getParameters();

        // bit 4: apply the preference settings
        if ((updateSet & 4) != 0) {
            updateCameraParametersPreference();
        }

        mCameraDevice.setParameters(mParameters);
    }

    // If the Camera is idle, update the parameters immediately, otherwise
    // accumulate them in mUpdateSet and update later.
    private void setCameraParametersWhenIdle(int additionalUpdateSet) {
        // Bits are collected in mUpdateSet. With no device they are dropped; when idle they are
        // applied and cleared; otherwise message 5 retries after 1 s, and at most one retry is
        // pending at a time.
        mUpdateSet |= additionalUpdateSet;
        if (mCameraDevice == null) {
            mUpdateSet = 0;
        } else if (isCameraIdle()) {
            setCameraParameters(mUpdateSet);
            mUpdateSet = 0;
        } else {
            // message 5: retry setting the parameters later
            if (!mHandler.hasMessages(5)) {
                mHandler.sendEmptyMessageDelayed(5, 1000);
            }
        }
    }

	/**
	 * Any touch or key restarts the two-minute keep-screen-on window.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		keepScreenOnAwhile();
	}

	// message 4: clear the keep-screen-on flag
	private void resetScreenOn() {
        // Removes the pending clear message first so it cannot fire after the flag is set again.
        mHandler.removeMessages(4);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sets FLAG_KEEP_SCREEN_ON and posts message 4 to clear it after 120000 ms, replacing any
     * earlier timer.
     */
    private void keepScreenOnAwhile() {
        mHandler.removeMessages(4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(4, 120000L);
    }

	/**
	 * Clamps the marker's left and top margins against mSurfaceView's size and then shows it; a
	 * negative touch becomes 0.
	 */
	public static void setFocusRect(ImageView mTouchFoucusImage, int touchX , int touchY){

	    FrameLayout.LayoutParams layoutParams=(android.widget.FrameLayout.LayoutParams) mTouchFoucusImage.getLayoutParams();

		 if(touchX<0){
			 touchX=0;
		 }
		 else if((touchX + mTouchFoucusImage.getHeight())>mSurfaceView.getWidth()){
			 touchX=mSurfaceView.getWidth() - mTouchFoucusImage.getHeight();
		 }

		 if(touchY<0){
			 touchY=0;
		 }
		 else if((touchY + mTouchFoucusImage.getWidth())>mSurfaceView.getHeight()){
			 touchY=mSurfaceView.getHeight()- mTouchFoucusImage.getHeight();
		 }


		 layoutParams.leftMargin=touchX;
		 layoutParams.topMargin=touchY;
		 mTouchFoucusImage.setLayoutParams(layoutParams);

		 mTouchFoucusImage.setVisibility(View.VISIBLE);
	 }

	/**
	 * 设置相机的需要测光的区域 .
	 *
	 * @param mTouch
	 *
	 *            需要测光标的
	 */
	protected void setPreviewMeteringAreaDetect(int[] mTouch) {

		android.hardware.Camera Camera = mCameraDevice;

		if (Camera != null) {

			android.hardware.Camera.Parameters param = Camera.getParameters();
			List<android.hardware.Camera.Area> lstMeteringArea = new ArrayList<android.hardware.Camera.Area>();

			// Acts only when the device supports metering areas and transCoordinate has mapped a
			// touch; the area gets weight 400 and parameter errors are logged.
			if (param.getMaxNumMeteringAreas()> 0 &&  mCheckTouchAres != 0 ) {

				Rect mMeteringRect = new Rect(mTouch[0], mTouch[1], mTouch[2],
						mTouch[3]);

				lstMeteringArea.add(new android.hardware.Camera.Area(
						mMeteringRect, 400));

				Log.d("ZenveTia", "setPreviewMeteringAreaDetect: " + mMeteringRect);

				param.setMeteringAreas(lstMeteringArea);

				try {
					mCameraDevice.setParameters(param);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

	}


	/**
	 * 设置相机的需要聚焦的区域（ 触摸对焦 ）.
	 *
	 * @param mTouch
	 */
	protected void setPreviewFocusAreaDetect(int[] mTouch) {

		android.hardware.Camera Camera = mCameraDevice;

		if (Camera != null) {

			android.hardware.Camera.Parameters param = Camera.getParameters();
			List<android.hardware.Camera.Area> lstFocusArea = new ArrayList<android.hardware.Camera.Area>();

			// Focus area weight is 1000. mCheckTouchAres is reset afterwards even when nothing was
			// set, so each touch must be mapped again.
			if (param.getMaxNumFocusAreas() > 0 &&  mCheckTouchAres != 0 ) {

				Rect mFocusRect = new Rect(mTouch[0], mTouch[1], mTouch[2],
						mTouch[3]);

				Log.d("ZenveTia", "setPreviewFocusAreaDetect: " + mFocusRect);


				lstFocusArea.add(new android.hardware.Camera.Area(mFocusRect,
						1000));

				param.setFocusAreas(lstFocusArea);
				try {
					mCameraDevice.setParameters(param);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		mCheckTouchAres = 0;

	}

	/**
	 * Maps a touch to a square around it in the -1000..1000 area space, with a half-size of at
	 * most 250, reduced near the view centre lines. Example with a 1080 x 1920 view and a touch at
	 * (800, 400): x mirrors to 280, first branch, half-size 250, result {top -833, left -731,
	 * bottom -333, right -231}.
	 */
	private int[] transCoordinate(int touchX, int touchY) {
		Log.d("ZenveTia", "transCoordinate touchX: " + touchX + ",touchY:" + touchY);
		if (getCorrectCameraOrientation() == 270) {
			touchY = mSurfaceView.getHeight() - touchY;
		}

		int touchHalfH = mSurfaceView.getHeight() / 2;
		int touchHalfW = mSurfaceView.getWidth() / 2;
		float distanceH = 1000 / (float) touchHalfH;
		float distanceW = 1000 / (float) touchHalfW;
		int aGap = 250;

		int aLeft = 0;
		int aRight = 0;
		int aTop = 0;
		int aDown = 0;

		if (touchX < mSurfaceView.getWidth() && touchY < mSurfaceView.getHeight()) {

			// x is mirrored so it runs the same way as the camera's area axis.
			touchX = mSurfaceView.getWidth() - touchX;

			mCheckTouchAres = 1;

			//第一象限
			if (touchY >= 0 && touchY < touchHalfH && touchX >= 0 && touchX < touchHalfW) {
				if(touchY == 0 && touchX == 0){
					touchY = 10;
					touchX = 10;
				}
				else if(touchY == 0){
					touchY = 10;
				}
				else if(touchX == 0){
					touchX = 10;
				}

				int aGapH = touchY;
				int aGapW = touchX;

				if (aGapH >= aGap && aGapW >= aGap ) {
					if (aGapH >= aGap && aGapW >= aGap ) {
						aGap = 250;
					} else if (aGapH >= aGapW) {
						aGap = aGapW;
					} else {
						aGap = aGapH;
					}
				} else if (aGapH > aGapW) {
					if (aGapH >= aGapW) {
						aGap = aGapW;
					} else {
						aGap = 250;
					}
				} else {
					aGap = aGapH;
				}

				aDown = ((int) ((touchHalfH - touchY) * distanceH)) * -1;
				aLeft = ((int) ((touchHalfW - touchX) * distanceW)) * -1;

				aTop = aDown - aGap;
				aDown = aDown + aGap;
				aRight = aLeft + aGap;
				aLeft = aLeft - aGap;

			//第二象限:
			} else if (touchY > touchHalfH && touchX >= 0 && touchX < touchHalfW) {

				int aGapH = touchY - touchHalfH;
				int aGapW = touchX;
				if (aGapH < aGap || aGapW < aGap) {
					if (aGapH < aGapW) {
						aGap = aGapH;
					} else if (aGapH > aGapW) {
						aGap = aGapW;
					}
				}

				aTop = (int) (aGapH * distanceH);
				aLeft = (int) (aGapW * distanceW) * -1;

				aDown = aTop + aGap;
				aRight = aLeft + aGap;
				aTop = aTop - aGap;
				aLeft = aLeft - aGap;

			//第三象限
			} else if (touchY >= 0 && touchY < touchHalfH && touchX > touchHalfW) {
				int aGapH = touchY;
				int aGapW = touchX - touchHalfW;
				if (aGapH < aGap || aGapW < aGap) {
					aGap = aGapW;
					if (aGapH < aGap) {
						aGap = aGapH;
					}
				}

				aRight = (int) ((aGapW) * distanceW);
				aDown = ((int) ((touchHalfH - aGapH) * distanceH)) * -1;

				aTop = aDown - aGap;
				aDown = aDown + aGap;
				aLeft = aRight - aGap;
				aRight = aRight + aGap;

			} else if (touchY > touchHalfH && touchX > touchHalfW) {
				int aGapH = touchY - touchHalfH;
				int aGapW = touchX - touchHalfW;
				if (aGapH < aGap || aGapW < aGap) {
					aGap = aGapW;
					if (aGapH < aGap) {
						aGap = aGapH;
					}
				}

				aTop = (int) (aGapH * distanceH);
				aRight = (int) ((aGapW) * distanceW);

				aDown = aTop + aGap;
				aLeft = aRight - aGap;
				aTop = aTop - aGap;
				aRight = aRight + aGap;
			}
		}

		// fall back to a small default area when no region was computed
		if (aLeft == 0 && aRight == 0 && aDown == 0 && aTop == 0) {
			aLeft = -80;
			aRight = -78;
			aDown = 205;
			aTop = 203;
		}

		// Keeps every edge inside the driver's -1000..1000 range.
		aLeft = clamp(aLeft, -1000, 1000);
		aRight = clamp(aRight, -1000, 1000);
		aDown = clamp(aDown, -1000, 1000);
		aTop = clamp(aTop, -1000, 1000);

		// A zero-height or zero-width area is widened by 1 toward the inside of the range.
		if (aTop == aDown) {
			if (aTop > 0) {
				aTop--;
			} else {
				aDown++;
			}
		}
		if (aLeft == aRight) {
			if (aLeft > 0) {
				aLeft--;
			} else {
				aRight++;
			}
		}
		mCheckTouchAres = 1;
		mTouch = new int[] { aTop, aLeft, aDown, aRight };

		return mTouch;
	}

	/**
	 * The x is the preview's horizontal centre, and the y is the vertical centre plus 150 px per
	 * attempt; attempt 2 on a 1080 x 1920 view gives (540, 1260).
	 */
	private Point getDefaultFocusPoint(int mCurrentOrientation) {
		Point mPoint = new Point();
		int h = mSurfaceView.getWidth() / 2;
		int w = mSurfaceView.getHeight() / 2 + mCurrentOrientation * 150;
		mPoint.x = h;
		mPoint.y = w;
		return mPoint;
	}

	/**
	 * With the back still pending, the front's language is used. Only one language is passed, so
	 * RecognizeCardTask reads just the front image.
	 */
	private void saveHasTokenPic() {

		if (mCardSide == 2) {
    		mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
		}

		new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
	}

	/**
	 * Returns camera 0's rotation relative to the display, using the usual mirrored formula for a
	 * front camera. Example: a back sensor at 90 gives 90 with display rotation 0 and 0 with
	 * rotation 90; a front sensor at 270 with rotation 0 gives 90.
	 */
	public int getCorrectCameraOrientation() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(0, info);

		final int FULL = 360;
		final int HALF = FULL / 2;
		final int QUARTER = FULL / 4;

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = QUARTER; break;
			case Surface.ROTATION_180: degrees = HALF; break;
			case Surface.ROTATION_270: degrees = QUARTER*3; break;
		}

		int result = 0;
		if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % FULL;
			result = (FULL - result) % FULL;
		} else {
			result = (info.orientation - degrees + FULL) % FULL;
		}
		return result;
	}

	private int clamp(int n, int min, int max) {
		if (n>max) return max;
		if (n<min) return min;
		return n;
	}

	private void initializeFocusTone() {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
	}

    /**
     * Receives preview frames only while switchModeCameraSetting has attached it (QR or automatic
     * dock). Each accepted frame is copied into mYUVData and handed to a QRCodeRecognizeTask with
     * the current mode flags.
     */
    private final class PreviewCallback implements android.hardware.Camera.PreviewCallback {
        @Override
        public synchronized void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            Log.i("ZenveTia", "onPreviewFrame mIsDock=" + mIsDock);
            Log.i("ZenveTia", "onPreviewFrame mIsShowDialog=" + mIsShowDialog);
            if (mIsQRcode) {
                // QR mode starts a task only when none is running; mIsQRRecog stays set until the
                // task's result clears it.
                if (!mIsRunning && !mIsQRRecog) {
                    mIsQRRecog = true;
                    mYUVData = new byte[data.length];
                    System.arraycopy(data, 0, mYUVData, 0, data.length);
                    new QRCodeRecognizeTask().execute(new Boolean[]{mIsQRcode, mIsDock});
                }
            } else if (mIsDock) {
                if (mIsShowDialog) {
                    return;
                }
                Log.i("ZenveTia", "onPreviewFrame mIsFirst=" + mIsFirst);
                Log.i("ZenveTia", "onPreviewFrame mNoQRCodeCount=" + mNoQRCodeCount);
                // After 10 failed position searches, one frame is saved as QRCode.jpg in
                // TEMP_PATH, the file the problem report attaches; mIsFirst becomes false so this
                // happens once.
                if (mIsFirst && mNoQRCodeCount >= 10) {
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
                    // A dock task starts only when none is running, no auto-snap is pending and
                    // the device pitch allows detection.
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

        /**
         * Restores the stored focus mode when the focus button is visible, and reposts or removes
         * the periodic autofocus for the mode. It then moves mFocusState to 3 or 4 and takes the
         * picture when a snap is pending or auto-snap is armed (not in QR). During the first dock
         * phase it steps the default focus point down.
         */
        @Override
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            Log.d("ZenveTia", "AutoFocusCallback aFocused = " + focused);
            Log.d("ZenveTia", "AutoFocusCallback mFocusState = " + mFocusState);
            if (mInfoBtn != null) {
                if (mInfoBtn.getVisibility() == View.VISIBLE) {
                    mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                    android.hardware.Camera.Parameters p = mCameraDevice.getParameters();
                    p.setFocusMode(mFocusMode);
                    mCameraDevice.setParameters(p);
                }
            }
            if (mIsQRcode) {
                mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
            } else if (mIsDock && !mHasRecogText) {
                if (!mIsManually) {
                    mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
                } else {
                    mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }
            }
            // Once text is found, or in manual dock, no further periodic focus is scheduled
            // outside QR mode.
            if (!mIsQRcode && (mHasRecogText || mIsManually)) {
                mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            }
            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            // Focus states: 0 not started, 1 focusing, 2 focusing then snap, 3 success, 4 fail
            if (mFocusState == 2 || mIsAutoSnap) {
                if (focused) {
                    mFocusState = 3;
                } else {
                    mFocusState = 4;
                }
                // mStatus goes back to 1 before onSnap, which refuses to run while it is 2.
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
            // Example: after attempt 1 on a 1920 px tall view, the next default point is 960 + 150
            // = 1110 px down.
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
            // Only the server-died error is recorded, in a static flag shared by all instances.
            // Other error codes are ignored.
            // The flag is static, so it is shared by every Camera instance. This callback only
            // ever sets it.
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                mMediaServerDied = true;
            }
        }
    }

    /**
     * Runs the numbered camera messages on the main thread: 2 first-time init, 3 restart the
     * preview after a capture, 4 clear keep-screen-on, 5 retry parameter updates.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    initializeFirstTime();
                    Message m = new Message();
                    m.what = R.id.camera_mode;
                    mCameraHandler.sendMessageDelayed(m, 1000);
                    break;
                case 3:
                    restartPreview();
                    // When the JPEG time is still set, the finish span is measured now that the
                    // restart is done and the time is cleared.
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

    /**
     * For a one-finger touch with no focus running, it maps the touch to metering and focus areas
     * (outside QR mode), arms touch focus and starts autofocus. While that focus runs, further
     * touches are ignored.
     */
    private class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int pointerCount = event.getPointerCount();
            mStaticTouchFrame[0] = (int) event.getX();
            mStaticTouchFrame[1] = (int) event.getY();
            if (pointerCount == 1) {
                if (mFocusState == 0) {
                    if (mIsQRcode) {
                        mIsTouchFocus = false;
                    } else {
                        mIsTouchFocus = true;
                        Log.d("ZenveTia", "onTouch X: " + (int) event.getX() + ",Y:" + (int) event.getY());
                        setPreviewMeteringAreaDetect(transCoordinate((int) event.getX(), (int) event.getY()));
                        // The marker box is placed at |x - 100|, |y + 100| with a fixed 100 x 100
                        // size.
                        mStaticTouchFocusView[0] = Math.abs((int) event.getX() - 100);
                        mStaticTouchFocusView[1] = Math.abs((int) event.getY() + 100);
                        mStaticTouchFocusView[2] = 100;
                        mStaticTouchFocusView[3] = 100;
                        // mTouch was just filled by transCoordinate in the call above.
                        setPreviewFocusAreaDetect(mTouch);
                    }
                    clearFocusState();
                    doFocus(true);
                }
            }
            return false;
        }
    }

    /**
     * Pages are empty indicator views; only the titles differ, and the title of the current item
     * is coloured as focused.
     */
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
            View view = getLayoutInflater().inflate(R.layout.camera_switch_indicator, null);
            container.addView(view);
            return view;
        }
    }

    /**
     * Recognizes the current card from its stored images, with one language byte per side (index 0
     * front, 1 back). Each side is optionally processed natively, passed to the native card reader
     * and rotated in place. Then the card editor opens, and onPostExecute finishes the camera
     * whatever the outcome.
     */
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
                // The app signature is passed to the native reader with every side.
                PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);

                Signature[] sigs = packageInfo.signatures;
                // Set dataDirPath.
                String dataDirPath = getApplicationContext().getApplicationInfo().dataDir + File.separator;

                // Set card data.
                CardModel cardModel = new CardModel();
                cardModel.mID = mCardName[3];
                cardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                cardModel.mRecognizedTime = cardModel.mCreatedTime;

                // Set Parser param.
                ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();
                parserParam.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                parserParam.mCardType = 0;
                parserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                parserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);

                // One 2048-char buffer serves both sides, and its final contents go to the editor
                // as the parser result.
                int nCharsLen = 2048;
                char[] result = new char[nCharsLen];
                // Stays true only if every side's image could be read.
                boolean loaded = true;
                // The front uses the setting recorded when it went to preview; the back uses the
                // current toggles.
                int processSetting = mFrontImageProcessSetting;
                for (int i = 0; i < params.length; ++i) {
                    byte[] data;
                    String tmpImg;
                    if (i == 0) {
                        // Read front card image.
                        tmpImg = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(cardModel.mID, true);

                        data = FileUtil.readBytesFromFile(tmpImg);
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
                    // With processing, AutoImageProcess writes a bitmap for the side and the
                    // reader gets that file with flag 0. Otherwise the raw JPEG goes in with flag
                    // 1. The corners start at -1.
                    if (processSetting != 0) { // Use bitmap.
                        is_processed = false;

                        String outputImg = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardBitmapPath(cardModel.mID, i != 1);

                        int[] CardCorner = new int[8];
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

                    int iRet = JNISDK.Understanding_BizCard_Batch(dataDirPath.getBytes(), data, is_processed ? 1 : 0, 1, result, (byte) -1,
                            params[i], lang, sigs[0].toCharsString().getBytes()
                    );

                    // A positive return is passed on to JpegFileRotation, which rewrites the
                    // source JPEG in place.
                    if (iRet > 0) {
                        JNISDK.JpegFileRotation(tmpImg.getBytes(), iRet, tmpImg.getBytes());
                    }
                }

                // The editor opens only when every side's image was read; any exception leaves the
                // result false.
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

            try {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            mIsRecognizing = false;
            finishCamera(0, true, mCameraResult);
        }
    }

	/**
	 * Handles each captured JPEG. It enforces the lite capture limit, then counts the capture and
	 * records its settings. Camera mode stores it and continues to preview processing; dock mode
	 * writes it directly, records batch rows, advances the side and restarts the preview.
	 */
	private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
		public JpegPictureCallback() {
		}

		public void onPictureTaken(byte[] jpegData, android.hardware.Camera camera) {
			// The stored focus mode is restored after the capture when the focus button is
			// visible.
			if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
				mFocusMode = mPreferences.getString("pref_camera_focusmode_key",
				"macro");
				android.hardware.Camera.Parameters mParameters = mCameraDevice.getParameters();
				mParameters.setFocusMode(mFocusMode);
				mCameraDevice.setParameters(mParameters);
			}

			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(0, info);

			// Example: a 90-degree sensor keeps mPicRotate 0 or 90; a 270-degree sensor turns 0
			// into 180 and 90 into 270.
			if (info.orientation == 90 || info.orientation == 270) {
				if (mPicRotate == 0) {
					mPicRotate = (info.orientation - 90 + 360) % 360;
				} else {
					mPicRotate = (info.orientation + 360) % 360;
				}
			}

			int count = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
			// Without a license, the capture is refused once the remaining count minus the
			// pictures taken is 0 or less (for example, 5 - 5). A dock batch sets its result
			// first, and a broadcast and the lite warning follow.
			if (!ProtectionUtil.checkLicense(Camera.this) && count - mTakePictureCount <= 0) {
				if (mIsDock && mTakePictureCount > 0) {
					mIsDock = false;
					mIsQRcode = false;
					mCameraResult = new CameraResult(2, 2,
							mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
					Bundle bundle = new Bundle();
					bundle.putInt("JUDGE_CODE_ID", 0);
					bundle.putSerializable("CAMERA_RESULT", mCameraResult);
					bundle.putInt("result_camera_mode", mCameraMode);
					bundle.putString("result_image_path", mCurrentImageName);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);

					if (mPeriodicEventHandler != null && doPeriodicTask != null) {
						mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
					}
				}

				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("batch_recognize", true);
				sendBroadcast(intent);

				VersionManager.showDialogLiteWarning(Camera.this,true);

				mIsSafeTakePicture = true;
				return;
			}

			// A picture that arrives while pausing is discarded.
			if (mPausing) {
				mIsSafeTakePicture = true;
				return;
			}

			mIsTakePicture = true;
			mJpegPictureCallbackTime = System.currentTimeMillis();
			if (mPostViewPictureCallbackTime != 0) {
				mShutterToPictureDisplayedTime = mPostViewPictureCallbackTime - mShutterCallbackTime;
				mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mPostViewPictureCallbackTime;
			} else {
				mShutterToPictureDisplayedTime = mRawPictureCallbackTime - mShutterCallbackTime;
				mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mRawPictureCallbackTime;
			}
			// Remaining wait before the preview is restarted
			long delayTime = 1200L - mPictureDisplayedToJpegCallbackTime;
			// Only fronts are counted; in dock mode only captures made while mCardSide is 1.
			if (!mIsBackSide) {
				if (mIsDock) {
					if (mCardSide == 1) {
						mTakePictureCount += 1;
					}
				} else {
					mTakePictureCount += 1;
				}
			}

			mDockImageProcessOrder.add(mImageProcessSetting);
			mCardLanguageOrder.add(mDefaultLanguage);

			// Camera mode stores the image through ImageManager, stops the preview and lets jump
			// process it and open ImagePreview.
			if (!mIsDock) {
				if (mImageCapture != null) {
					mImageCapture.storeImage(jpegData, mCurrentImageName);
				}
				mJpegPictureCallbackTime = 0;


				camera.stopPreview();

				if (!mIsBackSide) {
					mIsBackSide = false;
				}

				// The stored picture goes on to image processing and ImagePreview (jump).
				mAddPageFinishHandler.sendEmptyMessage(R.id.camera_save_pic_dialog);


			}
			else {
				// Dock mode writes the raw JPEG to the current side's file; a write error is only
				// logged.
				if (!mIsDuplex) {
					mCurrentImageName = mStorePath + mCardName[0];
				} else {
					switch (mCardSide) {
						case 1:// front
							mCurrentImageName = mStorePath + mCardName[0];
							break;
						case 2:// back
							mCurrentImageName = mStorePath + mCardName[1];
							break;
					}
				}
				try {
					File file = new File(mCurrentImageName);
					OutputStream os = new FileOutputStream(file);
					os.write(jpegData);
					os.close();
				} catch (IOException ex) {
					Log.i("ZenveTia", "IOException=" + ex);
				}
				final BatchModel model = new BatchModel();
				model.mCardID = mCardModel.mID;
				model.mGroupID = MainActivity.mGroupID;
				model.mStatus = 0;
				model.mImageSource = 1;
				model.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
				ModelInfo info1 = new ModelInfo();
				info1.mAngle = 0;
				info1.mZoomSize = 1;
				info1.mImageProcessType = mImageProcessSetting;
				info1.mRecogLang = mDefaultLanguage;
				// Single-sided dock gives every capture its own card ID.
				if (!mIsDuplex) {
					mCardModel.mID = CardModelManager.createUniqueID(10);
					mCardName[0] = mCardModel.mID + "Front.jpg";
					mCardName[1] = mCardModel.mID + "Back.jpg";
					mCardName[3] = mCardModel.mID;
				} else {
					if (!mIsBackSide) {
						mIsBackSide = true;
					} else {
						mIsBackSide = false;
					}

					// Duplex alternates sides: a front is recorded as side 0 and then the back is
					// expected; a back is recorded as side 1, after which a new card begins.
					switch (mCardSide) {
						case 1:
							mCardSide = 2;
							info1.mCardSide = 0;
							break;
						case 2:
							mCardSide = 1;
							info1.mCardSide = 1;
							mCardModel.mID = CardModelManager.createUniqueID(10);
							mCardName[0] = mCardModel.mID + "Front.jpg";
							mCardName[1] = mCardModel.mID + "Back.jpg";
							mCardName[3] = mCardModel.mID;
							break;
					}
				}
				// For the first card, nothing is inserted at the front capture. At its back, front
				// and back infos go into one row. From the second card on, each capture inserts
				// its own row for that card ID.
				if (mIsDuplex) {
					if (mTakePictureCount == 1 && mCardSide == 1) {
						ModelInfo info2 = new ModelInfo();
						info2.mAngle = 0;
						info2.mZoomSize = 1;
						info2.mImageProcessType = mFrontImageProcessSetting;
						info2.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
						info2.mCardSide = 0;
						model.mInfos.add(info2);
						model.mInfos.add(info1);
						DBManager.mBatch.insertBatchCard(model);
					} else if (mTakePictureCount >= 2) {
						model.mInfos.add(info1);
						DBManager.mBatch.insertBatchCard(model);
					}
					// Loads the language for the side that comes next.
					mDefaultLanguage=(byte)AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
					if (mCardSide == 2) {
						mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, true);
					}
					mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
					mTextViewLanguage.setText(getString(mDefaultLanguageName));
				} else {
					model.mInfos.add(info1);
					DBManager.mBatch.insertBatchCard(model);
				}
				mViewPager.setVisibility(View.INVISIBLE);

				if (delayTime < 0) {
					restartPreview();
				} else {
					mHandler.sendEmptyMessageDelayed(3, delayTime);
				}

				// With no restart message pending, the finish span is measured right away.
				if (!mHandler.hasMessages(3)) {
					long time = System.currentTimeMillis();
					mJpegCallbackFinishTime = time - mJpegPictureCallbackTime;
					mJpegPictureCallbackTime = 0;
				}
				if (!mIsManually) {
					 mHintTextView.setText(R.string.Tip_dock_hint_detection);

					// After a focus failure, automatic dock resets all detection state and native
					// memory and refocuses, so the position search starts over.
					if (mIsFocusFail) {
						mIsRunning = false;
						mIsQRRecog = false;
						mIsFirst = true;
						mCanDetection = true;

						mHasRecogText = false;
						mNoQRCodeCount = 0;

						 JNISDK_ENHANCE.ResetCapRAM();

						autoFocus();
					}
				} else {
					if (!mIsDuplex) {
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
					} else {
						if (mCardSide == 2) {
							mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
						} else if (mCardSide == 1) {
							mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
						}
					}
				}
			}
			// Mode 0 refreshes the count, the done icon, the outline and the skip button, and
			// keeps the pager hidden once dock captures exist.
			if (mCameraMode == 0) {
				if (mTakePictureCount > 0) {
					mPicCountLinearLayout.setVisibility(View.VISIBLE);
					mPicCountTextView.setVisibility(View.VISIBLE);
					mPicCountTextView.setText(String.valueOf(mTakePictureCount));
					mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
					if (mIsDock) {
						mViewPager.setVisibility(View.INVISIBLE);
					}
				} else {
					mPicCountLinearLayout.setVisibility(View.GONE);
				}

				updateSideIndicator();
				mSkipBtn.setVisibility(View.GONE);
				if (mIsDock) {
					mCanDetection = true;

					if (mIsDuplex && mCardSide == 2) {
						mSkipBtn.setVisibility(View.VISIBLE);
					}

					if (mViewPager != null) {
						if (mTakePictureCount == 0) {
							mViewPager.setVisibility(View.VISIBLE);
						} else {
							mViewPager.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
			// Reached on the normal path, so the next capture may call takePicture.
			mIsSafeTakePicture = true;
		}
	}

	/**
	 * QR Code Recognize class
	 */
	class QRCodeRecognizeTask extends AsyncTask<Boolean, Void, Integer> {
		/**
		 * Receives the mode flags as they were when the frame was taken. It runs the native QR
		 * decoder or the dock stability check on mYUVData in the background, and on the UI thread
		 * opens the editor or feeds doAction.
		 */
		private char[] mQRCodeResult = new char[2048];
		private boolean mIsQRCodeMode = false;
		private boolean mIsDockMode = false;

		@Override
		protected Integer doInBackground(Boolean... params) {
			// Thread background.
			// Note : It can't do anything relation to display and UI.
			if (isCancelled()) {
				return 0;
			}
			mIsQRCodeMode = params[0];
			mIsDockMode = params[1];
			int rtn = 0;

			Log.d("20161103alexlog", "mIsQRCodeMode = " + mIsQRCodeMode + " mIsDockMode: " + mIsDockMode);
			if (mIsQRCodeMode) {
				// A return of 0 is treated as a decoded QR code whose text is in mQRCodeResult.
				rtn = JNISDK_QRCODE.deQRCode_Unicode_YUV(mYUVData, mPreviewSize.width, mPreviewSize.height, true, 0,
						mQRCodeResult);
			} else if (mIsDockMode) {
				rtn = JNISDK_ENHANCE.ImgStableQR_YUV(mYUVData, mPreviewSize.width, mPreviewSize.height, 500);
			}
			Log.d("20161103alexlog", "mPreviewSize.width = " + mPreviewSize.width);
			Log.d("20161103alexlog", "mPreviewSize.height = " + mPreviewSize.height);
			Log.d("20161103alexlog", "rtn = " + rtn);
			Log.d("20161103alexlog", "mYUVData.length = " + mYUVData.length);

			return rtn;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Thread UI.
			super.onPostExecute(result);
			Log.d("ZenveTia", "QRCodeRecognizeTask mIsQRCodeMode = " + mIsQRCodeMode);
			Log.d("ZenveTia", "QRCodeRecognizeTask mIsDockMode = " + mIsDockMode);
			Log.d("ZenveTia", "QRCodeRecognizeTask mCanDetection = " + mCanDetection);
			if (isCancelled()) {
				mIsQRRecog = false;
				mIsRunning = false;
				return;
			}

			// A decoded code stops the preview. Text that is not a vCard is parsed as a signature
			// and opened with new_mode 2, with the raw text added when parsing gives nothing. A
			// vCard opens with new_mode 4, and the session then ends.
			if (mIsQRCodeMode) {
				if (result == 0) {
					stopPreview();
					// Open vCard editor to show result.
					java.util.ArrayList<CardModel> mParserVCard = VCard_IO.parserVCard(getApplicationContext(),
							String.valueOf(mQRCodeResult).trim());
					if (mParserVCard == null || mParserVCard.size() == 0) {
						ParserUtil.PARSER_PARAM parserParamFront = new ParserUtil.PARSER_PARAM();
						parserParamFront.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
						parserParamFront.mCardType = 2;
						parserParamFront.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
						parserParamFront.mIsAddCountryCode = AppPreferenceManager
								.getAutoPhoneCountryCodeValue(Camera.this);
						char[] result_text = new char[2048];
						JNISDK.ParsingSignature(mQRCodeResult, result_text);
						ParserUtil.parseKernelResult(getApplicationContext(), mCardModel, result_text,
								parserParamFront);
						parserParamFront.mResult = result_text.clone();

						Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
						intent.putExtra("new_mode", 2);
						intent.putExtra("parser_param_front", parserParamFront);
						if (result_text[0] == '\0') {
							intent.putExtra("e_signature_string", String.valueOf(mQRCodeResult).trim());
						}
						startActivity(intent);
					} else {
						CardModelManager.filterEmptyOrDuplicateFields(mParserVCard.get(0).mNormalizedFields);

						mParserVCard.get(0).mCreatedTime = DateTimeUtil
								.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
										"yyyy-MM-dd'T'HH:mm:ss'Z'");

						mParserVCard.get(0).mRecognizedTime = mParserVCard.get(0).mCreatedTime;

						GroupModel groupModel = new GroupModel();

						// Group 1 is replaced with 100 for the imported card; any other current
						// group is kept.
						if (MainActivity.mGroupID == 1) {
							groupModel.mID = 100;
						} else {
							groupModel.mID = MainActivity.mGroupID;
						}

						mParserVCard.get(0).mGroups.add(groupModel);
						
						ParserUtil.PARSER_PARAM parserParamFront = new ParserUtil.PARSER_PARAM();
						parserParamFront.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
						parserParamFront.mCardType = 2;

						parserParamFront.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
						parserParamFront.mIsAddCountryCode = AppPreferenceManager
								.getAutoPhoneCountryCodeValue(Camera.this);
						Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
						intent.putExtra("card_id", mParserVCard.get(0).mID);
						intent.putExtra("parser_param_front", parserParamFront);
						intent.putExtra("new_mode", 4);
						CardEditorActivity.mCard = mParserVCard.get(0);
						startActivity(intent);
					}
					finishCamera(0, true, mCameraResult);
				} else {
					// A failed decode frees the flags so the next frame is tried.
					mIsRunning = false;
					mIsQRRecog = false;
				}
			} else if (mIsDockMode) {
				// Stability result 3 after a failed focus: stop periodic detection
				if (result == 3 && mFocusState == 4) {
					mCanDetection = true;
					mIsFocusFail = true;
					mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
				}

				// Dock results go to doAction only while detection is enabled; otherwise the
				// native buffer is reset and the result is dropped.
				if (mCanDetection) {
					doAction(result);
				} else {
					JNISDK_ENHANCE.ResetCapRAM();
				}
				mIsRunning = false;
				mIsQRRecog = false;
			}
		}

	}

}
