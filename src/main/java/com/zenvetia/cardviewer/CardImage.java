package com.zenvetia.cardviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Shows one card image fitted and centred in the view. Once a control is set, two fingers zoom
 * it, one finger pans it while zoomed and a double tap fits it again.
 */
public class CardImage extends ImageView {

	private static final float MAX_ZOOM = 4f;

	/** Fits the image into the view. */
	private final Matrix mBaseMatrix = new Matrix();
	/** The user's zoom and pan, applied after mBaseMatrix. */
	private final Matrix mZoomMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private float mZoom = 1f;

	public CardImage(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public CardImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public CardImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	/** Shows the bitmap fitted to the view; null clears the view. */
	public void setCardImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
		resetZoom();
	}

	/**
	 * Lets the user zoom and pan the given card image. While it is zoomed in, its parent (the
	 * pager) does not take the drags, except when the image already touches a side edge.
	 */
	public void setComponentControl(final CardImage component) {
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						component.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		final GestureDetector gestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						component.resetZoom();
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						if (scaleDetector.isInProgress())
							return true;
						if (!component.pan(-distanceX, -distanceY)) {
							ViewParent parent = component.getParent();
							if (parent != null)
								parent.requestDisallowInterceptTouchEvent(false);
						}
						return true;
					}
				});
		component.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewParent parent = v.getParent();
				if (parent != null)
					parent.requestDisallowInterceptTouchEvent(component.mZoom > 1f || event.getPointerCount() > 1);
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	private void resetZoom() {
		mZoom = 1f;
		mZoomMatrix.reset();
		mBaseMatrix.reset();
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable != null && viewWidth > 0 && viewHeight > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
					(float) viewHeight / drawable.getIntrinsicHeight());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f,
					(viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
		}
		applyMatrix();
	}

	private void zoom(float factor, float focusX, float focusY) {
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		float step = zoom / mZoom;
		mZoom = zoom;
		mZoomMatrix.postScale(step, step, focusX, focusY);
		keepInside();
		applyMatrix();
	}

	/** Moves the zoomed image; false when it is not zoomed or already stands at a side edge. */
	private boolean pan(float dx, float dy) {
		if (mZoom <= 1f)
			return false;
		float before = imageRect().left;
		mZoomMatrix.postTranslate(dx, dy);
		keepInside();
		applyMatrix();
		return dx == 0 || imageRect().left != before;
	}

	/** Centres a side smaller than the view, and keeps a larger side covering the view. */
	private void keepInside() {
		RectF rect = imageRect();
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mZoomMatrix.postTranslate(offset(rect.left, rect.right, viewWidth), offset(rect.top, rect.bottom, viewHeight));
	}

	private static float offset(float start, float end, float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	private RectF imageRect() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			mRect.setEmpty();
			return mRect;
		}
		mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		mDrawMatrix.mapRect(mRect);
		return mRect;
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		setImageMatrix(mDrawMatrix);
	}
}
