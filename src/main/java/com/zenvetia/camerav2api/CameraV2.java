package com.zenvetia.camerav2api;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The back camera through android.hardware.camera2, for CameraV2Activity. It shows the preview on
 * an AutoFitTextureView, hands every preview frame (YUV_420_888) to CameraCallback.onPreview and
 * a picture taken with takePicture() (JPEG, turned upright for the way the device is held) to
 * onCaptureSuccess. All callbacks come on the main thread; the camera itself runs on a thread of
 * its own between onResume and onPause.
 */
public class CameraV2
{
	private static final String TAG = "CameraV2";

	/** setFlash: light on (torch, so it lights the preview and the picture) / off. */
	public static final int FLASH_ON = 42;
	public static final int FLASH_OFF = 43;
	/** setLight: light compensation of the captured card on / off (kept in the app settings). */
	public static final int LIGHT_ON = 51;
	public static final int LIGHT_OFF = 52;
	/** setCut: clipping of the captured card on / off (kept in the app settings). */
	public static final int CUT_ON = 61;
	public static final int CUT_OFF = 62;
	/** setFocusMode: macro / automatic (continuous where the camera has it). */
	public static final int FOCUS_MACRO = 71;
	public static final int FOCUS_AUTO = 72;
	/** getOrientation, onOrientationChanged: device held sideways / upright. */
	public static final int ORIENTATION_LANDSCAPE = 10;
	public static final int ORIENTATION_PORTRAIT = 11;

	/**
	 * onCaptureFail codes. A camera device error is passed on with its
	 * CameraDevice.StateCallback code (1 to 5).
	 */
	public static final int ERROR_NO_CAMERA = -1;
	public static final int ERROR_OPEN = -2;
	public static final int ERROR_SESSION = -3;
	public static final int ERROR_NOT_READY = -4;
	public static final int ERROR_CAPTURE = -5;

	/**
	 * Each side is capped on its own, so a 1080x1920 size is skipped (1920 > 1080).
	 */
	private static final int MAX_PREVIEW_WIDTH = 1920;
	private static final int MAX_PREVIEW_HEIGHT = 1080;
	/**
	 * Counted from the trigger in takePicture. It is only checked when a frame result arrives.
	 */
	private static final long FOCUS_LOCK_TIMEOUT_MS = 2000;

	/**
	 * mState: PREVIEW accepts takePicture; WAITING_LOCK waits for the focus lock; CAPTURING runs
	 * from the still request until unlockFocus.
	 */
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;
	private static final int STATE_CAPTURING = 2;
	/**
	 * Marks the trigger request of takePicture so its result can be recognised in
	 * mCaptureCallback.
	 */
	private static final String TAG_FOCUS_TRIGGER = "focus_trigger";

	private final Activity mActivity;
	private final AutoFitTextureView mTextureView;
	private final int mPreviewFps;
	private final int mPicturePixels;
	private final CameraManager mManager;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Held from openCamera until a StateCallback method or an open failure releases it. Only one
	 * opening runs at a time, and closeCamera waits for it.
	 */
	private final Semaphore mOpenLock = new Semaphore(1);
	private final OrientationEventListener mOrientationListener;
	private CameraCallback mCallback;

	private String mCameraId;
	private CameraCharacteristics mCharacteristics;
	/**
	 * Used when the characteristics give no sensor orientation.
	 */
	private int mSensorOrientation = 90;
	private boolean mFlashSupported = false;
	/**
	 * Empty means no autofocus mode is known, so afMode returns CONTROL_AF_MODE_OFF.
	 */
	private int[] mAfModes = new int[0];
	/**
	 * Stays null when no range fits the wanted rate; requests then set no frame rate range.
	 */
	private Range<Integer> mFpsRange;

	private HandlerThread mThread;
	private Handler mHandler;
	/**
	 * The volatile fields are read on both the main thread and the camera thread.
	 */
	private volatile CameraDevice mDevice;
	private volatile CameraCaptureSession mSession;
	private CaptureRequest.Builder mPreviewBuilder;
	private volatile ImageReader mJpegReader;
	private volatile ImageReader mYuvReader;
	private Size mPreviewSize;
	private Size mYuvSize;

