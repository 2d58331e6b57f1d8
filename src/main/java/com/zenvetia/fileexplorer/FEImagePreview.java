/*
 * Shows one bitmap and lets the user pan it, pinch-zoom it and double-tap to zoom it. The drawn
 * transform is built from three matrices, which getImageViewMatrix composes. mBaseMatrix fits and
 * centers the bitmap in the view. mZoomMatrix holds the current zoom about a pivot. mOffsetMatrix
 * collects drag translations plus the corrections that centerImage adds on every onDraw.
 * onTouchEvent updates the zoom or the offset and invalidates; onDraw then re-centers and paints.
 * setCardImage installs a bitmap and computes the fit from the view's size at that moment, so the
 * view must already have a size when it is called.
 */
package com.zenvetia.fileexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 
 * Image Preview
 * 
 */
public class FEImagePreview extends RelativeLayout {
	/**
	 * Last touch position, used to turn each move into a step. An X of 0 is read as "no previous
	 * point".
	 */
	private int clickPreSourceX = 0;
	private int clickPreSourceY = 0;
	private Bitmap mBitmap = null;
	private Matrix mBaseMatrix = new Matrix();
	private Matrix mOffsetMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private Matrix mZoomMatrix = new Matrix();

	private Paint mPaint = new Paint();

	/**
	 * 1 while one finger drags, 2 while a pinch is active, and 0 after any extra pointer lifts.
	 */
	private int mTouchMode = 0;
	private PointF mTouchStart = new PointF();
	private PointF mMidStart = new PointF();
	private float mOldDist = 0.0f;
	private float mNewDist = 0.0f;
	/**
	 * Current zoom factor. Pinch and double tap keep it between 1 and 2.
	 */
	private float mScale = 1.0f;
	/**
	 * True while zoomed. On the next down it decides whether the parent may intercept touches.
	 */
	private boolean mIsScale = false;
	/**
	 * Only a quarter of this value is used: two downs less than 250 ms apart count as a double
	 * tap.
	 */
	private static final int LONGPRESSTIME = 1000;
	public long mLastTouchTime = -1L;

	private Bitmap mAnimationBitmap = null;
	private boolean mIsZoomIn = false;

	/**
	 * Number of pointers down. At 2, move events stop the parent from intercepting.
	 */
	private int nNumberPoints = 0;

	public FEImagePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draw Image Preview
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// The background is painted on every draw, even when there is no bitmap.
		canvas.drawColor(getResources().getColor(R.color.Image_Preview_Background_Color));

		if (mBitmap == null) {
			return;
		}

		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		// fix to center
		centerImage(true, true);

