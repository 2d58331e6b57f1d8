/*
 * Stand-in for the FeatureCoverFlow view of the moondroid coverflow library, used by
 * CoverFlowActivity (inflated from activity_coverflow). A plain AdapterView: it shows the
 * adapter's item views side by side in one row, vertically centred, scrolls the row by dragging,
 * and reports a tap on an item through the OnItemClickListener (performItemClick). No 3D cover
 * effect. It follows the adapter's changes (notifyDataSetChanged) and, like the library, reads
 * the adapter again when laid out.
 */
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

public class FeatureCoverFlow extends AdapterView<Adapter>
{
	private Adapter mAdapter;
	private int mSelection = 0;
	private boolean mScrollToSelection = false;
	private int mContentWidth = 0;
	private final int mTouchSlop;
	private float mDownX;
	private float mLastX;
	private boolean mDragging = false;

	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			rebuild();
		}

		@Override
		public void onInvalidated()
		{
			rebuild();
		}
	};

	public FeatureCoverFlow(Context context)
	{
		this(context, null);
	}

	public FeatureCoverFlow(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FeatureCoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		if (mAdapter != null)
		{
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null)
		{
			mAdapter.registerDataSetObserver(mObserver);
		}
		mSelection = 0;
		scrollTo(0, 0);
		rebuild();
	}

	@Override
	public View getSelectedView()
	{
		return (mSelection >= 0 && mSelection < getChildCount()) ? getChildAt(mSelection) : null;
	}

	/** Scrolls the row so that the item at position is centred. */
	@Override
	public void setSelection(int position)
	{
		mSelection = position;
		mScrollToSelection = true;
		requestLayout();
	}

	/** Asks the adapter for every item view again, reusing the current ones as convert views. */
	private void rebuild()
	{
		fill();
		requestLayout();
		invalidate();
	}

	private void fill()
	{
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++)
		{
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = (mAdapter != null) ? mAdapter.getCount() : 0;
		for (int i = 0; i < count; i++)
		{
			View child = mAdapter.getView(i, (i < old.length) ? old[i] : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null)
			{
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Items the adapter got without a change notice show too
		if (mAdapter != null && getChildCount() != mAdapter.getCount())
		{
			fill();
		}
		int contentWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			contentWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int innerHeight = (bottom - top) - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			int childTop = getPaddingTop() + Math.max(0, (innerHeight - child.getMeasuredHeight()) / 2);
			child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();
		View selected = getSelectedView();
		if (mScrollToSelection && selected != null)
		{
			scrollTo(clampScroll((selected.getLeft() + selected.getRight() - getWidth()) / 2), 0);
		}
		else
		{
			scrollTo(clampScroll(getScrollX()), 0);
		}
		mScrollToSelection = false;
	}

	private int clampScroll(int scrollX)
	{
		return Math.max(0, Math.min(scrollX, mContentWidth - getWidth()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = event.getX();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - mDownX) > mTouchSlop)
				{
					mDragging = true;
					mLastX = event.getX();
				}
				break;
			default:
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = event.getX();
				mDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(event.getX() - mDownX) > mTouchSlop)
				{
					mDragging = true;
				}
				if (mDragging)
				{
					scrollTo(clampScroll(getScrollX() + (int) (mLastX - event.getX())), 0);
					mLastX = event.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!mDragging)
				{
					int x = (int) event.getX() + getScrollX();
					int y = (int) event.getY() + getScrollY();
					for (int i = 0; i < getChildCount(); i++)
					{
						View child = getChildAt(i);
						if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
						{
							mSelection = i;
							playSoundEffect(android.view.SoundEffectConstants.CLICK);
							performItemClick(child, i, mAdapter.getItemId(i));
							break;
						}
					}
				}
				mDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