	private volatile boolean mFlashOn = false;
	private volatile int mFocusMode = FOCUS_AUTO;
	private volatile int mOrientation = ORIENTATION_PORTRAIT;
	/**
	 * Used on the camera thread, and in closeCamera only after that thread has stopped.
	 */
	private int mState = STATE_PREVIEW;
	private boolean mTriggerSeen;
	private long mLockStart;

	/**
	 * @param activity      the activity showing the preview
	 * @param textureViewId id of its AutoFitTextureView
	 * @param previewFps    highest preview frame rate wanted
	 * @param picturePixels wanted picture size in pixels; the JPEG size nearest to it is used
	 */
	public CameraV2(Activity activity, int textureViewId, int previewFps, int picturePixels)
	{
		mActivity = activity;
		mTextureView = (AutoFitTextureView) activity.findViewById(textureViewId);
		mPreviewFps = previewFps;
		mPicturePixels = picturePixels;
		mManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		findBackCamera();
		mOrientationListener = new OrientationEventListener(activity)
		{
			@Override
			public void onOrientationChanged(int degrees)
			{
				if (degrees == ORIENTATION_UNKNOWN)
					return;
				// 45 to 134 and 225 to 314 degrees count as sideways. For example 90 is landscape,
				// while 10 and 350 are portrait.
				boolean sideways = (degrees >= 45 && degrees < 135) || (degrees >= 225 && degrees < 315);
				int orientation = sideways ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
				// Reports only a change between the two states, not every degree.
				if (orientation != mOrientation)
				{
					mOrientation = orientation;
					if (mCallback != null)
						mCallback.onOrientationChanged(orientation);
				}
			}
		};
	}

	/** Picks the first back-facing camera (or the first camera) and reads what it supports. */
	private void findBackCamera()
	{
		try
		{
			String[] ids = mManager.getCameraIdList();
			for (String id : ids)
			{
				Integer facing = mManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				// facing is unboxed for the comparison, so the null check is needed.
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
				{
					mCameraId = id;
					break;
				}
			}
			// With no back camera the first camera is used. With no camera at all mCameraId stays
			// null and openCamera reports ERROR_NO_CAMERA.
			if (mCameraId == null && ids.length > 0)
				mCameraId = ids[0];
			if (mCameraId == null)
				return;
			
			mCharacteristics = mManager.getCameraCharacteristics(mCameraId);
			Boolean flash = mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			mFlashSupported = flash != null && flash;
			int[] afModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			if (afModes != null)
				mAfModes = afModes;
			Integer sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			if (sensor != null)
				mSensorOrientation = sensor;
			// The fastest range up to the wanted rate, with the lowest floor (longer exposures in
			// dim light).
			Range<Integer>[] ranges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
			if (ranges != null)
			{
				for (Range<Integer> r : ranges)
				{
					// Example for a wanted 30 fps: [24, 60] is skipped; of [15, 30], [30, 30] and
					// [7, 30], [7, 30] is chosen. equals compares the boxed uppers by value.
					if (r.getUpper() > mPreviewFps)
						continue;
					if (mFpsRange == null || r.getUpper() > mFpsRange.getUpper()
							|| (r.getUpper().equals(mFpsRange.getUpper()) && r.getLower() < mFpsRange.getLower()))
						mFpsRange = r;
				}
			}
		}
		catch (CameraAccessException e)
		{
			Log.e(TAG, "findBackCamera", e);
			mCameraId = null;
		}
	}

	public void setCameraCallback(CameraCallback callback)
	{
		mCallback = callback;
	}

	public boolean isFlashSupported()
	{
		return mFlashSupported;
	}

	public boolean isMacroSupported()
	{
		return hasAfMode(CaptureRequest.CONTROL_AF_MODE_MACRO);
	}

	/** ORIENTATION_LANDSCAPE (10) or ORIENTATION_PORTRAIT (11). */
	public int getOrientation()
	{
		return mOrientation;
	}

