/*
 * Shows a captured card photo, lets the user rotate it and pinch, drag or double-tap to zoom, then
 * ends with an activity result that tells the caller which action was chosen. onCreate reads the
 * intent extras, optionally runs native edge detection, and starts an ImageEditTask, with a
 * loading dialog up while it works. All later UI work goes through the static Handler: an
 * image_processing_finish message either rebuilds the PhotoView (first pass) or, after a button
 * press has gone through checkRotate, queues a batch entry, starts RecognizeCardTask, or calls
 * finishPreview. Rotation is kept in mIsRotate and written into the JPEG file only in checkRotate,
 * while touch callbacks share the drag and zoom fields and change the ZoomLayout matrices
 * directly.
 */
package com.zenvetia.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.camera.ImageEditTask.IPType;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PhotoInfo;
import com.zenvetia.imageprocess.PhotoView;

import java.io.File;

/**
 * Every exit path calls setResult with RESULT_OK, so the caller must tell the outcomes apart by
 * the JUDGE_CODE_ID extra and not by the result code.
 */
public class ImagePreview extends Activity{

	/**
	 * Judge code returned when Done sends the card to batch recognition or when the editor has
	 * been launched after single-card recognition.
	 */
	private final static int INTENT_FOR_RESULT = 0;
	/**
	 * Judge code returned by Retake and by any key press, ending the preview without rotating the
	 * file.
	 */
	private final int PREVIEW_ERROR = 4;
	/**
	 * Judge code passed to error() whenever the image or its extras cannot be loaded or processed.
	 */
	private final int PREVIEW_MSG_READ_FILE_FAIL = 3;

	/**
	 * the action bar
	 */
	private ActionBar mActionBar;

	/**
	 * the real view for showing image
	 */
	private PhotoView mPtv;

	/**
	 * the action bar layout for adding layout
	 */
	private LinearLayout mLinearLayoutRotate;

	/**
	 * the left rotate layout
	 */
	private LinearLayout mRotateLeft;

	/**
	 * the right rotate layout
	 */
	private LinearLayout mRotateRight;

	/**
	 * card image layout
	 */
	private FrameLayout mFrameLayoutCardImage;

	private ZoomLayout mZoomLayout;
	private LinearLayout mLinearLayoutNext;
	private LinearLayout mLinearLayoutReTake;
	private LinearLayout mLinearLayoutBackSide;
	private RelativeLayout mRelativeLayoutDone;
	private TextView mCountTV;

	/**
	 * rotation angle of the image in degrees
	 */
	private int mIsRotate=0;


	/**
	 * for setting touch mode
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Set to DRAG on the first finger down, to ZOOM when a second finger lands more than 10 px
	 * from the first, and to NONE on a pointer up; zoomAndDragMove branches on it.
	 */
	private int mTouchMode;
    
	/**
	 * for storing temporary information when dragging
	 */
	private int mZoomLayoutWidth, mZoomLayoutHeight;
	/**
	 * Previous single-finger position; zoomAndDragMove treats an x of 0 as having no earlier
	 * sample, so it produces no pan delta.
	 */
	private int mLastXTouchPos, mLastYTouchPos;
	/**
	 * Scratch matrix shared by getRealPoint and both rotate listeners; it is reset before each
	 * invert so that no old inverse leaks into the next mapping.
	 */
	private Matrix mInverse     = new Matrix();
	private PointF mMidStart = new PointF();    
	private Point mPrevTouch = new Point();
	private PointF mTouchStart = new PointF();
	/**
	 * Time of the previous finger-down in milliseconds; -1 means there was no earlier tap, so the
	 * first tap can never count as a double tap.
	 */
	private long mLastTouchTime = -1;
	private float[] mTempXY = new float[2];
	private PointF mXYPoint = new PointF();
	/**
	 * Finger spacing at the last zoom step; the next step scales by newDist / mOldDist, so this
	 * must be refreshed after each applied step.
	 */
	private float mOldDist;

	/**
	 * Set to 1 on finger down and reset to 0 on the final finger up; zoomAndDragMove checks it for
	 * the value 2 before it blocks parent interception.
	 */
	private int nNumberPoints;

	/**
	 * the path for storing image
	 */
	private String mStorePath;

	/**
	 * dialog that indicates progressing
	 */
	private ProgressDialog mLoadingDialog = null;

