package com.zenvetia.camerav2api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that measures itself to a given width:height ratio, so the camera preview shown
 * in it is not stretched. Within the space offered, the larger view of that ratio is used.
 */
public class AutoFitTextureView extends TextureView
{
	private int mRatioWidth = 0;
	private int mRatioHeight = 0;

	public AutoFitTextureView(Context context)
	{
		this(context, null);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the ratio; only the proportion of width and height matters. 0 lets the view fill the
	 * space offered.
	 */
	public void setAspectRatio(int width, int height)
	{
		if (width < 0 || height < 0)
			throw new IllegalArgumentException("Size cannot be negative.");
		mRatioWidth = width;
		mRatioHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// A zero ratio fills the offered space and never divides by zero. A zero offered size does
		// the same.
		if (mRatioWidth == 0 || mRatioHeight == 0 || width == 0 || height == 0)
		{
			setMeasuredDimension(width, height);
		}
		else if ((long) width * mRatioHeight < (long) height * mRatioWidth)
		{
			// The space is relatively taller than the ratio, so the width is kept. For 1080x1920
			// offered at 3:4, 1080*4 = 4320 < 1920*3 = 5760, so the height is 1080*4/3 = 1440. The
			// long products keep large sizes from overflowing int.
			setMeasuredDimension(width, (int) ((long) width * mRatioHeight / mRatioWidth));
		}
		else
		{
			// Otherwise the height is kept and the width shrinks. A space that matches the ratio
			// exactly also ends here, unchanged.
			setMeasuredDimension((int) ((long) height * mRatioWidth / mRatioHeight), height);
		}
	}
}
