package com.zenvetia.camera;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.qrcode.JNISDK_QRCODE;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
		SurfaceHolder.Callback, SensorEventListener {
	public static int mImageProcessSetting = 3;
	public static int mFrontImageProcessSetting = 3;
	public static boolean mIsDock;
	public static boolean mIsQRcode;
	private int mCameraMode;
	// 1: front side of the card, 2: back side of the card
	private static int mCardSide = 1;
	private CameraResult mCameraResult;
	private String mFocusMode;

	private boolean mPausing;
	private ComboPreferences mPreferences;
	private android.hardware.Camera mCameraDevice;
	private ImageCapture mImageCapture;
	private int mFocusState;
	private final Handler mHandler;
	private long mJpegPictureCallbackTime;
	private long mShutterCallbackTime;
	private long mPostViewPictureCallbackTime;
	private long mRawPictureCallbackTime;
	public long mPictureDisplayedToJpegCallbackTime;
	public long mShutterToPictureDisplayedTime;
	public long mJpegCallbackFinishTime;

	private int mStatus;
	private boolean mIsTakePicture;
	private int mTakePictureCount;
	public int mPicRotate;
	private String mStorePath;
	private LinearLayout mPicCountLinearLayout;
	private TextView mPicCountTextView, mTextViewLanguage;
	private boolean mIsDuplex;
	private boolean mIsBackSide;

	private boolean mIsRunning;

	private Button mSkipBtn;
	private byte[] mYUVData;
	private boolean mIsQRRecog;
	private android.hardware.Camera.Size mPreviewSize;
	private Handler mPeriodicEventHandler;
	
	private boolean mCanDetection;
	private boolean mIsManually;
	private TextView mHintTextView;
	private int mNoQRCodeCount;
	private boolean mHasRecogText;
	private boolean mIsFirst;
	private int mTripleImageCount;
	private byte mDefaultLanguage;
	private int mDefaultLanguageName;
	private RotateImageView mCancelButton;
	private ArrayList<Integer> mDockImageProcessOrder;
	private ArrayList<Byte> mCardLanguageOrder;
	private ArrayList<Integer> mImageRotateAngle;
	private ViewPager mViewPager;
	private String mCurrentImageName;
	private String mCardName[];
	private CardModel mCardModel;
	private ImageView mInfoBtn;
	private boolean mIsSafeTakePicture;
	private boolean mIsFocusFail;
	private Runnable doPeriodicTask;

	private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
		public JpegPictureCallback() {
		}

		public void onPictureTaken(byte[] jpegData, android.hardware.Camera camera) {
			// While the info button is visible, the focus mode is reapplied from preferences,
			// defaulting to macro.
			if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
				mFocusMode = mPreferences.getString("pref_camera_focusmode_key",
				"macro");
				android.hardware.Camera.Parameters mParameters = mCameraDevice.getParameters();
				mParameters.setFocusMode(mFocusMode);
				mCameraDevice.setParameters(mParameters);
			}

			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(0, info);

			// With orientation 90 this gives 0 or 90, and with 270 it gives 180 or 270, depending
			// on whether mPicRotate was 0. Adding 360 keeps the value non-negative before the
			// modulo.
			if (info.orientation == 90 || info.orientation == 270) {
				if (mPicRotate == 0) {
					mPicRotate = (info.orientation - 90 + 360) % 360;
				} else {
					mPicRotate = (info.orientation + 360) % 360;
				}
			}

			// When unlicensed and the count from GetCount no longer exceeds the pictures taken
			// this session, the new picture is never stored. In dock mode the cards already taken
			// are returned to the caller first.
			int count = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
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

			// A callback that arrives while pausing is dropped.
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
			// The count tracks cards, not images. Back-side shots never increment it, so a duplex
			// card counts once.
			if (!mIsBackSide) {
				if (mIsDock) {
					if (mCardSide == 1) {
						mTakePictureCount += 1;
					}
				} else {
					mTakePictureCount += 1;
				}
			}

			// Both lists grow by one entry per image, including back sides, so they line up with
			// the stored images.
			mDockImageProcessOrder.add(mImageProcessSetting);
			mCardLanguageOrder.add(mDefaultLanguage);

			if (!mIsDock) {
				if (mImageCapture != null) {
					mImageCapture.storeImage(jpegData, mCurrentImageName);
				}
				mJpegPictureCallbackTime = 0;


				camera.stopPreview();

				if (!mIsBackSide) {
					mIsBackSide = false;
				}


			}
			else {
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
				// The batch row takes the card ID before a new one is generated below, so it
				// belongs to the card just shot. The new ID and file names are for the next card.
				model.mCardID = mCardModel.mID;
				model.mGroupID = MainActivity.mGroupID;
				model.mStatus = 0;
				model.mImageSource = 1;
				model.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
				ModelInfo info1 = new ModelInfo();
				info1.mAngle = 0;
				info1.mZoomSize = 1;
				info1.mImageProcessType = mImageProcessSetting;
				info1.mRecogLang = (byte) mDefaultLanguage;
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

					// mCardSide ends up holding the side expected next. A front shot marks its
					// info as side 0 and switches to 2. A back shot marks it as side 1, switches
					// to 1 and starts a new card ID.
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
				if (mIsDuplex) {
					// On the back shot of the first card, a front entry with
					// mFrontImageProcessSetting is inserted ahead of the back entry. Later cards
					// add only the current side's entry.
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
					// This is the language for the side expected next: the back-side preference
					// when mCardSide is 2, otherwise the front one.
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

				// For example, 500 ms between picture display and JPEG callback leaves 700 ms to
				// wait. A negative remainder restarts the preview at once.
				if (delayTime < 0) {
					restartPreview();
				} else {
					mHandler.sendEmptyMessageDelayed(3, delayTime);
				}

				// No pending message 3 means the restart has already run here, so the finish time
				// can be recorded now.
				if (!mHandler.hasMessages(3)) {
					long time = System.currentTimeMillis();
					mJpegCallbackFinishTime = time - mJpegPictureCallbackTime;
					mJpegPictureCallbackTime = 0;
				}
				if (!mIsManually) {
					 mHintTextView.setText(R.string.Tip_dock_hint_detection);

					// After a failed focus, the detection flags and the native capture buffer are
					// reset before focusing again.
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
						// The pager shows only before the first card is taken.
						if (mTakePictureCount == 0) {
							mViewPager.setVisibility(View.VISIBLE);
						} else {
							mViewPager.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
			// mIsSafeTakePicture is set again on every return path so another shot can be taken.
			mIsSafeTakePicture = true;
		}
	}

	/**
	 * QR Code Recognize class
	 */
	class QRCodeRecognizeTask extends AsyncTask<Boolean, Void, Integer> {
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
			// The caller must pass at least two flags. QR mode is checked first, so dock stability
			// runs only when QR mode is off.
			mIsQRCodeMode = params[0];
			mIsDockMode = params[1];
			int rtn = 0;

			Log.d("20161103alexlog", "mIsQRCodeMode = " + mIsQRCodeMode + " mIsDockMode: " + mIsDockMode);
			if (mIsQRCodeMode) {
				// This reads mYUVData and mPreviewSize from the activity on the background thread.
				// The native call fills the 2048-char buffer.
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
			// The flags are cleared even on cancel, so the next preview frame can start a new
			// task.
			if (isCancelled()) {
				mIsQRRecog = false;
				mIsRunning = false;
				return;
			}

			if (mIsQRCodeMode) {
				// On a QR success the camera closes after opening the editor. On any other result
				// only the flags are cleared, so detection continues.
				if (result == 0) {
					stopPreview();
					// Open vCard editor to show result.
					java.util.ArrayList<CardModel> mParserVCard = VCard_IO.parserVCard(getApplicationContext(),
							String.valueOf(mQRCodeResult).trim());
					// Text that is not a vCard is parsed as a signature instead.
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
						// An empty parse result means the raw QR text is passed on unchanged.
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

						// Group ID 1 is mapped to 100. Any other current group is used as is.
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

				// When detection is off, the result is discarded and the native capture buffer is
				// reset.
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