	/** Size of the preview shown, or null before the camera has been opened. */
	public Size getPreviewSize()
	{
		return mPreviewSize;
	}

	/** Size of the frames given to onPreview, or null before the camera has been opened. */
	public Size getPreviewYUVSize()
	{
		return mYuvSize;
	}

	/** FLASH_ON (42) or FLASH_OFF (43); ignored by a camera without flash. */
	public void setFlash(int flash)
	{
		mFlashOn = flash == FLASH_ON;
		// A flash change does not refocus. Without a camera thread the value is still kept and is
		// used by the next session through applySettings.
		postUpdatePreview(false);
	}

	/** FOCUS_MACRO (71) or FOCUS_AUTO (72). */
	public void setFocusMode(int mode)
	{
		mFocusMode = mode;
		// Macro and auto focus need a new trigger to move the lens after the change.
		postUpdatePreview(true);
	}

	/** LIGHT_ON (51) or LIGHT_OFF (52): stores the light compensation setting of the app. */
	public void setLight(Context context, int light)
	{
		// Only stored; the camera requests do not use it.
		AppPreferenceManager.setImageProcessLightValue(context, light == LIGHT_ON);
	}

	/** CUT_ON (61) or CUT_OFF (62): stores the clipping setting of the app. */
	public void setCut(Context context, int cut)
	{
		AppPreferenceManager.setImageProcessTwistValue(context, cut == CUT_ON);
	}

	/**
	 * Starts the camera thread and the orientation listener and opens the camera as soon as the
	 * preview surface exists.
	 */
	public void onResume(Activity activity)
	{
		// Must come first: openCamera does nothing while mHandler is null.
		startBackgroundThread();
		if (mOrientationListener.canDetectOrientation())
			mOrientationListener.enable();
		// Either the surface exists now or the camera opens in onSurfaceTextureAvailable.
		if (mTextureView.isAvailable())
			openCamera(mTextureView.getWidth(), mTextureView.getHeight());
		else
			mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
	}

	/** Closes the camera and stops its thread; calling it again does nothing. */
	public void onPause(Activity activity)
	{
		mOrientationListener.disable();
		closeCamera();
	}

	/**
	 * Focuses (the focus is locked for the shot; after 2 seconds without lock the picture is taken
	 * anyway) and takes a JPEG picture, delivered to onCaptureSuccess. Ignored while a picture is
	 * being taken.
	 */
	public void takePicture()
	{
		// Local copy, because onPause sets mHandler to null.
		final Handler handler = mHandler;
		if (handler == null)
		{
			fail(ERROR_NOT_READY);
			return;
		}
		handler.post(new Runnable()
		{
			public void run()
			{
				if (mSession == null || mDevice == null)
				{
					fail(ERROR_NOT_READY);
					return;
				}
				// A second call while focusing or capturing is ignored without a failure.
				if (mState != STATE_PREVIEW)
					return;
				// Without autofocus there is no lock to wait for.
				if (afMode() == CaptureRequest.CONTROL_AF_MODE_OFF)
				{
					captureStill();
					return;
				}
				mState = STATE_WAITING_LOCK;
				mTriggerSeen = false;
				mLockStart = System.currentTimeMillis();
				triggerFocus(CaptureRequest.CONTROL_AF_TRIGGER_START, TAG_FOCUS_TRIGGER);
			}
		});
	}

