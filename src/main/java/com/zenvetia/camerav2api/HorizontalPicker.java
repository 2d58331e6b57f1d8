package com.zenvetia.camerav2api;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * One-line picker of the camera functions: the labels (android:entries) are laid out side by
 * side with the selected one in the middle. Dragging or flinging sideways moves the selection by
 * the items passed and reports onItemSelected; tapping another item selects it the same way;
 * tapping the selected item reports onItemClicked. setSelectedItem reports nothing.
 */
public class HorizontalPicker extends View
{
	public interface OnItemSelected
	{
		void onItemSelected(int index);
	}

	public interface OnItemClicked
	{
		void onItemClicked(int index);
	}

	/** Number of items that fit across the view. */
	private static final int VISIBLE_ITEMS = 3;

	private CharSequence[] mValues = new CharSequence[0];
	private int mSelectedItem = 0;
	private float mDragOffset = 0;
	private OnItemSelected mOnItemSelected;
	private OnItemClicked mOnItemClicked;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;

	public HorizontalPicker(Context context)
	{
		this(context, null);
	}

	public HorizontalPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
		CharSequence[] values = a.getTextArray(0);
		a.recycle();
		if (values != null)
			mValues = values;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				getParent().requestDisallowInterceptTouchEvent(true);
				mDragOffset += distanceX;
				float max = (mValues.length - 1 - mSelectedItem) * getItemWidth();
				float min = -mSelectedItem * getItemWidth();
				mDragOffset = Math.max(min, Math.min(max, mDragOffset));
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A fling moves at least one item against its direction of travel.
				int step = Math.round(mDragOffset / getItemWidth());
				if (step == 0)
					step = velocityX < 0 ? 1 : -1;
				mDragOffset = 0;
				select(mSelectedItem + step);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				int index = mSelectedItem + (int) Math.floor((e.getX() - getWidth() / 2f) / getItemWidth() + 0.5f);
				if (index == mSelectedItem)
				{
					if (mOnItemClicked != null)
						mOnItemClicked.onItemClicked(index);
				}
				else
				{
					select(index);
				}
				return true;
			}
		});
	}

	public void setOnItemSelectedListener(OnItemSelected listener)
	{
		mOnItemSelected = listener;
	}

	public void setOnItemClickedListener(OnItemClicked listener)
	{
		mOnItemClicked = listener;
	}

	/**
	 * Selects the item without reporting it; an index outside the items is clamped.
	 */
	public void setSelectedItem(int index)
	{
		mSelectedItem = clamp(index);
		mDragOffset = 0;
		invalidate();
	}

	public int getSelectedItem()
	{
		return mSelectedItem;
	}

	private int clamp(int index)
	{
		return Math.max(0, Math.min(mValues.length - 1, index));
	}

	private float getItemWidth()
	{
		return Math.max(1, getWidth() / (float) VISIBLE_ITEMS);
	}

	/** Selects the item and reports it if the selection changed. */
	private void select(int index)
	{
		index = clamp(index);
		invalidate();
		if (index != mSelectedItem && index >= 0)
		{
			mSelectedItem = index;
			if (mOnItemSelected != null)
				mOnItemSelected.onItemSelected(index);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled() || mValues.length == 0)
			return false;
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragOffset != 0)
		{
			// A drag without fling settles on the item nearest the middle.
			int step = Math.round(mDragOffset / getItemWidth());
			mDragOffset = 0;
			select(mSelectedItem + step);
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Room for the labels with half a line above and below.
		int wanted = (int) Math.ceil((fm.descent - fm.ascent) * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float itemWidth = getItemWidth();
		float centerX = getWidth() / 2f - mDragOffset;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float baseline = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - (fm.ascent + fm.descent) / 2f;
		for (int i = 0; i < mValues.length; i++)
		{
			float x = centerX + (i - mSelectedItem) * itemWidth;
			if (x < -itemWidth || x > getWidth() + itemWidth)
				continue;
			boolean selected = i == mSelectedItem;
			mPaint.setColor(selected ? Color.WHITE : Color.GRAY);
			mPaint.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			CharSequence label = mValues[i];
			canvas.drawText(label, 0, label.length(), x, baseline, mPaint);
		}
	}
}
