package com.zenvetia.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {

	private ViewPager mViewPager;
	private android.hardware.Camera.Parameters mParameters;
	private ImageView mFlashBtn;
	private ImageView mLightBtn;
	private ImageView mCutBtn;
	private ImageView mInfoBtn;
	private ImageView mDuplexBtn;
	private ImageView mQRcodeLightBtn;
	private Button mSkipBtn;
	public static ImageView mDrawOne;
	public static ImageView mDrawTwo;
	public static ImageView mDrawThree;
	private FrameLayout mFrame;
	public static SurfaceView mSurfaceView;

	private int mCameraID;
	private boolean mPreviewing;
	private boolean mStartPreviewFail;

	// get the information from ImagePreview or be sent to ImagePreview.
	private int mPictureMode;
	private String mStorePath;
	private int mCameraMode;
	private String mCurrentImageName;

	private ArrayList<Byte> mLanguageOrder;
	private ArrayList<Integer> mLanguage;
	private byte mDefaultLanguage;
	private int mDefaultLanguageName;

	public static int mImageProcessSetting = 3;
	public static int mFrontImageProcessSetting = 3;
	public static boolean mIsQRcode = false;
	// docking mode
	public static boolean mIsDock = false;
	private ArrayList<Integer> mDockImageProcessOrder;
	private ArrayList<Byte> mCardLanguageOrder;
	private ArrayList<Integer> mImageRotateAngle;

	private static int mCardSide = 1;
	private String[] mCardName;
	private boolean mIsBackSide;
	private int mTripleImageCount;

	private CameraResult mCameraResult;

	private Handler mPeriodicEventHandler;
	private Runnable doPeriodicTask;

	private boolean mIsRunning;
	private boolean mIsQRRecog;
	public static Handler mCameraHandler; //change camera mode
	public static Handler mAddPageFinishHandler;
	private FocusRectangle mFocusRectangle;
	private ComboPreferences mPreferences;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	private String mFocusMode;

	private ProgressDialog mLoadingDialog;
	private boolean mIsTakePicture;
	private int mTakePictureCount;

	private CardModel mCardModel;
	// Used for phonekit verfication
	public static boolean mIsShowDialog;

	private boolean mIsDuplex;
	private boolean mIsManually;

	private LinearLayout mHintLinearLayout;
	private TextView mHintTextView;
	
	private int mFocusState;
	
	private void showPhoneKitDLG() {
		mIsShowDialog = true;
		// The dialog is not cancelable, so the user must pick a button, and mIsShowDialog stays
		// true until one is clicked.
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
				// Closing drops back to mode 1. It turns off QR recognition, moves to page 1,
				// saves the mode, and posts camera_mode so the handler rebuilds the interface.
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
	
	private void doLoadingDialogDismiss() {
		// Dismiss failures are swallowed, and the field is always cleared, so a later null check
		// skips the dialog.
		try {
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		} catch (Exception e) {
			
		} finally {
			
			mLoadingDialog = null;
		}
	}
	
	private String createName(long dateTaken) {
		// The file name pattern comes from a string resource, so it can differ by locale.
		return new SimpleDateFormat(getString(R.string.image_file_name_format)).format(new Date(dateTaken));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The picture count and card ID survive recreation, so a restored activity keeps writing
		// to the same Front/Back file names.
		outState.putInt("mTakePictureCount", mTakePictureCount);
		outState.putString("mCardModel.mID", mCardModel.mID);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mCardName layout: [0] front file, [1] back file, [2] count as a string, [3] card ID.
		// Both branches below build [0], [1] and [3] from mCardModel.mID.
		if (savedInstanceState != null) {
			mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
			mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
		} else {
			mCardModel.mID = CardModelManager.createUniqueID(10);
		}
		mIsDuplex = AppPreferenceManager.getCardSideValue(this.getApplicationContext());
		mIsManually = !AppPreferenceManager.getPhonekitModeValue(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.camera);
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
			// Intent mode always starts with a count of "1", and the view pager is hidden.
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
			CameraPref mCameraPref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");
			if (mCameraPref != null) {
				mCameraMode = mCameraPref.mType;
				mStorePath = mCameraPref.mStorePath;
				mCardName = mCameraPref.mImageName;
				mIsBackSide = mCameraPref.mIsBackSide;
			}
			if (mCameraMode == 0) {
				// mCardName[2] from the incoming preference must parse as an integer, and it is
				// read before the array is replaced.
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
		init();

		mSurfaceView = (SurfaceView) this.findViewById(R.id.camera_preview);
		mPreferences = new ComboPreferences(this);
		CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());
		mCameraID = CameraSettings.readPreferredCameraId(mPreferences);
		mPreferences.setLocalId(this, mCameraID);
		CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());

		if(mInfoBtn != null){
			// The focus button icon follows the stored focus mode. Any value other than macro
			// shows the auto icon.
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

		// Captures start on the front side.
		mCurrentImageName = mStorePath + mCardName[0];// init at front side

		//
		// Camera Handler.
		//
		mCameraHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.focus_finish) {
					// Clearing the state and focus point when focusing finishes lets a new focus
					// start.
					mFocusState = 0;
					if(mFocusRectangle != null){
						mFocusRectangle.clearFocusPoint();
					}
				}else if (msg.what == R.id.change_focus_mode) {//switch focus mode
					clearFocusState();
					doFocus(true);
				}else if (msg.what == R.id.qrcode_mode) {
					int cameraMode = 2;
					if (mCameraMode == 0) {
						cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
						// In mode 0, KDDI and tablet builds always switch to mode 2 instead of the
						// saved mode.
						if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
							cameraMode = 2;
						}
					}
					switchModeInterface(cameraMode);
				}else if (msg.what == R.id.camera_mode) {
					// Mode switches are ignored until the preview is running.
					if (!mPreviewing) {
						return;
					}
					closeQRcodeLight();
					int cameraMode = 1;
					if (mCameraMode == 0) {
						int savedMode = AppPreferenceManager.getCameraMode(Camera.this);
						// KDDI and tablet builds never enter mode 1: a saved 1 becomes 2, and any
						// other saved mode falls back to the default 1. For example, saved 1 gives
						// 2, and saved 0 gives 1.
						if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
							cameraMode = savedMode;
						} else if (savedMode == 1) {
							cameraMode = 2;
						}
					}
					switchModeInterface(cameraMode);
					// The periodic task is restarted 1.5 s after the switch, and only outside QR
					// and dock modes.
					if (!mIsQRcode && !mIsDock) {
						mPeriodicEventHandler.postDelayed(doPeriodicTask, 1500);
					}
				}else if (msg.what == R.id.dock_mode) {
					int cameraMode = 0;
					if (mCameraMode == 0) {
						cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
					}
					switchModeInterface(cameraMode);
					// Dock mode resets button and indicator rotation to 0.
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
			// If the device cannot be opened, the activity finishes before either handler or the
			// preview thread is set up.
			Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The preview is started on a worker thread while the surface holder is set up here, and
		// the join below waits for it. mStartPreviewFail is only read after the join, so the
		// thread's write is visible by then.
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
			startPreviewThread.join();
			if(mStartPreviewFail) {
				showCameraErrorAndFinish();
				return;
			}
			
		} catch (InterruptedException ex) {

		}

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
								int index = mViewPager.getCurrentItem();
								// KDDI and tablet builds treat page 0 as page 1, so ImagePreview
								// still opens from the first page.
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
									// Records the setting used for the front side before
									// ImagePreview is started with request code 2004.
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
								// isDestroyed() exists only from API 17. On older versions the
								// dialog is dismissed without that check.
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
					// Side 1 bumps the count and targets the front file. Side 2 targets the back
					// file. Any other value leaves the current name unchanged.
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
		switch (mCameraMode) {
			case 3 :
			case 0 :
			case 1 : {
				// Modes 0, 1 and 3 show flash, light and cut. Mode 2 keeps only flash. Duplex and
				// QR light start hidden in every mode.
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
		   mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	     	mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	     	mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The flash and QR light buttons are hidden when the default flash mode is not in the
		// supported list.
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
}
