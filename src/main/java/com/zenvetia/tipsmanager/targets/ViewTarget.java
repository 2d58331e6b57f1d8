/*
 * Targets a single view, found by id either in the activity or under a given parent view, and
 * reports its centre, bounds and size. Lookups happen in the constructor and again in
 * refreshTarget, which searches the parent when one was given and the activity otherwise. Every
 * getter tolerates a missing view by returning fixed fallbacks, so callers always get a value.
 * getPoint corrects the centre for rotations on API levels that expose getRotation.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class ViewTarget implements Target{
  private View mView = null;
  private Activity mActivity = null;
  private Integer mViewId = null;
  private View mParentView = null;

  /**
   * Looks up the target view by id in the activity.
   */
  public ViewTarget(final int viewId, Activity activity) {
    mView = activity.findViewById(viewId);
    mActivity = activity;
    mViewId = viewId;
  }
  /**
   * If parentView is null, mView stays null until refreshTarget finds the view through the
   * activity, and the getters return their fallbacks meanwhile.
   */
  public ViewTarget(final int viewId, Activity activity, View parentView){
  	mParentView = parentView;
  	if(mParentView != null){
  		mView = mParentView.findViewById(viewId);
  	}
  	mActivity = activity;
  	mViewId = viewId;
  }

  @Override
	public void refreshTarget(){
  		if(mActivity != null && mViewId != null){
  	  		// The parent is searched in preference to the activity, matching whichever constructor
  	  		// was used.
  	  		if(mParentView != null){
	  			mView = mParentView.findViewById(mViewId);
	  		}else{	  			
	  			mView = mActivity.findViewById(mViewId);
	  		}
	  	}
  }	  
	@Override
	public Point getPoint() {
	  if (mView != null) {
	  int[] location = new int[2];
	  mView.getLocationInWindow(location);
	  int x;
	  int y;
	  // getRotation exists only from Honeycomb onward, so older devices use the plain unrotated
	  // centre.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    // The float angle is truncated and folded into 0..359, e.g. -90 gives -90 % 360 = -90,
	    // then +360 = 270, and 450 gives 90.
	    int rotation = ((int) mView.getRotation()) % 360;
	    if (rotation < 0) {
	      rotation = rotation + 360;
	    }
	    // Each quarter-turn range swaps or negates the half-width and half-height offsets from the
	    // reported location, e.g. 90..179 uses x = left - height/2 and y = top + width/2.
	    if (rotation >= 0 && rotation < 90) {
	      x = location[0] + mView.getWidth() / 2;
	      y = location[1] + mView.getHeight()/2;
	    }
	    else if (rotation >= 90 && rotation < 180) {
	      x = location[0] -  mView.getHeight()/2;
	      y = location[1] + mView.getWidth()/2;
	    }
	    else if (rotation >= 180 && rotation < 270) {
	      x = location[0] -  mView.getWidth()/2;
	      y = location[1] - mView.getHeight()/2;
	    }
	    else {
	      x = location[0] + mView.getHeight()/2;
	      y = location[1] - mView.getWidth()/2;
	    }
	  }
	  else {
	  x = location[0] + mView.getWidth() / 2;
	  y = location[1] + mView.getHeight()/2;
	  }
	  return new Point(x, y);
	  }
	else
		return new Point(0, 0);
	}

	@Override
	public Rect getRect() {
		if(mView != null){
		  int[] location = new int[2];
		  mView.getLocationInWindow(location);
		  return new Rect(location[0], location[1], location[0] + mView.getWidth(), location[1]
		      + mView.getHeight());
		}
		else{
			// The fallback is a fixed 50 by 50 rectangle at the window origin when no view was
			// found.
			return new Rect(0, 0, 50, 50);
		}
	}
	@Override
	public int getWidth() {
		
		// Zero size is reported when no view was found, which is what the position calculators
		// then use as the target width.
		if(mView != null)
			return mView.getWidth();
		else
			return 0;
	}
	
	@Override
	public int getHeight() {
		if(mView != null)
			return mView.getHeight();
		else
			return 0;
	}
}