	private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener()
	{
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
		{
			// Runs on the main thread, like the openCamera call in onResume.
			openCamera(width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
		{
			configureTransform(width, height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
		{
			// true lets the TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture texture)
		{
		}
	};

	private void startBackgroundThread()
	{
		// A second onResume keeps the running thread.
		if (mThread != null)
			return;
		mThread = new HandlerThread("CameraV2");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	/** Lets the work already posted to the camera thread finish, then ends the thread. */
	private void stopBackgroundThread()
	{
		if (mThread == null)
			return;
		// quitSafely still runs messages that are already due, then join waits for the thread to
		// end. Nothing posted later runs.
		mThread.quitSafely();
		try
		{
			mThread.join();
		}
		catch (InterruptedException e)
		{
			Log.w(TAG, "stopBackgroundThread", e);
		}
		mThread = null;
		mHandler = null;
	}

	/** Called on the main thread. */
	private void openCamera(int width, int height)
	{
		if (mCameraId == null)
		{
			fail(ERROR_NO_CAMERA);
			return;
		}
		// mDevice != null means the camera is already open. A failed tryAcquire means an opening
		// is still in progress.
		if (mHandler == null || mDevice != null || !mOpenLock.tryAcquire())
			return;
		try
		{
			// Must run before configureTransform, which needs mPreviewSize.
			setUpOutputs();
			configureTransform(width, height);
			mManager.openCamera(mCameraId, mStateCallback, mHandler);
		}
		catch (CameraAccessException | SecurityException | IllegalArgumentException e)
		{
			Log.e(TAG, "openCamera", e);
			// No StateCallback will come after a failed openCamera call, so the lock is released
			// here.
			mOpenLock.release();
			fail(ERROR_OPEN);
		}
	}

	/**
	 * Called on the main thread. The camera thread is stopped first, so nothing works on the
	 * camera while it is closed here.
	 */
	private void closeCamera()
	{
		boolean locked = false;
		try
		{
			// An opening in progress finishes first, so its device is not left open.
			locked = mOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Log.w(TAG, "closeCamera", e);
		}
		// The thread stops before the session and device close, so no camera callback touches them
		// while they close.
		stopBackgroundThread();
		if (mSession != null)
		{
			mSession.close();
			mSession = null;
		}
		if (mDevice != null)
		{
			mDevice.close();
			mDevice = null;
		}
		if (mYuvReader != null)
		{
			mYuvReader.close();
			mYuvReader = null;
		}
		if (mJpegReader != null)
		{
			mJpegReader.close();
			mJpegReader = null;
		}
		mPreviewBuilder = null;
		// A picture cut off by the pause does not block takePicture after the next onResume.
		mState = STATE_PREVIEW;
		// Released only if acquired here. After the 2.5 s timeout the pending opening still holds
		// it, and its StateCallback releases it.
		if (locked)
			mOpenLock.release();
	}

	/**
	 * Chooses the picture size (nearest to the wanted pixel count), the preview size (same shape,
	 * at most 1920x1080, also offered for YUV frames if possible) and creates the image readers.
	 */
	private void setUpOutputs()
	{
		StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		Size picture = null;
		// The size with the pixel count nearest the wanted one wins; on a tie the first listed
		// wins. For a wanted 8,000,000: 3264x2448 = 7,990,272 beats 4000x3000 = 12,000,000.
		for (Size s : map.getOutputSizes(ImageFormat.JPEG))
		{
			if (picture == null || Math.abs((long) s.getWidth() * s.getHeight() - mPicturePixels)
					< Math.abs((long) picture.getWidth() * picture.getHeight() - mPicturePixels))
				picture = s;
		}
		Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
		List<Size> yuvList = Arrays.asList(yuvSizes);
		mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), yuvList, picture);
		// The preview size is reused for YUV frames when that format offers it.
		mYuvSize = yuvList.contains(mPreviewSize) ? mPreviewSize : choosePreviewSize(yuvSizes, yuvList, picture);

		// For a turned sensor the view ratio is swapped. Preview 1920x1080 with sensor 90 at
		// ROTATION_0 gives 1080:1920.
		if (isSensorTurned())
			mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
		else
			mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());

		mJpegReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 2);
		// Both readers call back on the camera thread.
		mJpegReader.setOnImageAvailableListener(mJpegListener, mHandler);
		// When the receiver holds every buffer, acquiring throws and mYuvListener drops the frame.
		mYuvReader = ImageReader.newInstance(mYuvSize.getWidth(), mYuvSize.getHeight(), ImageFormat.YUV_420_888, 3);
		mYuvReader.setOnImageAvailableListener(mYuvListener, mHandler);
	}

	/** Prefers the shape of the picture, then sizes also offered in yuvSizes, then the larger. */
	private static Size choosePreviewSize(Size[] choices, List<Size> yuvSizes, Size picture)
	{
		Size best = null;
		int bestScore = -1;
		for (Size s : choices)
		{
			if (s.getWidth() > MAX_PREVIEW_WIDTH || s.getHeight() > MAX_PREVIEW_HEIGHT)
				continue;
			// Exact cross-multiplication, with no rounding. 1440x1080 matches 4000x3000 because
			// 1440*3000 = 1080*4000 = 4,320,000.
			boolean sameShape = (long) s.getWidth() * picture.getHeight() == (long) s.getHeight() * picture.getWidth();
			// The matching shape (2) outweighs being offered for YUV (1). Among equal scores the
			// larger area wins.
			int score = (sameShape ? 2 : 0) + (yuvSizes.contains(s) ? 1 : 0);
			if (best == null || score > bestScore
					|| (score == bestScore && (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight()))
			{
				best = s;
				bestScore = score;
			}
		}
		// When every choice exceeds the cap, the last listed size is used.
		return best != null ? best : choices[choices.length - 1];
	}

	private int getDisplayRotation()
	{
		return mActivity.getWindowManager().getDefaultDisplay().getRotation();
	}

	/** True if the sensor image is turned a quarter against the display. */
	private boolean isSensorTurned()
	{
		int rotation = getDisplayRotation();
		boolean displaySideways = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean sensorSideways = mSensorOrientation == 90 || mSensorOrientation == 270;
		// Example: a phone upright (ROTATION_0) with sensor 90 gives true.
		return displaySideways != sensorSideways;
	}

	/** Turns the preview for a display in landscape (rotation 90 or 270) or upside down. */
	private void configureTransform(int viewWidth, int viewHeight)
	{
		if (mPreviewSize == null || viewWidth == 0 || viewHeight == 0)
			return;
		int rotation = getDisplayRotation();
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
		{
			// The buffer is turned a quarter, so its width and height swap.
			RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			// Scales up by the larger factor, so the preview fills the view and overflow is
			// cropped, not letterboxed.
			float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(), (float) viewWidth / mPreviewSize.getWidth());
			matrix.postScale(scale, scale, centerX, centerY);
			// Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so the turn is -90 or 90 degrees.
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
		}
		else if (rotation == Surface.ROTATION_180)
		{
			matrix.postRotate(180, centerX, centerY);
		}
		// At ROTATION_0 this sets the identity matrix.
		mTextureView.setTransform(matrix);
	}

	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
	{
		@Override
		public void onOpened(CameraDevice device)
		{
			mDevice = device;
			// The open is complete, so closeCamera can go on. The session is created on the camera
			// thread.
			mOpenLock.release();
			createSession();
		}

		@Override
		public void onDisconnected(CameraDevice device)
		{
			// No failure is reported for a disconnect.
			mOpenLock.release();
			device.close();
			mDevice = null;
		}

		@Override
		public void onError(CameraDevice device, int error)
		{
			Log.e(TAG, "camera device error " + error);
			mOpenLock.release();
			device.close();
			mDevice = null;
			// Device error codes 1 to 5 are passed on as they are, apart from the negative ERROR_
			// codes.
			fail(error);
		}
	};

	/** On the camera thread: preview to the texture and the YUV reader, pictures to the JPEG reader. */
	private void createSession()
	{
		try
		{
			SurfaceTexture texture = mTextureView.getSurfaceTexture();
			ImageReader yuvReader = mYuvReader;
			ImageReader jpegReader = mJpegReader;
			// Returns without a failure report when a surface or the device is already gone.
			if (texture == null || yuvReader == null || jpegReader == null || mDevice == null)
				return;
			// The texture gets buffers of the preview size that configureTransform works with.
			texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
			Surface surface = new Surface(texture);
			mPreviewBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mPreviewBuilder.addTarget(surface);
			// The repeating preview also fills the YUV reader. The JPEG surface must be in the
			// session list too, because a session's outputs are fixed when it is created.
			mPreviewBuilder.addTarget(yuvReader.getSurface());
			mDevice.createCaptureSession(Arrays.asList(surface, yuvReader.getSurface(), jpegReader.getSurface()),
					new CameraCaptureSession.StateCallback()
					{
						@Override
						public void onConfigured(CameraCaptureSession session)
						{
							// The device was closed while the session was being configured.
							if (mDevice == null)
								return;
							mSession = session;
							mState = STATE_PREVIEW;
							updatePreview(true);
							mMainHandler.post(new Runnable()
							{
								public void run()
								{
									if (mCallback != null)
										mCallback.onOpenCameraComplete();
								}
							});
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session)
						{
							Log.e(TAG, "onConfigureFailed");
							fail(ERROR_SESSION);
						}
					}, mHandler);
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			Log.e(TAG, "createSession", e);
			fail(ERROR_SESSION);
		}
	}

	private boolean hasAfMode(int mode)
	{
		for (int m : mAfModes)
		{
			if (m == mode)
				return true;
		}
		return false;
	}

	private int afMode()
	{
		// Macro is used only if the camera has it; otherwise continuous picture, then auto, then
		// off.
		if (mFocusMode == FOCUS_MACRO && hasAfMode(CaptureRequest.CONTROL_AF_MODE_MACRO))
			return CaptureRequest.CONTROL_AF_MODE_MACRO;
		if (hasAfMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
			return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
		if (hasAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO))
			return CaptureRequest.CONTROL_AF_MODE_AUTO;
		return CaptureRequest.CONTROL_AF_MODE_OFF;
	}

	/** Macro and auto focus only move the lens on a trigger. */
	private boolean focusesOnTrigger()
	{
		// Continuous picture focus moves the lens by itself, with no trigger.
		int mode = afMode();
		return mode == CaptureRequest.CONTROL_AF_MODE_MACRO || mode == CaptureRequest.CONTROL_AF_MODE_AUTO;
	}

	private void applySettings(CaptureRequest.Builder builder)
	{
		builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
		builder.set(CaptureRequest.CONTROL_AF_MODE, afMode());
		builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
		// Torch keeps the light on for the preview and the still picture. A camera without flash
		// always gets FLASH_MODE_OFF.
		builder.set(CaptureRequest.FLASH_MODE, mFlashOn && mFlashSupported
				? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
		if (mFpsRange != null)
			builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsRange);
	}

	private void postUpdatePreview(final boolean refocus)
	{
		Handler handler = mHandler;
		if (handler == null)
			return;
		handler.post(new Runnable()
		{
			public void run()
			{
				// Skipped while taking a picture; unlockFocus restarts the preview afterwards.
				if (mState == STATE_PREVIEW)
					updatePreview(refocus);
			}
		});
	}

	/** On the camera thread: (re)starts the preview with the current settings. */
	private void updatePreview(boolean refocus)
	{
		if (mSession == null || mPreviewBuilder == null)
			return;
		try
		{
			applySettings(mPreviewBuilder);
			// The repeating request must carry IDLE, or every frame would trigger again.
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			mSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mHandler);
			if (refocus && focusesOnTrigger())
				triggerFocus(CaptureRequest.CONTROL_AF_TRIGGER_START, null);
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			Log.e(TAG, "updatePreview", e);
		}
	}

	/** On the camera thread: sends one focus trigger with the preview settings. */
	private void triggerFocus(int trigger, Object tag)
	{
		try
		{
			// The trigger and tag go into one request only. The finally block puts the builder
			// back to IDLE and no tag for the repeating preview.
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
			mPreviewBuilder.setTag(tag);
			mSession.capture(mPreviewBuilder.build(), mCaptureCallback, mHandler);
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			Log.e(TAG, "triggerFocus", e);
			// If the focus trigger fails, the picture is taken without the lock.
			if (mState == STATE_WAITING_LOCK)
				captureStill();
		}
		finally
		{
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			mPreviewBuilder.setTag(null);
		}
	}

	/** Watches the focus state after the trigger of takePicture. */
	private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback()
	{
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			if (mState != STATE_WAITING_LOCK)
				return;
			// Results of frames sent before the trigger still show the old focus state.
			if (TAG_FOCUS_TRIGGER.equals(request.getTag()))
				mTriggerSeen = true;
			if (!mTriggerSeen)
				return;
			Integer afState = result.get(TotalCaptureResult.CONTROL_AF_STATE);
			// A null state (no focus reporting), either locked state, or the timeout all take the
			// picture. A lock without focus still shoots.
			if (afState == null
					|| afState == TotalCaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
					|| afState == TotalCaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
					|| System.currentTimeMillis() - mLockStart > FOCUS_LOCK_TIMEOUT_MS)
				captureStill();
		}
	};

