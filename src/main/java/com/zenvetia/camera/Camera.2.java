package com.zenvetia.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The deprecated android.hardware.Camera API is used throughout, so the deprecation warnings are
 * silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class Camera extends NoSearchActivity implements 
    View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {

    private int mStatus;

    /**
     * Static, so the side value is shared by every instance of this activity. The code below only
     * tests it against 1 and 2.
     */
    private static int mCardSide = 1;

    public static int mFrontImageProcessSetting = 3;

    public static boolean mIsDock = false; // Check whether do dock;
    private android.hardware.Camera mCameraDevice;
    private CameraResult mCameraResult;
    private ContentResolver mContentResolver;
    private ShutterButton mShutterButton;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    private TextView mPicCountTextView;

    private boolean mFirstTimeInitialized;
    private int mCameraMode;

    private String mFocusMode;
    private FocusRectangle mFocusRectangle;
    private int mPictureMode;
    private ComboPreferences mPreferences;
    private int mFocusState;
    private int mTakePictureCount;
    private boolean mIsRunning;
    private android.hardware.Camera.Size mPreviewSize;
    private Handler mPeriodicEventHandler;
    private CardModel mCardModel;
    private boolean mIsRecognizing;
    private boolean mIsFocusFail;
    private Runnable doPeriodicTask;

    private boolean mIsAutoSnap; // Check whether do auto snap;
    private TextView mHintTextView;
    private SideRectangle mSideRectangle;
    private PopupWindow mLanguagePopWindow;
    private ListView mLanguagePopWindowListView;
    private LinearLayout mLinearLayoutLanguage;
    private LinearLayout mPicCountLinearLayout;
    private int mDefaultLanguageName;
    private Button mSkipBtn;
    private ImageCapture mImageCapture;
    private boolean mIsCanTakeCardImage;
    private boolean mCanDetection; // This decide to run thread
    public static SurfaceView mSurfaceView;
    private boolean mIsManually;
    
    private boolean mIsNextCard;    // when add manual, next take pic is next card    
    private int mTripleImageCount=0; // check which image is doing ocr
                                     // image(0->1->2);
    private ArrayList<Integer> mImageRotateAngle;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    public static boolean mIsQRcode = false;
    private int mNoQRCodeCount = 0;
    private Point mFirstFocusPoint;
    private boolean mIsFirst;
    private boolean mHasRecogText;
    private boolean mIsDuplex;
    private boolean mIsBackSide;
    private TextView mTextViewLanguage;
    private ViewPager mViewPager;

    private void initializeFirstTime() {
        // Runs only once per instance. Later resumes go through initializeSecondTime, which
        // repeats only the focus tone and media provider steps.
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

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLinearLayoutLanguage.getVisibility() == View.VISIBLE) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mLanguagePopWindow != null) {
                                if (!mLanguagePopWindow.isShowing()) {
                                    // The popup height is the item height times the item count.
                                    // For example, 48px items × 5 = 240.
                                    int y = (int) getResources().getDimension(R.dimen.camera_lang_item_minHeight) * mLanguagePopWindowListView.getCount();
                                    int x = (int) getResources().getDimension(R.dimen.camera_lang_window_margin_left);
                                    // The anchor height and half the nav arrow height are added,
                                    // so 240 + 60 + 10 = 310, and the popup is then shown 310px
                                    // above the anchor.
                                    int hei = y + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)/2;
                                    int screen_hei = getWindowManager().getDefaultDisplay().getHeight();

                                    // If the list is taller than the screen, the screen height is
                                    // used in place of the list height, so the offset stays
                                    // bounded.
                                    if (y > screen_hei) {
                                        y = screen_hei + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)/2;
                                    } else {
                                        y = hei;
                                    }
                                    // Negative x and y move the drop-down left of and above the
                                    // anchor, not below it.
                                    mLanguagePopWindow.showAsDropDown(mLinearLayoutLanguage, -x, -y);
                                } else {
                                    try {
                                        if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
                                            mLanguagePopWindow.dismiss();
                                        }
                                    } catch (Exception e) {
                                        // nothing to do
                                    }
                                }
                            }
                            // The label looks pressed only on ACTION_DOWN; any other action clears
                            // it.
                            mTextViewLanguage.setPressed(true);
                            break;
                            default:
                                mTextViewLanguage.setPressed(false);
                                break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the layout's normal touch and
                // click handling still runs.
                return false;
            }
        });

        if (mCameraMode == 0) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
        } else if (mCameraMode == 3) {
            // In mode 3 the language picker is shown only when the launching intent's action is
            // INSERT; a null intent or action hides it.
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
                    if (mIsDock) { // Dock Mode.
                        // In dock mode with one picture taken on side 2, the single picture is
                        // saved instead of finishing. mIsRecognizing blocks a second save from
                        // repeated taps.
                        if (mTakePictureCount == 1 && mCardSide == 2) {
                            if (!mIsRecognizing) {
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
                        
                        // The update broadcast is sent in both dock branches, after the save or
                        // finish call.
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("batch_recognize", true);
                        sendBroadcast(intent);
                    } else {   // normal camera mode
                        if (mTakePictureCount > 0) {
                            mCameraResult = new CameraResult(0, 2,
                                    mDockImageProcessOrder,mCardLanguageOrder, mTripleImageCount,
                                    mImageRotateAngle);
                             
                            // A single picture that does not start a next card goes to
                            // saveHasTokenPic; every other count finishes with the result.
                            if (mTakePictureCount == 1 && !mIsNextCard) {
                                saveHasTokenPic();
                            } else {
                                // For a back side, a batch row for the current card is inserted
                                // with front-side settings before finishing. mCardModel must be
                                // non-null here.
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
                            // With no pictures taken, the camera finishes with code 2 and no
                            // result.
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
                    mIsQRcode = false;
                    finishCamera(2, false, null);
                }
            });
        }

        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        updateFocusIndicator();

        initializeScreenBrightness();
        initializeFocusTone();
        mFirstTimeInitialized = true;
        addIdleHandler();
    }

    private void addIdleHandler() {
        // The idle handler returns false, so it is removed after its first run; the folder check
        // is deferred until the queue first goes idle.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ImageManager.ensureOSXCompatibleFolder();
                return false;
            }
        });
    }

    private void initializeSecondTime() {
        initializeFocusTone();
        keepMediaProviderInstance();
    }
    
    // this handle every camera action.
    private void doAction(int aReturnCode) {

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
            mCanDetection = false;
            mIsCanTakeCardImage = true;
            mHasRecogText = false;
            mIsAutoSnap = true;
            mFocusState = 0;
            // After a failed focus, the picture is snapped at once with auto snap off instead of
            // focusing again.
            if (mIsFocusFail) {
                mIsAutoSnap = false;
                if (mImageCapture!=null) mImageCapture.onSnap();
            }
            else {
                autoFocus();
            }
        } else if (aReturnCode == 0) { // 无名片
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
            // Refocus is tried at most 10 times. Once the count reaches 10, the warning dialog
            // opens only while mIsFirst is set, and the count is not reset here.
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
                int qrPosy = JNISDK_ENHANCE.getQRPosy();
                // Only a positive QR position replaces the stored focus point; zero or negative
                // keeps the old one.
                if (qrPosy > 0) {
                    // Preview width maps to surface height because the preview is rotated on
                    // screen. For example, surface height 1280 / preview width 1920 = 0.667, so
                    // qrPosy 960 becomes y 640.
                    float ratioForSnapImage = (float)mSurfaceView.getHeight() / mPreviewSize.width;
                    mFirstFocusPoint.y = (int) (qrPosy * ratioForSnapImage);
                    mPreferences.edit().putInt(
                        "pref_camera_focus_position_key", mFirstFocusPoint.y).commit();
                }                
            }
            // Once focus succeeds, the periodic detection task is stopped.
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                mIsFirst = false;
                mHasRecogText = true;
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

        // Cleared after every return code, including codes not handled above.
        mIsRunning = false;
    }

    public void focusOnDefault(float x, float y, boolean first) {
    	
    	if (mCameraDevice == null) return;
        android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
        // A maximum of 0 means the device has no focus areas, so only the focus mode is changed.
        if (parameters != null && parameters.getMaxNumFocusAreas() > 0) {
            Rect newRect = calculateTapArea(x, y, 1f);
            List<android.hardware.Camera.Area> areas = new ArrayList<android.hardware.Camera.Area>();
            // 1000 is the largest weight Camera.Area accepts.
            areas.add(new android.hardware.Camera.Area(newRect, 1000));
            parameters.setFocusAreas(areas);
        }

        // On the first call the current focus mode is kept. Later calls prefer the stored mode,
        // defaulting to macro, and fall back to auto if macro is unsupported.
        if (!first) {   // not first
            List<String> modes = parameters.getSupportedFocusModes();

            if ((modes != null) && (modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO))) {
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
        	// setParameters throws RuntimeException when the device rejects a value. It is caught
        	// so a refused area or mode leaves the old settings in place.
        	mCameraDevice.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private Rect calculateTapArea(float x, float y, float coefficient) {
    	float focusAreaSize = 400;
        // With coefficient 1f the area is 400 units wide in the camera's −1000..1000 space.
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
    	
        RectF rectF;
        
        // The surface reports zero size before layout, so the fixed rectangle below is used until
        // it has been measured.
        if (mSurfaceView!=null && mSurfaceView.getHeight()!=0 && mSurfaceView.getWidth()!=0)  {   // maybe first opening
            // x is mirrored here. The 270° branch mirrors it back, so only other orientations keep
            // the mirrored value.
            x = mSurfaceView.getWidth() - x;
        	if (getCorrectCameraOrientation() == 270) {
            	x = mSurfaceView.getWidth() - x;
            	if (x<0) x = 0;
            	
                // This maps view pixels to −1000..1000. For example, on a 720px wide view, x 360 ×
                // 2000 / 720 − 1000 = 0, the center.
                int centerX = (int) (x * 2000 / mSurfaceView.getWidth()  - 1000);
                int centerY = (int) (y * 2000 / mSurfaceView.getHeight()  - 1000);
                
                //This rect is NOT Rotated..
                int left = 0, right, top = 0, bottom;
                // The rotated sensor swaps axes, so y sets left and x sets top. The bounds 0 and
                // 1000 − areaSize, negated here, keep left in −600..0 and right at most 400.
                left = clamp(centerY - areaSize / 2, 0, 1000 - areaSize) * -1;
                // top is bounded by areaSize − 1000 and 0, so with 400 the rect spans −600..400
                // vertically and stays inside the legal range.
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
                // Unlike the 270° branch, left is not negated here, so it falls in 0..600 and
                // right reaches up to 1000.
                left = clamp(centerY - areaSize / 2, 0, 1000 - areaSize);
                top = clamp(centerX - areaSize / 2, areaSize - 1000, 0);
                
                right = left + areaSize;
                bottom = top + areaSize;

                rectF = new RectF(left, top, right, bottom);
            }


        } else {   // initial value
            // This fixed 200×200 rect sits at the center-right of the camera space.
            rectF  = new RectF( 0, -100, 200, 100);
        }


        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));
    }

    
    private void CreateWarning1DLG() {
        new AlertDialog.Builder(this)
        .setCancelable(false)
        .setMessage(R.string.Tip_dock_button_error_message1)
        .setPositiveButton(R.string.Com_dock_button_manual,
            new DialogInterface.OnClickListener() {
        
                @Override
                public void onClick(DialogInterface dialog, int which) {
        
                    dialog.dismiss();
                    
                    // Focus areas exist from API level 14 on, so older devices skip setting the
                    // default focus point.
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
        
                    // Log collection runs on the thread pool. The progress dialog is shown and
                    // dismissed on the UI thread in onPreExecute and onPostExecute.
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
                            
                            // The timestamp becomes a file name: spaces turn into underscores, and
                            // colons and dashes are removed.
                            String fileName = now.replace(" ", "_");
                            fileName = fileName.replace(":", "");
                            fileName = fileName.replace("-", "");
                            // The mail body takes the gathered feedback info, and submitInfo is
                            // replaced by fixed preface text.
                            content = submitInfo;
                            submitInfo = "Preface\nPreface line 2";
                            
                            String sdRoot = Environment.getExternalStorageDirectory().toString();
                            fileName = sdRoot + File.separator + fileName + ".txt";
                            String logPath = fileName;
                            try {
                                // Any exception from dismiss is ignored, and the reference is
                                // cleared either way.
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
        
                            // After feedback the camera closes like the cancel button does, but
                            // without the update broadcast, the back-side batch insert or the
                            // mIsNextCard check.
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
    
}
