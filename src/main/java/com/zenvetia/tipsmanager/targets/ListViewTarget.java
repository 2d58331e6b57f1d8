/*
 * Targets a whole visible row of a ListView, found by the list's id and the row's index among the
 * currently attached children. The constructor resolves the row once, every getter measures that
 * row view live, and refreshTarget looks the row up again so the target follows row recycling
 * after a scroll.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

public class ListViewTarget implements Target{
	private View mView = null;
	/**
	 * Boxed so refreshTarget can null-check it; the constructor always assigns it.
	 */
	private Integer visiblePosition = null;
	private Activity mActivity = null;
	private Integer mListViewId = null;
	private ListView mListView = null;
	public ListViewTarget(int viewId, int visiblePosition, Activity activity){
		mActivity = activity;
		mListViewId = viewId;
		this.visiblePosition = visiblePosition;
		mListView = (ListView)activity.findViewById(viewId);
		// The index counts visible rows, so the same index can name a different item after
		// scrolling.
		mView = mListView.getChildAt(visiblePosition);
	}
	
	@Override
	public void refreshTarget() {
		// Re-resolves the row so later geometry reads use the view currently at that visible
		// index.
		if(mActivity != null && mListViewId != null && visiblePosition != null){
			mListView = (ListView)mActivity.findViewById(mListViewId);
			mView = mListView.getChildAt(visiblePosition);
		}
	}

	@Override
	public Point getPoint() {
		int[] location = new int[2];
		// Window coordinates of the row's top-left corner; half its width and height are added to
		// reach the centre.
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



}