	/**
	 * Static so ImageEditTask can post to it; it is replaced on every onCreate and, being built on
	 * the main thread, runs handleMessage on the UI thread.
	 */
	public static Handler mImagePreviewHandler;

	/**
	 * last rotate direction: 1 left, 2 right
	 */
	public static int mIsTurnImage =0;

	/**
	 * the language for recognizing card
	 */
	private Byte mFrontLanguage = (byte) 3;
	/**
	 * Both languages start at 3 and are replaced from preferences in onCreate, with false for the
	 * front side and true for the rear.
	 */
	private Byte mRearLanguage = (byte) 3;

	/**
	 * True when this capture is a card's back side, which hides the Back side button and adds a
	 * rear entry to batches and recognition.
	 */
	private boolean mIsBackSide = false;
	private boolean mIsIntent = false;
	private int mCount = 0;
	/**
	 * False until checkRotate runs; the finish handler uses it to tell the first processing pass
	 * from a button press.
	 */
	private boolean mIsFinish;
	/**
	 * Button code set by checkRotate: 1 for Back side, 5 for Next, 6 for Done; RecognizeCardTask
	 * resets it to INTENT_FOR_RESULT after a successful recognition.
	 */
	private int mIsWhichFinish;
	private String mCardID;
	private String mCardName;
	private ProgressDialog mImageProcessDialog;
	private IPType mIPType;
	private boolean mIsStraightCard = false;

	/**
	 * Comes from the IMAGE_PROCESS_SETTING extra; 0 skips processing, and 1 to 3 pick the IPType
	 * in onCreate.
	 */
	private int mImageProcessSetting;

