package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;

/**
 * Camera activity for capturing card sides. It drives preview, autofocus and capture, plus the
 * dock (automatic) and QR code modes, which analyse preview frames on a periodic task.
 */
public class Camera extends NoSearchActivity implements
        ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        SensorEventListener, View.OnClickListener {
    /**
     * Static state outlives this activity instance, so onKeyDown resets mIsQRcode and mIsDock
     * before the camera is finished.
     */
    public static Handler mCameraHandler;
    public static int mFrontImageProcessSetting = 3;
    public static boolean mIsDock;
    public static boolean mIsQRcode;

    private boolean mPausing;
    private boolean mFirstTimeInitialized;
    private boolean mPreviewing;
    private boolean mIsBackSide;
    private boolean mIsFirst;

    // Focus states: 0 idle, 1 focusing, 2 focusing with snap on finish, 3 success, 4 fail.
    private int mFocusState;
    private int mNoQRCodeCount;
    private int mStatus;
    private int mCameraMode;
    private int mTakePictureCount;

    public static SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private Sensor mAccelerometer;
    private android.hardware.Camera mCameraDevice;
    private int mCameraID;
    private CameraResult mCameraResult;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mDockImageProcessOrder;
    private String mFocusMode;
    private FocusRectangle mFocusRectangle;
    private long mFocusStartTime;
    private ArrayList<Integer> mImageRotateAngle;
    private long mJpegPictureCallbackTime;
    private Sensor mMagnetometer;
    private ComboPreferences mPreferences;
    private SensorManager mSensorManager;
    private ShutterButton mShutterButton;
    private SideRectangle mSideRectangle;
    private ViewPager mViewPager;
    private int mOrientation;
    private boolean mStartPreviewFail;
    private ImageCapture mImageCapture;
    private final PreviewCallback mPreviewCallback;
    private final AutoFocusCallback mAutoFocusCallback;
    private final ErrorCallback mErrorCallback;
    private final Handler mHandler;
    private ProgressDialog mLoadingDialog;
    public boolean mIsViewPageAddPage;
    private boolean mIsRunning;
    private boolean mIsQRRecog;
    private Handler mPeriodicEventHandler;
    private boolean mIsCanTakeCardImage;
    private boolean mCanDetection;
    private boolean mIsManually;
    private boolean mIsNextCard;
    private boolean mHasRecogText;
    private Point mFirstFocusPoint;
    private int mTripleImageCount;
    private CardModel mCardModel;
    private boolean mIsFocusFail;
    private Runnable doPeriodicTask;
    
    @Override
    protected void onResume() {
        super.onResume();

        // In mode 0 the pager is hidden once a picture has been taken. In other modes its
        // visibility is left as it was.
        if (mViewPager != null) {
            if (mCameraMode == 0 && mTakePictureCount > 0) {
                mViewPager.setVisibility(View.INVISIBLE);
            } else if (mCameraMode == 0) {
                mViewPager.setVisibility(View.VISIBLE);
            }

            mViewPager.requestLayout();
        }

        // While the loading dialog is up, the preview stays stopped instead of restarting. The
        // sensors below are still registered.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            stopPreview();
        } else {
            mJpegPictureCallbackTime = 0;
            mImageCapture = new Camera.ImageCapture();

            if (!mPreviewing && !mStartPreviewFail) {
                // A failed restart has already called finish(). Clearing mPausing keeps later
                // callbacks from treating the activity as paused.
                if (!restartPreview()) {
                    mPausing = false;
                    return;
                }
            }

            Log.i("CardCam", "onResume() mSurfaceHolder=" + mSurfaceHolder);
            if (mSurfaceHolder != null) {
                // First-time setup runs only once a surface exists. The camera_mode message is
                // delayed 1000 ms so setup can settle first.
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

            // mPausing is still true here only when returning from onPause. Stored camera mode 0
            // restores dock mode and mode 2 restores QR mode, each with the periodic task after 1
            // s.
            if (mPausing && mCameraMode == 0) {
                Log.i("CardCam",
                        "onResume() getCameraMode=" + AppPreferenceManager.getCameraMode(this));
                // recover the Dock mode.
                if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this) &&
                        AppPreferenceManager.getCameraMode(this) == 0) {
                    // Dock detection restarts from scratch: first focus, no QR attempts counted,
                    // nothing running or recognised.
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

    @Override
    protected void onPause() {
        Log.i("CardCam", "onPause()");

        // Sensors are unregistered first, so no orientation events arrive while the camera is torn
        // down.
        mSensorManager.unregisterListener(this);

        // mPausing is set before the preview stops, so surfaceChanged and onResume see the
        // activity as paused.
        mPausing = true;
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);

        // A stopPreview failure is swallowed so that closeCamera still releases the device.
        try {
            stopPreview();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        closeCamera();

        resetScreenOn();

        mImageCapture = null;
        // Drops pending delayed messages, including the first-time setup request (2) sent from
        // surfaceChanged.
        mHandler.removeMessages(3);
        mHandler.removeMessages(2);

        super.onPause();
    }

    /**
     * Idle means the preview is running (mStatus 1) and no focus is in progress or awaiting a snap
     * (states 1 and 2).
     */
    private boolean isCameraIdle() {
        return (mStatus == 1 && (mFocusState != 1 && mFocusState != 2));
    }

    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing;
    }

    /**
     * Focus starts only when idle with a live preview. A device failure leaves mFocusState at 1.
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

    private void cancelAutoFocus() {
        if (mStatus != 2) {
            // The device is cancelled only after a focus request was issued, and never while
            // mStatus is 2.
            if (mFocusState == 1 ||
                    mFocusState == 3 ||
                    mFocusState == 4) {
                mCameraDevice.cancelAutoFocus();
            }
        }
        // State 2 is kept, so the snap queued by doSnap survives the focus key being released.
        if (mFocusState != 2) {
            clearFocusState();
        }
    }

    private void clearFocusState() {
        mFocusState = 0;
        updateFocusIndicator();
    }

    private void updateFocusIndicator() {
        if (mFocusRectangle == null) {
            return;
        }

        // The QR frame is a square: both sides are surface width minus the margin, centred
        // vertically. For example, width 1080, height 1920 and margin 100 give 980x980, topMargin
        // (1920-980)/2 = 470 and leftMargin 50.
        if (mIsQRcode) {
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

            // The flag is cleared before onSnap, so one focus success triggers at most one dock
            // capture.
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
            // In QR mode the frame stays visible even when idle.
            if (mIsQRcode) {
                mFocusRectangle.showStart();
            }
        }
    }

    private FrameLayout.LayoutParams setPreviewCardImage() {
        FrameLayout.LayoutParams layoutParams;
        // Dock mode always uses the portrait size. Otherwise 0 and 180 degrees are portrait, and
        // any other value swaps width and height.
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

    public void updateSideIndicator() {
        if (mSideRectangle == null) {
            return;
        }

        mSideRectangle.setLayoutParams(setPreviewCardImage());
        mSideRectangle.setDrawable(getCardSideResourceID());

        // In mode 0 the side outline is hidden only for QR scanning. Mode 3 always shows it, and
        // other modes hide it.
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

    @Override
    public void onBackPressed() {
        // Back is ignored while not idle, so the activity is not left mid-focus or mid-capture.
        if (!isCameraIdle())
            return;

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys are left unhandled so the default volume handling applies.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            default:
                break;
        }

        // Keys are ignored during focusing.
        if (mFocusState == 1) {
            return false;
        }

        // Any other key ends the session. With pictures taken it builds a result and broadcasts a
        // batch update; with none it finishes with code 2 and no result.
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

            if (mTakePictureCount == 1 && !mIsNextCard) {
                saveHasTokenPic();
            } else {
                // When on the back side, a batch record for the card's front side (mCardSide 0) is
                // queued before finishing.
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

        // Static mode flags are reset so the next camera instance starts in neither dock nor QR
        // mode.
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

    private void doSnap() {
        Log.i("CardCam", "doSnap: mFocusState=" + mFocusState);
        // Modes without autofocus, or a finished focus (success or fail), capture right away.
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(Parameters.FOCUS_MODE_EDOF)
                || mFocusState == 3
                || mFocusState == 4) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        } else if (mFocusState == 1) {
            // While focusing, the snap is deferred by marking it pending. A second press in state
            // 2 does nothing.
            mFocusState = 2;
        } else if (mFocusState == 0) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        }
    }

    private void doFocus(boolean pressed) {
        // Fixed-focus modes have nothing to focus or cancel.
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

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("CardCam", "surfaceChanged aHolder=" + holder);
        if (holder.getSurface() == null) {
            Log.i("CardCam", "holder.getSurface() == null");
            return;
        }

        // The holder is stored even without a camera, so a later restartPreview has a surface to
        // attach.
        mSurfaceHolder = holder;

        if (mCameraDevice == null) {
            return;
        }

        if (!mPausing && !isFinishing()) {
            // A live preview on a newly created surface only needs the display reattached.
            // Otherwise the preview is restarted.
            if (mPreviewing && holder.isCreating()) {
                setPreviewDisplay(holder);
            } else {
                restartPreview();
            }

            if (!mFirstTimeInitialized) {
                // First-time setup is posted as message 2 rather than run here; onPause removes it
                // if still pending.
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

    private void closeCamera() {
        if (mPeriodicEventHandler != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        if (mCameraDevice != null) {
            // The frame callback is cleared before release so no preview frames arrive for a
            // released device.
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    private boolean ensureCameraDevice() {
        if (mCameraDevice == null) {
            android.hardware.Camera camera;
            try {
                // The holder may return null instead of throwing. Both that case and an exception
                // finish the activity and return false.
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
            // The device preview is rotated 90 degrees. startPreview reapplies orientation through
            // Util.
            camera.setDisplayOrientation(90);
        }
        return true;
    }

    private void showCameraErrorAndFinish() {
        Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
        finish();
    }

    private boolean restartPreview() {
        // On either failure path the activity is finished and false is returned, so callers must
        // stop using the camera.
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

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            // On failure the camera is closed before rethrowing, so the device is not left held.
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    private void switchModeCameraSetting() {
        // Frames are analysed only in QR mode or automatic dock mode.
        if (mIsQRcode || (mIsDock && !mIsManually)) {
            if (mFocusState != 1 && mIsFirst) {
                // Each attempt picks a default focus point from the attempt count. The first
                // attempt (count 0) uses the saved vertical position if one is stored; -1 means
                // none.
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

        // In plain or manual mode the frame callback and periodic task are removed, so no frames
        // are analysed.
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

    private void startPreview() throws CameraHardwareException {
        if (isFinishing()) {
            return;
        }

        // A running preview is stopped before the display and parameters are reconfigured.
        if (mPreviewing) {
            stopPreview();
        }

        // Order matters: display, then orientation, parameters and error callback, all before
        // startPreview.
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

    private void stopPreview() {
        if (mCameraDevice != null && mPreviewing) {
            mCameraDevice.stopPreview();
            mCameraDevice.cancelAutoFocus();
        }
        // Flags are reset even without a device, so the activity never believes a preview is
        // running after this call.
        mPreviewing = false;
        clearFocusState();
    }
}
