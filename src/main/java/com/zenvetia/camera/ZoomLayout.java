/*
 * A FrameLayout that draws its content through one composed matrix: the base, then the zoom, then
 * the offset. On the first draw it takes the canvas matrix as the base. On every draw it recenters
 * the content and concatenates the composed matrix onto the canvas. The zoom and offset matrices
 * are public fields, and centerImage adds its corrective translations to the offset matrix.
 */
package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout
{
	public Matrix mBaseMatrix = new Matrix();
	public Matrix mOffsetMatrix = new Matrix();
	public Matrix mDisplayMatrix = new Matrix();
	public Matrix mZoomMatrix = new Matrix();
	
	/**
	 * Makes sure the base matrix is captured from the canvas only once, on the first onDraw.
	 */
	private boolean isGetCanvas = false;
	
	public boolean mIsScale = false;
	public float mScale = 1f;
	public float mBaseScale = 1f;
	public float mBaseScaleX = 1f;
	public float mBaseScaleY = 1f;
	
	public ZoomLayout(Context context)
	{
		super(context);
		setStaticTransformationsEnabled(true);
	}
	public ZoomLayout(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		setStaticTransformationsEnabled(true);
	}
	public ZoomLayout(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
		setStaticTransformationsEnabled(true);
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(isGetCanvas==false)
		{
			mBaseMatrix = canvas.getMatrix();
			isGetCanvas = true;
		}
		centerImage(true,true);
		canvas.concat(getImageViewMatrix());
	}
	
	public void invalidate()
	{
		super.invalidate();
	}
	
	protected void centerImage(boolean horizontal,boolean vertical)
	{
		float w = getWidth();
		float h = getHeight();
		
		Matrix tempMatrix = getImageViewMatrix();
		RectF r = new RectF(0,0,w,h);
		tempMatrix.mapRect(r);
		
		if(mIsScale)
		{
			// When zoomed and the mapped content touches the left or right edge, the parent may
			// intercept touches again.
			if(r.right==getWidth() || r.left==0)
			{
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		
		
		float width = r.width();
		float height = r.height();
	
		float deltaX = 0,deltaY = 0;
		
		if(horizontal)
		{
			float viewWidth = getWidth();
			// Content narrower than the view is centered. For example, with a view 100 wide and
			// content 60 wide at left 10, deltaX is (100-60)/2-10 = 10, which places the content
			// at 20..80.
			if(width < viewWidth)
			{
				deltaX = (viewWidth-width)/2 - r.left;
			}
			else if(r.left > 0)
			{
				deltaX = -r.left;
			}
			else if(r.right < viewWidth)
			{
				deltaX = viewWidth - r.right;
			}
		}
		
		if(vertical)
		{
            int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height)/2 - r.top;
            } else if (r.top > 0) {
                deltaY = -r.top;
            } else if (r.bottom < viewHeight) {
                deltaY = getHeight() - r.bottom;
            }
        }
		
		// postTranslate adds to the earlier offsets, so corrections build up across draws instead
		// of replacing each other.
		mOffsetMatrix.postTranslate(deltaX,deltaY);			
	}
	
	public Matrix getImageViewMatrix()
	{
		// The composed matrix goes base, then zoom, then offset. The same mDisplayMatrix object is
		// overwritten and returned on every call.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}
}