	/**
	 * Reads the extras, builds the handler and the views, then starts processing; the finish
	 * message sent at the end is handled only after onCreate returns, so views set up in init
	 * already exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview);
		Bundle extras = getIntent().getExtras();
		// The generated ID is replaced by the CARD_ID extra on every path that continues, because
		// a missing bundle returns early below.
		mCardID = CardModelManager.createUniqueID(10);
		if(extras != null){
			mStorePath = extras.getString("STORE_PATH");
			mCardID = extras.getString("CARD_ID");
			mCardName = extras.getString("IMAGE_NAME"); 
			mIsBackSide = extras.getBoolean("BACKSIDE");
			mIsIntent = extras.getBoolean("INTENT");
			mFrontLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(this, false);
			mRearLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(this, true);
			mImageProcessSetting = extras.getInt("IMAGE_PROCESS_SETTING"); 
			mCount = extras.getInt("COUNT");
			// mCardName holds the full path of the captured JPEG; a missing file ends the activity
			// before any handler or view is set up.
			File file = new File(mCardName);
			if(!file.exists()){
				this.error(PREVIEW_MSG_READ_FILE_FAIL);
				return;
			}
		}else{
			this.error(PREVIEW_MSG_READ_FILE_FAIL);
			return;
		}
		
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this,R.style.transparentDialog);
			// Not cancelable, so the dialog stays up until image_processing_finish dismisses it.
			mLoadingDialog.setCancelable(false);
		}
		
		mImagePreviewHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// This message shows the image at mStorePath, not the processed mCardName, and
				// attaches the touch listener to it.
				if(msg.what == R.id.copy_load_pages){
					///////////////// create photo view ///////////////////////
					mPtv = new PhotoView(ImagePreview.this,mStorePath);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					if(mPtv == null) {
						error(PREVIEW_MSG_READ_FILE_FAIL);
					}else{
						mPtv.setLayoutParams(lp);
						mFrameLayoutCardImage.removeAllViews();
						mFrameLayoutCardImage.addView(mPtv);
						setZoomLayoutOnTouch();
					}
				}else if(msg.what == R.id.image_processing_finish){
					try {
						mLoadingDialog.dismiss();
						if(mImageProcessDialog != null){
							mImageProcessDialog.dismiss();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}

					// Done: with more than one card in the session the card is queued for batch
					// recognition; otherwise it is recognized here at once.
					if(mIsWhichFinish == 6){
						if(mCount>1){
							// A batch entry holds one ModelInfo per side, side 0 for the front and
							// side 1 for the rear, both with the same angle and processing
							// setting.
							BatchModel batchModel = new BatchModel();
							batchModel.mCardID = mCardID;
							batchModel.mGroupID = MainActivity.mGroupID;
							batchModel.mStatus = 0;
							batchModel.mImageSource = 0;
							batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(ImagePreview.this);
							ModelInfo modelInfo = new ModelInfo();
							modelInfo.mAngle = mIsRotate;
							modelInfo.mZoomSize = 1;
							modelInfo.mImageProcessType = mImageProcessSetting;
							modelInfo.mCardSide = 0;
							modelInfo.mRecogLang = mFrontLanguage;
							batchModel.mInfos.add(modelInfo);

							if (mIsBackSide) {
								modelInfo = new ModelInfo();
								modelInfo.mAngle = mIsRotate;
								modelInfo.mZoomSize = 1;
								modelInfo.mImageProcessType = mImageProcessSetting;
								modelInfo.mCardSide = 1;
								modelInfo.mRecogLang = mRearLanguage;
								batchModel.mInfos.add(modelInfo);
							}
							DBManager.mBatch.insertBatchCard(batchModel);

							if(mIsStraightCard){
								mIsRotate = 90;
							}
							// FINISH_CAMERA true asks the caller to close the camera along with
							// this preview.
							finishPreview(INTENT_FOR_RESULT, mIsRotate, true);

							// The broadcast goes out after insertBatchCard so that the new entry
							// is already stored when listeners for the update action react.
							Intent OCR_INTENT = new Intent();
			    			OCR_INTENT.setAction("com.zenvetia.update");
			    			OCR_INTENT.putExtra("batch_recognize", true);
			    			sendBroadcast(OCR_INTENT);
						}else{
							if(!mIsBackSide){
								// The number of languages passed decides how many sides
								// RecognizeCardTask reads: one means front only, two means front
								// then rear.
								new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFrontLanguage);
							}else{
								new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mFrontLanguage,mRearLanguage);
							}
						}
					}else{
						// Next also queues the card for batch recognition, then falls through to
						// finishing with code 5.
						if(mIsWhichFinish == 5){
							BatchModel batchModel = new BatchModel();
							batchModel.mCardID = mCardID;
							batchModel.mGroupID = MainActivity.mGroupID;
							batchModel.mStatus = 0;
							batchModel.mImageSource = 0;
							batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(ImagePreview.this);
							ModelInfo modelInfo = new ModelInfo();
							modelInfo.mAngle = mIsRotate;
							modelInfo.mZoomSize = 1;
							modelInfo.mImageProcessType = mImageProcessSetting;
							modelInfo.mCardSide = 0;
							modelInfo.mRecogLang = mFrontLanguage;
							batchModel.mInfos.add(modelInfo);

							if (mIsBackSide) {
								modelInfo = new ModelInfo();
								modelInfo.mAngle = mIsRotate;
								modelInfo.mZoomSize = 1;
								modelInfo.mImageProcessType = mImageProcessSetting;
								modelInfo.mCardSide = 1;
								modelInfo.mRecogLang = mRearLanguage;
								batchModel.mInfos.add(modelInfo);
							}
							DBManager.mBatch.insertBatchCard(batchModel);
						}
						// First pass: the processed image at mCardName replaces whatever the frame
						// showed, and the gestures are attached to it.
						if(!mIsFinish){
							///////////////// create photo view ///////////////////////
							mPtv = new PhotoView(ImagePreview.this,mCardName);

							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
							if(mPtv == null) {
								error(PREVIEW_MSG_READ_FILE_FAIL);
							}else{
								mPtv.setLayoutParams(lp);
								mFrameLayoutCardImage.removeAllViews();
								mFrameLayoutCardImage.addView(mPtv);
								setZoomLayoutOnTouch();
							}
						}else{
							if(mIsStraightCard){
								mIsRotate = 90;
							}
							// Returns code 1 or 5 with FINISH_CAMERA false so the caller can keep
							// capturing.
							finishPreview(mIsWhichFinish, mIsRotate, false);
						}
					}
				}else if(msg.what == R.id.image_processing_fail){
					error(PREVIEW_MSG_READ_FILE_FAIL);

				}else if(msg.what == R.id.no_file_path){
					error(PREVIEW_MSG_READ_FILE_FAIL);
				}
				super.handleMessage(msg);
			}
		};
		init();
		setActionBar();
		mLoadingDialog.show();

		boolean autoLight = false;
		boolean autoClip = false;
		int nIPFlag = 1;
		// Only setting 1 sets autoClip and only setting 3 sets autoLight; setting 2 sets neither;
		// a value outside 1 to 3 leaves mIPType null.
		switch (mImageProcessSetting) {
		case 1:
			autoClip = true;
			mIPType = IPType.CLIP;
			break;
		case 2:
			mIPType = IPType.LIGHT;
			break;
		case 3:
			autoLight = true;
			mIPType = IPType.LIGHT_AND_CLIP;
			break;
		}

		///////////////////"Run image processing asynctask"/////////////////
		if(mImageProcessSetting == 0){
			Message message = new Message();
			message.what = R.id.image_processing_finish;
			mImagePreviewHandler.sendMessage(message);
		}else{

			// The native call fills eight ints in intpoint; they are copied one by one into floats
			// because ImageEditTask takes a float array, and they stay at their initial zeros when
			// no JPEG buffer could be read.
			float detectPoint[] = new float[8];
			int intpoint[] = new int[8];
			if(autoClip){
				byte[] imageBuffer = ImageProcessingLib.getJpegBuffer(mCardName);
				if(imageBuffer != null)
					JNISDK_ENHANCE.HoughTrans_Color(imageBuffer, nIPFlag, intpoint);

				detectPoint[0] = intpoint[0];	detectPoint[1] = intpoint[1];
				detectPoint[2] = intpoint[2];	detectPoint[3] = intpoint[3];
				detectPoint[4] = intpoint[4];	detectPoint[5] = intpoint[5];
				detectPoint[6] = intpoint[6];	detectPoint[7] = intpoint[7];

			}else{

				byte[] imageBuffer = ImageProcessingLib.getJpegBuffer(mCardName);
				if(imageBuffer != null)
					JNISDK_ENHANCE.HoughTrans_Color(imageBuffer, nIPFlag, intpoint);
				detectPoint[0] = intpoint[0];	detectPoint[1] = intpoint[1];
				detectPoint[2] = intpoint[2];	detectPoint[3] = intpoint[3];
				detectPoint[4] = intpoint[4];	detectPoint[5] = intpoint[5];
				detectPoint[6] = intpoint[6];	detectPoint[7] = intpoint[7];

			}

			//////////////////Asyn image edit task//////////////////////
			PhotoInfo photoInfo;
			photoInfo= new PhotoInfo(mCardName);

			// The task gets the handler and the image path; the loading dialog shown above stays
			// up until the handler gets image_processing_finish.
			new ImageEditTask(mIPType,
					photoInfo,
					detectPoint,
					mImagePreviewHandler,
					mCardName,
					autoLight).execute(new Long[] {});
		}
	}

	/**
	 * Installs the rotate buttons as the action bar's custom view; each tap only changes the angle
	 * and the on-screen view, and the file is rotated later in checkRotate.
	 */
	private void setActionBar() {
		mActionBar = getActionBar();
		//-------action_bar-rotate---------------
		mLinearLayoutRotate = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.image_preview_action_bar, null); 

