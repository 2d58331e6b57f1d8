/*
 * Shows one image file full screen in an FEImagePreview. onCreate reads the path and creates a
 * main-thread Handler. Each onResume attaches a touch listener to the preview and starts a
 * background thread that decodes the file, downsampled to the display size. The thread posts the
 * bitmap to the Handler, which installs it in the preview and keeps it in mCardBitmap until
 * onDestroy recycles it. Every touch first passes through a GestureDetector in dispatchTouchEvent.
 */
package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class FEShowPicture extends Activity {

	/**
	 * Sees every touch before any view, via dispatchTouchEvent.
	 */
	private GestureDetector mDetector = new GestureDetector(
			new MyGestureDetector());

	// Show image
	private String mFilePath;
	private Handler mHandler;
	private FEImagePreview mFEImagePreview = null;
	private Bitmap mCardBitmap = null;
	/**
	 * Set while a decode thread is pending and cleared only by the handler, so overlapping resumes
	 * start at most one decode.
	 */
	private boolean mIsLoading = false;
	/**
	 * Cleared once a touch moves 50 px or more on either axis from its down point, and set again
	 * on each down.
	 */
	private boolean mIsShowActionBar = true;
	private int mStartX = 0;
	private int mStartY = 0;

	public FEShowPicture() {
		super();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// When the detector reports the event as handled, the views below receive a cancel instead
		// of the original action.
		if (mDetector.onTouchEvent(e)) {
			e.setAction(MotionEvent.ACTION_CANCEL);
		}

		return super.dispatchTouchEvent(e);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.show_picture_layout);

		Bundle extras = getIntent().getExtras();
		// The image path comes from the launching Intent's "FilePath" extra.
		mFilePath = extras.getString("FilePath");

		// The handler must exist before onResume starts the loader thread that posts to it.
		// Created here, it is bound to the main thread's looper.
		initHandler();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The preview is looked up before the load starts, so the handler normally finds
		// mFEImagePreview set.
		setComponentControl();

		loadBusinessCard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCardBitmap != null) {
			mCardBitmap.recycle();
			mCardBitmap = null;
		}
		if (mFEImagePreview != null) {
			mFEImagePreview.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// The event goes to super, so back finishes the activity. The bitmap is still drawn
			// until then, and onDestroy recycles it.
			break;

		// Returning true consumes the search key, so the default handling does not run.
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initHandler() {
		// Runs on the main thread, so it may touch the view. resetScale runs before setCardImage
		// so that each new image starts unzoomed. The old mCardBitmap is recycled only when it is
		// a different object.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.udm_loadbusinesscard_finish) {
					Bitmap bitmap = (Bitmap) msg.obj;
					// A failed decode delivers no bitmap. The preview then keeps what it had,
					// but loading still ends.
					if (bitmap != null && mFEImagePreview != null) {
						mFEImagePreview.resetScale();
						mFEImagePreview.setCardImage(bitmap);
						if (mCardBitmap != null && mCardBitmap != bitmap) {
							mCardBitmap.recycle();
						}
						mCardBitmap = bitmap;
					}
					mIsLoading = false;
					setEnableComponent(false);
				}
			}
		};
	}

	private void loadBusinessCard() {
		// Every resume after a load has finished decodes the file again.
		if (mIsLoading)
			return;
		mIsLoading = true;

		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;

				try {
					WindowManager wm = (WindowManager) FEShowPicture.this
							.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();

					// The height and width are passed in that order. getScale compares their
					// larger and smaller sides, so screen orientation does not change the result.
					bitmap = loadBitmapFromFile(mFilePath,
							display.getHeight(), display.getWidth());

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The message is sent even after an exception, with a null bitmap, so the handler
				// still clears mIsLoading.
				mHandler.obtainMessage(R.id.udm_loadbusinesscard_finish, bitmap)
						.sendToTarget();
			}
		}).start();
	}

	private void setEnableComponent(boolean isEnable) {
		mFEImagePreview = (FEImagePreview) findViewById(R.id.image_preview_layout);
		if (mFEImagePreview != null) {
			mFEImagePreview.setEnabled(isEnable);
		}

	}

	private void setComponentControl() {
		// Looks the view up again on each resume, replacing any earlier reference.
		mFEImagePreview = (FEImagePreview) findViewById(R.id.image_preview_layout);
		if (mFEImagePreview != null) {
			mFEImagePreview.requestFocus();
			mFEImagePreview.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mIsShowActionBar) {
							int x = (int) event.getX();
							int y = (int) event.getY();
							int distanceX = x - mStartX;
							int distanceY = y - mStartY;
							if (Math.max(Math.abs(distanceX),
									Math.abs(distanceY)) >= 50)
								mIsShowActionBar = false;
						}

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						int x = (int) event.getX();
						int y = (int) event.getY();
						int distanceX = x - mStartX;
						int distanceY = y - mStartY;
						// Example: a down at (100, 100) and a move to (130, 160) give max(30, 60)
						// = 60, which is at least 50, so the flag clears.
						if (Math.max(Math.abs(distanceX), Math.abs(distanceY)) >= 50)
							mIsShowActionBar = false;
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mIsShowActionBar = true;
						mStartX = (int) event.getX();
						mStartY = (int) event.getY();
					}
					// Returning false lets the preview's own onTouchEvent handle the same event.
					return false;
				}
			});
		}

	}

	/**
	 * Load bitmap from image
	 * 
	 * @param filePath
	 *            the image file path
	 * @param height
	 *            the target height
	 * @param width
	 *            the target width
	 * @throws Exception
	 */
	private Bitmap loadBitmapFromFile(String filePath, int height, int width)
			throws Exception {
		// the Bitmap
		File file = new File(filePath);
		// The file is decoded in two passes. The first, with inJustDecodeBounds, only fills
		// outWidth and outHeight. The second decodes the pixels with the sample size worked out
		// from them. A missing file returns null without decoding.
		if (file.exists()) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
			// Example: a 4000x3000 image on a 1920x1080 display gives getScale 3, and
			// get2Square(3) = 2, so the image is decoded at 2000x1500.
			opt.inSampleSize = get2Square(getScale(opt, height, width));
			opt.inJustDecodeBounds = false;
			// RGB_565 uses 2 bytes per pixel and has no alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			bmp = BitmapFactory.decodeFile(filePath, opt);
			return bmp;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * Calculates the scale according to the input option, height and width.
	 * 
	 * 
	 * 
	 * @param options
	 *            the option of image
	 * 
	 * @param height
	 *            the target height
	 * 
	 * @param width
	 *            the target width
	 * 
	 * @return
	 */
	private int getScale(BitmapFactory.Options options, int height, int width) {

		int oWidth = options.outWidth;

		int oHeight = options.outHeight;

		// Long side is compared with long side and short with short, and the larger ratio is
		// rounded up. Example: 4000/1920 = 2.08 and 3000/1080 = 2.78, so the result is 3.
		int max1 = Math.max(oWidth, oHeight);
		int min1 = Math.min(oWidth, oHeight);

		int max2 = Math.max(width, height);
		int min2 = Math.min(width, height);

		float s1 = (float) max1 / (float) max2;
		float s2 = (float) min1 / (float) min2;

		return (int) Math.ceil(Math.max(s1, s2));

	}

	/**
	 * 
	 * Calculates the largest power of two below the input arg (at least 1)
	 * 
	 * 
	 * 
	 * @param num
	 *            input arg
	 * 
	 * @return
	 */

	private int get2Square(int num) {

		// The loop stops before reaching num, so an exact power of two returns half of itself.
		// Examples: 5 gives 4, 4 gives 2, and 0, 1 or 2 give 1.
		if (num < 0)
			return 1;

		int square = 0;

		for (int i = 1; Math.pow(2, i) < num; i++)
			square = i;

		return (int) Math.pow(2, square);

	}

	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int MIN_VELOCITY = 1000;
		private static final int MIN_DISTANCE = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// When zoomed to 2 or more, the fling goes straight to the default handler and the
			// horizontal checks are skipped.
			if (mFEImagePreview.isScale())
				return super.onFling(e1, e2, velocityX, velocityY);

			if ((Math.abs(velocityX) > MIN_VELOCITY)) {
				// right to left
				if ((e1.getX() - e2.getX() > MIN_DISTANCE)) {

				}
				// left to right
				else if ((e2.getX() - e1.getX() > MIN_DISTANCE)) {

				}

			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

}
