package com.zenvetia.camera;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import java.util.ArrayList;
import java.util.List;

public class Camera extends NoSearchActivity implements
		ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
		SensorEventListener, View.OnClickListener {

	public static SurfaceView   mSurfaceView;

	public static boolean mIsQRcode = false;

	/** 校正后摄像头的旋转角度 */
	public int mPicRotate = 0;
	private final ShutterCallback mShutterCallback;
	private final Handler mHandler;
	private long mCaptureStartTime;
	public long mShutterLag;
	private long mShutterCallbackTime;
	private long mPostViewPictureCallbackTime;

	private boolean mPreviewing;
	private boolean mPausing;
	private ContentResolver mContentResolver;

	private android.hardware.Camera mCameraDevice;
	private android.hardware.Camera.Parameters mParameters;
	private ComboPreferences mPreferences;

	private String mFocusMode;
	private String mSceneMode;
	private int mUpdateSet;
	private boolean mHasFlash;
	private android.hardware.Camera.Size mPreviewSize;

	/**
	 * Static, so the side is shared by every instance of this activity.
	 */
	private static int mCardSide = 1;

	private int mStatus;

	private boolean    mIsSafeTakePicture=true;
	private byte       mDefaultLanguage;

	private ImageCapture mImageCapture;

	private class ImageCapture {
        private int storeImage(byte[] data, String strPath) {
            try {
		        long dateTaken = System.currentTimeMillis();
				String title = createName(dateTaken);
	            int[] degree = new int[1];

	            ImageManager.addImage(mContentResolver, title,
						dateTaken, "", strPath, null, data, degree, mPicRotate);
	            // Returns the rotation handed back through degree, or 0 if storing throws.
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

        private void capture() {
        	try {
                // A rejected parameter set is logged, and the capture still goes ahead with
                // whatever the device holds.
                mCameraDevice.setParameters(mParameters);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

        	// Only one takePicture is issued. The flag is cleared here, so later snaps do nothing
        	// until it is set true again.
        	if (mIsSafeTakePicture) {
        		mCameraDevice.takePicture(mShutterCallback, null, null,
        				new JpegPictureCallback());
        		mIsSafeTakePicture=false;
        	}

            // takePicture stops the preview, so the state is marked as not previewing.
            mPreviewing = false;
        }

        public void onSnap() {

            // status 2: a capture is already being processed
            if (mPausing || mStatus == 2) {
                return;
            }
            mCaptureStartTime = System.currentTimeMillis();
            mPostViewPictureCallbackTime = 0;
            // Set before initiating so a repeated snap during capture returns early.
            mStatus = 2;
            if (mImageCapture != null) {
            	mImageCapture.initiate();
            }
        }
    }

	/**
	 * An exact 1600x1200 wins at once. Otherwise the pick is the exact 16:9 size with area
	 * strictly between 1,267,200 and 3,145,728 nearest 1,920,000, for example 1920x1080 at
	 * 2,073,600, diff 153,600. Failing that, any size above 1,267,200 is used. Returns null if
	 * nothing qualifies.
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
				// Exact float equality holds for sizes like 1920x1080, whose ratio is exactly 16:9
				// and rounds the same as 16f/9f.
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
		// mOptimalSize is non-null here only after the 1600x1200 match.
		if (mOptimalSize == null && getIndex != -1) {
			mOptimalSize = sizes.get(getIndex);
		}
		Log.d("ZenveTia", "getOptimalPictureSize getIndex2=" + getIndex);
		return mOptimalSize;
    }

	/**
	 * Picks a preview size within 0.05 of targetRatio, at least 400 high, with height closest to
	 * the screen's shorter side. If none matches, ratio and floor are dropped. Returns null only
	 * for a null list.
	 */
	private android.hardware.Camera.Size getOptimalPreviewSize(List<android.hardware.Camera.Size> sizes, double targetRatio) {
		Log.d("ZenveTia", "getOptimalPreviewSize");
		Log.d("ZenveTia", "aTargetRatio: " + targetRatio);
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) return null;

        android.hardware.Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

		Display display=getWindowManager().getDefaultDisplay();
		int getTargetHeight=Math.min(display.getHeight(), display.getWidth());

		Log.d("ZenveTia", "getTargetHeight: " + getTargetHeight);

		// Falls back to the window service's display height when the shorter side reads as zero or
		// less.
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
			 if (getTargetHeight > 1000) {
				 for (android.hardware.Camera.Size ptrSize : sizes) {
					 Log.d("ZenveTia", "ptrSize: [" + ptrSize.width+"] [" + ptrSize.height+"]");
					 double ratio = (double) ptrSize.width / ptrSize.height;
					 if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
					 // minDiff carries over from the first pass, so a size must be closer to half
					 // the screen height than the first pick was to the full height. When the
					 // first pass hit exactly (minDiff 0), the next ratio-matching size always
					 // replaces it. Example: short side 1440, first pick 1920x1080 (diff 360),
					 // then 1280x720 (diff 0 to 720) wins.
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

	private boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

	/**
	 * Picture size is set first because the preview ratio and the frame layout's aspect ratio are
	 * derived from it.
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
			if(!mParameters.getPreviewSize().equals(optimalSize2)){
				mParameters.setPreviewSize(optimalSize2.width, optimalSize2.height);
				mCameraDevice.setParameters(mParameters);
				mParameters = mCameraDevice.getParameters();
			}
		}

		// The QR path sets focus mode only, and leaves scene and flash untouched.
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

			mSceneMode=mPreferences.getString("pref_camera_imagemode_key",getString(R.string.pref_camera_scenemode_default));
			if (isSupported(mSceneMode,
					mParameters.getSupportedSceneModes())) {
				// Changing the scene mode may change other parameters, so it is pushed and re-read
				// before flash and focus are chosen.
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

	private void setCameraParameters(int updateSet) {
        // Parameters are re-read so the update starts from the device's current state.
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

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		keepScreenOnAwhile();
	}

	// message 4: clear the keep-screen-on flag
	private void resetScreenOn() {
        mHandler.removeMessages(4);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOnAwhile() {
        mHandler.removeMessages(4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 120000 ms keeps the screen on for two minutes, and every user interaction restarts the
        // timer.
        mHandler.sendEmptyMessageDelayed(4, 120000L);
    }

	/**
	 * Keeps the indicator's margins from going negative or past the preview surface's right and
	 * bottom edges. mSurfaceView must already be set.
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

	private int[] mTouch;

	private int mCheckTouchAres = 0;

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

			// Does nothing unless the device supports metering areas and transCoordinate has
			// flagged a touch. This does not clear the flag, so call it before
			// setPreviewFocusAreaDetect for the same touch.
			if (param.getMaxNumMeteringAreas()> 0 &&  mCheckTouchAres != 0 ) {

				// The array order {aTop, aLeft, aDown, aRight} goes into Rect as left, top, right,
				// bottom. The vertical screen offsets therefore become the rect's horizontal
				// edges.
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
		// The flag is cleared whether or not an area was applied, so each touch drives at most one
		// focus-area update.
		mCheckTouchAres = 0;

	}

	/**
	 * Maps a touch on the preview surface into the camera's -1000..1000 area space and returns
	 * {aTop, aLeft, aDown, aRight}. Example: a 1000x2000 surface gives halfW 500, halfH 1000,
	 * distanceW 2 and distanceH 1. A touch with mirrored touchX 100 and touchY 400 gives aGap =
	 * min(250, 400, 100) = 100, so top -700, down -500, left -900, right -700.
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

			// X is mirrored before the quadrant tests, and with orientation 270 Y has already been
			// flipped. A touch exactly on a half line, or at or past the far edge, matches no
			// quadrant and gets the fallback area.
			touchX = mSurfaceView.getWidth() - touchX;

			mCheckTouchAres = 1;

			//第一象限
			if (touchY >= 0 && touchY < touchHalfH && touchX >= 0 && touchX < touchHalfW) {
				// A zero coordinate is moved to 10 so the half-size taken from it is never 0.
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

				// The half-size works out as min(250, aGapH, aGapW), so the box shrinks near the
				// edges.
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

		aLeft = clamp(aLeft, -1000, 1000);
		aRight = clamp(aRight, -1000, 1000);
		aDown = clamp(aDown, -1000, 1000);
		aTop = clamp(aTop, -1000, 1000);

		// Clamping can give a zero-width or zero-height box, so one edge is moved by 1 to keep the
		// two sides distinct.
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
		// Set even when the fallback box was used, so the metering and focus setters still apply
		// it.
		mCheckTouchAres = 1;
		mTouch = new int[] { aTop, aLeft, aDown, aRight };

		return mTouch;
	}

	private Point getDefaultFocusPoint(int mCurrentOrientation) {
		Point mPoint = new Point();
		int h = mSurfaceView.getWidth() / 2;
		// Each unit of mCurrentOrientation moves the point 150 px below the vertical centre.
		int w = mSurfaceView.getHeight() / 2 + mCurrentOrientation * 150;
		mPoint.x = h;
		mPoint.y = w;
		return mPoint;
	}

	private void saveHasTokenPic() {

		// The language is refreshed only for side 2; other sides reuse the last value.
		if (mCardSide == 2) {
    		mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
		}

		// The thread pool lets recognition run in parallel with other AsyncTasks rather than queue
		// behind them.
		new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
	}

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
			// Front cameras are mirrored, so the sum is negated. Example: back camera at 90 with
			// display at 90 gives 0; front camera at 270 with display at 0 gives 90.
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

	private final class ShutterCallback
	implements android.hardware.Camera.ShutterCallback
	{
		public void onShutter() {

			mShutterCallbackTime = System.currentTimeMillis();
			// Lag runs from onSnap's start time to the shutter callback.
			mShutterLag = mShutterCallbackTime - mCaptureStartTime;
			clearFocusState();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
	}

}