		mRotateLeft = (LinearLayout) mLinearLayoutRotate.findViewById(R.id.imageView_left);	
		mRotateLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding 270 modulo 360 turns by -90 degrees and keeps the angle in 0 to 270: 0
				// becomes 270, then 180.
				mIsRotate = (mIsRotate+270)%360;
				mIsTurnImage=1;
				float arrayLeft[]=new float[8];
				mInverse.reset();
				mPtv.getImageViewMatrix().invert(mInverse);
				mInverse.mapPoints(arrayLeft);

				mPtv.leftRotate();
			}
		});

		mRotateRight = (LinearLayout) mLinearLayoutRotate.findViewById(R.id.imageView_right);	
		mRotateRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding 90 modulo 360 turns clockwise and wraps: 270 becomes 0.
				mIsRotate = (mIsRotate+90)%360;
				mIsTurnImage=2;

				float arrayRight[]=new float[8];
				mInverse.reset();
				mPtv.getImageViewMatrix().invert(mInverse);
				mInverse.mapPoints(arrayRight);

				mPtv.rightRotate();
			}
		});

		// getActionBar returns null when the theme has no action bar, and then no custom bar is
		// installed.
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mLinearLayoutRotate, new ActionBar.LayoutParams(

					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT));
			// A fully transparent ColorDrawable keeps the icon area blank.
			mActionBar.setIcon(new ColorDrawable(0x00000000));// overwrite
			// original
			// icon
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}

	}

	/**
	 * Builds the wait dialog, binds the views and maps each button to a finish code: Next 5, Back
	 * side 1, Done 6, Retake straight to PREVIEW_ERROR.
	 */
	private void init() {
		mImageProcessDialog = new ProgressDialog(this);
		mImageProcessDialog.setMessage(getString(R.string.Tip_PleaseWait));
		mImageProcessDialog.setCancelable(false);
		mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mFrameLayoutCardImage = (FrameLayout) findViewById(R.id.FrameLayout_card_image);
		mZoomLayout = (ZoomLayout) findViewById(R.id.cut_zoom_layout);
		mZoomLayout.setWillNotDraw(false);

		mLinearLayoutNext = (LinearLayout) findViewById(R.id.linearLayout_next);
		mLinearLayoutReTake = (LinearLayout) findViewById(R.id.linearLayout_re_take);
		mLinearLayoutBackSide = (LinearLayout) findViewById(R.id.linearLayout_backside);
		mRelativeLayoutDone = (RelativeLayout) findViewById(R.id.framelayout_done);

		mCountTV = (TextView) findViewById(R.id.textview_single_pic_count);
		// The count badge shows only for a non-zero count, e.g. COUNT 3 shows "3".
		if (mCount != 0) {
			mCountTV.setVisibility(TextView.VISIBLE);
			mCountTV.setText(String.valueOf(mCount));
		}else{
			mCountTV.setVisibility(TextView.INVISIBLE);
		}

		if (mIsBackSide) {
			mLinearLayoutBackSide.setEnabled(false);
			mLinearLayoutBackSide.setClickable(false);
			mLinearLayoutBackSide.setBackgroundColor(Color.GRAY);
			// 8 is View.GONE and 0 is View.VISIBLE; the back side of a card cannot itself have a
			// back side.
			mLinearLayoutBackSide.setVisibility(8);
		} else {
			mLinearLayoutBackSide.setVisibility(0);
		}

		mLinearLayoutNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkRotate(5);
			}
		});

		mLinearLayoutReTake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retake skips checkRotate, so the file is left unrotated and the wait dialog is
				// not shown.
				finishPreview(PREVIEW_ERROR, mIsRotate, false);
			}
		});

		mLinearLayoutBackSide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkRotate(1);
			}
		});

		mRelativeLayoutDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkRotate(6);
			}
		});

		// In INTENT mode only Retake and Done stay visible, so the only outcomes are retake or
		// single-card recognition.
		if (mIsIntent) {
			mLinearLayoutNext.setVisibility(8);
			mLinearLayoutBackSide.setVisibility(8);
		}
	}

	/**
	 * mIsFinish and mIsWhichFinish must be set before the message is sent, because the handler
	 * reads them to choose its path; the rotation is written in place, with the same path as
	 * source and target. Example: two left taps give 180, which is passed to JpegFileRotation;
	 * four taps give 0 and no rotation.
	 */
	private void checkRotate(int which){
		if(mImageProcessDialog != null)
			mImageProcessDialog.show();
		mIsFinish = true;
		mIsWhichFinish = which;

		if(mIsRotate > 0)
			JNISDK.JpegFileRotation(mCardName.getBytes(), mIsRotate, mCardName.getBytes());
		Message message = new Message();
		message.what = R.id.image_processing_finish;
		mImagePreviewHandler.sendMessage(message);

	}

	/**
	 * Passes only the judge code, with no rotation or camera flag, and closes the activity.
	 */
	private void error(int judgeCodeId) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putInt("JUDGE_CODE_ID", judgeCodeId);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * A lifted second finger ends zoom mode; the last finger up resets the pointer count but
	 * leaves mTouchMode, which the next finger down sets to DRAG again.
	 */
	private void zoomAndDragUP(int Action){
		switch(Action){

		case MotionEvent.ACTION_POINTER_UP:    
			mTouchMode = NONE;
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			break;

		case MotionEvent.ACTION_UP:    
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);			
			nNumberPoints = 0;
			break;
		}
	}
	/**
	 *  setTouchListener
	 */
	private void setZoomLayoutOnTouch(){
		//---------- Set view-touch -----------------

		mZoomLayout.setOnTouchListener(new View.OnTouchListener() {

			// Masking with ACTION_MASK strips the pointer index, so second-finger down and up
			// events match the POINTER cases; returning true consumes the event so the rest of the
			// gesture keeps arriving.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:

					nNumberPoints =1;    		
					zoomAndDragDown(event);
					break;        
				case MotionEvent.ACTION_POINTER_DOWN:      	         	        
					mOldDist = getSpacing(event);
					getMidPoint(mMidStart, event);                
					// A spread of 10 px or less is too close to measure a scale from, so zoom mode
					// is not entered.
					if (mOldDist > 10f) 
						mTouchMode = ZOOM;                                    
					break;        
				case MotionEvent.ACTION_UP:
					zoomAndDragUP(MotionEvent.ACTION_UP);
					break;        
				case MotionEvent.ACTION_POINTER_UP:
					zoomAndDragUP(MotionEvent.ACTION_POINTER_UP);
					break;        
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(event);
					break;
				}            
				// Redraws after every event so matrix changes from the handlers show at once.
				mZoomLayout.invalidate();
				return true;
			}                      
		});
	}

	/**
	 * Pans in DRAG mode, and in ZOOM mode either scales (spread changed by more than 10 px) or
	 * pans by the two-finger midpoint (spread about the same).
	 */
	private void zoomAndDragMove(MotionEvent event){

		int Dx=0,Dy=0;  
		int capture_x = (int) event.getX();
		int capture_y = (int) event.getY();  

		if (nNumberPoints==2){
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mTouchMode ==  DRAG) {

			if (mLastXTouchPos == 0) {
				Dx = 0;
				Dy = 0;
			} else {
				Dx = capture_x - mLastXTouchPos;
				Dy = capture_y - mLastYTouchPos;
			}

			//-- record the last capture ---            
			mLastXTouchPos = capture_x;
			mLastYTouchPos = capture_y;

			//---- if the Dx, Dy isn't 0, then pan the image----
			if (Dx != 0 || Dy != 0) {  

				// The view's rectangle is mapped through the image matrix to get its displayed
				// size; panning is allowed only when that is larger than the view in some
				// dimension, so an image that fits cannot be dragged off.
				RectF rectf = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);

				final Matrix m = mZoomLayout.getImageViewMatrix();
				if (m != null) {
					m.mapRect(rectf);
				}
				if(rectf.width()<=mZoomLayoutWidth && rectf.height()<= mZoomLayoutHeight){
					//do nothing;
				}else{
					mZoomLayout.mOffsetMatrix.postTranslate(Dx, Dy);

				}
			}

		} else if (mTouchMode ==  ZOOM) {
			float newDist = getSpacing(event);            

			float dX = Math.abs(newDist - mOldDist);

			if (newDist > 10f && dX > 10f) {

				mZoomLayout.mIsScale = true;
				// Scale changes additively: spacing 200 then 250 gives dScale 1.25 and adds 0.25
				// to mScale, which is capped at 4.0.
				float dScale = newDist / mOldDist;
				mZoomLayout.mScale += (dScale - 1);

				if (mZoomLayout.mScale > 4.0f) {
					mZoomLayout.mScale = 4.0f;
					mZoomLayout.mIsScale = true;
				}
				mZoomLayout.mZoomMatrix.reset();

				// Below the base scale the zoom resets to the base X and Y scales and clears
				// mIsScale, so the parent may intercept touches again.
				if (mZoomLayout.mScale < mZoomLayout.mBaseScale) {
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
					mZoomLayout.mIsScale = false;
					mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mBaseScaleX, mZoomLayout.mBaseScaleY,mMidStart.x,
							mZoomLayoutHeight/2);
				}else {
					// The pivot is the starting midpoint's x but the view's vertical center, not
					// the finger midpoint's y.
					mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mMidStart.x,
							mZoomLayoutHeight/2);
				}
				mOldDist = newDist;

				// Set prev-touch point be zero
				mPrevTouch.x = 0;
				mPrevTouch.y = 0;
			} else {
				// Two-finger pan: the midpoint delta moves the offset matrix, under the same fit
				// check as a single-finger drag.
				if (event.getPointerCount() == 2) {
					int x = (int) (event.getX(0) + event.getX(1)) / 2;
					int y = (int) (event.getY(0) + event.getY(1)) / 2;
					int dx = 0;
					int dy = 0;

					if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {
						dx = x - mPrevTouch.x;
						dy = y - mPrevTouch.y;

						if (dx != 0 || dy != 0) {
							RectF rectf = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);
							final Matrix m = mZoomLayout.getImageViewMatrix();
							if (m != null) {
								m.mapRect(rectf);
							}
							if(rectf.width()<=mZoomLayoutWidth && rectf.height()<= mZoomLayoutHeight){
								//do nothing;
							}else{
								mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
							}
						}
					}

					mPrevTouch.x = x;
					mPrevTouch.y = y;
					// Resetting the baseline means slow spread changes during a pan do not build
					// up into a sudden zoom jump later.
					mOldDist = getSpacing(event);
				}
			}
		}
	}


	/**
	 * With one pointer this returns that pointer's distance from the view origin; with more it
	 * uses only the first two, e.g. (0,0) and (30,40) give 50.
	 */
	public static float getSpacing(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Records the view size and the start point for later moves, sets DRAG mode, and toggles zoom
	 * on a double tap.
	 */
	private void zoomAndDragDown(MotionEvent event){
		getRealPoint(event);
		mZoomLayoutWidth = mZoomLayout.getWidth();
		mZoomLayoutHeight = mZoomLayout.getHeight();

		int xx = (int) event.getX();
		int yy = (int) event.getY();
		mLastXTouchPos = xx;
		mLastYTouchPos = yy;
		mOldDist = getSpacing(event);
		mTouchStart.set(event.getX(), event.getY());
		mTouchMode = DRAG;
		// While zoomed the parent may not intercept, so a drag pans the image instead of scrolling
		// a containing view.
		if( mZoomLayout.mIsScale == true)	
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
		else
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);

		// Detect double tap event
		long time = System.currentTimeMillis();            
		// Two downs less than 250 ms apart count as a double tap: a scale other than 1.0 goes back
		// to the base scale, and a scale of exactly 1.0 jumps to 4.0 about the view center.
		if ((mLastTouchTime != -1) &&  (time - mLastTouchTime < 250)) {

			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();

			if (mZoomLayout.mScale != 1.0f) 
				mZoomLayout.mScale = mZoomLayout.mBaseScale;
			else 
				mZoomLayout.mScale = 4.0f;

			mZoomLayout.mZoomMatrix.reset();
			mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale,(int)(mZoomLayoutWidth/2),(int)(mZoomLayoutHeight/2));
			mZoomLayout.invalidate();

			// The time is updated in both branches, so a third quick tap counts as another double
			// tap and toggles again.
			mLastTouchTime = time;
		}else {
			mLastTouchTime = time;
		}       
	}


	//Calculate the Mid point
	public static void getMidPoint(PointF point, MotionEvent event) {
		// Reads pointer index 1, so it needs at least two pointers; it is only called on
		// ACTION_POINTER_DOWN.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	//---this function will compute the real-touching position on screen---
	private void getRealPoint(MotionEvent event){
		// -------- Compute the display matrix ------
		mInverse.reset();
		// If the display matrix cannot be inverted, invert leaves mInverse at the identity from
		// reset, and the touch point passes through unchanged into mXYPoint, cut to whole pixels.
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		mTempXY[0] = event.getX();	mTempXY[1] = event.getY();        
		mInverse.mapPoints(mTempXY);
		mXYPoint.x = (int) mTempXY[0];  mXYPoint.y = (int) mTempXY[1]; 
	}

	/**
	 * The caller reads JUDGE_CODE_ID for the chosen action, ROTATE_ANGLE in degrees, and
	 * FINISH_CAMERA to know whether to close capture.
	 */
	private void finishPreview(int judgeCodeId, int RotateAngle, boolean bIsFinishCamera) {
		Bundle bundle = new Bundle();
		bundle.putInt("JUDGE_CODE_ID", judgeCodeId);
		bundle.putInt("ROTATE_ANGLE", RotateAngle);
		bundle.putBoolean("FINISH_CAMERA", bIsFinishCamera);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Runs native card recognition off the UI thread for one or two sides, opens the card editor
	 * on success, and always ends the preview with FINISH_CAMERA true.
	 */
	private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {

		private ProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * The app's first signing signature and its data directory path are passed to each native
		 * call along with the image bytes.
		 */
		@Override
		protected Boolean doInBackground(Byte... cardLanguages) {
			boolean isSuccessful = false;
			PackageInfo packageInfo;
			try {
				packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 
						PackageManager.GET_SIGNATURES);
				Signature[] sigs = packageInfo.signatures;
				String sLibPath = getApplicationContext().getApplicationInfo().dataDir + File.separator;
				byte[] _sImage = null;
				CardModel cardModel = new CardModel();
				cardModel.mID = mCardID;
				// The created and recognized times are the same instant, as an ISO-8601 UTC
				// string.
				cardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
				cardModel.mRecognizedTime = cardModel.mCreatedTime;

				// Store the parsed card data into parser_param_front object
				ParserUtil.PARSER_PARAM parser_param_front = new ParserUtil.PARSER_PARAM();
				parser_param_front.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
				parser_param_front.mCardType = 0;
				parser_param_front.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(ImagePreview.this);
				parser_param_front.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(ImagePreview.this);

				// Store the parsed card data into parser_param_rear object
				ParserUtil.PARSER_PARAM parser_param_rear = new ParserUtil.PARSER_PARAM();
				parser_param_rear.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
				parser_param_rear.mCardType = 0;
				parser_param_rear.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(ImagePreview.this);
				parser_param_rear.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(ImagePreview.this);

				isSuccessful = true;
				// One 2048-char result buffer per side; index i is the side, so i = 0 reads the
				// front image (flag true) and i = 1 the rear.
				char[][] parseXML = new char[2][2048];
				for (int i = 0; i < cardLanguages.length; i++) {
					if(i == 0){
						_sImage = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(cardModel.mID, true));
					}else{
						_sImage = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(cardModel.mID, false));
					}

					if(_sImage != null){
						int transLang = AppPreferenceManager.getInstance().getExportLang(getApplicationContext());
						int ret = JNISDK.Understanding_BizCard_Batch(sLibPath.getBytes(), _sImage, 1, 1, 
								parseXML[i], (byte)0, cardLanguages[i], (byte)transLang, sigs[0].toCharsString().getBytes());
						// A negative return or an unreadable image ends the loop and marks
						// failure; a success clones the buffer into that side's params.
						if(ret >= 0){
							if(i==0){
								cardModel.mFrontRecognizedLang = String.valueOf(cardLanguages[i]);
								parser_param_front.mCardSide = i;
								parser_param_front.mRecogLang = cardLanguages[i];
								parser_param_front.mResult = parseXML[i].clone();
							}else{
								cardModel.mRearRecognizedLang = String.valueOf(cardLanguages[i]);
								parser_param_rear.mCardSide = i;
								parser_param_rear.mRecogLang = cardLanguages[i];
								parser_param_rear.mResult = parseXML[i].clone();
							}

						}else{
							isSuccessful = false;
							break;
						}	
					}else{
						isSuccessful = false;
						break;
					}
				}
				if ((mProgressDialog != null)) {
					mProgressDialog.dismiss();
				}

				if (isSuccessful) {
					Intent i = new Intent(getApplicationContext(), CardEditorActivity.class);
					i.putExtra("card_id", cardModel.mID);
					i.putExtra("parser_param_front", parser_param_front);
					i.putExtra("parser_param_rear", parser_param_rear);
					if(mIsIntent){
						// The editor gets new_mode 3 when INTENT was set and 2 otherwise.
						i.putExtra("new_mode", 3);
					}else{
						i.putExtra("new_mode", 2);
					}
					startActivity(i);

					// After success the preview returns INTENT_FOR_RESULT; after failure
					// mIsWhichFinish keeps 6, so the caller sees the Done code.
					mIsWhichFinish = INTENT_FOR_RESULT;
				} 
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isSuccessful;
		}

		/**
		 * Both outcomes close the preview with the camera flag set; only the judge code in
		 * mIsWhichFinish differs.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (result) {
				finishPreview(mIsWhichFinish, mIsRotate, true);
			} else {
				finishPreview(mIsWhichFinish, mIsRotate, true);
			}
		}
	}

	/**
	 * Any key, not only back, ends the preview like Retake, and the event still goes to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		finishPreview(PREVIEW_ERROR, mIsRotate, false);
		return super.onKeyDown(keyCode, event);
	}
}
