package com.zenvetia.camera;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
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
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;

/**
 * Camera capture screen for cards. It handles clicks, shutter events, preview surface callbacks
 * and sensor events, and keeps the front/back and image-process state used when saving captures.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener,
		ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {
	
	private Button mSkipBtn;
	private ImageView mFlashBtn;
	private ImageView mQRcodeLightBtn;
	private ImageView mLightBtn;
	private ImageView mCutBtn;
	private ImageView mDuplexBtn;
	private ImageView mInfoBtn;
	private TextView mTextViewLanguage;
	private ArrayList<Integer> mLanguage;
	private PopupWindow mLanguagePopWindow;
	private View mLanguagePopWindow_layout;
	private ListView mLanguagePopWindowListView;
	private CameraLanguageAdapter mCameraLanguageAdapter;
	/**
	 * Static, so the side survives a new instance of this activity within the same process. Skip
	 * and duplex switches only ever move it back to 1.
	 */
	private static int mCardSide = 1; // 1: front, 2: back
	private int mTakePictureCount;
	private boolean mHasFlash;
	private boolean mHasQRcodeFlash;
	private boolean mIsLight;
	private boolean mIsCut;
	private boolean mIsDuplex;
	private boolean mIsBackSide;
	public static boolean mIsDock;
	/**
	 * Image process type, 0 to 3: light adds 2 and cut adds 1. The default 3 means both are on.
	 */
	public static int mImageProcessSetting = 3;	
	/**
	 * Holds the type used for the front image, so a front-only batch record keeps it even if the
	 * back-side setting has since changed.
	 */
	public static int mFrontImageProcessSetting = 3;
	private String mFocusMode;
	private String mStorePath;
	private String mCurrentImageName;
	private String[] mCardName;
	private int mCameraMode;
	private RotateImageView mCancelButton;
	private android.hardware.Camera mCameraDevice;
	private ComboPreferences mPreferences;
	private int mStatus;
	
	private TextView mPicCountTextView;
	private LinearLayout mPicCountLinearLayout;
	private SideRectangle mSideRectangle;
	private TextView mHintTextView;
	private byte mDefaultLanguage;	
	private int mDefaultLanguageName;
	private ViewPager mViewPager;
	private ArrayList<Byte> mLanguageOrder;
	private CardModel mCardModel = null;
	
	private boolean mIsRunning;
	private boolean mIsQRRecog;
	private boolean mCanDetection;
	private boolean mIsManually;
    private boolean mHasRecogText;

	private int mTripleImageCount;

	private Handler mPeriodicEventHandler;
	private Runnable doPeriodicTask;
	
	private void init() {
		Intent intent = getIntent();
		
		// The language popup is built only in mode 0 or for an INSERT intent. In other cases
		// mLanguagePopWindow stays null, which the item handler checks for.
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
			// The popup is 65% of the display width. Multiplying before dividing keeps integer
			// precision, e.g. 1080 * 65 / 100 = 702.
			int width = getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
			mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout,
					width, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable, even a transparent one, is what lets PopupWindow close on an
			// outside touch together with setOutsideTouchable.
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
					mDefaultLanguage = mLanguageOrder.get(position);
					
					// The recognize language is stored per side, keyed by mIsBackSide.
					if(!mIsBackSide) {
						AppPreferenceManager.getInstance().setRecognizeLanguage(
								getBaseContext(), mIsBackSide, mDefaultLanguage);
	                } else {
	                	AppPreferenceManager.getInstance().setRecognizeLanguage(
								getBaseContext(), mIsBackSide, mDefaultLanguage);
	                }					
				
					// Any exception from dismissing is ignored, because the selection has already
					// been saved.
					try {
						if(mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
							mLanguagePopWindow.dismiss();
						}				  
					} catch (Exception e) {
					
					}
				
				}
			});
		}
		mSkipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One picture taken and the back side pending means the user skips the back. The
				// front is saved alone as a batch record with side 0, using the front's process
				// type and the front recognize language.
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
									
				// This must run before the ID is regenerated below, so the name points at the
				// finished card's front image.
				mCurrentImageName = mStorePath + mCardName[0];
							
				mIsBackSide = false;
				mCardSide = 1;
				// From here the state is for a new card. Names 0 and 1 are the front and back
				// files and name 3 is the bare ID.
				mCardModel.mID = CardModelManager.createUniqueID(10);
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;
				// Once at least one picture exists, the counter is shown and the cancel button
				// turns into "done".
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
				
				// mCardSide is 1 here, so the front language is the one loaded.
				mDefaultLanguage = (byte) AppPreferenceManager	
						.getRecognizeLanguage(Camera.this, false);
				if(mCardSide == 2) {
					mDefaultLanguage = (byte) AppPreferenceManager	
							.getRecognizeLanguage(Camera.this, true);
				}
				
				mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
				mTextViewLanguage.setText(getString(mDefaultLanguageName));
				
				updateSideIndicator();
				// In dock mode the pager shows only before the first picture.
				if (mIsDock && mViewPager != null)  {
					if (mTakePictureCount == 0)  {
						mViewPager.setVisibility(View.VISIBLE);
					} else {
						mViewPager.setVisibility(View.INVISIBLE);
					}					
				}
				
				// Auto detection clears the native capture buffer and the detection flags, so the
				// next card starts from a clean state.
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
				// A Toast duration of 0 is Toast.LENGTH_SHORT.
				if (mHasFlash) {
					setFlashMode("off");	
					mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
					mHasFlash = false;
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
		// The saved state is read after the listener is set. The first click toggles from this
		// value.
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
				// The QR light uses "torch" for continuous light rather than the flash-on-capture
				// mode.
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
				// The toggle keeps the other flag as it is. Example: light turned on while cut is
				// on gives 3, and with cut off it gives 2.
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
				// Same encoding from the cut side: cut on with light off gives 1, and cut off with
				// light off gives 0.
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
		mDuplexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsDuplex) {
					mIsDuplex = true;
					mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
					Toast.makeText(Camera.this, R.string.Tip_camera_card_side_duplex_toast, 0).show();
				} else {
					// Switching to single while the back is still pending saves the captured front
					// alone, exactly as the skip button does.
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
				// Case 0 is treated as front. A pending back side starts a new card on the front,
				// and case 1 needs no change.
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
				// After a mode switch there is no longer a pending back side to skip.
				mSkipBtn.setVisibility(View.GONE);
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
		mInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unset defaults to macro. Any value other than "auto" or "macro" leaves both the
				// button and the preference unchanged.
				mFocusMode = mPreferences.getString(
						"pref_camera_focusmode_key", "macro");
				if (mFocusMode.equalsIgnoreCase("auto")) {
					mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
					// commit() writes synchronously, so the read below sees the new mode.
					mPreferences.edit().putString("pref_camera_focusmode_key",
							"macro").commit();
					Toast.makeText(Camera.this, R.string.Tip_camera_marco_on_toast, 0).show();
				} else if (mFocusMode.equalsIgnoreCase("macro")) {
					mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
					mPreferences.edit().putString("pref_camera_focusmode_key",
							"auto").commit();
					Toast.makeText(Camera.this, R.string.Tip_camera_marco_off_toast, 0).show();
				}
				// The mode is pushed to the device only when a picture can be taken. Otherwise the
				// camera picks it up from the preference later.
				if (canTakePicture()) {
					mFocusMode = mPreferences.getString("pref_camera_focusmode_key",
							"macro");
					// change the focus mode of the camera
					android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
					parameters.setFocusMode(mFocusMode);
					mCameraDevice.setParameters(parameters);
					// A delay of 0 runs the periodic task on the next handler pass, right after
					// the focus change.
					mPeriodicEventHandler.postDelayed(doPeriodicTask, 0L);
				}
			}
		});
	}
	
}
