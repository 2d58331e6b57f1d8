package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.File;
import java.util.ArrayList;

/**
 * Camera Activity.
 * <p>
 * Camera activity of Card Scanner.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {
    // Message handler after camera finish.
    public static Handler mAddPageFinishHandler;
    // Current card side, 1: front, 2: back.
    private static int mCardSide = 1;

    /**
     * Recognition language of each taken card image.
     */
    private ArrayList<Byte> mCardLanguageOrder;

    /**
     * Current photo path.
     */
    private String mCurrentImageName;

    // Shows the current recognition language.
    private TextView mTextViewLanguage;

    private TextView mPicCountTextView;

    private LinearLayout mPicCountLinearLayout;

    /**
     * Mode of camera.
     */
    private int mCameraMode;

    // Set when a touch focus is pending; the next shutter focus then takes the photo.
    public static boolean mIsTouchFocus;
    // Image process setting: 0 none, 1 clip, 2 light, 3 light and clip.
    public static int mImageProcessSetting = 3;

    private Handler mTipsHandler;
    /**
     * Image capture class responsible for capturing.
     */
    private ImageCapture mImageCapture;
    /**
     * Rotate angles of the taken photos.
     */
    private ArrayList<Integer> mImageRotateAngle;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ProgressDialog mLoadingDialog;
    private int mTripleImageCount;
    private boolean mHasQRcodeFlash;
    // Whether the back side is being taken.
    private boolean mIsBackSide;

    private boolean mIsNextCard;
    // Current rotation angle of the buttons.
    private int mOrientationAngle;
    // Directory where photos are stored.
    private String mStorePath;
    private ImageEditTask.IPType mIPType;

    // Camera result
    private CameraResult mCameraResult;

    // Flag to record camera is in pause state or not.
    private boolean mPausing;
    // Number of cards taken.
    private int mTakePictureCount;
    /**
     * Content provider client.
     */
    private ContentProviderClient mMediaProviderClient;
    // View pager.
    private ViewPager mViewPager;
    /**
     * Model of the card being taken.
     */
    private CardModel mCardModel;
    /**
     * Card name list.
     * front/back image name & card id.
     */
    private String[] mCardName;
    private ImageView mCutBtn;
    private ImageView mDuplexBtn;
    private ImageView mFlashBtn;
    private ImageView mInfoBtn;
    private ImageView mLightBtn;
    private ImageView mQRcodeLightBtn;
    // Language setting
    private byte mDefaultLanguage;
    private int mDefaultLanguageName;
    private RotateImageView mCancelButton;

    private SideRectangle mSideRectangle;

    private void showTips(final boolean aIsDirectlyShow) {
        // The 50 ms delay gives the pager time to be laid out, since its location and size are
        // read when this runs.
        mTipsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pager page picks the tip set in mode 0, mode 3 always uses set 1, and -1
                // matches no case below.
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
                    // This tip uses a custom target, so -1 only keeps the position list the same
                    // length as the title and content lists.
                    tipsPosition.add(-1);
                    // The flag is cleared even when the tip was forced by aIsDirectlyShow, so the
                    // automatic tip shows once at most.
                    AppPreferenceManager.getInstance().setIsFirstOpenCameraWithSlidingGesture(Camera.this, false);
                }

                // On these versions the tip cases shift up by one, so pager page 0 gets the case 1
                // handling and page 1 matches no case.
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
                            // The flag is cleared even when the duplex button is hidden and no tip
                            // was added.
                            AppPreferenceManager.getInstance().setIsFirstOpenCameraBase(Camera.this, false);
                        }
                        break;
                    case 1:
                        // Adds no tip and only clears the first-open flag.
                        if (AppPreferenceManager.getInstance().getIsFirstOpenCamera(Camera.this) || aIsDirectlyShow) {
                            AppPreferenceManager.getInstance().setIsFirstOpenCamera(Camera.this, false);
                        }
                        break;
                }

                // Tips play in the order they were added, with the sliding gesture tip first when
                // present.
                if (tipsTitle.size() > 0) {
                    final TipsManager tipsManager = new TipsManager();
                    for (int i = 0; i < tipsTitle.size(); i++) {
                        TipsWindow tipsBubble = new TipsWindow(Camera.this);
                        tipsBubble.setTitle(tipsTitle.get(i));
                        tipsBubble.setDescription(tipsContent.get(i));
                        // Only the sliding gesture tip is recognized by its title text, so the
                        // title strings must stay distinct from the others.
                        if (tipsTitle.get(i).equals(getString(R.string.Tip_title_camera_mode))) {
                            Drawable translate;
                            translate = ContextCompat.getDrawable(Camera.this, R.drawable.ic_tips_sliding_gesture);
                            final int translate_w = translate.getIntrinsicWidth();
                            final int translate_h = translate.getIntrinsicHeight();

                            final int[] location = new int[2];
                            mViewPager.getLocationInWindow(location);
                            // Centers the gesture drawable on the pager in window coordinates,
                            // e.g. a pager at (0,100) sized 400x200 with an 80x60 drawable gives
                            // (160,170).
                            final int TRANSLATE_INITIAL_X = location[0] + mViewPager.getWidth() / 2 - translate_w / 2;
                            final int TRANSLATE_INITIAL_Y = location[1] + mViewPager.getHeight() / 2 - translate_h / 2;

                            Target translateFromTarget = new Target() {
                                @Override
                                public Point getPoint() {
                                    /* Offset 70 for the target icon to be under the layout. */
                                    int OFFSET_Y = 70;
                                    // The point sits 70 pixels below the pager center, while the
                                    // rectangle from getRect stays centered.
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
        // Acts only when the QR light is on, so calling it again does nothing.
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
        super.onDestroy();
        // The flag is static and would otherwise carry a pending touch focus into the next Camera
        // instance.
        mIsTouchFocus = false;
        mLoadingDialog = null;
    }

    /**
     * Handles the result of the card check activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2004) {
            mIsNextCard = false;
            // Without extras the code stays -1 and falls through to the default case, so nothing
            // changes.
            int codeID = -1;
            if (data != null && data.getExtras() != null) {
                codeID = data.getExtras().getInt("JUDGE_CODE_ID");
            }
            switch (codeID) {
                // Front side accepted; the back side of the same card is taken next and uses the
                // back side language.
                case 1:
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    mCardSide = 2;
                    updateSideIndicator();
                    mViewPager.setVisibility(View.INVISIBLE);
                    mIsBackSide = true;
                    // Later captures and a decline both act on this path, so it must follow the
                    // side change.
                    mCurrentImageName = mStorePath + mCardName[1];

                    mDefaultLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(getBaseContext(), mIsBackSide);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    if (mTextViewLanguage != null)
                        mTextViewLanguage.setText(getString(mDefaultLanguageName));
                    break;
                // The card is done; finishes with the collected rotation angles and languages.
                case 0:
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    finishCamera(0, true, mCameraResult = new CameraResult(0, 2,
                            mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle));
                    break;
                // Front accepted and a new card begins, so a fresh ID renames both image files and
                // the ID slot; slot 2 is left as is.
                case 5:
                    mIsNextCard = true;
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));

                    mCardSide = 1;
                    updateSideIndicator();
                    mViewPager.setVisibility(View.INVISIBLE);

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

                    // The language list holds one entry per kept photo, so the declined photo's
                    // entry is removed; an empty list is left alone.
                    if (mCardLanguageOrder.size() > 0) // drop the language of the declined photo
                        mCardLanguageOrder.remove(mCardLanguageOrder.size() - 1);

                    // Delete photo
                    File oldFile = new File(mCurrentImageName);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    // The count tracks cards, so a declined back side does not lower it.
                    if (!mIsBackSide) {
                        mTakePictureCount--;
                    }
                    if (mTakePictureCount > 0) {
                        if (mPicCountLinearLayout != null) mPicCountLinearLayout.setVisibility(View.VISIBLE);
                        if (mPicCountTextView != null) {
                            mPicCountTextView.setVisibility(View.VISIBLE);
                            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                        }
                        // With photos kept, the cancel button turns into done.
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

    private void jump() {

        // Only modes 1 and 3 run image processing here; other modes hand straight over to the
        // pager.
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
            // A value outside 0 to 3 leaves mIPType as it was and sets neither flag.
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

            // With no processing, the edit task is skipped and the pager message goes out at once.
            if (mImageProcessSetting == 0) {
                Message msg = new Message();
                msg.what = R.id.go_to_view_pager;
                mAddPageFinishHandler.sendMessage(msg);
            } else {

                float[] cardPoint = new float[8];
                if (doClip) {
                    byte[] imgBuf = ImageProcessingLib.getJpegBuffer(mCurrentImageName);
                    int[] corner = new int[8];
                    // If the JPEG could not be read the corners stay all zero.
                    if (imgBuf != null) {
                        JNISDK_ENHANCE.HoughTrans_Color(imgBuf, 1, corner);
                    }

                    // Four corners as x,y pairs from the detector.
                    cardPoint[0] = corner[0];
                    cardPoint[1] = corner[1];
                    cardPoint[2] = corner[2];
                    cardPoint[3] = corner[3];
                    cardPoint[4] = corner[4];
                    cardPoint[5] = corner[5];
                    cardPoint[6] = corner[6];
                    cardPoint[7] = corner[7];
                } else {
                    // Without clipping the whole image is the card, e.g. 1600x1000 gives {0,1000,
                    // 1600,1000, 0,0, 1600,0}: bottom-left, bottom-right, top-left, top-right. If
                    // the size is unknown all corners stay zero.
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
                // The task reports back through mAddPageFinishHandler, the same handler the other
                // paths message directly.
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
        mFlashBtn.setRotation(aAngle);
        mLightBtn.setRotation(aAngle);
        mCutBtn.setRotation(aAngle);
        mInfoBtn.setRotation(aAngle);
        mQRcodeLightBtn.setRotation(aAngle);
        if (mSideRectangle != null) mSideRectangle.setRotation(aAngle);
        if(mPicCountTextView != null) mPicCountTextView.setRotation(aAngle);
        // The angle is saved so that later tip bubbles turn with the buttons.
        mOrientationAngle = aAngle;
    }

    private void setOrientationIndicator(int degree) {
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
        super.onStop();
        // Nulling the client after release keeps a second stop from releasing it again.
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

        // Shutter events are ignored while paused.
        if (mPausing) {
            return;
        }

        switch (b.getId()) {
            case R.id.shutter_button:
                // A pending touch focus turns this focus event into a capture, and the flag is
                // cleared so the next press focuses normally.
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
        // A missing setting counts as manual, which leaves brightness alone.
        int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Window win = getWindow();
            if (win != null) {
                WindowManager.LayoutParams winParams = win.getAttributes();
                if (winParams != null) {
                    // Changes only this window's brightness, not the system setting.
                    winParams.screenBrightness = 0.7f;
                    win.setAttributes(winParams);
                }
            }
        }
    }
}