		// centerImage has just adjusted mOffsetMatrix, so the matrix drawn here already includes
		// that correction.
		if (!mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, getImageViewMatrix(), mPaint);
		}
	}

	/**
	 * Handles dragging, pinch zoom and double-tap zoom.
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning true consumes the touch even when there is no bitmap.
		if (mBitmap == null) {
			invalidate();
			return true;
		}

		int startX = (int) event.getX();
		int startY = (int) event.getY();
		int Move_Step_X = 0;
		int Move_Step_Y = 0;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN: {
			nNumberPoints = 1;

			clickPreSourceX = startX;
			clickPreSourceY = startY;

			// limit to two points scale
			mOldDist = FECommonUtility.getSpacing(event);
			mTouchStart.set(event.getX(), event.getY());

			mTouchMode = 1;

			// limit to two points scale
			if (mIsScale) {
				// While zoomed, the parent is told not to intercept, so a drag keeps reaching this
				// view.
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
			}

			long curTime = System.currentTimeMillis();
			// Example: downs at t and t+200 ms. Since 200 < 250, mScale toggles from 1 to 2, or
			// from 2 or more back to 1, about the view center. mLastTouchTime is updated only when
			// no double tap fires, so a third quick down is measured against the first.
			if (mLastTouchTime != -1L
					&& curTime - mLastTouchTime < LONGPRESSTIME / 4) {
				// zoom in or zoom out
				if (mScale >= 2.0f) {
					mScale = 1.0f;
					mIsScale = false;
				} else {
					mScale = 2.0f;
					mIsScale = true;
				}
				mZoomMatrix.reset();
				mZoomMatrix.postScale(mScale, mScale, getWidth() / 2,
						getHeight() / 2);
				invalidate();
			} else
				mLastTouchTime = curTime;

			float[] p = new float[2];
			p[0] = startX;
			p[1] = startY;
			mDisplayMatrix.mapPoints(p);

		}
			break;

		case MotionEvent.ACTION_UP: {
			// limit to two points scale
			getParent().requestDisallowInterceptTouchEvent(false);

			nNumberPoints = 0;
			break;
		}

		case MotionEvent.ACTION_MOVE:

			// limit to two points scale
			if (nNumberPoints == 2)
				getParent().requestDisallowInterceptTouchEvent(true);

			if (mTouchMode == 1) {

				// A touch exactly at x 0 therefore produces no step.
				if (clickPreSourceX == 0) {
					Move_Step_X = 0;
					Move_Step_Y = 0;
				} else {
					Move_Step_X = startX - clickPreSourceX;
					Move_Step_Y = startY - clickPreSourceY;
				}

				clickPreSourceX = startX;
				clickPreSourceY = startY;

				// Example: a step of (15, -8) is added to mOffsetMatrix only when the displayed
				// image is wider or taller than the view. Otherwise nothing pans.
				if (Move_Step_X != 0 || Move_Step_Y != 0) {
					RectF contentRect = new RectF(0, 0, mBitmap.getWidth(),
							mBitmap.getHeight());
					Matrix baseMatrix = getImageViewMatrix();
					if (baseMatrix != null)
						baseMatrix.mapRect(contentRect);

					if (contentRect.width() > getWidth()
							|| contentRect.height() > getHeight()) {
						mOffsetMatrix.postTranslate(Move_Step_X, Move_Step_Y);
					}
				}
			} else if (mTouchMode == 2) {
				mNewDist = FECommonUtility.getSpacing(event);

				// Changes of 10 px or less are ignored and mOldDist is kept, so small movements
				// add up until they pass the threshold. Example: with mScale 1, a distance change
				// of 100 to 150 gives a ratio of 1.5, so mScale becomes 1.5. A further change of
				// 150 to 225 gives 2.0. The result is clamped to the range 1 to 4 and then capped
				// at 2.
				if (mNewDist > 10f && Math.abs(mNewDist - mOldDist) > 10f) {
					mIsScale = true;
					float tmpscale = mNewDist / mOldDist;
					mScale += tmpscale - 1.0f;
					if (mScale > 4.0f) {
						mScale = 4.0f;
						mIsScale = true;
					} else if (mScale < 1.0f) {
						mScale = 1.0f;
						mIsScale = false;
					}

					if (mScale >= 2.0f) {
						mScale = 2.0f;

					}

					// The zoom pivots on the x of the pinch's starting midpoint and on the view's
					// vertical center. It replaces the earlier zoom matrix instead of composing
					// with it.
					mZoomMatrix.reset();

					mZoomMatrix.postScale(mScale, mScale, mMidStart.x,
							getHeight() / 2);

					mOldDist = mNewDist;
				}

			}

			break;
		case MotionEvent.ACTION_POINTER_DOWN:

				// mOldDist is taken from the two-finger spacing, so the pinch ratio starts at 1. A
				// spacing of 10 px or less leaves the mode unchanged.
				nNumberPoints++;
				mOldDist = FECommonUtility.getSpacing(event);
				FECommonUtility.getMidPoint(mMidStart, event);

				if (mOldDist > 10f) {

					mTouchMode = 2;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any one of several fingers ends both pinch and drag until the next
				// ACTION_DOWN sets mode 1.
				mTouchMode = 0;
				// limit to two points scale
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * Returns false for an intermediate pinch zoom such as 1.5.
	 */
	public boolean isScale() {
		return mScale >= 2.0f;
	}

	/**
	 * Clears only the zoom. Drag offsets stay in mOffsetMatrix, and centerImage re-centers the
	 * fitted image on the next draw.
	 */
	public void resetScale() {
		mScale = 1.0f;
		mIsScale = false;
		mZoomMatrix.reset();
		invalidate();
	}
	
	/**
	 * Recycles both bitmaps, after which only the background is drawn. A bitmap that was passed to
	 * setCardImage must not be used after this.
	 */
	public void clear() {

		if (mAnimationBitmap != null) {
			mAnimationBitmap.recycle();
			mAnimationBitmap = null;
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Takes ownership of b: a different previous bitmap that is still live is recycled. Passing
	 * null keeps the current bitmap but resets its base matrix to identity, so it is drawn at its
	 * raw size. The zoom matrix is not reset here.
	 */
	public void setCardImage(Bitmap b) {

		if (b != null) {
			if (mBitmap != b) {
				if (mBitmap != null) {
					if (!mBitmap.isRecycled()) {
						mBitmap.recycle();
						mBitmap = null;
					}

				}
				mBitmap = b;
			}

			setBaseMatrix(mBitmap, mBaseMatrix);

			mOffsetMatrix.reset();

			if (mIsZoomIn) {
				setZoomIn();
			} else {
				invalidate();
			}
		} else {
			mBaseMatrix.reset();
			invalidate();
		}
	}

	/**
	 * Doubles the size through mOffsetMatrix rather than mZoomMatrix, so mScale and isScale do not
	 * reflect it. Returns false when no bitmap is set.
	 */
	public boolean setZoomIn() {
		boolean result = false;

		if (mBitmap != null) {
			mOffsetMatrix.postScale(2.0f, 2.0f, getWidth() / 2f,
					getHeight() / 2f);
			invalidate();
			result = true;
		}

		return result;
	}

	private void setBaseMatrix(Bitmap bitmap, Matrix matrix) {

		if (bitmap == null) {
			return;
		}

		// Example: for a 1080x1920 view and a 2000x1500 bitmap, the scales are 0.54 and 1.28, so
		// the scale is 0.54. The drawn size is 1080x810, with tranX = 0 and tranY = (1920 - 810) /
		// 2 = 555.
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float widthScale;
		float heightScale;
		float scale;
		float tranX;
		float tranY;

		widthScale = viewWidth / w;
		heightScale = viewHeight / h;
		scale = Math.min(widthScale, heightScale);

		tranX = (viewWidth - w * scale) / 2F;
		tranY = (viewHeight - h * scale) / 2F;

		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(tranX, tranY);
	}

	/**
	 * Center the image in the view.
	 */
	protected void centerImage(boolean horizontal, boolean vertical) {
		if (null == mBitmap) {
			return;
		}

		float viewHeight;
		float viewWidth;

		// Here height holds the bitmap's width and width holds its height. After mapping, they
		// hold the displayed width and height.
		float height = mBitmap.getWidth();
		float width = mBitmap.getHeight();

		float deltaX = 0;
		float deltaY = 0;

		RectF mTempSrc = new RectF(0f, 0f, height, width);

		Matrix m = getImageViewMatrix();
		m.mapRect(mTempSrc);

		// While zoomed, the parent may intercept again once the image's right edge meets the
		// view's right edge or its left edge meets 0.
		if (mIsScale
				&& (mTempSrc.right == getWidth() || mTempSrc.left == 0)) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		height = mTempSrc.width();
		width = mTempSrc.height();

		if (horizontal) {
			viewWidth = getWidth();

			// Each axis is handled the same way: an image smaller than the view is centered,
			// otherwise any gap at either edge is closed. Example: a view 1080 wide and an image
			// 2160 wide with its left edge at 40 gives deltaX = -40, so the left edge becomes
			// flush.
			if (height < viewWidth) {
				deltaX = (viewWidth - height) / 2 - mTempSrc.left;
			} else if (mTempSrc.left > 0) {
				deltaX = -mTempSrc.left;
			} else if (mTempSrc.right < viewWidth) {
				deltaX = viewWidth - mTempSrc.right;
			}
		}

		if (vertical) {
			viewHeight = getHeight();

			if (width < viewHeight) {
				deltaY = (viewHeight - width) / 2 - mTempSrc.top;
			} else if (mTempSrc.top > 0) {
				deltaY = -mTempSrc.top;
			} else if (mTempSrc.bottom < viewHeight) {
				deltaY = getHeight() - mTempSrc.bottom;
			}
		}

		mOffsetMatrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * Rebuilds and returns the shared mDisplayMatrix as base, then zoom, then offset. Each call
	 * overwrites it, so a kept reference sees later changes.
	 */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);

		return mDisplayMatrix;
	}
}
