/*
 * Runs a Camera2 capture screen for business cards, with functions chosen from a horizontal
 * picker: single shots that are processed and then previewed or returned to the caller, QR codes
 * read from preview frames, and a dock function that feeds preview frames to a native stability
 * check and snaps cards automatically into batch records. The launch mode (mCameraMode) fixes the
 * layout and decides what happens to a saved capture, while the picker's current function
 * (mCameraFunction) decides how preview frames are handled. Preview frames go from CameraV2
 * through onPreview into QRCodeRecognizeTask, and captures go through onCaptureSuccess into
 * ImageSaver, which writes the bytes to disk and then starts CaptureCardTask, RecognizeCardTask or
 * batchCaptureCard by launch mode. Flags such as mIsRunning, mIsQRRecog, mIsSaving and mCanCapture
 * block new recognitions, saves and shutter presses, and each is cleared by the step that ends
 * that work.
 */
package com.zenvetia.camerav2api;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.camera.CameraLanguageAdapter;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camera.CameraResult;
import com.zenvetia.camera.ImagePreview;
import com.zenvetia.camera.RotateImageView;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.qrcode.JNISDK_QRCODE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraV2Activity extends AppCompatActivity implements HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked, CameraCallback, View.OnClickListener
{
	private static final String TAG = "CameraV2Activity";
	private static final int MAX_QRCODE_NUM = 10;
	/**
	 * Side the next dock capture belongs to: 1 shows the front hint and 2 the rear hint, and 0 is
	 * mapped to 1 when duplex is toggled. Static, so every instance of this activity shares it.
	 */
	private static int mCardSide = 1;
	private static final int DO_CAPTURE_TIME = 500;
	public static final int DOCK_MODE = 0;
	/**
	 * True while the phone-kit dialog is open; onPreview drops dock frames and switchFunction will
	 * not open a second dialog while it is set.
	 */
	public static boolean mIsShowDialog = false; 
	private CameraResult mCameraResult;
	/**
	 * Number of cards captured in this session; it drives the count badge, the done/cancel icon
	 * and whether the picker may still be shown (only at zero in dock mode).
	 */
	private int mTakePictureCount;
	/**
	 * Back-side processing flags. The value is 2 for light plus 1 for twist, so light on with
	 * twist off gives 2 and both on give 3.
	 */
	public static int mImageProcessSetting = 3; 
	/**
	 * Front-side processing flags, built the same way as mImageProcessSetting and used for front
	 * images and for front-only batch records.
	 */
	public static int mFrontImageProcessSetting = 3; 
	/**
	 * These three lists and mTripleImageCount are handed to each CameraResult built when the
	 * session ends.
	 */
	private ArrayList<Integer> mDockImageProcessOrder;
	/**
	 * Incremented once per press of the skip button.
	 */
	private int mTripleImageCount;
	private ArrayList<Integer> mImageRotateAngle;
	
	private HorizontalPicker mPicker;
	/**
	 * Set when ImagePreview returns "next card", so a later cancel with one picture does not
	 * recognize the front again through saveHasTokenPic.
	 */
	private boolean mIsNextCard = false;
	
	//for language menu/popwindow
	private ArrayList<Integer> mLanguage;
	/**
	 * Kernel language IDs in the same order as mLanguage, so a popup position picks both the label
	 * and the ID.
	 */
	private ArrayList<Byte> mLanguageOrder;
	/**
	 * Recognition language passed to the capture and recognition tasks; reloaded from preferences
	 * whenever the expected side changes.
	 */
	private byte mDefaultLanguage;
	private ArrayList<Byte> mCardLanguageOrder;
	private PopupWindow mLanguagePopWindow;
	private View mLanguagePopWindow_layout;
	private ListView mLanguagePopWindowListView;
	private com.zenvetia.camera.CameraLanguageAdapter mCameraLanguageAdapter;
	/**
	 * True while the back of a card is being captured; chooses back file names, back processing
	 * flags and the back-side language preference.
	 */
	private boolean mIsBackSide = false;
	private CardModel mCardModel = new CardModel();

	/**
	 * Function constants double as picker positions, because onItemSelected stores the picker
	 * position straight into mCameraFunction and compares it to these values.
	 */
	private final int CAMERA_MODE = 1;
	private final int QRCODE_MODE = 2;
	private final int ID_PHOTO_MODE = 3;
	private final int REPLACE_MODE = 4;

	/**
	 * what codes handled by mHintTextHandler to set the dock hint text.
	 */
	private final int DOCK_DETECTION = 0;
	private final int DOCK_INSERT = 1;
	private final int DOCK_INSERT_FRONT = 2;
	private final int DOCK_INSERT_REAR = 3;
	
	/**
	 * what codes handled by mUpdateUIHandler.
	 */
	private final int UPDATE_UI_PICKER = 0;
	private final int UPDATE_UI_CANCEL = 1;
	
	/**
	 * Full path the next capture is written to; onCaptureSuccess reads it at capture time, so
	 * later changes only affect the following capture.
	 */
	private String mCurrentImageName = "";
	private String mStorePath = "";
	/**
	 * Index 0 holds the front file name, 1 the back file name and 3 the card ID; index 2 is set
	 * only on the insert-intent path.
	 */
	private String[] mCardName;
	/**
	 * Launch mode, set once in onCreate from the intent, while mCameraFunction follows the picker.
	 */
	private int mCameraMode;
	private CameraV2 mCameraV2;
	private int mCameraFunction = CAMERA_MODE;
	private AutoFitTextureView mTextureView;
	/**
	 * Latest preview frame, copied in onPreview and read by QRCodeRecognizeTask on its background
	 * thread.
	 */
	private byte[] mYUVData = null;
	private boolean mIsRunning = false;
	private boolean mIsQRRecog =false;
	/**
	 * Counts dock results of 2; once it reaches MAX_QRCODE_NUM while mIsFirst is still true,
	 * onPreview saves a frame and shows the warning dialog.
	 */
	private int mNoQRCodeCount=0;
	/**
	 * Stays true until the dock check first returns 3 or the warning path runs; while true, at
	 * most MAX_QRCODE_NUM empty results are tolerated.
	 */
	private boolean mIsFirst=true;
	/**
	 * Dock frames are only analysed once this is set, which happens on a non-landscape orientation
	 * callback or when switching to dock with orientation 11.
	 */
	private boolean mCanDetectQRCode=false;
	private boolean mIsAutoSnap=false;
	/**
	 * Manual dock mode, chosen from the warning dialog: the shutter is shown and preview frames
	 * are not sent to the stability check. ImageSaver clears it after one dock capture.
	 */
	private boolean mIsManually=false;
	/**
	 * When false, dock results are not acted on and the native capture memory is reset instead.
	 */
	private boolean mCanDetection=true;
	private boolean mIsFocusFail = false;
	/**
	 * Set by dock result 3; result 0 only redraws the insert hint once this is set.
	 */
	private boolean mHasRecogText = false;
	private boolean mIsDuplex = false;
	private TextView mHintTextView;
	/**
	 * Blocks repeated shutter presses until the previous capture has been processed.
	 */
	private boolean mCanCapture = true;
	/**
	 * Stops the cancel button from starting a second RecognizeCardTask while one runs.
	 */
	private boolean mIsRecognizing = false;
	/**
	 * Orientation from the last callback; 10 selects landscape card drawables and -90 degree
	 * controls, anything else is stored as 11.
	 */
	private int mScreenOrientation = 11;
	private ViewGroup.LayoutParams mLinearParams;
	private LinearLayout mLinearLayout;
	private int mDefaultLanguageName;
	
	/**
	 * Order matters here: processing flags and the card ID come first, then the layout, launch
	 * mode and file names, then the CameraV2 instance, and only after it the toggle buttons,
	 * because they call into mCameraV2.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Both sides start from the same preference-derived flags; the toggle buttons later change
		// only the side in use.
		boolean lightProcessSetting 	= AppPreferenceManager.getImageProcessLightValue(getApplicationContext());
		boolean twistProcessSetting 	= AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());
		
		if (lightProcessSetting && twistProcessSetting)
		{
			mImageProcessSetting = 3; 
			mFrontImageProcessSetting = 3; 
		}
		else if (lightProcessSetting && !twistProcessSetting)
		{
			mImageProcessSetting = 2; 
			mFrontImageProcessSetting = 2; 
		}
		else if (!lightProcessSetting && twistProcessSetting)
		{
			mImageProcessSetting = 1; 
			mFrontImageProcessSetting = 1; 
		}
		else if (!lightProcessSetting && !twistProcessSetting)
		{
			mImageProcessSetting = 0; 
			mFrontImageProcessSetting = 0; 
		}
			
		//(Dock)-----------------------------------------------------------------------------
		mDockImageProcessOrder = new ArrayList<Integer>();
		mCardLanguageOrder = new ArrayList<Byte>();
		mImageRotateAngle = new ArrayList<Integer>();
		//(Dock)-----------------------------------------------------------------------------
		
		if (savedInstanceState != null)
		{
			// When the activity is recreated, the picture count and card ID come back from the
			// saved state under these keys; otherwise a fresh ID is made.
			mTakePictureCount 	= savedInstanceState.getInt("mTakePictureCount");
			mCardModel.mID 		= savedInstanceState.getString("mCardModel.mID");
		}
		else
		{
			mCardModel.mID = CardModelManager.createUniqueID(10);
		}

		setContentView(R.layout.camera_v2);
		
		// The picker is first set to CAMERA_MODE and later moved to the stored preference.
		mPicker = (HorizontalPicker) findViewById(R.id.picker);
		mPicker.setOnItemClickedListener(this);
		mPicker.setOnItemSelectedListener(this);
		mPicker.setSelectedItem(CAMERA_MODE);
		
		mHintTextView = (TextView) findViewById(R.id.tv_dock_status);

		mLinearLayout = (LinearLayout) findViewById(R.id.linear_layout_inner);
		mLinearParams = mLinearLayout.getLayoutParams();
		
		mTextureView = (AutoFitTextureView) findViewById(R.id.textureView);
		// Keeps the inner control row as wide as the preview: each layout change with a positive
		// width copies that width into the row's layout params.
		mTextureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				int width = v.getWidth();
				if (width > 0)
				{
					// Posted rather than applied inline, so the params change happens after the
					// current layout callback has returned.
					new Handler().post(new Runnable()
					{
						public void run()
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mLinearParams);
							lp.width = width;
							mLinearLayout.setLayoutParams(lp);
						}
					});
				}
			}
		});
		
		// An insert intent starts a new-card capture in ID_PHOTO_MODE, storing images under
		// FileManager.IMAGES_PATH with names built from the new card ID and hiding the picker.
		if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT))
		{
			ArrayList<Byte> languageOrder = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);

			mCameraMode = ID_PHOTO_MODE;
			FileManager.createDirs(getApplicationContext());
			mStorePath = FileManager.IMAGES_PATH;
			if (mCardName == null)
				mCardName = new String[4];
			mCardName[0] = mCardModel.mID + "Front.jpg";
			mCardName[1] = mCardModel.mID + "Back.jpg";
			// The insert path is the only one that sets index 2.
			mCardName[2] = "1";
			mCardName[3] = mCardModel.mID;
			mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageOrder);
			mLanguageOrder = languageOrder;
			mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
			mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
			if (mPicker != null)
				mPicker.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.btn_language)).setText(getString(mDefaultLanguageName));
			mCurrentImageName = mStorePath + mCardName[0];
		}
		else
		{
			// Other launches take mode, path, names and side from the CAMERA_PREF extra; without
			// it, mCameraMode keeps its default of 0, which equals DOCK_MODE.
			CameraPref pref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");
			if (pref != null)
			{
				mCameraMode = pref.mType;
				mStorePath = pref.mStorePath;
				mCardName = pref.mImageName;
				mIsBackSide = pref.mIsBackSide;
			}
			// Dock launches ignore the names passed in and build front and back names from the
			// card ID, as batch captures need per-card files.
			if (mCameraMode == DOCK_MODE)
			{
				mCardName = new String[4];
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;
				mLanguage = pref.mLanguage;
				mLanguageOrder = pref.mLanguageOrder;
				mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
				mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
				((TextView) findViewById(R.id.btn_language)).setText(getString(mDefaultLanguageName));
			}
			mCurrentImageName = mStorePath + mCardName[0];
		}
		
		// Only dock launches show the picker; every other mode hides it.
		if (mPicker != null)
		{
			int cameraFunction = AppPreferenceManager.getCameraMode(this);
			mPicker.setSelectedItem(cameraFunction);
			if (mCameraMode == DOCK_MODE)
				mPicker.setVisibility(View.VISIBLE);
			else
				mPicker.setVisibility(View.INVISIBLE);
		}

		// for language menu
		ArrayList<Byte> languageOrder = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
		// Both launch paths end up with this list, because it replaces any mLanguage and
		// mLanguageOrder set above.
		mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageOrder);
		mLanguageOrder = languageOrder;
		
		final LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		mLanguagePopWindow_layout = inflater.inflate(R.layout.camera_language_popwindow_layout, null);
		
		mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
		mLanguagePopWindowListView.setDivider(null);
		mLanguagePopWindowListView.setMinimumHeight((int)getResources().getDimension(R.dimen.camera_lang_item_minHeight));
		
		mCameraLanguageAdapter = new CameraLanguageAdapter(this, mLanguage);
		mLanguagePopWindowListView.setAdapter(mCameraLanguageAdapter);
		
		// Popup width is 65% of the display width, so a 1080-pixel-wide display gives
		// (1080*65)/100 = 702 pixels.
		int width = ((getWindowManager().getDefaultDisplay().getWidth())*65)/100;
		mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable with a transparent background, so a touch outside closes
		// the popup.
		mLanguagePopWindow.setFocusable(true);
		mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
		mLanguagePopWindow.setOutsideTouchable(true);

		// Picking a language updates the button label and mDefaultLanguage, stores it as the
		// preference for the side in use, then closes the popup.
		mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
            		((TextView) findViewById(R.id.btn_language)).setText(getString(mLanguage.get(arg2)));
					mDefaultLanguage 		= mLanguageOrder.get(arg2);
					mDefaultLanguageName	= mLanguage.get(arg2);
					AppPreferenceManager.getInstance();
					AppPreferenceManager.setRecognizeLanguage(CameraV2Activity.this.getBaseContext(), mIsBackSide, mDefaultLanguage);
					try
					{
						if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing())
						{
							mLanguagePopWindow.dismiss();
						}
					}
					catch (Exception e)
					{
					}
			}
		});

		// The launch mode chooses the starting function: QR launch gives ID_PHOTO_MODE, camera
		// launch gives REPLACE_MODE, ID photo launch gives CAMERA_MODE, and dock launch restores
		// the stored picker choice.
		if (mCameraMode == QRCODE_MODE)
		{
			mCameraFunction = ID_PHOTO_MODE;
		}
		else if (mCameraMode == CAMERA_MODE)
		{
			mCameraFunction = REPLACE_MODE;
		}
		else if (mCameraMode == ID_PHOTO_MODE)
		{
			mCameraFunction = CAMERA_MODE;
		}
		else
		{
			mCameraFunction = AppPreferenceManager.getCameraMode(this);
			if (mCameraFunction == DOCK_MODE)
			{
				mCameraFunction = DOCK_MODE;
				mPicker.setSelectedItem(DOCK_MODE);
			}
		}

		// The camera object is created only after the mode and function are known; the toggle
		// setup below relies on it.
		mIsRunning = false;
		mCameraV2 = new CameraV2(this, R.id.textureView, 30, 2000000);
		mCameraV2.setCameraCallback(this);
		
		if (mCameraMode == DOCK_MODE)
		{
			mHintTextView.setText(R.string.Tip_dock_hint_detection);
		}
		
		findViewById(R.id.btn_shutter).setOnClickListener(this);
		findViewById(R.id.btn_language).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_cancel_qrcode).setOnClickListener(this);
		findViewById(R.id.skip_button).setOnClickListener(this);
		
		// light: 51 on, 52 off; cut: 61 on, 62 off
		ImageView iv_light = (ImageView) findViewById(R.id.iv_light);
		// The light toggle pushes 51 or 52 into CameraV2 to match the stored preference and sets
		// the matching icon.
		iv_light.setOnClickListener(this);
		if (AppPreferenceManager.getImageProcessLightValue(getApplicationContext()))
		{
			mCameraV2.setLight(this, 51);
			iv_light.setImageResource(R.drawable.selector_camera_image_process_light_on);
		}
		else
		{
			mCameraV2.setLight(this, 52);
			iv_light.setImageResource(R.drawable.selector_camera_image_process_light_off);
		}
		
		ImageView iv_cut 	 = (ImageView) findViewById(R.id.iv_cut);
		iv_cut.setOnClickListener(this);
		if (AppPreferenceManager.getImageProcessTwistValue(getApplicationContext()))
		{
			mCameraV2.setCut(this, 61);
			iv_cut.setImageResource(R.drawable.selector_camera_image_process_clip_on);
		}
		else
		{
			mCameraV2.setCut(this, 62);
			iv_cut.setImageResource(R.drawable.selector_camera_image_process_clip_off);
		}

		// The duplex button starts hidden; switchFunction shows it only in the dock function.
		mIsDuplex = AppPreferenceManager.getCardSideValue(getApplicationContext());
		ImageView iv_duplex	 	 = (ImageView) findViewById(R.id.iv_duplex);
		iv_duplex.setOnClickListener(this);
		iv_duplex.setVisibility(View.GONE);

		if (mIsDuplex)
		{
			iv_duplex.setImageResource(R.drawable.selector_camera_image_double);
		}
		else
		{
			iv_duplex.setImageResource(R.drawable.selector_camera_image_single);
		}

		// focus mode: 72 auto, 71 macro
		ImageView iv_info 	 = (ImageView) findViewById(R.id.iv_info);
		// The focus button exists only when CameraV2 reports macro support; the stored mode is
		// applied to the camera at once.
		if (mCameraV2.isMacroSupported() == true)
		{
			iv_info.setVisibility(View.VISIBLE);
			iv_info.setOnClickListener(this);
			int mode = AppPreferenceManager.getCameraAFMode(getApplicationContext());
			if (mode == 72)
			{
				mCameraV2.setFocusMode(72);
				iv_info.setImageResource(R.drawable.selector_camera_focus_auto);
			}
			else
			{
				mCameraV2.setFocusMode(71);
				iv_info.setImageResource(R.drawable.selector_camera_focus_macro);
			}
		}
		else
		{
			iv_info.setVisibility(View.GONE);
		}
		
		// switchMode sets controls for the launch mode first, then switchFunction overrides them
		// for the current function.
		switchMode(mCameraMode);
		if (mCameraMode == QRCODE_MODE)
		{
			switchFunction(mCameraFunction);
		}
		else if (mCameraMode == CAMERA_MODE)
		{
			switchFunction(mCameraFunction);
		}
		else if (mCameraMode == ID_PHOTO_MODE)
		{
			switchFunction(mCameraFunction);
		}
		else
		{
			int cameraFunction = AppPreferenceManager.getCameraMode(this);
			if (cameraFunction == DOCK_MODE)
			{
				// A dock launch that restores the dock function creates the native capture memory
				// before any frame reaches ImgStableQR_YUV.
				JNISDK_ENHANCE.CreateCaptram();
				mPicker.setSelectedItem(DOCK_MODE);
				mHintTextView.setText(R.string.Tip_dock_hint_detection);
			}
			switchFunction(mCameraFunction);
		}

		// Flash state is applied now and again in onOpenCameraComplete, since flash support is
		// only known reliably once the camera is open.
		updateFlashUI();
		updateSideIndicator(0);
	}

	/**
	 * Shown when the dock function is chosen before the phone kit is marked as bought: "purchased"
	 * stores the flag and keeps dock, "close" falls back to the camera function.
	 */
	private void showPhoneKitDLG()
	{
		mIsShowDialog = true;
		new android.app.AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_PhoneKit_Warning_Dialog_Message)
		.setNeutralButton(R.string.Com_Button_purchased, new DialogInterface.OnClickListener()
		{
			// Clearing mIsShowDialog lets dock preview frames be processed again.
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				AppPreferenceManager.setIsBuyPhoneKit(CameraV2Activity.this, true);
				mIsShowDialog = false;
			}
		}).setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				mIsShowDialog = false;

				// Reverts the picker, the function, the stored preference and the recognition
				// flags to camera mode so the dock pipeline stops.
				switchFunction(CAMERA_MODE);
				
				mCameraFunction 												= CAMERA_MODE;
				mIsQRRecog 														= false;
				mIsRunning 														= false;
				mPicker.setSelectedItem(CAMERA_MODE);								
				AppPreferenceManager.setCameraMode(CameraV2Activity.this, CAMERA_MODE);	
				
				Message msg = new Message();															
				msg.what = R.id.camera_mode;															
			}
		}).show();
	}

	/**
	 * Handles every control on the screen; the shutter, cancel, skip and duplex cases also move
	 * the card-side state machine shared with batchCaptureCard and onActivityResult.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_shutter:
				// mCanCapture is cleared here and set again once the capture has been processed,
				// so a second press before then is ignored.
				if (mCanCapture)
				{
					mCanCapture = false;
					mCameraV2.takePicture();
				}
				break;
			case R.id.btn_cancel:
			case R.id.btn_cancel_qrcode:
				// The camera is paused before any result work so no more preview or capture
				// callbacks arrive.
				mCameraV2.onPause(this);
				if (mCameraFunction == DOCK_MODE)
				{
					// In dock mode, one card with its back still pending means the front was
					// captured alone, so it is recognized as a single-sided card; mIsRecognizing
					// blocks a second task.
					if (mTakePictureCount == 1 && mCardSide == 2)
					{
						if (!mIsRecognizing)
						{
							mIsRecognizing = true;
							saveHasTokenPic();
						}
					}
					else
					{
						// Otherwise the dock session ends at once with the lists gathered so far.
						mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
						finishCamera(0, true, mCameraResult);
					}
					
					// Either dock outcome broadcasts an update with batch_recognize set, so a
					// receiver of that action can process the stored batch.
					Intent intent = new Intent();
					intent.setAction("com.zenvetia.update");
					intent.putExtra("batch_recognize", true);

					sendBroadcast(intent);
				}
				else 
				{
					// Without any picture the screen closes with code 2 and nothing is recorded.
					if (mTakePictureCount > 0)
					{
						mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
						// A single picture not followed by "next card" is recognized through
						// saveHasTokenPic instead of being batched.
						if (mTakePictureCount == 1 && !mIsNextCard)
						{
							saveHasTokenPic();
						}
						else
						{
							// Leaving while on the back side stores the current card as a
							// front-only batch record, using front flags, side 0 and the
							// front-side language.
							if (mIsBackSide)
							{
								BatchModel batch = new BatchModel();												
								batch.mCardID 		= mCardModel.mID;											
								batch.mGroupID 		= MainActivity.mGroupID; 	    								
								batch.mStatus 		= 0;
								batch.mImageSource = 0;
								batch.mTransLang 	= AppPreferenceManager.getInstance().getExportLang(this);	
								
								ModelInfo modelInfo = new ModelInfo();
								
								modelInfo.mAngle 				= 0; 
								modelInfo.mZoomSize 			= 1; 
								modelInfo.mImageProcessType 	= mFrontImageProcessSetting; 
								modelInfo.mCardSide 			= 0;
								AppPreferenceManager.getInstance();
								modelInfo.mRecogLang			= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
								
								batch.mInfos.add(modelInfo);
								
								DBManager.mBatch.insertBatchCard(batch);									
							}

							finishCamera(0, true, mCameraResult);
						}
						
						Intent intent = new Intent();
						intent.setAction("com.zenvetia.update");
						intent.putExtra("batch_recognize", true);

						sendBroadcast(intent);
					}
					else
					{
						finishCamera(2, false, null);
					}
				}
				
				break;
				
			// Toggles the language popup: it opens above the button if hidden and closes if
			// already shown.
			case R.id.btn_language:
				if (mLanguagePopWindow != null)
				{
					if (!mLanguagePopWindow.isShowing())
					{
						// The popup rises by the list height plus the button height plus half the
						// nav-up height. With 48-pixel items, five languages, a 100-pixel button
						// and a 40-pixel nav height, it opens 240 + 100 + 20 = 360 pixels up.
						int height = ((int)getResources().getDimension(R.dimen.camera_lang_item_minHeight))*mLanguagePopWindowListView.getCount();
						int margin = (int)getResources().getDimension(R.dimen.camera_lang_window_margin_left);
						int preferredY = height + v.getHeight() + (int)getResources().getDimension(R.dimen.camera_lang_nav_up_height)/2;

						int phoneDefHeight = getWindowManager().getDefaultDisplay().getHeight();
						// A list taller than the display is limited to the display height when
						// computing the lift.
						if (height > phoneDefHeight)
						{
							preferredY = phoneDefHeight+ v.getHeight()+ (int)getResources().getDimension(R.dimen.camera_lang_nav_up_height)/2;
						}

						// Negative offsets move the drop-down left by the margin and up above the
						// anchor.
						mLanguagePopWindow.showAsDropDown(v, -margin, -preferredY);
					}
					else
					{
						try
						{
							if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing())
							{
								mLanguagePopWindow.dismiss();
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				break;

			// The branch is chosen by the stored light preference, and the opposite value is sent
			// to CameraV2.
			case R.id.iv_light:
				ImageView iv_light = (ImageView) findViewById(R.id.iv_light);
				if (AppPreferenceManager.getImageProcessLightValue(getApplicationContext()))
				{
					mCameraV2.setLight(this, 52);
					iv_light.setImageResource(R.drawable.selector_camera_image_process_light_off);
					Toast.makeText(this, R.string.Tip_camera_ip_light_off_toast, Toast.LENGTH_SHORT).show();
				}
				else
				{
					mCameraV2.setLight(this, 51);
					iv_light.setImageResource(R.drawable.selector_camera_image_process_light_on);
					Toast.makeText(this, R.string.Tip_camera_ip_light_on_toast, Toast.LENGTH_SHORT).show();
				}
				
				// Both preferences are read again after the toggle and the flags are rebuilt only
				// for the side in use: back updates mImageProcessSetting, front updates
				// mFrontImageProcessSetting.
				boolean lightProcessSetting 	= AppPreferenceManager.getImageProcessLightValue(getApplicationContext());
				boolean twistProcessSetting 	= AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());
				
				if (lightProcessSetting && twistProcessSetting)
				{
					if (mIsBackSide)
						mImageProcessSetting = 3; // OCR_LIGHT_FIX|OCR_POS_FIX
					else
						mFrontImageProcessSetting = 3; // OCR_LIGHT_FIX|OCR_POS_FIX
				}
				else if (lightProcessSetting && !twistProcessSetting)
				{
					if (mIsBackSide)
						mImageProcessSetting = 2; // OCR_LIGHT_FIX
					else
						mFrontImageProcessSetting = 2; // OCR_LIGHT_FIX
				}
				else if (!lightProcessSetting && twistProcessSetting)
				{
					if (mIsBackSide)
						mImageProcessSetting = 1; // OCR_POS_FIX
					else
						mFrontImageProcessSetting = 1; // OCR_POS_FIX
				}
				else if (!lightProcessSetting && !twistProcessSetting)
				{
					if (mIsBackSide)
						mImageProcessSetting = 0; // OCR_NO_FIX
					else
						mFrontImageProcessSetting = 0; // OCR_NO_FIX
				}
				break;
			// The same as the light toggle, for the twist setting: 61 turns it on, 62 off, then
			// the flags for the side in use are rebuilt.
			case R.id.iv_cut:
				ImageView iv_cut = (ImageView) findViewById(R.id.iv_cut);
				if (AppPreferenceManager.getImageProcessTwistValue(getApplicationContext()))
				{
					mCameraV2.setCut(this, 62);
					iv_cut.setImageResource(R.drawable.selector_camera_image_process_clip_off);
					Toast.makeText(this, R.string.Tip_camera_ip_cut_off_toast, Toast.LENGTH_SHORT).show();
				}
				else
				{
					mCameraV2.setCut(this, 61);
					iv_cut.setImageResource(R.drawable.selector_camera_image_process_clip_on);
					Toast.makeText(this, R.string.Tip_camera_ip_cut_on_toast, Toast.LENGTH_SHORT).show();
				}
				
				boolean lightProcessSetting2 	= AppPreferenceManager.getImageProcessLightValue(getApplicationContext());
				boolean twistProcessSetting2 	= AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());
				
				if (lightProcessSetting2 && twistProcessSetting2)
				{
					if (mIsBackSide)
						mImageProcessSetting = 3; // OCR_LIGHT_FIX|OCR_POS_FIX
					else
						mFrontImageProcessSetting = 3; // OCR_LIGHT_FIX|OCR_POS_FIX
				}
				else if (lightProcessSetting2 && !twistProcessSetting2)
				{
					if (mIsBackSide)
						mImageProcessSetting = 2; // OCR_LIGHT_FIX
					else
						mFrontImageProcessSetting = 2; // OCR_LIGHT_FIX
				}
				else if (!lightProcessSetting2 && twistProcessSetting2)
				{
					if (mIsBackSide)
						mImageProcessSetting = 1; // OCR_POS_FIX
					else
						mFrontImageProcessSetting = 1; // OCR_POS_FIX
				}
				else if (!lightProcessSetting2 && !twistProcessSetting2)
				{
					if (mIsBackSide)
						mImageProcessSetting = 0; // OCR_NO_FIX
					else
						mFrontImageProcessSetting = 0; // OCR_NO_FIX
				}
				break;
			// Toggles single/double-sided dock capture, resets the side to front where needed,
			// refreshes the hint and picker, and restarts auto detection.
			case R.id.iv_duplex:

				ImageView iv_duplex = (ImageView) findViewById(R.id.iv_duplex);
				if (iv_duplex != null)
				{
					// Turning duplex on only changes the icon, toast and stored preference.
					if (!mIsDuplex)
					{
						mIsDuplex = true;
						iv_duplex.setImageResource(R.drawable.selector_camera_image_double);
						Toast.makeText(this, R.string.Tip_camera_card_side_duplex_toast, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Turning duplex off while a front waits for its back stores that front as
						// a single-sided batch record so it is not lost.
						if (mTakePictureCount == 1 && mCardSide == 2)
						{
							BatchModel batch = new BatchModel();												
							batch.mCardID 		= mCardModel.mID;											
							batch.mGroupID 		= MainActivity.mGroupID; 	    								
							batch.mStatus 		= 0;
							batch.mImageSource = 1;
							batch.mTransLang 	= AppPreferenceManager.getInstance().getExportLang(this);	
							
							ModelInfo modelInfo = new ModelInfo();
							
							modelInfo.mAngle 				= 0; 
							modelInfo.mZoomSize 			= 1; 
							modelInfo.mImageProcessType 	= mFrontImageProcessSetting; 
							modelInfo.mRecogLang 			= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
							modelInfo.mCardSide 			= 0;
							
							batch.mInfos.add(modelInfo);
							
							DBManager.mBatch.insertBatchCard(batch);									
						}
						
						mIsDuplex = false;
						iv_duplex.setImageResource(R.drawable.selector_camera_image_single);
						Toast.makeText(this, R.string.Tip_camera_card_side_single_toast, Toast.LENGTH_SHORT).show();
					}
					
					// The new duplex value is stored before the side reset so later launches start
					// in the same mode.
					AppPreferenceManager.setCardSideValue(getApplicationContext(), mIsDuplex);
					
					// Side 0 becomes 1; side 2 starts a new card on the front with a new ID and
					// file names; side 1 is left as is.
					switch (mCardSide)
					{
						case 0:
							mCardSide = 1;
							break;
	
						case 1:
							break;
	
						// This branch also refreshes the count badge, the done icon and the front
						// language for the new card.
						case 2:
							mCardSide = 1;
							mIsBackSide = false;
							mCardModel.mID = CardModelManager.createUniqueID(10);
							mCardName[0] = mCardModel.mID + "Front.jpg";
							mCardName[1] = mCardModel.mID + "Back.jpg";
							mCardName[3] = mCardModel.mID;
							
							LinearLayout linearLayoutCount = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
							
							if (mTakePictureCount > 0)
							{
								linearLayoutCount.setVisibility(View.VISIBLE);
								
								TextView textViewCount = (TextView) findViewById(R.id.textview_pic_count);
								textViewCount.setVisibility(View.VISIBLE);
								textViewCount.setText(String.valueOf(mTakePictureCount));
								((RotateImageView) findViewById(R.id.btn_cancel)).setImageResource(R.drawable.selector_camera_control_done);
								if (mCameraFunction == DOCK_MODE)
									mPicker.setVisibility(View.INVISIBLE);
							}
							else
							{
								linearLayoutCount.setVisibility(View.GONE);
							}
							
							mDefaultLanguage 		= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
							if (mCardSide == 2)
								mDefaultLanguage = (byte)AppPreferenceManager.getRecognizeLanguage(this, true);
							mDefaultLanguageName	= CardModelManager.getResIDFromKernelID(mDefaultLanguage);
							((TextView) findViewById(R.id.btn_language)).setText(getString(mDefaultLanguageName));
							break;
					}

					// Auto mode shows the detection hint; manual mode shows an insert hint and
					// card drawable matching duplex and side.
					if (!mIsManually)
					{
						if (mHintTextView != null)
							mHintTextView.setText(R.string.Tip_dock_hint_detection);
					}
					else
					{
						RotateImageView sideImageView = (RotateImageView) findViewById(R.id.side_rectangle);
						
						if (mIsDuplex == false)
						{
							mHintTextView.setText(R.string.Tip_dock_hint_insert);
							sideImageView.setImageResource(getCardSideResourceID());
						}
						else
						{
							if (mCardSide == 2)
							{
								mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
								sideImageView.setImageResource(getCardSideResourceID());
							}
							else if (mCardSide == 1)
							{
								mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
								sideImageView.setImageResource(getCardSideResourceID());
							}
						}
					}
					
					// In dock mode the picker is offered again only when no picture has been taken
					// yet.
					if (mCameraFunction == DOCK_MODE)
					{
						if (mPicker != null)
						{
							if (mTakePictureCount == 0)
								mPicker.setVisibility(View.VISIBLE);
							else 
								mPicker.setVisibility(View.INVISIBLE);
						}
					}

					Button skipButton = (Button) findViewById(R.id.skip_button);
					skipButton.setVisibility(View.GONE);
					
					// In auto mode the native capture memory and the detection flags are reset so
					// the next card is detected from scratch.
					if (!mIsManually)
					{
						JNISDK_ENHANCE.ResetCapRAM();
						mIsRunning = false;
						mIsQRRecog = false;
						mCanDetection = true;
						mHasRecogText = false;
					}
				}
				break;

			// Skip drops the back side of the current card and moves on to a new card's front.
			case R.id.skip_button:
				// If the front of the current card was captured and the back is pending, it is
				// stored as a front-only batch record first.
				if (mTakePictureCount == 1 && mCardSide == 2)
				{
					BatchModel batch = new BatchModel();												
					batch.mCardID 		= mCardModel.mID;											
					batch.mGroupID 		= MainActivity.mGroupID; 	    								
					batch.mStatus 		= 0;
					batch.mImageSource 	= 1;
					batch.mTransLang 	= AppPreferenceManager.getInstance().getExportLang(this);	
					
					ModelInfo modelInfo = new ModelInfo();
					modelInfo.mAngle 				= 0; 
					modelInfo.mZoomSize 			= 1; 
					modelInfo.mImageProcessType 	= mFrontImageProcessSetting; 
					modelInfo.mRecogLang 			= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
					modelInfo.mCardSide 			= 0;
					
					batch.mInfos.add(modelInfo);
					
					DBManager.mBatch.insertBatchCard(batch);									
				}
				
				// Resets the side, counts the skip, makes a new card ID and points the next
				// capture at the new front file.
				mCardSide = 1;
				mTripleImageCount++;
				mIsBackSide = false;
				mCardSide = 1;
				mCardModel.mID = CardModelManager.createUniqueID(10);
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;

				mCurrentImageName = mStorePath + mCardName[0];
				
				LinearLayout linearLayoutCount = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
				if (mTakePictureCount > 0)
				{
					linearLayoutCount.setVisibility(View.VISIBLE);
					TextView textViewCount = (TextView) findViewById(R.id.textview_pic_count);
					textViewCount.setVisibility(View.VISIBLE);
					textViewCount.setText(String.valueOf(mTakePictureCount));
					((RotateImageView) findViewById(R.id.btn_cancel)).setImageResource(R.drawable.selector_camera_control_done);
					if (mCameraFunction == DOCK_MODE)
						mPicker.setVisibility(View.INVISIBLE);
				}
				else
				{
					linearLayoutCount.setVisibility(View.GONE);
				}
				
				if (!mIsManually)
				{
					if (mHintTextView != null)
						mHintTextView.setText(R.string.Tip_dock_hint_detection);
				}
				else
				{
					RotateImageView sideImageView = (RotateImageView) findViewById(R.id.side_rectangle);
					if (mIsDuplex == false)
					{
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
						sideImageView.setImageResource(getCardSideResourceID());
					}
					else
					{
						if (mCardSide == 2)
						{
							mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
							sideImageView.setImageResource(getCardSideResourceID());
						}
						else if (mCardSide == 1)
						{
							mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
							sideImageView.setImageResource(getCardSideResourceID());
						}
					}
				}
				
				// The language is reloaded from the front preference, because mCardSide was just
				// set to 1.
				mDefaultLanguage 		= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
				if (mCardSide == 2)
					mDefaultLanguage = (byte)AppPreferenceManager.getRecognizeLanguage(this, true);
				mDefaultLanguageName	= CardModelManager.getResIDFromKernelID(mDefaultLanguage);
				((TextView) findViewById(R.id.btn_language)).setText(getString(mDefaultLanguageName));
				updateSideIndicator(0);
				if (mCameraFunction == DOCK_MODE)
				{
					if (mPicker != null)
					{
						if (mTakePictureCount == 0)
							mPicker.setVisibility(View.VISIBLE);
						else 
							mPicker.setVisibility(View.INVISIBLE);
					}
				}
				if (!mIsManually)
				{
					JNISDK_ENHANCE.ResetCapRAM();
					mIsRunning = false;
					mIsQRRecog = false;
					mCanDetection = true;
					mHasRecogText = false;
				}
				Button skipButton = (Button) findViewById(R.id.skip_button);
				skipButton.setVisibility(View.GONE);
				break;
				
			// The branch is chosen by the stored flash preference; 43 turns flash off, 42 on, and
			// the preference is flipped to match.
			case R.id.iv_flash:
				// flash: 42 on, 43 off
				ImageView iv_flash 	 = (ImageView) findViewById(R.id.iv_flash);
				if (AppPreferenceManager.getCameraFlashValue(getApplicationContext()) == true)
				{
					mCameraV2.setFlash(43);
					iv_flash.setImageResource(R.drawable.selector_camera_flash_off);
					AppPreferenceManager.setCameraFlashValue(getApplicationContext(), false);
					Toast.makeText(this, R.string.Tip_camera_flash_off_toast, Toast.LENGTH_SHORT).show();
				}
				else
				{
					mCameraV2.setFlash(42);
					AppPreferenceManager.setCameraFlashValue(getApplicationContext(), true);
					iv_flash.setImageResource(R.drawable.selector_camera_flash_on);
					Toast.makeText(this, R.string.Tip_camera_flash_on_toast, Toast.LENGTH_SHORT).show();
				}

				break;
			// Switches between auto (72) and macro (71) focus, storing the choice and applying it
			// to the camera.
			case R.id.iv_info:
				ImageView iv_info 	 = (ImageView) findViewById(R.id.iv_info);
				int mode = AppPreferenceManager.getCameraAFMode(getApplicationContext());
				if (mode == 72)
				{
					AppPreferenceManager.setCameraAFMode(getApplicationContext(), 71);
					mCameraV2.setFocusMode(71);
					iv_info.setImageResource(R.drawable.selector_camera_focus_macro);
					Toast.makeText(this, R.string.Tip_camera_marco_on_toast, Toast.LENGTH_SHORT).show();
				}
				else
				{
					AppPreferenceManager.setCameraAFMode(getApplicationContext(), 72);
					mCameraV2.setFocusMode(72);
					iv_info.setImageResource(R.drawable.selector_camera_focus_auto);
					Toast.makeText(this, R.string.Tip_camera_marco_off_toast, Toast.LENGTH_SHORT).show();
				}
				break;
			// QR mode keeps its own flash preference, separate from the normal flash setting.
			case R.id.iv_qrcode_light:
				ImageView qrlight = (ImageView) findViewById(R.id.iv_qrcode_light);
				if (AppPreferenceManager.getQRCodeCameraFlashValue(getApplicationContext()))
				{
					qrlight.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
					mCameraV2.setFlash(43);
					AppPreferenceManager.setQRCodeCameraFlashValue(getApplicationContext(), false);
				}
				else
				{
					qrlight.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
					mCameraV2.setFlash(42);
					AppPreferenceManager.setQRCodeCameraFlashValue(getApplicationContext(), true);
				}
				break;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The camera is opened and closed with the activity lifecycle; cancel and QR success also
		// pause it early.
		mCameraV2.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		mCameraV2.onPause(this);
	}
	
	/**
	 * Scrolling to a new picker item clears mIsRunning and mIsQRRecog so preview handling restarts
	 * under the new function.
	 */
	@Override
	public void onItemSelected(int selectedPos)
	{
		mCameraFunction = selectedPos;
		mIsRunning = false;
		mIsQRRecog = false;
		AppPreferenceManager.setCameraMode(this, selectedPos);
		switchFunction(selectedPos);
	}

	/**
	 * A click stores and applies the function but leaves the recognition flags alone.
	 */
	@Override
	public void onItemClicked(int selectedPos)
	{
		mCameraFunction = selectedPos;
		AppPreferenceManager.setCameraMode(this, selectedPos);
		switchFunction(selectedPos);
	}
	
	@Override
	public void onOpenCameraComplete()
	{
		updateFlashUI();
	}
	
	/**
	 * Click listeners are attached only when flash is supported; the visible button and the flash
	 * value come from the QR preference in QR mode and from the normal preference otherwise.
	 */
	private void updateFlashUI()
	{
		ImageView iv_flash 	 = (ImageView) findViewById(R.id.iv_flash);
		if (mCameraV2.isFlashSupported() == true)
		{
			iv_flash.setOnClickListener(this);
			if (AppPreferenceManager.getCameraFlashValue(getApplicationContext()) == true)
				iv_flash.setImageResource(R.drawable.selector_camera_flash_on);
			else
				iv_flash.setImageResource(R.drawable.selector_camera_flash_off);
		}
		
		ImageView qrlight = (ImageView) findViewById(R.id.iv_qrcode_light);
		if (mCameraV2.isFlashSupported() == true)
		{
			qrlight.setOnClickListener(this);
			
			if (AppPreferenceManager.getQRCodeCameraFlashValue(getApplicationContext()))
				qrlight.setImageResource(R.drawable.selector_camera_flash_on);
			else
				qrlight.setImageResource(R.drawable.selector_camera_flash_off);
		}

		if (mCameraFunction == QRCODE_MODE)
		{
			iv_flash.setVisibility(View.GONE);
			qrlight.setVisibility(View.VISIBLE);
			if (AppPreferenceManager.getQRCodeCameraFlashValue(getApplicationContext()))
				mCameraV2.setFlash(42);
			else
				mCameraV2.setFlash(43);
		}
		else
		{
			iv_flash.setVisibility(View.VISIBLE);
			qrlight.setVisibility(View.GONE);
			if (AppPreferenceManager.getCameraFlashValue(getApplicationContext()) == true)
				mCameraV2.setFlash(42);
			else
				mCameraV2.setFlash(43);
		}

		// Without flash support both buttons are hidden, overriding the visibility set above.
		if (mCameraV2.isFlashSupported() == false)
		{
			iv_flash.setVisibility(View.GONE);
			qrlight.setVisibility(View.GONE);
		}
		
		iv_flash.invalidate();
		qrlight.invalidate();
	}
	
	/**
	 * Outside dock mode, orientation 10 turns controls by -90 degrees; any other value is stored
	 * as 11, resets them to 0 and allows dock detection. Dock mode always uses 11 and 0.
	 */
	@Override
	public void onOrientationChanged(int orientation)
	{
		if (mCameraFunction != DOCK_MODE)
		{
			if (orientation == 10) {
				mScreenOrientation = orientation;
				setOrientationIndicator(-90);
			} else {
				mScreenOrientation = 11;
				setOrientationIndicator(0);
				mCanDetectQRCode=true;
			}
		}
		else
		{
			mScreenOrientation = 11;
			setOrientationIndicator(0);
		}
	}
	
	private boolean mIsSaving = false;
	/**
	 * mIsSaving drops further captures until ImageSaver has finished handling this one.
	 */
	@Override
	public void onCaptureSuccess(Image image)
	{	
		if (!mIsSaving)
		{
			mIsSaving = true;
			// new Handler() binds to the Looper of the calling thread, so saving runs after this
			// callback returns, on that thread. The file path is fixed now from mCurrentImageName.
			new Handler().post(new ImageSaver(image, new File(mCurrentImageName)));
		}
	}
	
	@Override
	public void onCaptureFail(int errorCode)
	{
	    Log.d(TAG,"onCaptureFail: " + errorCode);
	}

	/**
	 * Each frame is copied or ignored and then closed, so the image reader is not held; only one
	 * recognition task is started at a time.
	 */
	@Override
	public void onPreview(Image image)
	{
		try
		{
			if (mCameraFunction == QRCODE_MODE)
			{
				// In QR mode a frame is copied and decoded only if no recognition is in flight;
				// mIsQRRecog stays set until the task fails or the screen closes.
				if (!mIsRunning && !mIsQRRecog)
				{
					mIsQRRecog = true;
					mYUVData = ImageUtil.imageToByteArray(image);
					new QRCodeRecognizeTask().execute();
				}
				image.close();
			}
			else if (mCameraFunction == DOCK_MODE)
			{
				// Frames are dropped while the phone-kit dialog is shown.
				if (mIsShowDialog)
				{
					image.close();
					return;
				}
				
				// Detection continues once mIsFirst is false, or while fewer than MAX_QRCODE_NUM
				// empty results have been seen.
				if (!mIsFirst || mNoQRCodeCount < MAX_QRCODE_NUM)
				{
					// Manual mode still copies the frame and sets mIsRunning but starts no task,
					// so later frames are dropped.
					if (mIsRunning == false && mIsQRRecog == false && mIsAutoSnap == false && mCanDetectQRCode)
					{
						mIsRunning = true;
						mYUVData = ImageUtil.imageToByteArray(image);
						if (!mIsManually)
							new QRCodeRecognizeTask().execute();
					}
					image.close();
				}
				else
				{
					// After MAX_QRCODE_NUM empty results on first use, one frame is saved as an
					// NV21-to-JPEG file at quality 100 and the warning dialog is shown.
					if (Build.VERSION.SDK_INT >= 8)
					{
						mIsFirst = false;
						mYUVData = ImageUtil.imageToByteArray(image);
						
						Size size = mCameraV2.getPreviewSize();
						if (size != null)
						{
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							// The frame is treated as NV21 at the preview size; the rectangle
							// covers the whole frame.
							YuvImage yuvImage = new YuvImage(mYUVData, ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
							yuvImage.compressToJpeg(new Rect(0, 0, size.getWidth(), size.getHeight()), 100, out);

							FileOutputStream fos = null;
							try 
							{
								// The saved QRCode.jpg is later attached to the feedback mail from
								// the warning dialog.
								fos = new FileOutputStream(FileManager.TEMP_PATH + "QRCode.jpg");
								fos.write(out.toByteArray());
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							finally
							{
								image.close();
								if (fos!=null)
								{
									try
									{
										fos.close();
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
						else
						{
							image.close();
						}
						image.close();

						// mCanDetection is cleared so later dock results only reset the native
						// memory until a new card cycle restarts detection.
						if (mNoQRCodeCount >= MAX_QRCODE_NUM)
						{
							CreateWarning1DLG();
							mCanDetection = false;
						}
					}
					else
					{
						image.close();
					}
				}
			}
			else
			{
				image.close();
			}
		}
		finally
		{
		}
	}

	/**
	 * Decodes the frame stored in mYUVData in the background and acts on the result on the UI
	 * thread; the same task serves QR mode and the dock stability check.
	 */
	class QRCodeRecognizeTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Holds the decoded QR text, filled by the native decoder; 2048 characters are kept.
		 */
		private char[] mQRCodeResult = new char[2048];
		
		@Override
		protected Integer doInBackground(Void... a)
		{
			int ret = 0;
			if (isCancelled())
			{
				ret = 0;
				return ret;
			}
			
			// Uses the YUV size reported by CameraV2; without it the result is -1.
			Size size = mCameraV2.getPreviewYUVSize();
			
			if (size != null)
			{
				// QR mode returns 0 when a code was decoded; dock mode returns one of the codes
				// handled by doAction.
				if (mCameraFunction == QRCODE_MODE)
					ret = JNISDK_QRCODE.deQRCode_Unicode_YUV(mYUVData, size.getWidth(), size.getHeight(), true, 0, mQRCodeResult);
				else if (mCameraFunction == DOCK_MODE)
			    {
					ret = JNISDK_ENHANCE.ImgStableQR_YUV(mYUVData, size.getWidth(), size.getHeight(), 500);
			    }
			}
			else
			{
				ret = -1;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer retValue)
		{
			super.onPostExecute(retValue);
			
			// A cancelled task clears both flags so preview handling can start another.
			if (isCancelled())
			{
				mIsQRRecog = false;
				mIsRunning = false;
				return;
			}
			
			if (mCameraFunction == QRCODE_MODE)
			{
				// On a decode, the camera is paused and the text is parsed as a vCard first.
				if (retValue == 0)
				{
					mCameraV2.onPause(CameraV2Activity.this);
					ArrayList<CardModel> cards = VCard_IO.parserVCard(getApplicationContext(), String.valueOf(mQRCodeResult).trim());
					// Text that is not a vCard is parsed as a signature string into mCardModel and
					// opened in the editor with new_mode 2.
					if (cards == null || cards.size() == 0)
					{
						ParserUtil.PARSER_PARAM front_parser_param = new ParserUtil.PARSER_PARAM();		
						front_parser_param.mUILanguage				= VersionManager.getUILanguage(getApplicationContext());
						front_parser_param.mCardType 				= 2;
						front_parser_param.mIsPhoneFormat			= AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this); 
						front_parser_param.mIsAddCountryCode		= AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);
						
						char[] parserResult = new char[2048];
				        JNISDK.ParsingSignature(mQRCodeResult, parserResult);		
					
				        ParserUtil.parseKernelResult(getApplicationContext(), mCardModel, parserResult, front_parser_param);

				        front_parser_param.mResult = parserResult.clone();
				        
						Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
						intent.putExtra("new_mode", 2);
						intent.putExtra("parser_param_front", front_parser_param);
						// When the parsed signature result starts with a zero char, the raw QR
						// text is also passed as e_signature_string.
						if (parserResult[0] == 0)
							intent.putExtra("e_signature_string", String.valueOf(mQRCodeResult).trim());
						startActivity(intent);
					}
					else
					{
						// A vCard's first card gets fields filtered, a creation time stamp and a
						// group, then is handed to the editor through CardEditorActivity.mCard
						// with new_mode 4.
						CardModelManager.filterEmptyOrDuplicateFields(cards.get(0).mNormalizedFields);

						cards.get(0).mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
						cards.get(0).mRecognizedTime = cards.get(0).mCreatedTime;
						
						GroupModel groupModel = new GroupModel();
						
						// Group 1 is mapped to group 100; any other current group is used as is.
						if (MainActivity.mGroupID == 1)
						{
							groupModel.mID = 100;
						}
						else
						{
							groupModel.mID = MainActivity.mGroupID;
						}
					
						cards.get(0).mGroups.add(groupModel);
						
						ParserUtil.PARSER_PARAM front_parser_param	= new ParserUtil.PARSER_PARAM();
						front_parser_param.mUILanguage				= VersionManager.getUILanguage(getApplicationContext());
						front_parser_param.mCardType 				= 2;
						front_parser_param.mIsPhoneFormat			= AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this); 
						front_parser_param.mIsAddCountryCode		= AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);

						Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
						intent.putExtra("card_id", cards.get(0).mID);
						intent.putExtra("parser_param_front", front_parser_param);
						intent.putExtra("new_mode", 4);
						CardEditorActivity.mCard = cards.get(0);
						
						startActivity(intent);
					}
					
					// The screen closes after either editor is started.
					finishCamera(0, true, mCameraResult);
				}
				else
				{
					// No decode: both flags are cleared so the next preview frame is tried.
					mIsRunning = false;
					mIsQRRecog = false;
				}
			}
			else if (mCameraFunction == DOCK_MODE)
			{
				// Dock results are handled by doAction only while detection is enabled; otherwise
				// the native memory is reset.
				if (mCanDetection)
					doAction(retValue);
				else
					JNISDK_ENHANCE.ResetCapRAM();
				mIsRunning = false;
				mIsQRRecog=false;
			}
		}
	}

	/**
	 * Handles the answer from ImagePreview (request 2004) to move the session on: finish, back
	 * side, retake, cancel or next card.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2004)
		{
			// Cleared at each preview answer; only case 5 sets it again.
			mIsNextCard = false;
			TextView startTextView = (TextView) findViewById(R.id.btn_language);
			LinearLayout linearLayoutCount = (LinearLayout) findViewById(R.id.linearLayout_pic_count);

			TextView textViewCount = (TextView) findViewById(R.id.textview_pic_count);
			RotateImageView cancelImageView = (RotateImageView) findViewById(R.id.btn_cancel);
			// A missing intent or extras leaves the code at -1, which falls to the default case
			// and does nothing.
			int returnCode = -1;
			if (data != null)
				if (data.getExtras() != null)
					returnCode = data.getExtras().getInt("JUDGE_CODE_ID");
			// result codes from ImagePreview: 0 done, 1 take back side, 3 cancel, 4 retake, 5 next card
			switch (returnCode)
			{
			// The rotation chosen in the preview is recorded before finishing.
			case 0:
				mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
				mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
				finishCamera(0, true, mCameraResult);
				break;

			// Switches to the back of the same card: side 2, back file name, back-side language.
			case 1:
				mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
				mCardSide = 2;
				mIsBackSide = true;
				
				updateSideIndicator(0);
				
				mPicker.setVisibility(View.INVISIBLE);
				
				mCurrentImageName = mStorePath + mCardName[1];
			
				AppPreferenceManager.getInstance();
				mDefaultLanguage 		= (byte)AppPreferenceManager.getRecognizeLanguage(getBaseContext(), mIsBackSide);
				mDefaultLanguageName	= CardModelManager.getResIDFromKernelID(mDefaultLanguage);
				if (startTextView != null)
					startTextView.setText(getString(mDefaultLanguageName));
				break;

			// Retake drops the last language entry, deletes the image just taken and, for a front
			// image, takes back the count.
			case 4:
				if (mCardLanguageOrder.size() > 0)
					mCardLanguageOrder.remove(mCardLanguageOrder.size()-1);

				File file = new File(mCurrentImageName);
				if (file.exists())
					file.delete();
				if (!mIsBackSide)
					mTakePictureCount--;
				
				// The count is kept at zero or above; at zero the badge is hidden, the cancel icon
				// restored and the picker shown.
				if (mTakePictureCount < 0)
					mTakePictureCount = 0;
				
				if (mTakePictureCount > 0)
				{
					if (linearLayoutCount != null)
						linearLayoutCount.setVisibility(View.VISIBLE);
					if (textViewCount != null)
					{
						textViewCount.setVisibility(View.VISIBLE);
						textViewCount.setText(String.valueOf(mTakePictureCount));
					}
					if (cancelImageView != null)
						cancelImageView.setImageResource(R.drawable.selector_camera_control_done);
					mPicker.setVisibility(View.INVISIBLE);
				}
				else
				{
					if (linearLayoutCount != null)
						linearLayoutCount.setVisibility(View.GONE);
					if (textViewCount != null)
						textViewCount.setVisibility(View.GONE);
					if (cancelImageView != null)
						cancelImageView.setImageResource(R.drawable.selector_camera_control_cancel);
					mPicker.setVisibility(View.VISIBLE);
				}
				break;
				
			// Cancel in the preview closes the camera with code 3.
			case 3:
				finishCamera(3, false, null);
				break;

			// Starts a new card on the front with a new ID and file names and the front-side
			// language; the count was already raised by RecognizeCardTask.
			case 5:
				mIsNextCard = true;
				mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
				mCardSide = 1;
				updateSideIndicator(0);
				mPicker.setVisibility(View.INVISIBLE);
				
				mCardModel.mID = CardModelManager.createUniqueID(10);
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;

				mCurrentImageName = mStorePath + mCardName[0];

				if (mTakePictureCount > 0)
				{
					if (linearLayoutCount != null)
						linearLayoutCount.setVisibility(View.VISIBLE);
					if (textViewCount != null)
					{
						textViewCount.setVisibility(View.VISIBLE);
						textViewCount.setText(String.valueOf(mTakePictureCount));
					}
				}
				else
				{
					if (linearLayoutCount != null)
						linearLayoutCount.setVisibility(View.GONE);
					if (textViewCount != null)
						textViewCount.setVisibility(View.GONE);
				}
				mIsBackSide = false;
				AppPreferenceManager.getInstance();
				mDefaultLanguage 		= (byte)AppPreferenceManager.getRecognizeLanguage(getBaseContext(), mIsBackSide);
				mDefaultLanguageName	= CardModelManager.getResIDFromKernelID(mDefaultLanguage);
				if (startTextView != null)
					startTextView.setText(getString(mDefaultLanguageName));
				break;
			
			default:
				break;
			}
		}
		
	}

	/**
	 * Selecting the dock function without the phone-kit flag opens the dialog instead, and no
	 * controls change until a choice is made there.
	 */
	private void switchFunction(int mode)
	{
		if (mode == DOCK_MODE && !AppPreferenceManager.getIsBuyPhoneKit(this) && mIsShowDialog == false)
		{
			showPhoneKitDLG();
		}
		else
		{
			HorizontalPicker picker = (HorizontalPicker) findViewById(R.id.picker);
			LinearLayout lLayout = (LinearLayout) findViewById(R.id.ll_dock_status);
			RotateImageView iv_flash = (RotateImageView) findViewById(R.id.iv_flash);
			RotateImageView iv_light = (RotateImageView) findViewById(R.id.iv_light);
			RotateImageView iv_cut = (RotateImageView) findViewById(R.id.iv_cut);
			RotateImageView iv_duplex = (RotateImageView) findViewById(R.id.iv_duplex);
			RotateImageView iv_qrcode_light = (RotateImageView) findViewById(R.id.iv_qrcode_light);
			RotateImageView btncancelQrcode = (RotateImageView) findViewById(R.id.btn_cancel_qrcode);
			RotateImageView iv_info = (RotateImageView) findViewById(R.id.iv_info);
			Button skipButton = (Button) findViewById(R.id.skip_button);
			RotateImageView btn_shutter	 = (RotateImageView) findViewById(R.id.btn_shutter);
			TextView btn_language = (TextView) findViewById(R.id.btn_language);
			RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);
			
			// Each case sets every control, so switching between functions never leaves controls
			// of the old function visible.
			switch (mode) {
			// Dock allows detection if the camera reports orientation 11, and shows the shutter
			// only in manual mode.
			case DOCK_MODE:
				if (mCameraV2.getOrientation() == 11)
				mCanDetectQRCode=true;
				picker.setVisibility(View.VISIBLE);
					
				if (!mIsManually)
				{
					btn_shutter.setVisibility(View.GONE);
				}
				else
				{
					btn_shutter.setVisibility(View.VISIBLE);
				}
				btn_language.setVisibility(View.VISIBLE);
				btn_cancel.setVisibility(View.VISIBLE);
				btncancelQrcode.setVisibility(View.GONE);
				lLayout.setVisibility(View.VISIBLE);
				if (mCameraV2.isFlashSupported() == true)
					iv_flash.setVisibility(View.VISIBLE);
				else
					iv_flash.setVisibility(View.GONE);
				
				if (mCameraV2.isMacroSupported() == true)
					iv_info.setVisibility(View.VISIBLE);
				else
					iv_info.setVisibility(View.GONE);

				iv_light.setVisibility(View.VISIBLE);
				iv_cut.setVisibility(View.VISIBLE);
				iv_duplex.setVisibility(View.VISIBLE);
				iv_qrcode_light.setVisibility(View.GONE);
				
				skipButton.setVisibility(View.GONE);
				break;
			case QRCODE_MODE:
				picker.setVisibility(View.VISIBLE);
				btn_shutter.setVisibility(View.GONE);
				btn_language.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.GONE);
				btncancelQrcode.setVisibility(View.VISIBLE);
				lLayout.setVisibility(View.GONE);
				iv_flash.setVisibility(View.GONE);
				iv_info.setVisibility(View.GONE);
				iv_light.setVisibility(View.GONE);
				iv_cut.setVisibility(View.GONE);
				iv_duplex.setVisibility(View.GONE);
				iv_qrcode_light.setVisibility(View.VISIBLE);
				
				skipButton.setVisibility(View.GONE);
				break;
			case CAMERA_MODE:
				// The camera function shows the picker and language button only when launched in
				// dock mode.
				if (mCameraMode == DOCK_MODE) 
				{
					picker.setVisibility(View.VISIBLE);
					btn_language.setVisibility(View.VISIBLE);
				}
				else
				{
					picker.setVisibility(View.GONE);
					btn_language.setVisibility(View.GONE);
				}
				btn_shutter.setVisibility(View.VISIBLE);
				btn_cancel.setVisibility(View.VISIBLE);
				btncancelQrcode.setVisibility(View.GONE);
				lLayout.setVisibility(View.GONE);
				
				if (mCameraV2.isFlashSupported() == true)
					iv_flash.setVisibility(View.VISIBLE);
				else
					iv_flash.setVisibility(View.GONE);
				
				if (mCameraV2.isMacroSupported() == true)
					iv_info.setVisibility(View.VISIBLE);
				else
					iv_info.setVisibility(View.GONE);
				
				iv_light.setVisibility(View.VISIBLE);
				iv_cut.setVisibility(View.VISIBLE);
				iv_duplex.setVisibility(View.GONE);
				iv_qrcode_light.setVisibility(View.GONE);
				
				skipButton.setVisibility(View.GONE);
				break;
			// ID photo and replace share one layout: shutter and cancel only, no processing
			// toggles.
			case ID_PHOTO_MODE:
			case REPLACE_MODE:
				picker.setVisibility(View.GONE);
				btn_shutter.setVisibility(View.VISIBLE);
				btn_language.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.VISIBLE);
				btncancelQrcode.setVisibility(View.GONE);
				lLayout.setVisibility(View.GONE);
				if (mCameraV2.isFlashSupported() == true)
					iv_flash.setVisibility(View.VISIBLE);
				else
					iv_flash.setVisibility(View.GONE);
				
				if (mCameraV2.isMacroSupported() == true)
					iv_info.setVisibility(View.VISIBLE);
				else
					iv_info.setVisibility(View.GONE);
				
				iv_light.setVisibility(View.GONE);
				iv_cut.setVisibility(View.GONE);
				iv_duplex.setVisibility(View.GONE);
				iv_qrcode_light.setVisibility(View.GONE);
				
				skipButton.setVisibility(View.GONE);
				break;
			}
			// Flash is applied last, because QR mode and the other functions read different flash
			// preferences.
			updateFlashUI();
		}
	}
	/**
	 * Sets the launch mode's starting control visibility; switchFunction later adjusts it for the
	 * current function.
	 */
	private void switchMode(int mode)
	{
		LinearLayout lLayout = (LinearLayout) findViewById(R.id.ll_dock_status);
		RotateImageView iv_flash = (RotateImageView) findViewById(R.id.iv_flash);
		RotateImageView iv_light = (RotateImageView) findViewById(R.id.iv_light);
		RotateImageView iv_cut = (RotateImageView) findViewById(R.id.iv_cut);
		RotateImageView iv_duplex = (RotateImageView) findViewById(R.id.iv_duplex);
		RotateImageView iv_qrcode_light = (RotateImageView) findViewById(R.id.iv_qrcode_light);
		Button skipButton = (Button) findViewById(R.id.skip_button);
		RotateImageView btncancelQrcode = (RotateImageView) findViewById(R.id.btn_cancel_qrcode);
		
		switch(mode)
		{
		case QRCODE_MODE:
			if (mCameraV2.isFlashSupported() == true)
				iv_flash.setVisibility(View.VISIBLE);
			else
				iv_flash.setVisibility(View.GONE);
			
			iv_light.setVisibility(View.GONE);
			iv_cut.setVisibility(View.GONE);
			iv_duplex.setVisibility(View.GONE);
			iv_qrcode_light.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			btncancelQrcode.setVisibility(View.GONE);
			break;
		// Dock, camera and ID photo launches share one starting layout with the light and twist
		// toggles shown.
		case DOCK_MODE:
		case CAMERA_MODE:
		case ID_PHOTO_MODE:
			{
			lLayout.setVisibility(View.GONE);
			
			if (mCameraV2.isFlashSupported() == true)
				iv_flash.setVisibility(View.VISIBLE);
			else
				iv_flash.setVisibility(View.GONE);
			
			iv_light.setVisibility(View.VISIBLE);
			iv_cut.setVisibility(View.VISIBLE);
			iv_duplex.setVisibility(View.GONE);
			iv_qrcode_light.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			btncancelQrcode.setVisibility(View.GONE);
			break;
		}
		}
	}

	// result codes from ImgStableQR_YUV: 1 snap, 0 card present, 2 nothing detected, 3 retry, -1 memory error
	private void doAction(int result)
	{
		// A result of -1000 creates the native capture memory again before the result is handled.
		if (result==-1000)
		    JNISDK_ENHANCE.CreateCaptram();
		
		Button skipButton = (Button) findViewById(R.id.skip_button);
		skipButton.setVisibility(View.GONE);
		
		// The skip button is shown only in duplex dock mode while the back side is expected.
		if (mCameraFunction == DOCK_MODE)
		{
			if (mIsDuplex && mCardSide == 2)
				skipButton.setVisibility(View.VISIBLE);
		}
		
		// A stable card triggers an automatic capture and disables detection until
		// batchCaptureCard or a reset turns it back on.
		if (result == 1)
		{
			if (mHintTextView != null)
				mHintTextView.setText(R.string.Tip_dock_hint_capture);
			mCanDetection = false;
			mHasRecogText = false;
			if (mCameraV2 != null)
				mCameraV2.takePicture();
		}
		else if (result == 0)
		{
			// Result 0 redraws the insert hint and card drawable, but only after a result 3 has
			// set mHasRecogText.
			if (mHasRecogText)
			{
				if (mHintTextView != null)
				{
					RotateImageView sideImageView = (RotateImageView) findViewById(R.id.side_rectangle);
					if (mIsDuplex == false)
					{
						if (mHintTextView != null)
							mHintTextView.setText(R.string.Tip_dock_hint_insert);
						sideImageView.setImageResource(getCardSideResourceID());
					}
					else
					{
						if (mCardSide == 2)
						{
							if (mHintTextView != null)
								mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
							sideImageView.setImageResource(getCardSideResourceID());
						}
						else if (mCardSide == 1)
						{
							if (mHintTextView != null)
								mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
							sideImageView.setImageResource(getCardSideResourceID());
						}
					}
				}
			}
		}
		else if (result == 2)
		{
			// Empty results are counted up to MAX_QRCODE_NUM; at the limit the warning dialog
			// appears only while mIsFirst is still true.
			if (mNoQRCodeCount >= MAX_QRCODE_NUM)
			{
				if (mIsFirst)
				{
					CreateWarning1DLG();
					mCanDetection = false;
				}
			}
			else
			{
				mNoQRCodeCount++;
			}
		}
		else if (result == 3)
		{
			// Result 3 ends first-use mode, so empty-result counting no longer leads to the
			// warning, and shows the insert hint for the expected side.
			mIsFirst = false;
			mHasRecogText = true;
			if (mTakePictureCount > 0)
			{
				HorizontalPicker picker = (HorizontalPicker) findViewById(R.id.picker);
				picker.setVisibility(View.INVISIBLE);
			}
			if (mHintTextView != null)
			{
				if (mIsDuplex == false)
				{
					mHintTextView.setText(R.string.Tip_dock_hint_insert);
				}
				else
				{
					if (mCardSide == 2)
					{
						mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
					}
					else if (mCardSide == 1)
					{
						mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
					}
				}
			}
		}
		else if (result == -1)
		{
			Toast.makeText(this, R.string.Tip_dock_warning_memory_error, Toast.LENGTH_LONG).show();
		}
		// Cleared so onPreview can send the next frame.
		mIsRunning = false;
	}
	
	/**
	 * Picks one of four card drawables: landscape when orientation is 10, otherwise portrait, and
	 * back or front by mIsBackSide.
	 */
	private int getCardSideResourceID()
	{
		int resourceID = R.drawable.card_port_front_side;
		if (mScreenOrientation == 10)
		{
			resourceID = R.drawable.card_land_front_side;
			
			if (mIsBackSide)
				resourceID = R.drawable.card_land_back_side;
		}
		else
		{
			if (mIsBackSide)
				resourceID = R.drawable.card_port_back_side;
		}
		
		return resourceID;
	}
	
	/**
	 * Shown after repeated empty dock results: one button switches to manual capture, the other
	 * collects logs and sends feedback, then closes the screen.
	 */
	private void CreateWarning1DLG()
	{
		new android.app.AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_dock_button_error_message1)
		.setPositiveButton(R.string.Com_dock_button_manual, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				mIsManually = true;
				// The empty background step only defers switchFunction to the UI thread after the
				// dialog closes, so the dock layout is redrawn with the shutter visible.
				new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected void onPreExecute()
					{
					}
					
					@Override
					protected Boolean doInBackground(Void... params)
					{
						return true;
					}
					
					@Override
					protected void onPostExecute(Boolean result)
					{
						switchFunction(DOCK_MODE);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}).setNegativeButton(R.string.Com_dock_button_problem_send, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				// Log collection runs in the background behind a progress dialog; the mail is
				// composed afterwards on the UI thread.
				new AsyncTask<Void, Void, Boolean>()
				{
					private ProgressDialog mProgressDialog;
					private LogCollector mLogCollector = new LogCollector(CameraV2Activity.this);

					@Override
					protected Boolean doInBackground(Void... params)
					{
						return mLogCollector.collect();
					}

					@Override
					protected void onPreExecute()
					{
						mProgressDialog = ProgressDialog.show(CameraV2Activity.this, null, getString(R.string.Tip_setting_active_code_message_activating), true);
					}

					protected void onPostExecute(Boolean result)
					{
						String timeStamp = DateTimeUtil.getNowDateInfo();
						String appFeedbackEmailAddress = getResources().getString(R.string.Com_app_feedback_email_address);
						String appEmailSubject = getResources().getString(R.string.Com_app_feedback_email_subject) + " " + DateTimeUtil.getBuildVersion(CameraV2Activity.this) + " " + timeStamp;

						if (VersionManager.isLiteVersion(CameraV2Activity.this))
							appEmailSubject += " Lite";

						String emailPrompt = getResources().getString(R.string.Tip_app_feedback_email_prompt);
						String appFeedbackText = LogUtil.getFeedbackInfo(CameraV2Activity.this, emailPrompt, MainActivity.mIsLitePurchased);

						// The log file name is the timestamp with spaces turned into underscores
						// and colons and hyphens removed, so "a b:c-d" becomes "a_bcd".
						String logFileName = timeStamp.replace(" ", "_").replace(":", "").replace("-", "");
						String externalFileDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + logFileName + ".txt";

						try
						{
							// The dialog is dismissed only if still shown and the activity is not
							// finishing, and errors from dismissing are ignored.
							if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
								mProgressDialog.dismiss();
						}
						catch (Exception e)
						{
						}
						finally
						{
							mProgressDialog = null;
						}

						String imagePath = FileManager.TEMP_PATH+"QRCode.jpg";
						// When the collector reports failure, a plain mailto chooser with subject
						// and text is opened instead. The screen finishes either way.
						if (!mLogCollector.sendLogFile(appFeedbackEmailAddress, appEmailSubject, appFeedbackText, "Preface\nPreface line 2", externalFileDirPath,imagePath))
						{
							String uriText = "mailto:" + getResources().getString(R.string.Com_app_feedback_email_address);
							Uri uri = Uri.parse(uriText);
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appEmailSubject);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, appFeedbackText);
							startActivity(Intent.createChooser(emailIntent, null));
						}
						finish();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}).show();
	}
	
	/**
	 * Clears mIsRunning and closes the activity.
	 */
	private void finishCamera(int judge_result, boolean state, CameraResult cameraResult)
	{
		mIsRunning = false;
		finish();
		return;
	}

	/**
	 * Processes and, outside the camera function, recognizes the current card image for each
	 * language byte passed, then opens ImagePreview or the card editor.
	 */
	private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean>
	{
		private ProgressDialog mProgressDialog;
		/**
		 * Filled with parser settings and, on success, the kernel result; passed to the editor as
		 * parser_param_front.
		 */
		private ParserUtil.PARSER_PARAM mFrontParserResult = new ParserUtil.PARSER_PARAM();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mProgressDialog = ProgressDialog.show(CameraV2Activity.this, null, getString(R.string.Tip_PreparingData), true);
		}

		@Override
		protected Boolean doInBackground(Byte... params)
		{
			boolean result = false;
			try 
			{
                // The app signing certificate is read so its first signature can be passed to the
                // recognition kernel.
                PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] sigs = pi.signatures;
				String dataFolder = getApplicationContext().getApplicationInfo().dataDir + File.separator;
				
				CardModel cardModel = new CardModel();
				cardModel.mID = mCardName[3];
				cardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
				cardModel.mRecognizedTime = cardModel.mCreatedTime;
				
				mFrontParserResult.mUILanguage				= VersionManager.getUILanguage(getApplicationContext());
				mFrontParserResult.mCardType 				= 0;
				mFrontParserResult.mIsPhoneFormat			= AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this); 
				mFrontParserResult.mIsAddCountryCode		= AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this); 
				
				char[] parserResult = new char[2048];
				
			    int i = 0;
			    // For each language, the front or back image of the current card is read, based on
			    // mIsBackSide.
			    for (i = 0; i < params.length; ++i)
			    {
			    	int cardImageProcess = mFrontImageProcessSetting;
			    	cardModel.mFrontRecognizedLang = String.valueOf(params[i]);
			    	mFrontParserResult.mCardSide 			= 0;
			    	if (mIsBackSide)
			    	{
			    		cardImageProcess = mImageProcessSetting;
			    		cardModel.mRearRecognizedLang = String.valueOf(params[i]);
			    		mFrontParserResult.mCardSide 		= 1;
			    	}

			    	String imagePath = ImageManager.getCardImagePath(cardModel.mID, !mIsBackSide);
			    	byte[] recogImage = FileUtil.readBytesFromFile(imagePath);

			    	// A missing image stops the loop early, which keeps i below params.length and
			    	// leaves the result false.
			    	if (recogImage == null)
			    	{
			    		result = false;
			    		break;
			    	}
			    	
					// Processing runs only when the side's flags are non-zero; the eight angle
					// slots start at -1 and the processed copy goes to the card's bitmap path.
					if (cardImageProcess != 0)
					{
						String copyFilename = ImageManager.getCardBitmapPath(cardModel.mID, !mIsBackSide);
						
						int[] imageRotatingAngle = new int[8];
					
						for (int j = 0; j < 8; j++)
					    {
							imageRotatingAngle[j] = -1;
					    }
					
						JNISDK_ENHANCE.AutoImageProcess(recogImage, 1, cardImageProcess, imageRotatingAngle, copyFilename.getBytes(), imagePath.getBytes(), 1);
					}

					// The camera function skips recognition and only processes the image for
					// preview.
					if (mCameraFunction != CAMERA_MODE)
					{
						byte transLanguage = (byte)AppPreferenceManager.getInstance().getExportLang(CameraV2Activity.this);
						JNISDK.Understanding_BizCard_Batch(dataFolder.getBytes(), recogImage, 1, (byte)1, parserResult, (byte)-1, params[i], transLanguage, sigs[0].toCharsString().getBytes());
					}
			    }

                // True only if every language was handled: with one language and a missing image,
                // the loop breaks at i = 0 and 0 != 1 leaves it false; with no languages, 0 == 0
                // gives true.
                if (i == params.length)
                    result = true;
                
				if (result && mCameraFunction != CAMERA_MODE)
				{
					mFrontParserResult.mResult = parserResult.clone();
				}
                
			}
            catch (PackageManager.NameNotFoundException e) 
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
			return result;
		}
		
		/**
		 * Always clears mIsRecognizing and mCanCapture's block; on failure nothing else happens
		 * and the user can capture again.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			try
			{
				if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
				{
					mProgressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				mProgressDialog = null;
			}

			mIsRecognizing = false;
			if (result)
			{
				// The camera function counts a front capture and opens ImagePreview for request
				// 2004; its answer is handled in onActivityResult.
				if (mCameraFunction == CAMERA_MODE)
				{
					if (!mIsBackSide)
						mTakePictureCount++;
					Bundle extras = new Bundle();
					extras.putString("STORE_PATH", mStorePath);
					extras.putString("IMAGE_NAME", mCurrentImageName);
					extras.putString("CARD_ID", mCardName[3]);
					extras.putByte("CARD_LANGUAGE", mDefaultLanguage);
					extras.putInt("IMAGE_PROCESS_SETTING", 0);
					extras.putInt("COUNT", mTakePictureCount);
					extras.putBoolean("BACKSIDE", mIsBackSide);
					extras.putBoolean("INTENT", false);

					Intent intent = new Intent();
					intent.putExtras(extras);
					intent.setClass(getApplicationContext(), ImagePreview.class);
					startActivityForResult(intent, 2004);
				}
				else
				{
					// Other functions open the editor with the recognized result for this card ID
					// and close the camera.
					Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
					intent.putExtra("card_id", mCardName[3]);
					intent.putExtra("parser_param_front", mFrontParserResult);
					intent.putExtra("new_mode", 2);
					
					startActivity(intent);
					
					finishCamera(0, true, mCameraResult);
				}
			}
			mCanCapture = true;
		}
	}
	
	/**
	 * Handles a single capture for camera and ID photo launches: processes and recognizes the
	 * saved image, sets the activity result with the image path, then closes.
	 */
	private class CaptureCardTask extends AsyncTask<Byte, Integer, Boolean>
	{
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mProgressDialog = ProgressDialog.show(CameraV2Activity.this, null, getString(R.string.Tip_PreparingData), true);
		}

		@Override
		protected Boolean doInBackground(Byte... params)
		{
			boolean			result 	 	 	= false;
			
			try 
			{
                PackageInfo 	pi 				= getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] 	sigs 			= pi.signatures;
				String dataFolder = getApplicationContext().getApplicationInfo().dataDir + File.separator;
				
				ParserUtil.PARSER_PARAM imageCapture_parser_param	= new ParserUtil.PARSER_PARAM();
				imageCapture_parser_param.mUILanguage				= VersionManager.getUILanguage(getApplicationContext());
				imageCapture_parser_param.mCardType 				= 0;
				imageCapture_parser_param.mIsPhoneFormat			= AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this); 
				imageCapture_parser_param.mIsAddCountryCode			= AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);
				
				char[] parserResult 	= new char[2048];
				// The image just saved by ImageSaver is read from mCurrentImageName; only the
				// first language byte is used.
				byte[] recogImage  		= FileUtil.readBytesFromFile(mCurrentImageName);
				
					// Single captures always use the front processing flags and side 0.
					imageCapture_parser_param.mCardSide = 0;
					int cardImageProcess = mFrontImageProcessSetting;
					
					if (cardImageProcess != 0)
					{
						int[] imageRotatingAngle = new int[8];
					
						for (int j = 0; j < 8; j++)
					    {
							imageRotatingAngle[j] = -1;
					    }
					
						JNISDK_ENHANCE.AutoImageProcess(recogImage, 1, cardImageProcess, imageRotatingAngle, "".getBytes(), mCurrentImageName.getBytes(), 1);		
					}
					
					byte transLanguage = (byte)AppPreferenceManager.getInstance().getExportLang(CameraV2Activity.this);			
					// A positive return from the kernel is used as the rotation to apply to the
					// saved file in place.
					int actionNotUsed  = JNISDK.Understanding_BizCard_Batch(dataFolder.getBytes(), recogImage, 1, (byte)1, parserResult, (byte)-1, params[0], transLanguage, sigs [0].toCharsString().getBytes());

					// rotate the saved JPEG by the amount the kernel reports
					if (actionNotUsed > 0)
					{
						JNISDK.JpegFileRotation(mCurrentImageName.getBytes(), actionNotUsed, mCurrentImageName.getBytes());
					}

				// The result carries judge code 0, the launch mode and the image path so the
				// caller can find the image.
				mCameraResult = new CameraResult(0, 2);
				Bundle pack = new Bundle();
				pack.putInt("JUDGE_CODE_ID", 0);
				pack.putSerializable("CAMERA_RESULT", mCameraResult);
				pack.putInt("result_camera_mode", mCameraMode);
				pack.putString("result_image_path", mCurrentImageName);

				Intent returnData = new Intent();
				returnData.putExtras(pack);
				// setResult runs only when no exception was thrown before it.
				setResult(RESULT_OK, returnData);

				result = true;
			}
            catch (PackageManager.NameNotFoundException e) 
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			try
			{
				if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
				{
					mProgressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				mProgressDialog = null;
			}

			mIsRecognizing = false;

			// The screen closes whether or not the work succeeded.
			finish();
		}
	}

	/**
	 * Created while the activity is constructed, so messages run on the main thread;
	 * batchCaptureCard uses it to change hint and badge views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHintTextHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// The detection hint also refreshes the language label and shows the updated picture
			// count.
			case DOCK_DETECTION:
				mHintTextView.setText(R.string.Tip_dock_hint_detection);
				TextView startTextView = (TextView) findViewById(R.id.btn_language);
				startTextView.setText(getString(mDefaultLanguageName));
				LinearLayout linearLayoutCount = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
				linearLayoutCount.setVisibility(View.VISIBLE);
				
				TextView textViewCount = (TextView) findViewById(R.id.textview_pic_count);
				textViewCount.setVisibility(View.VISIBLE);
				textViewCount.setText(String.valueOf(mTakePictureCount));
				break;
			case DOCK_INSERT:
				mHintTextView.setText(R.string.Tip_dock_hint_insert);
				break;
			case DOCK_INSERT_FRONT:
				mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
				break;
			case DOCK_INSERT_REAR:
				mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
				break;
			}
		}
	};

	/**
	 * Main-thread handler used by ImageSaver to refresh the picker and cancel button after a dock
	 * capture.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUpdateUIHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// In dock mode the picker is shown only while no picture has been taken.
			case UPDATE_UI_PICKER:
				if (mCameraFunction == DOCK_MODE)
				{
					if (mPicker != null)
					{
						if (mTakePictureCount == 0)
							mPicker.setVisibility(View.VISIBLE);
						else 
							mPicker.setVisibility(View.INVISIBLE);
					}
				}
				break;
			// The cancel button becomes a done button once at least one picture exists.
			case UPDATE_UI_CANCEL:
				if (mCameraFunction == DOCK_MODE)
				{
					RotateImageView btnCancel = (RotateImageView) findViewById(R.id.btn_cancel);
					if (mTakePictureCount > 0)
						btnCancel.setImageResource(R.drawable.selector_camera_control_done);
					else
						btnCancel.setImageResource(R.drawable.selector_camera_control_cancel);
				}
				break;
			}
		}
	};
	
	/**
	 * Writes a captured image to its file and then hands off to the next step for the launch mode;
	 * runs on the thread whose Handler posted it.
	 */
	private class ImageSaver implements Runnable
	{
		private Image 			mImage;
		private File 			mFile;

		ImageSaver(Image image, File file)
		{
			mImage = image;
			mFile = file;
		}

		@Override
		public void run()
		{	
			FileOutputStream output = null;
			
			try
			{
				// Plane 0's remaining bytes are written to the file as they are.
				ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				output = new FileOutputStream(mFile);
				output.write(bytes);
				// The image is closed on each path so the reader can deliver the next capture.
				mImage.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mImage.close();
			}
			finally
			{
				mImage.close();
				if (null != output)
				{
					try
					{
						output.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				// The next step runs in finally, so it starts even if writing failed.
				switch (mCameraMode)
				{
				// Camera and ID photo launches go on to processing and recognition in
				// CaptureCardTask with the current language.
				case CAMERA_MODE:
					new CaptureCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
					break;
				// QR launches return the image path straight away without processing it.
				case QRCODE_MODE:
					mCameraResult = new CameraResult(0, 2);
					Bundle pack = new Bundle();
					pack.putInt("JUDGE_CODE_ID", 0);
					pack.putSerializable("CAMERA_RESULT", mCameraResult);
					pack.putInt("result_camera_mode", mCameraMode);
					pack.putString("result_image_path", mCurrentImageName);

					Intent returnData = new Intent();
					returnData.putExtras(pack);
					setResult(RESULT_OK, returnData);
					finish();
					break;
				case ID_PHOTO_MODE:
					new CaptureCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
					break;
				// Dock launches in the dock function add a batch record; in any other function the
				// capture is recognized alone through saveHasTokenPic.
				case DOCK_MODE:
					//batch
					if (mCameraFunction == DOCK_MODE)
					{
						batchCaptureCard();
						mCanCapture = true;
						mUpdateUIHandler.sendEmptyMessage(UPDATE_UI_CANCEL);
					}
					else
					{
						saveHasTokenPic();
					}
					
					mUpdateUIHandler.sendEmptyMessage(UPDATE_UI_PICKER);
					// Manual mode lasts for a single dock capture.
					mIsManually = false;
					break;
				}
				// Cleared last, so a new capture is accepted only after the hand-off above.
				mIsSaving = false;
			}
		}
	}
	
	/**
	 * Starts RecognizeCardTask with the current language, replaced by the back-side preference
	 * when mCardSide is 2.
	 */
	private void saveHasTokenPic()
	{
		if (mCardSide == 2)
			mDefaultLanguage = (byte)AppPreferenceManager.getRecognizeLanguage(this, true);
		new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
	}
	
	/**
	 * Turns every control and the card-side indicator by the same angle.
	 */
	private void setOrientationIndicator(int degree)
	{
		((RotateImageView) findViewById(R.id.btn_shutter)).setDegree(degree);
		((RotateImageView) findViewById(R.id.btn_cancel)).setDegree(degree);
		((RotateImageView) findViewById(R.id.btn_cancel_qrcode)).setDegree(degree);
		((RotateImageView) findViewById(R.id.iv_flash)).setDegree(degree);
		((RotateImageView) findViewById(R.id.iv_light)).setDegree(degree);
		((RotateImageView) findViewById(R.id.iv_cut)).setDegree(degree);
		((RotateImageView) findViewById(R.id.iv_duplex)).setDegree(degree);
		((RotateImageView) findViewById(R.id.iv_qrcode_light)).setDegree(degree);
		((RotateImageView) findViewById(R.id.iv_info)).setDegree(degree);

		updateSideIndicator(degree);
	}
			
	/**
	 * The side indicator shows on dock launches (except in the QR function) and on ID photo
	 * launches, with the drawable for the current orientation and side; all other launches hide
	 * it.
	 */
	public void updateSideIndicator(int degree)
	{
		RotateImageView sideImageView = (RotateImageView) findViewById(R.id.side_rectangle);
		
		if (sideImageView!=null) 
		{
			if (mCameraMode == DOCK_MODE) 
			{
				if (mCameraFunction == QRCODE_MODE)
				{
					sideImageView.setVisibility(View.GONE);
				}
				else
				{
					sideImageView.setVisibility(View.VISIBLE);
					sideImageView.setImageResource(getCardSideResourceID());
					sideImageView.setDegree(degree);	
				}
			}
			else if (mCameraMode == ID_PHOTO_MODE) 
			{
				sideImageView.setVisibility(View.VISIBLE);
				sideImageView.setImageResource(getCardSideResourceID());
				sideImageView.setDegree(degree);	
			}
			else
			{
				sideImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the card just captured in dock mode as a batch record, moves the side and card ID on,
	 * updates the count and readies the next capture.
	 */
	private void batchCaptureCard()
	{
		BatchModel batch = new BatchModel();												
		batch.mCardID 		= mCardModel.mID;											
		batch.mGroupID 		= MainActivity.mGroupID; 	    								
		batch.mStatus 		= 0;
		batch.mImageSource	= 1;
		batch.mTransLang 	= AppPreferenceManager.getInstance().getExportLang(this);	
		
		ModelInfo modelInfo = new ModelInfo();
		modelInfo.mAngle 				= 0; 
		modelInfo.mZoomSize 			= 1; 
		// The record takes back or front processing flags and the current language at the moment
		// of capture.
		modelInfo.mImageProcessType 	= mIsBackSide ? mImageProcessSetting : mFrontImageProcessSetting; 
		modelInfo.mRecogLang	 		= mDefaultLanguage;

		// Single-sided capture gives the next card a new ID right away.
		if (!mIsDuplex)
		{
			mCardModel.mID = CardModelManager.createUniqueID(10);
			mCardName[0] = mCardModel.mID + "Front.jpg";
			mCardName[1] = mCardModel.mID + "Back.jpg";
			mCardName[3] = mCardModel.mID;
		}
		else
		{
			// Duplex flips the side: a front capture (1 to 2) records side 0 and keeps the ID for
			// the back; a back capture (2 to 1) records side 1 and makes a new ID.
			if (!mIsBackSide)
				mIsBackSide = true;
			else
				mIsBackSide = false;
			
			switch (mCardSide)
			{
				case 1:
					mCardSide = 2;
					modelInfo.mCardSide = 0;
					break;
				case 2:
					mCardSide = 1;
					modelInfo.mCardSide = 1;
					mCardModel.mID = CardModelManager.createUniqueID(10);
					mCardName[0] = mCardModel.mID + "Front.jpg";
					mCardName[1] = mCardModel.mID + "Back.jpg";
					mCardName[3] = mCardModel.mID;
					break;
			}
		}
		
		// In duplex a record is added for every capture, and the count rises only after a front,
		// when the side is now 2. Example: front gives count 0 to 1, its back leaves it at 1.
		if (mIsDuplex)
		{
			if (mTakePictureCount == 1 && mCardSide == 1)
			{
				modelInfo.mAngle 				= 0; 
				modelInfo.mZoomSize 			= 1; 
				modelInfo.mImageProcessType 	= mFrontImageProcessSetting; 
				modelInfo.mRecogLang			= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
				modelInfo.mCardSide 			= 0;
			}
			
			batch.mInfos.add(modelInfo);
			DBManager.mBatch.insertBatchCard(batch);
			
			mDefaultLanguage 		= (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
			if (mCardSide == 2)
				mDefaultLanguage = (byte)AppPreferenceManager.getRecognizeLanguage(this, true);
			mDefaultLanguageName	= CardModelManager.getResIDFromKernelID(mDefaultLanguage);
			// After the flip, mCardSide 2 means a front was just stored, so the card is counted
			// once.
			if (mCardSide == 2)
				mTakePictureCount++;
		}
		else
		{
			batch.mInfos.add(modelInfo);
			DBManager.mBatch.insertBatchCard(batch);
			mTakePictureCount++;
		}
			
		if (!mIsManually)
		{
			// Auto mode points the next capture at the back or front file of the current ID and
			// fully resets detection, including the empty-result counter.
			mCardName[0] = mCardModel.mID + "Front.jpg";
			mCardName[1] = mCardModel.mID + "Back.jpg";
			mCardName[3] = mCardModel.mID;
			if (!mIsDuplex)
				mCurrentImageName = mStorePath + mCardModel.mID + "Front.jpg";
			else
			{
				if (mIsBackSide)
					mCurrentImageName = mStorePath + mCardModel.mID + "Back.jpg";
				else
					mCurrentImageName = mStorePath + mCardModel.mID + "Front.jpg";
			}
			
			// Runs on the main thread through the handler, since this method may be called from
			// the saver thread.
			mHintTextHandler.sendEmptyMessage(DOCK_DETECTION);
			mIsRunning = false;
			mIsQRRecog =false;
			mIsAutoSnap=false;
			mHasRecogText = false;
			mNoQRCodeCount=0;
			JNISDK_ENHANCE.ResetCapRAM();
			mCanDetection = true;
		}	
		else
		{
			// Manual mode only posts the insert hint for the side now expected; detection stays
			// off.
			if (!mIsDuplex)
				mHintTextHandler.sendEmptyMessage(DOCK_INSERT);
			else
			{
				if (mCardSide == 2)
					mHintTextHandler.sendEmptyMessage(DOCK_INSERT_REAR);
				else if (mCardSide == 1)
					mHintTextHandler.sendEmptyMessage(DOCK_INSERT_FRONT);
			}
		}
	}
}
