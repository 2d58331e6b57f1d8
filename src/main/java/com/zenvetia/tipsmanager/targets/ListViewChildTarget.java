/*
 * Locates one child view, by id, inside one row of a ListView so a tip can point at it. The row is
 * found with getChildAt, which indexes only the rows currently attached, so position 0 is the
 * first visible row rather than the first adapter item. All geometry is read live from the
 * resolved view, and refreshTarget repeats the lookup chain after the list scrolls or recycles
 * rows.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

public class ListViewChildTarget implements Target{
	private View mView;
	private View mRowView;
	private Activity mActivity;
	private ListView mListView;
	/**
	 * Boxed so refreshTarget can null-check them; the constructor always sets them from int
	 * arguments.
	 */
	private Integer mListViewId, mVisiblePosition,mChildComponentId; 
	public ListViewChildTarget(int listViewId, int visiblePosition, int childComponentId, Activity activity){
		mListViewId = listViewId;
		mVisiblePosition = visiblePosition;
		mChildComponentId = childComponentId;
		mActivity = activity;
		mListView = (ListView)mActivity.findViewById(mListViewId);
		mRowView = mListView.getChildAt(mVisiblePosition);
		mView = mRowView.findViewById(mChildComponentId);
	}
	@Override
	public Point getPoint() {
		int[] location = new int[2];
		// Window coordinates of the view's top-left corner; the centre adds half the current width
		// and height.
		mView.getLocationInWindow(location);
		int centerX = location[0] + mView.getWidth() / 2;
		int centerY = location[1] + mView.getHeight() / 2;
		return new Point(centerX, centerY);
	}

	@Override
	public Rect getRect() {
		int[] location = new int[2];
		mView.getLocationInWindow(location);
		return new Rect(location[0], location[1], location[0] + mView.getWidth(), location[1]
				+ mView.getHeight());
	}

	@Override
	public int getWidth() {
		return mView.getWidth();
	}

	@Override
	public int getHeight() {
		return mView.getHeight();
	}
	@Override
	public void refreshTarget() {
		// Repeats the constructor's lookups, because a recycled row at the same visible index may
		// now hold a different view.
		if(mActivity != null && mListViewId !=null && mVisiblePosition != null && mChildComponentId != null){
			mListView = (ListView)mActivity.findViewById(mListViewId);
			mRowView = mListView.getChildAt(mVisiblePosition);
			mView = mRowView.findViewById(mChildComponentId);
		}
		
	}

}
