/*
 * Runs one image-editing screen picked by the entry type in the ImageProcessPref extra: type 0
 * brightens and/or crops a picture, type 1 crops and rotates it, and type 2 lets the user frame
 * part of a card and run text recognition on it. CopyFilesAsyncTask first copies the source into a
 * temp JPEG in the same folder, shrinking large pictures, then posts to
 * mCutProcessActivityHandler, which builds a PhotoView with a CornerView frame on top. Touches on
 * the ZoomLayout pan, zoom or drag frame corners, and mCoreRect keeps the corners in image pixels
 * so every relayout can map them back onto the screen. ImageEditTask and IdentImageAsyncTask
 * report back through the same handler by message id. The screen ends through error() or
 * successReturn(), which store a JUDGE_CODE_ID for the caller.
 */
package com.zenvetia.imageprocess;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.camera.ZoomLayout;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.camera.ZoomLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageProcessMain extends Activity {
	
	/**
	 * Pixel-count thresholds for copyFile: above 7,000,000 pixels the temp copy is decoded at a
	 * quarter of each side, and above 3,000,000 at half.
	 */
	private final int mPicBigPixel = 7000000;
	private final int mPicSmallPixel = 3000000;
	
	/**
	 * Spinner dialog shown while a copy, edit or recognition runs; IdentImageAsyncTask replaces it
	 * with a new one.
	 */
	private ProgressDialog mImageProcessDialog;
	
	/**
	 * Path handed as bytes to JNISDK.Connect before recognition.
	 */
	private String mConnect_Database_Path;
	
	private ZoomLayout mZoomLayout;
	
	/**
	 * Main-thread handler created at the end of onCreate; the copy, edit and recognition tasks
	 * report to it by message id. Because it is static, it points at the most recently created
	 * instance.
	 */
	public static Handler mCutProcessActivityHandler;
	
	private LinearLayout mLinearLayoutClip;
	private ImageView mCutPreviousBtn;
	private ImageView mCutFinishBtn;
	private ImageView mPopShowLocate;
	private LinearLayout mCutFinishLinearBtn;
	private ActionBar mActionBar;
	private ImageView mLightTV;
	private LinearLayout mLinearLayoutLightTV;
	private ImageView mCutTV;
	private LinearLayout mLinearLayoutCutTV;
	private ImageView mFillFrameOptBtn;
	private LinearLayout mFillFrameOptLL;
	private ImageView mFillFrameTurnBtn;
	private Button mFillFrameIdentBtn;
	
	private LanguageAdapter mLanguageAdapter;
	private ListView mLanguagePopWindowListView;
	
	private View mLanguagePopWindow_layout;
	private View mLdenPopWindow_layout;
	private PopupWindow mIdentPopWindow;
	private PopupWindow mIdentENGPopWindow;
	private View mLdenENGPopWindow_layout;
	private LinearLayout mNameBtn;
	private LinearLayout mTitlesBtn;
	private LinearLayout mCompanyBtn;
	private LinearLayout mDepartBtn;
	private LinearLayout mAddressBtn;
	private LinearLayout mTelephoneBtn;
	private LinearLayout mFaxBtn;
	private LinearLayout mPhoneBtn;
	private LinearLayout mEmailBtn;
	private LinearLayout mWebBtn;
	private LinearLayout mIMBtn;
	
	private LinearLayout mNameENGBtn;
	private LinearLayout mTitlesENGBtn;
	private LinearLayout mCompanyENGBtn;
	private LinearLayout mDepartENGBtn;
	private LinearLayout mAddressENGBtn;
	private LinearLayout mTelephoneENGBtn;
	private LinearLayout mFaxENGBtn;
	private LinearLayout mPhoneENGBtn;
	private LinearLayout mEmailENGBtn;
	private LinearLayout mWebENGBtn;
	private LinearLayout mIMENGBtn;
	
	/**
	 * Parallel lists for the language popup: mLanguage holds the string resource shown in each
	 * row, and mLanguageOrder holds the byte code stored for the same position.
	 */
	private ArrayList<Integer> mLanguage;
	private ArrayList<Byte> mLanguageOrder;
	
	private LinearLayout mLinearLayoutOpt;
	private LinearLayout mLinearLayoutIdSelect;
	private LinearLayout mLinearLayoutIden;
	private LinearLayout mLinearLayoutNegative;
	private ImageView mUpsideDown;
	private LinearLayout mLanguageLinearLayout;
	private LinearLayout mLinearLayoutTurnLeft;
	private LinearLayout mLinearLayoutTurnRight;
	
	private byte mDefaultLanguage;
	private byte mTranslateLanguage;
	private byte mDefaultNearLanguage;
	private int mDefaultLanguageName;
	private int mDafultNearLanguageName;
	private TextView mLanguageTV;
	/**
	 * Output buffer of 512 chars filled by the recognition call and returned under IDENT_RESULT.
	 */
	private char[] mIdentResult;
	private int mWhichField;
	
	private PhotoView mPtv;
	
	/**
	 * Frame corners as four x,y pairs in image pixels, in the order setCornerDefaultRectF writes
	 * them; they are mapped to screen positions whenever the layout changes and rewritten after a
	 * corner drag.
	 */
	private int[] mCoreRect;
	
	/**
	 * Holds exactly two entries, which onCreate checks: index 0 is the picture to open; index 1 is
	 * the output file for types 0 and 1, and the second card side for type 2.
	 */
	private ArrayList<String> mPaths;
	
	/**
	 * Static flags read by other classes; they are cleared when an edit is finished or discarded.
	 */
	public static boolean mIsCut = false;
	
	/**
	 * Clip corners in image pixels, written by getRectCoor, the type 1 finish, the keep-edits
	 * dialog and IdentImageAsyncTask. When mHasThumbnail is set, the last three scale it in place
	 * by mReductionRate before using it.
	 */
	public static float[] mRecordClipRectF = null;
	
	private FileInputStream mSourceFile;
	private FileOutputStream mDestinationFile;
	
	/**
	 * Temp copies for the first and second side. CopyFilesAsyncTask copies a type 2 side only
	 * while its path still equals this initial value, so each side is copied once.
	 */
	private String mTempPath = "";
	private String mTempPath2 = "";
	
	/**
	 * File wrapper the edit tasks work on: the temp copy for type 0 intermediate edits, the
	 * original for type 1 and 2 clipping, and the output file when finishing.
	 */
	private PhotoInfo mPhotoInfo;
	/**
	 * Factor (2 or 4) by which copyFile shrank the temp copy when mHasThumbnail is true. Corner
	 * coordinates measured on the temp copy are multiplied by it before full-size work.
	 */
	private int mReductionRate = 0;
	private boolean mHasThumbnail = false;
	/**
	 * Set to 1 by rotate-left and to 2 by rotate-right in type 1; successReturn and the discard
	 * paths reset it to 0.
	 */
	public static int mIsTurnImage = 0;
	
	/**
	 * Copied from the preference for type 2 and used only to pick the starting mUpDown.
	 */
	private int mWhichShow = 0;
	/**
	 * Entry mode from the preference (0, 1 or 2), matching the three titles chosen in
	 * setActionbar; most switches below branch on it.
	 */
	public static int mEntryType = 0;
	
	/**
	 * Set once the brighten button has run. Together with mIsCut it decides whether leaving asks
	 * to keep the edits, and which mImageProcessType is reported.
	 */
	private boolean mIsLight = false;
	
	private boolean mIsENG = false;
	
	/**
	 * Set while the type 2 side switch reloads and cleared by the copy_load_pages handler; it
	 * blocks further switches and back presses in the meantime.
	 */
	private boolean mIsLoading = false;
	
	/**
	 * Reported under IMAGE_PROCESS_TYPE: 1 brightened only, 2 cut only, 3 both, 0 neither.
	 */
	private int mImageProcessType = 0;
	
	private byte mTransAngle = 0;
	
	private ImageEditTask.IPType mIPTyp;
	
	private PopupWindow mLanguagePopWindow;
	
	private FrameLayout mFr;
	/**
	 * The first layout after a picture is placed shows the frame through showClipCorner, and later
	 * layouts only remap it. Nothing sets this back to true, so reloads use the remap branch.
	 */
	private boolean mIsFirst = true;
	/**
	 * True while the current gesture started on a frame corner, so moves drag that corner instead
	 * of panning.
	 */
	private boolean mIsHitCorner = false;
	private CornerView mCornerView;
	/**
	 * Tells the image_processing_finish handler that the task result is final, so it returns to
	 * the caller instead of reloading the view.
	 */
	private boolean mIsFinish = false;
	
	/**
	 * Scratch matrix reused by each screen-to-image conversion; every use resets it first, and all
	 * users run on the main thread.
	 */
	private Matrix mInverse = new Matrix();
	private RectF mValidRegion = new RectF();
	/**
	 * Posts the delayed re-show of popups after a rotation.
	 */
	private Handler mPopHandler = new Handler();
	
	/**
	 * Reads the preference, checks the paths and builds the screen. The handler is assigned after
	 * init() has already started CopyFilesAsyncTask. This still works because the task's
	 * onPostExecute is posted to the main thread and cannot run until onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_process_main);
		
		Intent intent = getIntent();
		ImageProcessPref pref = (ImageProcessPref) intent.getSerializableExtra("ImageProcessPref");
		
		mEntryType = pref.mType;
		mPaths = pref.mPath;
		mConnect_Database_Path = ImageProcessPref.mConnet_Database_Path;
		
		// Anything other than exactly two paths ends with code 5 before any view is built.
		if (mPaths.size() !=  2) {
			error(5);
			return;
		}
		
		// A missing source picture ends with code 2.
		File f = new File(mPaths.get(0));
		if (!f.exists()) {
			error(2);
			return;
		}
		
		// Only recognition mode reads the language fields; mWhichShow 0 or 1 selects which card
		// side opens first.
		if (mEntryType == 2) {
			mLanguage = pref.mLanguage;
			mLanguageOrder = pref.mLanguageOrder;
			mDefaultLanguage = pref.mDafultLanguage;
			mDefaultLanguageName = pref.mDafultLanguageName;
			mWhichShow = pref.mWhichShow;
			mTranslateLanguage = pref.mTraslateLanguage;
			mDefaultNearLanguage = pref.mDafultNearLanguage;
			mDafultNearLanguageName = pref.mDafultNearLanguageName;
			if (mWhichShow == 0) {
				mUpDown = 0;
			} else if (mWhichShow == 1) {
				mUpDown = 1;
			}
		}
		
		init();
		setActionbar();
		mCutProcessActivityHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Sent by CopyFilesAsyncTask once the temp copy exists. It computes the starting
				// frame, builds the PhotoView and CornerView, and wires up touch handling.
				if (msg.what == R.id.copy_load_pages) {
					boolean isSuccess = true;
					
					// New corners are made on each load. Type 0 passes the JPEG bytes and this
					// array to the native enhancer. Types 1 and 2 start from a centred default
					// frame sized from the picture's dimensions.
					mCoreRect = new int[8];
					switch (mEntryType) {
					case 0:
						byte[] src_buffer = ImageProcessingLib.getJpegBuffer(mTempPath);
						if (src_buffer == null) {
							isSuccess = false;
						} else {
							JNISDK_ENHANCE.HoughTrans_Color(src_buffer, 1, mCoreRect);
							mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						}
						break;
					case 1:
						int[] imageFrames = PPUtility.getBitmapWH(mTempPath);
						if (imageFrames == null) {
							isSuccess = false;
						} else {
							setCornerDefaultRectF(imageFrames, 0);
							mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						}
						break;
					case 2:
						// Type 2 loads the side that mUpDown selects and swaps the flip button's
						// image to match.
						switch (mUpDown) {
						case 0:
							mUpsideDown.setImageResource(R.drawable.turn_card_view_selector);
							imageFrames = PPUtility.getBitmapWH(mTempPath);
							if (imageFrames == null) {
								isSuccess = false;
							} else {
								setCornerDefaultRectF(imageFrames, 1);
								mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
							}
							break;
						case 1:
							mUpsideDown.setImageResource(R.drawable.turn_card_nagative_view_selector);
							imageFrames = PPUtility.getBitmapWH(mTempPath2);
							if (imageFrames == null) {
								isSuccess = false;
							} else {
								setCornerDefaultRectF(imageFrames, 1);
								mPtv = new PhotoView(ImageProcessMain.this, mTempPath2);
							}
							break;
						default:
							isSuccess = false;
							break;
						}
						break;
					default:
						isSuccess = false;
						break;
					}
					
					// An unreadable picture or an unknown mode ends with code 5.
					if (!isSuccess) {
						dismissProDialog(3);
						error(5);
						return;
					}
					
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					
					if (mPtv == null) {
						dismissProDialog(3);
						error(1);
						return;
					}
					
					mPtv.setLayoutParams(lp);
					// Old views are dropped, so a side switch or reload shows only the new picture
					// and frame.
					mFr.removeAllViews();
					mFr.addView(mPtv);
					
					// The CornerView is stacked on top of the PhotoView inside mFr and fills the
					// same area.
					mCornerView = new CornerView(ImageProcessMain.this);
					
					if (mCornerView != null) {
						mCornerView.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						lp.leftMargin = 0;
						lp.topMargin = 0;
						mCornerView.setLayoutParams(layoutParams);
						mFr.addView(mCornerView);
					}
					
					// On each layout change, mCoreRect is mapped from image pixels to screen
					// positions through the PhotoView, so the frame follows the picture after a
					// resize or rotation. The picture's on-screen bounds become the region the
					// corners may occupy.
					mZoomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						
						@Override
						public void onLayoutChange(View v, int left, int top, int right,
								int bottom, int oldLeft, int oldTop, int oldRight,
								int oldBottom) {
							int width = right - left;
							if (width > 0 && mCornerView.getVisibility() == View.VISIBLE) {
								if (mIsFirst) {
									mIsFirst = false;
									showClipCorner(true);
								} else {
									RectF imageLoc = mPtv.getImageLocation();
									if (imageLoc != null) {
										float[] values = new float[8];
											for (int i = 0; i < 8; i++) {
												values[i] = mCoreRect[i];
										}
										mPtv.mapPoint(values);
										mCornerView.setCornerRect(values);
										mValidRegion.set(imageLoc);
										mCornerView.setValidRegion(imageLoc);
									}
								}
								
							}
						}
					});
					// Touch handling is attached only after the PhotoView exists, because gestures
					// read its image location.
					setZoomLayoutOnTouch();
					dismissProDialog(3);
					// Ends the side-switch guard set by the flip button.
					if(mIsLoading){
						mIsLoading = false;
					}
				} else if (msg.what == R.id.copy_load_pages_for_clip) {
					getRectCoor();
				} else if (msg.what == R.id.image_processing_finish) {
					// mIsFinish separates the final full-size edit from an intermediate edit on
					// the temp copy.
					if (mIsFinish) {
						
						// Final result: the shared flags are reset, the temp copy is removed and
						// code 0 is returned with the process type.
						mIsCut = false;
						mIsLight = false;
						ImageProcessMain.mRecordClipRectF = null;
						deleteTheFile(mTempPath);
						
						if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !ImageProcessMain.this.isFinishing()) {
							mImageProcessDialog.dismiss();
						}
						successReturn(0);
						return;
					} else {
						// Intermediate edit finished: for type 0, the edited temp copy is reloaded
						// and the frame is detected again on it, then the views are rebuilt as on
						// first load.
						if (mEntryType == 0) {
							byte[] src_buffer = ImageProcessingLib.getJpegBuffer(mTempPath);
							if (src_buffer == null) {
								error(5);
								return;
							}
							mCoreRect = new int[8];
							JNISDK_ENHANCE.HoughTrans_Color(src_buffer, 1, mCoreRect);
							mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						}
						
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						
						if (mPtv == null) {
							dismissProDialog(3);
							error(1);
							return;
						}
						
						mPtv.setLayoutParams(lp);
						mFr.removeAllViews();
						mFr.addView(mPtv);
						
						mCornerView = new CornerView(ImageProcessMain.this);
						
						if (mCornerView != null) {
							mCornerView.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
							lp.leftMargin = 0;
							lp.topMargin = 0;
							mCornerView.setLayoutParams(layoutParams);
							mFr.addView(mCornerView);
						}
						
						mZoomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							
							@Override
							public void onLayoutChange(View v, int left, int top, int right,
									int bottom, int oldLeft, int oldTop, int oldRight,
									int oldBottom) {
								int width = right - left;
								// Unlike the first-load listener, this one does not remap the
								// frame while a cut is active.
								if (width > 0 && !mIsCut && mCornerView.getVisibility() == View.VISIBLE) {
									if (mIsFirst) {
										mIsFirst = false;
										showClipCorner(true);
									} else {
										RectF imageLoc = mPtv.getImageLocation();
										if (imageLoc != null) {
											float[] values = new float[8];
												for (int i = 0; i < 8; i++) {
													values[i] = mCoreRect[i];
											}
											mPtv.mapPoint(values);
											mCornerView.setCornerRect(values);
											mValidRegion.set(imageLoc);
											mCornerView.setValidRegion(imageLoc);
										}
									}
								}
							}
						});
						setZoomLayoutOnTouch();
						dismissProDialog(3);
						mIsLoading = false;
					}
				} else if (msg.what == R.id.image_processing_fail) {
					
					// An edit task failed: the temp copy is removed and the screen ends with code
					// 4.
					deleteTheFile(mTempPath);
					error(4);
					return;
					
				} else if (msg.what == R.id.ident_result) {
					
					// Recognition is done: both temp copies are removed and the text is returned
					// with code 3.
					deleteTheFile(mTempPath);
					deleteTheFile(mTempPath2);
					successReturn(3);
					
				} else if (msg.what == R.id.no_file_path) {
					// A copy or a recognition read failed; the screen ends with code 5.
					dismissProDialog(3);
					error(5);
					return;
				}
				
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Hides the progress dialog, then the popup chosen by index: 0 the field menu, 1 the language
	 * list, 2 the English field menu; 3 or any other value hides only the dialog. Nothing is
	 * dismissed while the activity is finishing.
	 */
	private void dismissProDialog(int index) {
		if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !ImageProcessMain.this.isFinishing()) {
			mImageProcessDialog.dismiss();
		}
		
		switch (index) {
		case 0:
			if (mIdentPopWindow != null && mIdentPopWindow.isShowing() && !ImageProcessMain.this.isFinishing()) {
				mIdentPopWindow.dismiss();
			}
			break;
		case 1:
			if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing() && !ImageProcessMain.this.isFinishing()) {
				mLanguagePopWindow.dismiss();
			}
			break;
		case 2:
			if (mIdentENGPopWindow != null && mIdentENGPopWindow.isShowing() && !ImageProcessMain.this.isFinishing()) {
				mIdentENGPopWindow.dismiss();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Writes a centred default frame into mCoreRect from imageFrames {width, height}. Mode 0 makes
	 * a square whose half side is min(w,h)/6 with integer division: for 1200×900, 900/3/2 = 150,
	 * so x runs 450..750 and y 300..600. Mode 1 makes a box whose half width is min(w,h)/4 and
	 * whose half height comes from the imageprocess_iden_frame_hight dimension: for 1200×900 the
	 * half width is 225, so x runs 375..825. Other modes leave mCoreRect unchanged.
	 */
	private void setCornerDefaultRectF(int[] imageFrames, int max) {
		switch (max) {
		case 0:		
			int space = (int) (Math.min(imageFrames[0], imageFrames[1])/3/2);
			
			// Pairs go bottom-left, bottom-right, top-left, top-right, since y grows downward.
			mCoreRect[0] = (imageFrames[0]/2 - space);
			mCoreRect[1] = (imageFrames[1]/2 + space);
			
			mCoreRect[2] = (imageFrames[0]/2 + space);
			mCoreRect[3] = (imageFrames[1]/2 + space);
			
			mCoreRect[4] = (imageFrames[0]/2 - space);
			mCoreRect[5] = (imageFrames[1]/2 - space);
			
			mCoreRect[6] = (imageFrames[0]/2 + space);
			mCoreRect[7] = (imageFrames[1]/2 - space);
			
			break;
		case 1:
			int length = (int) (Math.min(imageFrames[0], imageFrames[1])/2/2);
			float fillFrameTop = getResources().getDimension(R.dimen.imageprocess_iden_frame_hight);
			
			mCoreRect[0] = (imageFrames[0]/2 - length);
			mCoreRect[1] = (int) (imageFrames[1]/2 + fillFrameTop);
			
			mCoreRect[2] = (imageFrames[0]/2 + length);
			mCoreRect[3] = (int) (imageFrames[1]/2 + fillFrameTop);
			
			mCoreRect[4] = (imageFrames[0]/2 - length);
			mCoreRect[5] = (int) (imageFrames[1]/2 - fillFrameTop);
			
			mCoreRect[6] = (imageFrames[0]/2 + length);
			mCoreRect[7] = (int) (imageFrames[1]/2 - fillFrameTop);
			break;
		}
	}
	
	/**
	 * Finishes with RESULT_CANCELED and the given JUDGE_CODE_ID. In type 2 it also reports the
	 * current side and that side's language.
	 */
	private void error(int err_code) {
		Bundle bundle = new Bundle();
		Intent data = new Intent();
		bundle.putInt("JUDGE_CODE_ID", err_code);
		
		if (ImageProcessMain.mEntryType == 2) {
			bundle.putInt("CARD_DIRECTIONT", mUpDown);
			switch (mUpDown) {
			case 0:
				bundle.putByte("LANGUAGE", mDefaultLanguage);
				break;
			case 1:
				bundle.putByte("LANGUAGE", mDefaultNearLanguage);
				break;
			}
		}
		
		data.putExtras(bundle);
		setResult(Activity.RESULT_CANCELED, data);
		finish();
	}
	
	/**
	 * Finishes with RESULT_OK. Code 0 adds mImageProcessType; code 3 adds the recognised chars,
	 * the side, that side's language and the field number; other codes add nothing.
	 */
	private void successReturn(int err_code) {
		mIsTurnImage = 0;
		Bundle bundle = new Bundle();
		Intent data = new Intent();
		bundle.putInt("JUDGE_CODE_ID", err_code);
		switch (err_code) {
		case 0:
			bundle.putInt("IMAGE_PROCESS_TYPE", mImageProcessType);
			break;
		case 3:
			bundle.putCharArray("IDENT_RESULT", mIdentResult);
			bundle.putInt("CARD_DIRECTIONT", mUpDown);
			switch (mUpDown) {
			case 0:
				bundle.putByte("LANGUAGE", mDefaultLanguage);
				break;
			case 1:
				bundle.putByte("LANGUAGE", mDefaultNearLanguage);
				break;
			}
			bundle.putInt("FILED", mWhichField);
			break;
		default:
			break;
		}
		data.putExtras(bundle);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	/**
	 * Rebuilds one popup (i = 0 language list, 1 field menu, 2 English field menu) so that it fits
	 * below the action bar and above the bottom bar, leaving three popup-row heights spare. If the
	 * content would be taller, the window gets the limit as its height; otherwise it wraps its
	 * content. Example: display height 1920, action bar 168, bottom bar 150 and row height 60 give
	 * 1920 − 168 − 150 − 180 = 1422; 30 languages at 50 each need 1500, so the list is capped at
	 * 1422. Square and undefined orientations build nothing.
	 */
	private void setPopWindowsWidthAndHeight(int orientation, int i) {
		int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// Half the display width, used as the width of the language list.
		float quarterPopWidth = displayWidth / 2;
		
		float languageListViewHight = mLanguage.size() * getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp);
		// The field menus list eleven fields, matching the eleven buttons wired up in init.
		float numberOfRows = 11;
		float rowSize = getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp);
		float identLanguageListViewHight = numberOfRows*rowSize;
		float identENGLanguageListViewHight = numberOfRows*rowSize;
		
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			switch (i) {
			case 0:
				int rHi = PPUtility.getActionBarHeight(this);
				int rNavigationBarHeight = (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height);
				int languageBorderHeight = (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height)*3);
				if (languageListViewHight > this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight) {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout,
							(int)quarterPopWidth,
							this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight);
				} else {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout,
							(int)quarterPopWidth,
							LayoutParams.WRAP_CONTENT);
				}
				// Focusable, with a transparent background and outside touches enabled, so a tap
				// outside closes the popup.
				mLanguagePopWindow.setFocusable(true);
				mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mLanguagePopWindow.setOutsideTouchable(true);
				break;
			case 1:
				rHi = PPUtility.getActionBarHeight(this);
				rNavigationBarHeight = (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height);
				languageBorderHeight = (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height)*3);
				if (identLanguageListViewHight > this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight) {
					// Field menus keep their content width; only their height is capped.
					mIdentPopWindow = new PopupWindow(mLdenPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight);
				} else {
					mIdentPopWindow = new PopupWindow(mLdenPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				mIdentPopWindow.setFocusable(true);
				mIdentPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentPopWindow.setOutsideTouchable(true);
				break;
			case 2:
				rHi = PPUtility.getActionBarHeight(this);
				rNavigationBarHeight = (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height);
				languageBorderHeight = (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height)*3);
				if (identENGLanguageListViewHight > this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight) {
					mIdentENGPopWindow = new PopupWindow(mLdenENGPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight);
				} else {
					mIdentENGPopWindow = new PopupWindow(mLdenENGPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				
				mIdentENGPopWindow.setFocusable(true);
				mIdentENGPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentENGPopWindow.setOutsideTouchable(true);
				break;
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			switch (i) {
			case 0:
				int rHi = PPUtility.getActionBarHeight(this);
				int rNavigationBarHeight = (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height);
				int languageBorderHeight = (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height)*3);
				if (languageListViewHight > this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight) {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout,
							(int)quarterPopWidth,
							this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight);
				} else {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout,
							(int)quarterPopWidth,
							LayoutParams.WRAP_CONTENT);
				}
				mLanguagePopWindow.setFocusable(true);
				mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mLanguagePopWindow.setOutsideTouchable(true);
				break;
			case 1:
				rHi = PPUtility.getActionBarHeight(this);
				rNavigationBarHeight = (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height);
				languageBorderHeight = (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height)*3);
				if (identLanguageListViewHight > this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight) {
					mIdentPopWindow = new PopupWindow(mLdenPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight);
				} else {
					mIdentPopWindow = new PopupWindow(mLdenPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				mIdentPopWindow.setFocusable(true);
				mIdentPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentPopWindow.setOutsideTouchable(true);
				break;
			case 2:
				rHi = PPUtility.getActionBarHeight(this);
				rNavigationBarHeight = (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height);
				languageBorderHeight = (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height)*3);
				if (identENGLanguageListViewHight > this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight) {
					mIdentENGPopWindow = new PopupWindow(mLdenENGPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							this.getWindowManager().getDefaultDisplay().getHeight() - rHi - rNavigationBarHeight - languageBorderHeight);
				} else {
					mIdentENGPopWindow = new PopupWindow(mLdenENGPopWindow_layout,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				
				mIdentENGPopWindow.setFocusable(true);
				mIdentENGPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentENGPopWindow.setOutsideTouchable(true);
				break;
			}
			break;
		case Configuration.ORIENTATION_SQUARE:
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			break;
		}
	}
	
	/**
	 * For type 2, each popup that was showing is dismissed, rebuilt at the new size and shown
	 * again 300 ms later. Each rebuilt window reuses the same inflated layout, so the field
	 * buttons keep their listeners. dismissProDialog also hides the progress dialog along the way.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// CornerView keeps the orientation in a static field.
		CornerView.mOrientation = getScrOrientation();
		
		switch (getScrOrientation()) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (mEntryType == 2) {
				boolean languagePopWindowIsShowing = false;
				boolean identPopWindowIsShowing = false;
				boolean languageENGPopWindowIsShowing = false;
				// The showing state must be read before dismissProDialog, which hides the window.
				if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
					languagePopWindowIsShowing = true;
				}
				dismissProDialog(1);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 0);
				if (languagePopWindowIsShowing) {
					// Shown again after 300 ms at the same anchor and offsets that the language
					// label click uses.
					mPopHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int popWindowHight = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							int popWindowWidth = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_w);
							mLanguagePopWindow.showAsDropDown(mLanguageLinearLayout, popWindowWidth, popWindowHight);
						}
					}, 300);
					
				}
				if (mIdentPopWindow != null && mIdentPopWindow.isShowing()) {
					identPopWindowIsShowing = true;
				}
				dismissProDialog(0);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 1);
				if (identPopWindowIsShowing) {
					mPopHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int popWindowHight = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							int mNameBtnW = 0;
							// In portrait, the field menus are anchored at mPopShowLocate with no
							// x offset, as the finish button does.
							mIdentPopWindow.showAsDropDown(mPopShowLocate, mNameBtnW, popWindowHight);
						}
					}, 300);
					
				}
				if (mIdentENGPopWindow != null && mIdentENGPopWindow.isShowing()) {
					languageENGPopWindowIsShowing = true;
				}
				dismissProDialog(2);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 2);
				if (languageENGPopWindowIsShowing) {
					mPopHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int popWindowHight = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							int mIdentENGBtnW = 0;
							mIdentENGPopWindow.showAsDropDown(mPopShowLocate, mIdentENGBtnW, popWindowHight);
						}
					}, 300);
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (mEntryType == 2) {
				boolean languagePopWindowIsShowing = false;
				boolean identPopWindowIsShowing = false;
				boolean languageENGPopWindowIsShowing = false;
				if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
					languagePopWindowIsShowing = true;
				}
				dismissProDialog(1);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 0);
				if (languagePopWindowIsShowing) {
					mPopHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int popWindowHight = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							int popWindowWidth = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_w);
							mLanguagePopWindow.showAsDropDown(mLanguageLinearLayout, popWindowWidth, popWindowHight);
						}
					}, 300);
				}
				if (mIdentPopWindow != null && mIdentPopWindow.isShowing()) {
					identPopWindowIsShowing = true;
				}
				dismissProDialog(0);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 1);
				if (identPopWindowIsShowing) {
					mPopHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int popWindowHight = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							// In landscape, the menu is anchored at the finish button and shifted
							// right by the full display width.
							int mNameBtnW = ImageProcessMain.this.getWindowManager().getDefaultDisplay().getWidth();
							mIdentPopWindow.showAsDropDown(mCutFinishBtn, mNameBtnW, popWindowHight);
						}
					}, 300);
				}
				if (mIdentENGPopWindow != null && mIdentENGPopWindow.isShowing()) {
					languageENGPopWindowIsShowing = true;
				}
				dismissProDialog(2);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 2);
				if (languageENGPopWindowIsShowing) {
					mPopHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int popWindowHight = (int) ImageProcessMain.this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							int mIdentENGBtnW = ImageProcessMain.this.getWindowManager().getDefaultDisplay().getWidth();
							mIdentENGPopWindow.showAsDropDown(mCutFinishBtn, mIdentENGBtnW, popWindowHight);
						}
					}, 300);
				}
			}
			break;
		case Configuration.ORIENTATION_SQUARE:
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			break;
		}
	}
	
	/**
	 * Uses the configuration orientation. Only when that is undefined does it fall back to the
	 * display size, where equal sides count as square; for example, 1080×1920 gives portrait.
	 */
	private int getScrOrientation() {
		int getOrientation = getResources().getConfiguration().orientation;
		if (getOrientation == Configuration.ORIENTATION_UNDEFINED) {
			Display getOrient = getWindowManager().getDefaultDisplay();
			if(getOrient.getWidth() == getOrient.getHeight()){
				getOrientation = Configuration.ORIENTATION_SQUARE;
			} else{ 
				if(getOrient.getWidth() < getOrient.getHeight()){
					getOrientation = Configuration.ORIENTATION_PORTRAIT;
				}else { 
					getOrientation = Configuration.ORIENTATION_LANDSCAPE;
	            }
	        }
	    }
		return getOrientation;
	}

	
	/**
	 * Closes both field menus and the progress dialog, then starts recognition in the background.
	 */
	private void identification() {
		dismissProDialog(0);
		dismissProDialog(2);
		
		IdentImageAsyncTask identImageAsyncTask = new IdentImageAsyncTask();
		identImageAsyncTask.execute();
	}
	
	/**
	 * Builds the dialog, the type 2 popups and the mode-specific bottom bar, and starts the first
	 * copy. The progress dialog is created first because CopyFilesAsyncTask.onPreExecute shows it
	 * synchronously inside execute().
	 */
	private void init() {
		mImageProcessDialog = new ProgressDialog(ImageProcessMain.this);
		mImageProcessDialog.setMessage(getString(R.string.Com_image_process_prograss_title));
		mImageProcessDialog.setCancelable(false);
		mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		mFr = (FrameLayout) findViewById(R.id.FrameLayout_cut_process);
		
		if (mEntryType == 2) {
			mLanguageLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_language);
			
			// The language list is inflated without a parent; its window is sized for portrait
			// here and resized on rotation.
			LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLanguagePopWindow_layout = layoutInflater.inflate(R.layout.image_process_language_popwindow_layout, null);
			
			mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
			mLanguageAdapter = new LanguageAdapter(this, mLanguage);
			mLanguagePopWindowListView.setAdapter(mLanguageAdapter);
			
			dismissProDialog(1);
			setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 0);
			
			mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// A pick sets the label and the language of the side being shown. mLanguage
					// and mLanguageOrder must stay in the same order for the position to match.
					mLanguageTV.setText(getString(mLanguage.get(position)));
					switch (mUpDown) {
					case 0:
						mDefaultLanguage = mLanguageOrder.get(position);
						mDefaultLanguageName = mLanguage.get(position);
						break;
					case 1:
						mDefaultNearLanguage = mLanguageOrder.get(position);
						mDafultNearLanguageName = mLanguage.get(position);
						break;
					}
					
					dismissProDialog(1);
				}
			});
			
			LayoutInflater identLIFALayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both field menus are inflated and their windows built here, before the window
			// settings and listeners below use them.
			mLdenPopWindow_layout = identLIFALayoutInflater.inflate(R.layout.image_process_ident_popwindow_layout, null);
			
			dismissProDialog(0);
			setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 1);
			
			LayoutInflater LdenENGPopWindow_layout_LayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLdenENGPopWindow_layout = LdenENGPopWindow_layout_LayoutInflater.inflate(R.layout.image_process_ident_eng_popwindow_layout, null);
			
			dismissProDialog(2);
			setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 2);
			
			mNameENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_name);
			mTitlesENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_titles);
			mCompanyENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_company);
			mDepartENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_department);
			mAddressENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_address);
			mTelephoneENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_telephone);
			mFaxENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_fax);
			mPhoneENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_phone);
			mEmailENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_email);
			mWebENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_web);
			mIMENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_immediate_message);
			
			mNameENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mTitlesENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mCompanyENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mDepartENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mAddressENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mTelephoneENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mFaxENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mPhoneENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mEmailENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mWebENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mIMENGBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					
					
			mIdentENGPopWindow.setBackgroundDrawable(new ColorDrawable(0));
			mIdentENGPopWindow.setOutsideTouchable(true);
			
			mNameBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_name);
			mTitlesBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_titles);
			mCompanyBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_company);
			mDepartBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_department);
			mAddressBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_address);
			mTelephoneBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_telephone);
			mFaxBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_fax);
			mPhoneBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_phone);
			mEmailBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_email);
			mWebBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_web);
			mIMBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_immediate_message);
			
			mNameBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mTitlesBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mCompanyBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mDepartBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mAddressBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mTelephoneBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mFaxBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mPhoneBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mEmailBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mWebBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mIMBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			
			mIdentPopWindow.setBackgroundDrawable(new ColorDrawable(0));
			mIdentPopWindow.setOutsideTouchable(true);
			
			mNameBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mTitlesBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mCompanyBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mDepartBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mAddressBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mTelephoneBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mFaxBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mPhoneBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mEmailBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mWebBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mIMBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			
			// English-menu buttons pass true so recognition uses the English field codes; each
			// number is the field index listed in IdentImageAsyncTask.
			mNameENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(0, true);
				}
			});
			mTitlesENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(3, true);
				}
			});
			mCompanyENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(1, true);
				}
			});
			mDepartENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(2, true);
				}
			});
			mAddressENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(9, true);
				}
			});
			mTelephoneENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(4, true);
				}
			});
			mFaxENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(6, true);
				}
			});
			mPhoneENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(5, true);
				}
			});
			mEmailENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(7, true);
				}
			});
			mWebENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(8, true);
				}
			});
			mIMENGBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(10, true);
				}
			});
			
			// The other menu uses the same field numbers, with false.
			mNameBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(0, false);
				}
			});
			mTitlesBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(3, false);
				}
			});
			mCompanyBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(1, false);
				}
			});
			mDepartBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(2, false);
				}
			});
			mAddressBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(9, false);
				}
			});
			mTelephoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(4, false);
				}
			});
			mFaxBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(6, false);
				}
			});
			mPhoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(5, false);
				}
			});
			mEmailBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(7, false);
				}
			});
			mWebBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(8, false);
				}
			});
			mIMBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIdentValues(10, false);
				}
			});
		}
		
		// Starts copying the source to a temp file; the result arrives as copy_load_pages or
		// no_file_path.
		new CopyFilesAsyncTask().execute();
		
		mZoomLayout = (ZoomLayout)findViewById(R.id.cut_zoom_layout);
		mZoomLayout.setWillNotDraw(false);
		
		// Placeholder until copy_load_pages creates the real frame view. The listeners read
		// mCornerView when clicked, so they use whichever view is current.
		mCornerView = new CornerView(this);
		
		switch (mEntryType) {
		case 0:
			mLinearLayoutOpt = (LinearLayout) findViewById(R.id.linearLayout_image_process_opt);
			mLinearLayoutOpt.setVisibility(View.VISIBLE);
			mLinearLayoutLightTV = (LinearLayout) findViewById(R.id.linearLayout_light);
			mLinearLayoutCutTV = (LinearLayout) findViewById(R.id.linearLayout_cut);
			mLightTV = (ImageView) findViewById(R.id.textview_light);
			mCutTV = (ImageView) findViewById(R.id.textview_cut);
			mFillFrameOptBtn = (ImageView) findViewById(R.id.button_opt_select_all_frame);
			mFillFrameOptLL = (LinearLayout) findViewById(R.id.linearLayout_opt_select_all_frame);
			mFillFrameOptLL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCornerView.setCornerFill();
				}
			});
			// Brighten runs once on the temp copy: the button is disabled and recoloured, and the
			// result comes back as an intermediate image_processing_finish that reloads the view.
			// The finish button becomes visible because an edit now exists.
			mLinearLayoutLightTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCutFinishBtn.setVisibility(View.VISIBLE);
					mLinearLayoutLightTV.setClickable(false);
					mLinearLayoutLightTV.setBackgroundColor(getResources().getColor(R.color.new_background));
					mLightTV.setImageDrawable(getResources().getDrawable(R.drawable.ic_bottom_process_h));
					
					mImageProcessDialog.show();
					mIsLight = true;
					mIPTyp = ImageEditTask.IPType.LIGHT;
					// The temp copy is wrapped once and reused by later type 0 edits.
					if (mPhotoInfo == null) {
						mPhotoInfo = new PhotoInfo(mTempPath);
					}
					ImageEditTask mImageEditTask = new ImageEditTask(mIPTyp, mPhotoInfo, null, mCutProcessActivityHandler, "", mIsLight);
					mImageEditTask.execute(new Long[0]);
				}
			});
			// Cut marks the edit and clips the temp copy at the current frame; mIsCut also stops
			// the reload listener from remapping the old frame.
			mLinearLayoutCutTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCutFinishBtn.setVisibility(View.VISIBLE);
					mIsCut = true;
					getRectCoor();
				}
			});
			break;
		case 1:
			mLinearLayoutIdSelect = (LinearLayout) findViewById(R.id.linearLayout_image_process_view_two);
			mLinearLayoutIdSelect.setVisibility(View.VISIBLE);
			mLinearLayoutTurnLeft = (LinearLayout) findViewById(R.id.linearLayout_turn_left);
			mLinearLayoutTurnRight = (LinearLayout) findViewById(R.id.linearLayout_turn_right);
			mFillFrameTurnBtn = (ImageView) findViewById(R.id.button_turn_select_all_frame);
			mFillFrameTurnBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCornerView.setCornerFill();
				}
			});
			// Rotation keeps the frame on the same picture content. The corners go to image
			// coordinates through the inverse view matrix, the picture rotates, and the same
			// points are mapped back onto the screen with the new matrix.
			mLinearLayoutTurnLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mIsTurnImage = 1;
					float[] mCopyValues = new float[8];
					mCornerView.getCornerRect(mCopyValues);
					mInverse.reset();
					mPtv.getImageViewMatrix().invert(mInverse);
					mInverse.mapPoints(mCopyValues);
					
					mPtv.leftRotate();
					
					RectF imageloc = mPtv.getImageLocation();
					if (imageloc != null) {
						float[] values = new float[8];
						for (int i = 0; i < 8; i++) {
							values[i] = mCopyValues[i];
						}
						mPtv.mapPoint(values);
						mCornerView.setCornerRect(values);
						mValidRegion.set(imageloc);
						mCornerView.setValidRegion(imageloc);
					}
				}
			});
			mLinearLayoutTurnRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mIsTurnImage = 2;
					float[] mCopyValues = new float[8];
					mCornerView.getCornerRect(mCopyValues);
					mInverse.reset();
					mPtv.getImageViewMatrix().invert(mInverse);
					mInverse.mapPoints(mCopyValues);
					
					mPtv.rightRotate();
					
					RectF imageloc = mPtv.getImageLocation();
					if (imageloc != null) {
						float[] values = new float[8];
						for (int i = 0; i < 8; i++) {
							values[i] = mCopyValues[i];
						}
						mPtv.mapPoint(values);
						mCornerView.setCornerRect(values);
						mValidRegion.set(imageloc);
						mCornerView.setValidRegion(imageloc);
					}
				}
			});
			break;
		case 2:
			mLinearLayoutIden = (LinearLayout) findViewById(R.id.linearLayout_image_process_iden);
			mLinearLayoutIden.setVisibility(View.VISIBLE);
			mFillFrameIdentBtn = (Button) findViewById(R.id.button_ident_select_all_frame);
			mFillFrameIdentBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCornerView.setCornerFill();
				}
			});
			// The flip control is hidden when the second side's file does not exist.
			mLinearLayoutNegative = (LinearLayout) findViewById(R.id.linearLayout_negative);
			File fileNegative = new File(mPaths.get(1));
			if (!fileNegative.exists()) {
				mLinearLayoutNegative.setVisibility(View.GONE);
			}
			
			mLanguageTV = (TextView) findViewById(R.id.textView_language);
			switch (mUpDown) {
			case 0:
				mLanguageTV.setText(getString(mDefaultLanguageName));
				break;
			case 1:
				mLanguageTV.setText(getString(mDafultNearLanguageName));
				break;
			}
			
			mLanguageTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the language list below the language row.
					if (mLanguagePopWindow == null || mLanguagePopWindow.isShowing()) {
						mLanguagePopWindow.dismiss();
					} else {
						int popWindowHight = (int) getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
						int popWindowWidth = (int) getResources().getDimension(R.dimen.imageprocess_pop_process_view_w);
						mLanguagePopWindow.showAsDropDown(mLanguageLinearLayout, popWindowWidth, popWindowHight);
					}
				}
			});
			
			mUpsideDown = (ImageView) findViewById(R.id.imageView_negative);
			// Switching sides changes mUpDown and the language label, then reruns the copy task,
			// which copies a side only the first time. mIsLoading blocks another switch or back
			// press until copy_load_pages clears it.
			mUpsideDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mIsLoading) {
						mIsLoading = true;
						Log.d("20151109devLog", "mUpsideDown mIsLoading: "+mIsLoading);
						switch (mUpDown) {
						case 0:
							File file = new File(mPaths.get(1));
							// The second side is used only if its file exists and its path differs
							// from the first.
							if (file.exists() && !mPaths.get(0).equals(mPaths.get(1))) {
								mUpDown = 1;
								mLanguageTV.setText(getString(mDafultNearLanguageName));
								new CopyFilesAsyncTask().execute();
							} else {
								// Nothing is loaded, so do not stay in the loading state
								mIsLoading = false;
								Toast.makeText(ImageProcessMain.this, ImageProcessMain.this.getString(R.string.Menu_imageprocess_no_negative_card), Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
							mUpDown = 0;
							mLanguageTV.setText(getString(mDefaultLanguageName));
							new CopyFilesAsyncTask().execute();
							break;
						}
					}
				}
			});
			break;
		}
	}
	
	/**
	 * Makes the optimise edits again on the full-size picture in mPhotoInfo when they were made on
	 * a downsampled temp copy, with the clip corners scaled up by mReductionRate; the task's
	 * image_processing_finish then returns the result.
	 */
	private void applyEditsToFullSize() {
		mImageProcessDialog.show();
		float[] rect = null;
		// Only a cut needs corners; a brighten-only edit passes null. A new array is scaled, so
		// mRecordClipRectF keeps its temp-copy values. Example: at rate 2, a corner at (300, 450)
		// on the temp copy becomes (600, 900) on the full picture.
		if (mIsCut) {
			rect = new float[mRecordClipRectF.length];
			for (int i = 0; i < rect.length; i++) {
				rect[i] = mRecordClipRectF[i] * mReductionRate;
			}
		}
		ImageEditTask mImageEditTask = new ImageEditTask(mIsCut ? ImageEditTask.IPType.LIGHT_AND_CLIP : ImageEditTask.IPType.LIGHT,
				mPhotoInfo, rect, mCutProcessActivityHandler, "", mIsLight);
		mImageEditTask.execute(new Long[0]);
	}
	
	/**
	 * Stores the chosen field and menu before calling identification(); the background task reads
	 * both.
	 */
	private void setIdentValues(int whichField, boolean isENG) {
		mIsENG = isENG;
		mWhichField = whichField;
		identification();
	}
	
	/**
	 * Deletes the file only if it is present; the result of the delete is ignored.
	 */
	private void deleteTheFile(String temPath) {
		final File file = new File(temPath);
        if (file.exists()) {
        	file.delete();
        }
	}
	
	/**
	 * Installs a custom action bar with back and finish controls and wires their clicks according
	 * to the entry type.
	 */
	private void setActionbar() {
		mActionBar = getActionBar();
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		mLinearLayoutClip = (LinearLayout) layoutInflater.inflate(R.layout.image_process_clip_action_bar, null);
		
		mCutPreviousBtn = (ImageView) mLinearLayoutClip.findViewById(R.id.imageView_cut_previous);
		mCutFinishBtn = (ImageView) mLinearLayoutClip.findViewById(R.id.textView_cut_finish);
		mCutFinishLinearBtn = (LinearLayout) mLinearLayoutClip.findViewById(R.id.linearlayout_cut_finish);
		mPopShowLocate = (ImageView) mLinearLayoutClip.findViewById(R.id.pop_show_locate);
		
		TextView title = (TextView) mLinearLayoutClip.findViewById(R.id.textview_image_process);
		
		switch (mEntryType) {
		case 0:
			mCutFinishBtn.setBackgroundResource(R.drawable.done_selector);
			// Type 0 hides the finish button until brighten or cut has been pressed.
			mCutFinishBtn.setVisibility(View.GONE);
			title.setText(ImageProcessMain.this.getString(R.string.Menu_process_optimization));
			break;
			
		case 1:
			mCutFinishBtn.setBackgroundResource(R.drawable.done_selector);
			title.setText(ImageProcessMain.this.getString(R.string.Menu_imageprocess_id_select));
			break;
		case 2:
			mCutFinishBtn.setBackgroundResource(R.drawable.recognize_selector);
			title.setText(ImageProcessMain.this.getString(R.string.Menu_imageprocess_manually_process));
			break;
		}
		
		mCutFinishLinearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (mEntryType) {
				case 0:
					// Finishing with no edit only shows a hint.
					if (!mIsCut && !mIsLight) {
						Toast.makeText(ImageProcessMain.this, ImageProcessMain.this.getResources().getString(R.string.Menu_imageprocess_please_click_cut), Toast.LENGTH_SHORT).show();
					} else {
						mIsFinish = true;
						// The output is path 1. When both paths are the same, the source is edited
						// in place; otherwise the source is first copied to path 1, so the
						// full-size work does not touch the original.
						if (mPaths.get(0).equals(mPaths.get(1))) {
							mPhotoInfo = new PhotoInfo(mPaths.get(0));
						} else {
							copyFileForImageProcessAndIDSelect();
							mPhotoInfo = new PhotoInfo(mPaths.get(1));
						}
						
						mImageProcessType = 0;
						
						if (mIsLight && mIsCut) {
							mImageProcessType = 3;
						} else if (mIsLight && !mIsCut) {
							mImageProcessType = 1;
						} else if (!mIsLight && mIsCut) {
							mImageProcessType = 2;
						}
						
						// The edited temp copy is moved over the output file before finishing. A
						// downsampled copy is not; the edits are made again on the full-size output.
						if (mHasThumbnail) {
							applyEditsToFullSize();
							break;
						}
						// Without shrinking, the temp copy already holds the edits at full size
						// and is moved over the output. getTempPath gives the same path as
						// mTempPath for type 0.
						File f = new File(getTempPath());
						File file = new File(mPhotoInfo.mColorPath);
						if (f.exists()) {
							f.renameTo(file);
						}
						
						// Handled with mIsFinish set, so it returns code 0.
						mCutProcessActivityHandler.sendEmptyMessage(R.id.image_processing_finish);
					}
					break;
					
				case 1:
					// Type 1 always clips the full-size output at the current frame.
					mIsFinish = true;
					mImageProcessDialog.show();
					
					mIPTyp = ImageEditTask.IPType.LIGHT_AND_CLIP;
					
					if (mPaths.get(0).equals(mPaths.get(1))) {
						mPhotoInfo = new PhotoInfo(mPaths.get(0));
					} else {
						copyFileForImageProcessAndIDSelect();
						mPhotoInfo = new PhotoInfo(mPaths.get(1));
					}
					
					// The frame corners go from screen to temp-copy pixels, then are scaled to
					// full size if the temp copy was shrunk.
					float[] mCopyValues = new float[8];
					mCornerView.getCornerRect(mCopyValues);
					mInverse.reset();
					mPtv.getImageViewMatrix().invert(mInverse);
					mInverse.mapPoints(mCopyValues);
					mRecordClipRectF = mCopyValues;
					
					if (mHasThumbnail) {
			        	for (int i = 0; i < mRecordClipRectF.length; i++) {
			        		mRecordClipRectF[i] = mRecordClipRectF[i] * mReductionRate;
			        	}
			        }
					
					// The full-size clip result comes back through image_processing_finish with
					// mIsFinish set.
					ImageEditTask mImageEditTask = new ImageEditTask(mIPTyp, mPhotoInfo, mRecordClipRectF, mCutProcessActivityHandler, "", mIsLight);
					mImageEditTask.execute(new Long[0]);
					
					break;
					
				case 2:
					// Languages 0, 1, 2, 15 and 16 use the field menu; all others use the English one
					if (mDefaultLanguage != 0 && mDefaultLanguage != 1 && mDefaultLanguage != 2
							&& mDefaultLanguage != 15 && mDefaultLanguage != 16) {
						// Pressing finish while the menu is showing closes it instead.
						if (mIdentENGPopWindow != null && !mIdentENGPopWindow.isShowing()) {
							int popWindowHight = (int) getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
							mIdentENGPopWindow.showAsDropDown(mPopShowLocate, 0, popWindowHight);
						} else {
							dismissProDialog(2);
						}
					} else if (mIdentPopWindow != null && !mIdentPopWindow.isShowing()) {
						int popWindowHight = (int) getResources().getDimension(R.dimen.imageprocess_pop_process_view_height);
						mIdentPopWindow.showAsDropDown(mPopShowLocate, 0, popWindowHight);
					} else {
						dismissProDialog(0);
					}
					break;
				}
			}
			
		});
		
		mCutPreviousBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				boolean isAlert;
				// Only type 0 with an edit asks before leaving; every other case discards at once.
				if (mEntryType == 0 && (mIsLight || mIsCut)) {
					isAlert = true;
				} else {
					isAlert = false;
				}
				
				if (isAlert) {
					new AlertDialog.Builder(ImageProcessMain.this)
				    .setCancelable(false)
				    .setMessage(R.string.Menu_imageprocess_dialog_message)
				    .setPositiveButton(R.string.Menu_imageprocess_dialog_ok, new DialogInterface.OnClickListener() {
				    	
				    	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Keep: the same output steps as finish, except the edits are always
							// rerun on the full-size output with an ImageEditTask rather than
							// moving the temp copy.
							mIsFinish = true;
							
							if (mImageProcessDialog != null) {
								mImageProcessDialog.show();
							}
							
							if (!mIsCut) {
								mIPTyp = ImageEditTask.IPType.LIGHT;
							} else {
								mIPTyp = ImageEditTask.IPType.LIGHT_AND_CLIP;
							}
							
							if (mPaths.get(0).equals(mPaths.get(1))) {
								mPhotoInfo = new PhotoInfo(mPaths.get(0));
							} else {
								copyFileForImageProcessAndIDSelect();
								mPhotoInfo = new PhotoInfo(mPaths.get(1));
							}
							
							// Uses the frame recorded by an earlier cut if there is one; otherwise
							// the current frame.
							if (mRecordClipRectF == null) {
								float[] mCopyValues = new float[8];
								mCornerView.getCornerRect(mCopyValues);
								mInverse.reset();
								mPtv.getImageViewMatrix().invert(mInverse);
								mInverse.mapPoints(mCopyValues);
								mRecordClipRectF = mCopyValues;
							}
							
							// Scaled in place to full-size pixels when the temp copy was shrunk.
							if (mHasThumbnail) {
					        	for (int i = 0; i < mRecordClipRectF.length; i++) {
					        		mRecordClipRectF[i] = mRecordClipRectF[i] * mReductionRate;
					        	}
					        }
							
							mImageProcessType = 0;
							
							if (mIsLight && mIsCut) {
								mImageProcessType = 3;
							} else if (mIsLight && !mIsCut) {
								mImageProcessType = 1;
							} else if (!mIsLight && mIsCut) {
								mImageProcessType = 2;
							}
							
							final ImageEditTask mImageEditTask;
							
							if (!mIsCut) {
								mImageEditTask = new ImageEditTask(mIPTyp, mPhotoInfo, null, mCutProcessActivityHandler, "", mIsLight);
							} else {
								mImageEditTask = new ImageEditTask(mIPTyp, mPhotoInfo, mRecordClipRectF, mCutProcessActivityHandler, "", mIsLight);
							}
							
							mImageEditTask.execute(new Long[0]);
						}
					})
					.setNegativeButton(R.string.Menu_imageprocess_dialog_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Discard: the shared flags are cleared, the temp copies removed and
							// the bitmaps freed, and the screen ends with code 6.
							mIsCut = false;
							mIsLight = false;
							ImageProcessMain.mRecordClipRectF = null;
							mIsTurnImage = 0;
							
							deleteTheFile(mTempPath);
							
							if (mEntryType == 2) {
								deleteTheFile(mTempPath2);
							}
							
							mCornerView.ReleaseBitmap();
							mPtv.releaseBitmap();
							
							error(6);
						}
					}).show();
				} else {
					mIsCut = false;
					mIsLight = false;
					ImageProcessMain.mRecordClipRectF = null;
					mIsTurnImage = 0;
					
					deleteTheFile(mTempPath);
					
					if (mEntryType == 2) {
						deleteTheFile(mTempPath2);
					}
					
					mCornerView.ReleaseBitmap();
					mPtv.releaseBitmap();
					
					error(6);
				}
			}
		});
		
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mLinearLayoutClip, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			mActionBar.setIcon(new ColorDrawable(0));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}
	
	/**
	 * Ends a gesture. Lifting a second finger leaves pinch mode; lifting the last finger releases
	 * any dragged corner and lets the parent intercept touches again. After a corner drag, the new
	 * corners are converted to image pixels and stored in mCoreRect, so the next layout change
	 * restores the moved frame rather than the old one.
	 */
	private void zoomAndDragUP(int i) {
		switch (i) {
		case MotionEvent.ACTION_POINTER_UP:
			mTouchMode = 0;
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_UP:
			mCornerView.upCorner();
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			nNumberPoints = 0;
			break;
		}
		
		if (mIsHitCorner) {
			float [] newValues  = new float[8];
			mCornerView.getCornerRect(newValues);
			
			mInverse.reset();
			mPtv.getImageViewMatrix().invert(mInverse);
			mInverse.mapPoints(newValues);
			
			for (int j = 0; j < 8; j++) {
				// Truncated to whole pixels.
				mCoreRect[j] = (int) newValues[j];
			}
		}
	}
	
	/**
	 * The card side shown in type 2: 0 uses path 0 and mTempPath, 1 uses path 1 and mTempPath2.
	 */
	private int mUpDown;
	/**
	 * Finger distance at the last pinch step; the next zoom ratio is measured from it.
	 */
	private float mOldDist;
	/**
	 * Pinch centre recorded when the second finger goes down and used as the zoom anchor.
	 */
	private PointF mMidStart = new PointF();
	private Point mPrevTouch = new Point();
	private int mZoomLayoutWidth;
	private int mZoomLayoutHeight;
	// 0: none, 1: drag, 2: pinch zoom
	private int mTouchMode;
	private int mLastXTouchPos;
	private int mLastYTouchPos;
	/**
	 * Set to 1 on first touch and to 0 on release.
	 */
	private int nNumberPoints;
	private PointF mTouchStart = new PointF();
	/**
	 * Times of earlier touches in ms, used to detect a double tap within 250 ms; -1 means there
	 * has been none yet.
	 */
	private long mLastTouchTime = -1;
	private long mLastCornerFrameTouchTime = -1;
	
	/**
	 * Routes ZoomLayout touches. A down starts a corner drag, a pan or a double-tap zoom; a second
	 * finger more than 10 px away starts a pinch zoom; moves continue the active gesture; releases
	 * close the magnifier and end it. Every event is consumed and triggers a redraw.
	 */
	private void setZoomLayoutOnTouch() {
		mZoomLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer-index bits, so multi-touch actions match the cases.
				int mMotionEvent = event.getAction() & MotionEvent.ACTION_MASK;
				
				switch (mMotionEvent) {
				case MotionEvent.ACTION_DOWN:
					nNumberPoints = 1;
					zoomAndDragDown(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mOldDist = getSpacing(event);
					getMidPoint(mMidStart, event);
					if (mOldDist > 10f) {
						mTouchMode = 2;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if (CornerView.mMagnifierPopupWindow != null && CornerView.mMagnifierPopupWindow.isShowing() && !ImageProcessMain.this.isFinishing()) {
						CornerView.mMagnifierPopupWindow.dismiss();
						CornerView.mMagnifierPopupWindow = null;
					}
					zoomAndDragUP(mMotionEvent);
					break;
				default:
					break;
				}
				mZoomLayout.invalidate();
				return true;
			}
		});
	}
	
	/**
	 * Continues the gesture chosen at touch down.
	 */
	private void zoomAndDragMove(MotionEvent event) {
		if (mIsHitCorner) {
			getRealPoint(event);
			// Moves that leave the layout bounds are ignored, so a corner cannot be dragged off
			// the view.
			if (mXYPoint.x < 0 || mXYPoint.y < 0
					|| mXYPoint.x >= mZoomLayout.getWidth() || mXYPoint.y >= mZoomLayout.getHeight()) {
				return;
			}
			mCornerView.moveCorner(mXYPoint.x, mXYPoint.y);
		} else {
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			if (nNumberPoints == 2) {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			}
			
			// Pan: moves by the change since the last event, and only when the zoomed content is
			// larger than the layout; at scale 1 nothing moves.
			if (mTouchMode == 1) {
				int ax=0, ay=0;
				if (mLastXTouchPos != 0) {
					ax = x - mLastXTouchPos;
					ay = y - mLastYTouchPos;
				}
				mLastXTouchPos = x;
				mLastYTouchPos = y;
				
				if ((ax != 0) || (ay != 0)) {
					RectF displayRectF = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);
					Matrix newDisplayMatrix = mZoomLayout.getImageViewMatrix();
					if (newDisplayMatrix != null) {
						newDisplayMatrix.mapRect(displayRectF);
					}
					
					if ((displayRectF.width() > mZoomLayoutWidth) || (displayRectF.height() > mZoomLayoutHeight)) {
						mZoomLayout.mOffsetMatrix.postTranslate(ax, ay); 
					}
				}
			} else if (mTouchMode == 2) {
				// Pinch: changes under 10 px are ignored; otherwise the scale is multiplied by the
				// ratio to the previous distance and clamped to 1..4 around the pinch centre.
				// Example: a distance going from 200 to 260 multiplies by 1.3, so a scale of 3.5
				// would become 4.55 and is clamped to 4.
				float newDist = getSpacing(event);
				float dx = Math.abs(newDist - mOldDist);
				if (newDist > 10f && dx > 10f) {
					mZoomLayout.mIsScale = true;
					float scale = newDist / mOldDist;
					mZoomLayout.mScale *= scale;
					if (mZoomLayout.mScale > 4f) {
						mZoomLayout.mScale = 4f;
						mZoomLayout.mIsScale = true;
					}
					if (mZoomLayout.mScale < 1f) {
						mZoomLayout.mScale = 1f;
						mZoomLayout.mIsScale = false;
					}
					
					mZoomLayout.mZoomMatrix.reset();
					mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mMidStart.x, mMidStart.y);
					
					// Each step's ratio is taken from the last applied distance, so the scales
					// compound.
					mOldDist = newDist;
	    			mPrevTouch.x = 0;
	    			mPrevTouch.y = 0;
				}
			}
		}
	}
	
	/**
	 * Distance between the first two pointers; for example, (100,100) and (400,500) give sqrt(300²
	 * + 400²) = 500. With one pointer it returns that pointer's distance from the origin.
	 */
	public static float getSpacing(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
        if (event.getPointerCount() > 1) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }
        return (float)Math.sqrt(x * x + y * y);
    }
	
	/**
	 * Starts a gesture. A down within 250 ms of the previous one toggles the zoom between 1x and
	 * 4x around the tap, if the tap is inside the picture. Otherwise, a touch on a frame corner
	 * starts a corner drag, and any other touch starts a pan.
	 */
	private void zoomAndDragDown(MotionEvent event) {
		mIsHitCorner = false;
	    // Corner hit testing uses content coordinates, so the touch is first mapped through the
	    // inverse display matrix.
	    getRealPoint(event);
	    
	    long currentTouchTime = System.currentTimeMillis();
	    boolean isDoubleTap = false;
	    if (mLastCornerFrameTouchTime != -1 && (currentTouchTime - mLastCornerFrameTouchTime < 250)) {
	    	mLastCornerFrameTouchTime = currentTouchTime;
	    	isDoubleTap = true;
	    } else {
	    	mLastCornerFrameTouchTime = currentTouchTime;
	    	isDoubleTap = false;
	    }
	    
	    if (isDoubleTap) {
	    	int tmpTouchX = (int)event.getX();
	    	int tmpTouchY = (int)event.getY();
	    	RectF imageloc = mPtv.getImageLocation();
	    	if (tmpTouchX > imageloc.right || tmpTouchX < imageloc.left
					|| tmpTouchY > imageloc.bottom || tmpTouchY < imageloc.top) {
				return;
			}
	    	mZoomLayoutWidth = mZoomLayout.getWidth();
	    	mZoomLayoutHeight = mZoomLayout.getHeight();
	    	
	    	// At 4x or more a double tap returns to 1x; below that it jumps to 4x.
	    	if (mZoomLayout.mScale >= 4) {
    			mZoomLayout.mScale = 1f;
    			mZoomLayout.mIsScale = false;
    		} else {
    			mZoomLayout.mScale = 4f;
    			mZoomLayout.mIsScale = true;
    		}
	    	
	    	mZoomLayout.mZoomMatrix.reset();
	    	mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, tmpTouchX, tmpTouchY);
	    	
	    	 mZoomLayout.invalidate();
	    } else {
	    	if (mCornerView.getVisibility() == View.VISIBLE ) {
		    	boolean touched = mCornerView.isHitCorner(mXYPoint.x, mXYPoint.y);
		    	if (touched) {
		    		mIsHitCorner = true;
		    		return;
		    	}
		    }
	    	mZoomLayoutWidth = mZoomLayout.getWidth();
	    	mZoomLayoutHeight = mZoomLayout.getHeight();

	    	int x = (int)event.getX();
	    	int y = (int)event.getY();
	    	
	    	mLastXTouchPos = x;
			mLastYTouchPos = y;
			
	    	mOldDist = getSpacing(event);
	    	mTouchStart.set(event.getX(), event.getY());
	    	mTouchMode = 1;

	    	// While zoomed, the parent may not take over the drag; at 1x it may.
	    	if (mZoomLayout.mIsScale == true) {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
    		} else {
    			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
    		}
	    	
	    	currentTouchTime = System.currentTimeMillis();
			
			// A second double-tap check for pans, with its own timestamp.
			if (mLastTouchTime != -1 && (currentTouchTime - mLastTouchTime < 250)) {
				RectF imageloc = mPtv.getImageLocation();
				if (x > imageloc.right || x < imageloc.left
						|| y > imageloc.bottom || y < imageloc.top) {
					return;
				}
				mZoomLayoutWidth = mZoomLayout.getWidth();
		    	mZoomLayoutHeight = mZoomLayout.getHeight();
				
				if (mZoomLayout.mScale >= 4) {
	    			mZoomLayout.mScale = 1f;
	    			mZoomLayout.mIsScale = false;
	    		} else {
	    			mZoomLayout.mScale = 4f;
	    			mZoomLayout.mIsScale = true;
	    		}
	    		mZoomLayout.mZoomMatrix.reset();
	    		mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, x, y);
	    		mZoomLayout.invalidate();
	    		mLastTouchTime = currentTouchTime;
			} else {
				mLastTouchTime = currentTouchTime;
			}
	    }
	}
	
	/**
	 * Midpoint of the first two pointers; it needs two, and only the pointer-down case calls it.
	 */
	public static void getMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);
    }
	
	private float[] mTempXY = new float[2];
    private PointF mXYPoint = new PointF();
	
	/**
	 * Converts the touch into ZoomLayout content coordinates by inverting its display matrix,
	 * which undoes zoom and pan. The result is truncated to whole pixels in mXYPoint.
	 */
	private void getRealPoint(MotionEvent event) {
		mInverse.reset();
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		
		mTempXY[0] = event.getX();
		mTempXY[1] = event.getY();
		
		mInverse.mapPoints(mTempXY);
		mXYPoint.x = (int)mTempXY[0];
		mXYPoint.y = (int)mTempXY[1];
	}

	/**
	 * Clips at the current frame. The corners go from screen to image pixels, are recorded in
	 * mRecordClipRectF, and an ImageEditTask of type CLIP runs. Types 1 and 2 clip the original
	 * picture and type 0 the temp copy; an existing mPhotoInfo is reused. The task answers through
	 * image_processing_finish or image_processing_fail.
	 */
	public void getRectCoor() {
		float[] mCopyValues = new float[8];
		mCornerView.getCornerRect(mCopyValues);
		mInverse.reset();
		mPtv.getImageViewMatrix().invert(mInverse);
		mInverse.mapPoints(mCopyValues);
		mRecordClipRectF = mCopyValues;
		
		mImageProcessDialog.show();
		mIPTyp = ImageEditTask.IPType.CLIP;
		
		if (mEntryType == 1 || mEntryType == 2) {
			if (mPhotoInfo == null) {
				mPhotoInfo = new PhotoInfo(mPaths.get(0));
			}
		} else {
			if (mPhotoInfo == null) {
				mPhotoInfo = new PhotoInfo(mTempPath);
			}
		}
		
		ImageEditTask mImageEditTask = new ImageEditTask(mIPTyp, mPhotoInfo, mCopyValues, mCutProcessActivityHandler, "", mIsLight);
		mImageEditTask.execute(new Long[0]);
	}
	
	/**
	 * Shows the frame at mCoreRect mapped onto the screen and limits it to the picture's on-screen
	 * bounds. If the picture has no location yet, nothing changes. Passing false hides the frame.
	 */
	private void showClipCorner(boolean show) {
		if (show) {
			RectF imageLoc = mPtv.getImageLocation();
			
			if (imageLoc != null) {
				float[] values = new float[8];
				for (int i = 0; i < 8; i++) {
					values[i] = mCoreRect[i];
				}
				mPtv.mapPoint(values);
				mCornerView.setCornerRect(values);
				
				mValidRegion.set(imageLoc);
				mCornerView.setValidRegion(imageLoc);
				
				mCornerView.setVisibility(View.VISIBLE);
			}
		} else {
			mCornerView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds a fixed temp name in the source's folder. Example: /sdcard/DCIM/a.jpg splits into an
	 * empty part, sdcard, DCIM and a.jpg; the empty part is skipped and the last one dropped,
	 * giving /sdcard/DCIM/copy_tmp_for_image_process.jpg. A bare file name gives the temp name
	 * directly under the root.
	 */
	private String getTempPath() {
		String imgPath = mPaths.get(0);
        String[] path = imgPath.split("/");
        int arrayLength = path.length;
        
        String image_dir = "/";
        for (int i = 0; i < arrayLength - 1; i++) {
        	if (!path[i].equals("")) {
        		image_dir = image_dir + path[i] + "/";
        	}
        }
        
        return image_dir + "copy_tmp_for_image_process.jpg";
	}
	
	/**
	 * Uses the same folder logic as getTempPath, with distinct names for side 0 (from path 0) and
	 * side 1 (from path 1), so both sides can stay copied at the same time. Any other value
	 * returns an empty path.
	 */
	private String getTempPathPositiveOrNegative(int positiveOrNegative) {
		String imgPath = "";
		String[] path = null;
		int arrayLength = 0;
        switch (positiveOrNegative) {
        case 0:
    		imgPath = mPaths.get(0);
            path = imgPath.split("/");
            arrayLength = path.length;
        	
            String image_dir = "/";
            for (int i = 0; i < arrayLength - 1; i++) {
            	if (!path[i].equals("")) {
            		image_dir = image_dir + path[i] + "/";
            	}
            }
            
            imgPath = image_dir + "copy_tmp_for_image_process_positive.jpg";
        	break;
        case 1:
        	imgPath = mPaths.get(1);
            path = imgPath.split("/");
            arrayLength = path.length;
        	
            image_dir = "/";
            for (int i = 0; i < arrayLength - 1; i++) {
            	if (!path[i].equals("")) {
            		image_dir = image_dir + path[i] + "/";
            	}
            }
            
            imgPath = image_dir + "copy_tmp_for_image_process_negative.jpg";
        	break;
        }
		
        return imgPath;
	}
	
	/**
	 * Copies the source (path 0) over the output (path 1) before full-size edits. The output is
	 * deleted first because the stream opens in append mode and would otherwise add to an existing
	 * file. The streams are closed afterwards.
	 */
	private void copyFileForImageProcessAndIDSelect() {
		try {
			mSourceFile = new FileInputStream(mPaths.get(0));
			if (mSourceFile == null) {
				error(5);
				return;
			}
			deleteTheFile(mPaths.get(1));
			mDestinationFile = new FileOutputStream(mPaths.get(1), true);
			if (mDestinationFile == null) {
				error(5);
				return;
			}
		} catch (FileNotFoundException e) {
			try {
				if (mSourceFile != null) {
					mSourceFile.close();
				}
				if (mDestinationFile != null) {
					mDestinationFile.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		boolean isSuccess = PPUtility.copyFile(mSourceFile, mDestinationFile);
		
		if (!isSuccess) {
			try {
				if (mSourceFile != null) {
					mSourceFile.close();
				}
				if (mDestinationFile != null) {
					mDestinationFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// A failed copy ends the screen with code 2.
			error(2);
			return;
		}
		
		try {
			if (mSourceFile != null) {
				mSourceFile.close();
			}
			if (mDestinationFile != null) {
				mDestinationFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies srcPath to dstPath in append mode, so callers delete dstPath first, then shrinks
	 * large pictures in place. Pictures above 7,000,000 pixels are decoded with inSampleSize 4 and
	 * those above 3,000,000 with 2, then rewritten as JPEG at quality 100; mHasThumbnail and
	 * mReductionRate are set for later scaling. Example: 4000×3000 = 12,000,000 gives rate 4 and
	 * about 1000×750; 2592×1944 = 5,038,848 gives rate 2. Returns false when the copy fails or the
	 * size cannot be read.
	 */
	private boolean copyFile(String srcPath, String dstPath) {
		try {
			mSourceFile = new FileInputStream(srcPath);
			if (mSourceFile == null) {
				return false;
			}
			mDestinationFile = new FileOutputStream(dstPath, true);
			if (mDestinationFile == null) {
				if (mDestinationFile != null) {
					mDestinationFile.close();
				}
				mSourceFile.close();
				return false;
			}
			
			boolean isSuccess = PPUtility.copyFile(mSourceFile, mDestinationFile);
			
			if (!isSuccess) {
				mDestinationFile.close();
				mSourceFile.close();
				return false;
			}
			
			mDestinationFile.close();
			mSourceFile.close();
		} catch (FileNotFoundException e) {
			try {
				if (mSourceFile != null) {
					mSourceFile.close();
				}
				if (mDestinationFile != null) {
					mDestinationFile.close();
				}
				return false;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		int[] mDimen = PPUtility.getBitmapWH(dstPath);
		if (mDimen == null) {
			return false;
		}
		
		// Large pictures are replaced by a downsampled copy
		if (mDimen[0] * mDimen[1] > mPicBigPixel) {
			mHasThumbnail = true;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			// 2 and 4 are powers of two, which the decoder applies as given, so the same rate
			// converts coordinates back to full size.
			mReductionRate = 4;
			opts.inSampleSize = mReductionRate;
			Bitmap mBitmap = BitmapFactory.decodeFile(dstPath, opts);
			
			OutputStream os = null;
			try {
				os = new FileOutputStream(new File(dstPath));
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				mBitmap.recycle();
			} catch (Exception e) {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						e.printStackTrace();
						return true;
					}
				}
				return false;
			}
		} else if (mDimen[0] * mDimen[1] > mPicSmallPixel) {
			mHasThumbnail = true;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			mReductionRate = 2;
			opts.inSampleSize = mReductionRate;
			Bitmap mBitmap = BitmapFactory.decodeFile(dstPath, opts);
			
			OutputStream os = null;
			try {
				os = new FileOutputStream(new File(dstPath));
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				mBitmap.recycle();
			} catch (Exception e) {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						e.printStackTrace();
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Makes the working temp copy off the main thread and reports the outcome to the handler.
	 * Types 0 and 1 always recopy path 0 to getTempPath(); type 2 copies the side selected by
	 * mUpDown only once, keeping existing copies on later switches. A missing second side or a
	 * failed copy yields fail, which becomes no_file_path.
	 */
	class CopyFilesAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			mImageProcessDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			switch (mEntryType) {
			case 0:
				mTempPath = getTempPath();
				deleteTheFile(mTempPath);
				if (!copyFile(mPaths.get(0), mTempPath)) {
					return "fail";
				}
				break;
			case 1:
				mTempPath = getTempPath();
				deleteTheFile(mTempPath);
				if (!copyFile(mPaths.get(0), mTempPath)) {
					return "fail";
				}
				break;
			case 2:
				switch (mUpDown) {
				case 0:
					// Copied only the first time; switching back later reuses the existing copy.
					if (mTempPath.equals("")) {
						mTempPath = getTempPathPositiveOrNegative(0);
						deleteTheFile(mTempPath);
						if (!copyFile(mPaths.get(0), mTempPath)) {
							return "fail";
						}
					}
					break;
				default:
					// The second side needs its file; without it the load fails.
					File checkNegativeFile = new File(mPaths.get(1));
					if (checkNegativeFile.exists()) {
						if (mTempPath2.equals("")) {
							mTempPath2 = getTempPathPositiveOrNegative(1);
							deleteTheFile(mTempPath2);
							if (!copyFile(mPaths.get(1), mTempPath2)) {
								return "fail";
							}
						}
					} else {
						return "fail";
					}
					break;
				}
				break;
			}
			return "ok";
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
	    protected void onPostExecute(String result) {
			// Runs on the main thread after the background work, so the handler sees the temp
			// paths set there.
			if (result.equals("ok")) {
				Message msgSet = new Message();
				msgSet.what = R.id.copy_load_pages;
				mCutProcessActivityHandler.sendMessage(msgSet);
			} else if (result.equals("fail")) {
				Message msgSet = new Message();
				msgSet.what = R.id.no_file_path;
				mCutProcessActivityHandler.sendMessage(msgSet);
			}
		}
	}
	
	/**
	 * Recognises one field inside the frame on the original picture of the current side.
	 * onPreExecute captures the frame in image pixels and shows a new progress dialog.
	 * doInBackground loads the JPEG, binarises it through JNISDK and calls ScanEye_BizCard with
	 * the field code, the languages and the frame box. onPostExecute posts ident_result, or
	 * no_file_path when the picture cannot be read.
	 */
	class IdentImageAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			// Recognition always ends this screen, so rotation is locked until then; a rotation
			// would recreate the screen and leave the result and the dialog with the old one.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			float[] mCopyValues = new float[8];
			mCornerView.getCornerRect(mCopyValues);
			mInverse.reset();
			mPtv.getImageViewMatrix().invert(mInverse);
			mInverse.mapPoints(mCopyValues);
			mRecordClipRectF = mCopyValues;
			
			mTransAngle = 0;
			
			// Recognition reads the original file, not the temp copy, so frame corners measured on
			// a shrunk copy are scaled back up.
			if (mHasThumbnail) {
	        	for (int i = 0; i < mRecordClipRectF.length; i++) {
	        		mRecordClipRectF[i] = mRecordClipRectF[i] * mReductionRate;
	        	}
	        }
			
			// A new dialog replaces the one from init; the handler and dismissProDialog then work
			// with this one.
			mImageProcessDialog = new ProgressDialog(ImageProcessMain.this);
			mImageProcessDialog.setMessage(getString(R.string.Com_image_process_prograss_title));
			mImageProcessDialog.setCancelable(false);
			mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mImageProcessDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			byte[] src_buffer = null;
			switch (mUpDown) {
			case 0:
				src_buffer = ImageProcessingLib.getJpegBuffer(mPaths.get(0));
				if (src_buffer == null) {
					return "fail";
				}
				break;
			case 1:
				src_buffer = ImageProcessingLib.getJpegBuffer(mPaths.get(1));
				if (src_buffer == null) {
					return "fail";
				}
				break;
			}
			
			// Connect, CreateBinarize, the scan, DeleteBinarize and Disconnect run in this order
			// on the background thread.
			JNISDK.Connect(mConnect_Database_Path.getBytes());
	        JNISDK.CreateBinarize(src_buffer, (byte) 3, 1);
	        
			mIdentResult = new char[512];
			
			// For the second side, the near language is copied into mDefaultLanguage before
			// scanning.
			if (mUpDown == 1) {
				mDefaultLanguage = mDefaultNearLanguage;
			}
			
			// mWhichField: 0 name, 1 company, 2 department, 3 title, 4 telephone, 5 phone,
			// 6 fax, 7 e-mail, 8 web, 9 address, 10 instant message
			if (!mIsENG) {
				switch (mWhichField) {
				case 0:
					// The box passes corners 4,5 and 2,3 as left, top, right, bottom; in the
					// default order from setCornerDefaultRectF these are the top-left and
					// bottom-right corners.
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13bb', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 1:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13bd', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 2:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13cf', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 3:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13bc', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 4:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13bf', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 5:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c2', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 6:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c0', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 7:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c3', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 8:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c5', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 9:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13be', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 10:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13cb', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				}
			} else {
				// In the English menu, name, company, department, title and address use different
				// codes from the other menu; the remaining fields share the same codes.
				switch (mWhichField) {
				case 0:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c7', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 1:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c9', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 2:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13d0', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 3:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c8', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 4:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13bf', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 5:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c2', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 6:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c0', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 7:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c3', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 8:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13c5', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 9:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13ca', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 10:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage, mTranslateLanguage, '\u13cb', (int) mRecordClipRectF[4], (int) mRecordClipRectF[5], (int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				}
			}
			
			JNISDK.DeleteBinarize();
			JNISDK.Disconnect();
			// Reaching this point always reports ok; the scan's own outcome is only in
			// mIdentResult.
			return "ok";
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				Message msgSet = new Message();
				msgSet.what = R.id.ident_result;
				mCutProcessActivityHandler.sendMessage(msgSet);
				
				if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !ImageProcessMain.this.isFinishing()) {
					mImageProcessDialog.dismiss();
				}
				
			} else if (result.equals("fail")) {
				Message msgSet = new Message();
				msgSet.what = R.id.no_file_path;
				mCutProcessActivityHandler.sendMessage(msgSet);
				
				if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !ImageProcessMain.this.isFinishing()) {
					mImageProcessDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Removes any temp copies and frees both views' bitmaps, however the screen ends.
	 */
	@Override
	protected void onDestroy() {
		
		deleteTheFile(mTempPath);
		if (mEntryType == 2) {
			deleteTheFile(mTempPath2);
		}
		if (mCornerView != null) {
			mCornerView.ReleaseBitmap();
		}
		if (mPtv != null) {
            mPtv.releaseBitmap();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Back handling mirrors the on-screen back button. While a side is loading, the key is neither
	 * handled nor passed on. With type 0 edits, a dialog asks whether to keep them, and keeping
	 * follows the finish path, including rerunning the edits at full size for a shrunk copy.
	 * Without edits, code 6 is set with RESULT_OK, unlike the on-screen button's RESULT_CANCELED,
	 * and the superclass performs the normal back action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (mIsLoading) {
			return false;
		}
		
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		
		boolean isAlert;
		if (mEntryType == 0 && (mIsLight || mIsCut)) {
			isAlert = true;
		} else {
			isAlert = false;
		}
		if (isAlert) {
			new AlertDialog.Builder(ImageProcessMain.this)
		    .setCancelable(false)
		    .setMessage(R.string.Menu_imageprocess_dialog_message)
		    .setPositiveButton(R.string.Menu_imageprocess_dialog_ok, new DialogInterface.OnClickListener() {
		    	
		    	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsFinish = true;
					
					if (mPaths.get(0).equals(mPaths.get(1))) {
						mPhotoInfo = new PhotoInfo(mPaths.get(0));
					} else {
						copyFileForImageProcessAndIDSelect();
						mPhotoInfo = new PhotoInfo(mPaths.get(1));
					}
					
					if (mHasThumbnail) {
						applyEditsToFullSize();
						return;
					}
					File f = new File(getTempPath());
					File file = new File(mPhotoInfo.mColorPath);
					if (f.exists()) {
						f.renameTo(file);
					}
					
					mCutProcessActivityHandler.sendEmptyMessage(R.id.image_processing_finish);
				}
			})
			.setNegativeButton(R.string.Menu_imageprocess_dialog_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsCut = false;
					mIsLight = false;
					ImageProcessMain.mRecordClipRectF = null;
					mIsTurnImage = 0;
					
					deleteTheFile(mTempPath);
					
					if (mEntryType == 2) {
						deleteTheFile(mTempPath2);
					}
					
					mCornerView.ReleaseBitmap();
					mPtv.releaseBitmap();
					
					error(6);
				}
			}).show();
			// The dialog takes care of leaving, so the key is consumed here.
			return true;
		} else {
			mIsCut = false;
			mIsLight = false;
			ImageProcessMain.mRecordClipRectF = null;
			mIsTurnImage = 0;
			
			Bundle bundle = new Bundle();
			Intent data = new Intent();
			bundle.putInt("JUDGE_CODE_ID", 6);
			data.putExtras(bundle);
			setResult(Activity.RESULT_OK, data);
			
			mCornerView.ReleaseBitmap();
			mPtv.releaseBitmap();
			
			deleteTheFile(mTempPath);
		}
		
		if (mEntryType == 2) {
			deleteTheFile(mTempPath2);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