	/** On the camera thread: takes the JPEG picture, then lets the focus go again. */
	private void captureStill()
	{
		// Set first, so further frame results cannot start a second capture.
		mState = STATE_CAPTURING;
		try
		{
			ImageReader jpegReader = mJpegReader;
			if (mDevice == null || mSession == null || jpegReader == null)
			{
				mState = STATE_PREVIEW;
				fail(ERROR_NOT_READY);
				return;
			}
			CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(jpegReader.getSurface());
			applySettings(builder);
			builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
			mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
				{
					// The JPEG itself arrives separately through mJpegListener.
					unlockFocus();
				}

				@Override
				public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
				{
					Log.e(TAG, "capture failed, reason " + failure.getReason());
					fail(ERROR_CAPTURE);
					unlockFocus();
				}
			}, mHandler);
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			Log.e(TAG, "captureStill", e);
			fail(ERROR_CAPTURE);
			unlockFocus();
		}
	}

	private void unlockFocus()
	{
		mState = STATE_PREVIEW;
		if (mSession == null || mPreviewBuilder == null)
			return;
		// CANCEL ends the lock started by the START trigger before the preview restarts and
		// refocuses.
		if (afMode() != CaptureRequest.CONTROL_AF_MODE_OFF)
			triggerFocus(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, null);
		updatePreview(true);
	}

	/**
	 * Upright picture: the sensor's turn, plus a quarter turn back when the device is held
	 * sideways (top to the left), as the camera screen turns its controls.
	 */
	private int getJpegOrientation()
	{
		// Example: sensor 90 upright gives 90; held sideways gives (90 + 270) % 360 = 0.
		int device = mOrientation == ORIENTATION_LANDSCAPE ? 270 : 0;
		return (mSensorOrientation + device) % 360;
	}

	/** Hands the newest preview frame to onPreview; frames are skipped while all are in use. */
	private final ImageReader.OnImageAvailableListener mYuvListener = new ImageReader.OnImageAvailableListener()
	{
		@Override
		public void onImageAvailable(final ImageReader reader)
		{
			final Image image;
			try
			{
				// Takes the newest frame and closes older ones.
				image = reader.acquireLatestImage();
			}
			catch (IllegalStateException e)
			{
				return;
			}
			if (image == null)
				return;
			mMainHandler.post(new Runnable()
			{
				public void run()
				{
					// If the reader was replaced by a close and reopen, or there is no callback,
					// the frame is closed here. Otherwise the receiver owns it.
					if (mYuvReader != reader || mCallback == null)
						image.close();
					else
						mCallback.onPreview(image);
				}
			});
		}
	};

	private final ImageReader.OnImageAvailableListener mJpegListener = new ImageReader.OnImageAvailableListener()
	{
		@Override
		public void onImageAvailable(final ImageReader reader)
		{
			final Image image;
			try
			{
				// acquireNextImage keeps every picture, in order.
				image = reader.acquireNextImage();
			}
			catch (IllegalStateException e)
			{
				// Thrown when the two JPEG buffers are still held.
				Log.e(TAG, "no room for the picture", e);
				fail(ERROR_CAPTURE);
				return;
			}
			if (image == null)
				return;
			mMainHandler.post(new Runnable()
			{
				public void run()
				{
					if (mJpegReader != reader || mCallback == null)
						image.close();
					else
						mCallback.onCaptureSuccess(image);
				}
			});
		}
	};

	private void fail(final int errorCode)
	{
		// Always posted, so failures found on the camera thread reach the callback on the main
		// thread. The callback is read at delivery.
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				if (mCallback != null)
					mCallback.onCaptureFail(errorCode);
			}
		});
	}
}
