/*
 * Computes the top-left screen point for a tip container, trying the space above or below the
 * target before the space to its sides. The constructor measures the container with its width
 * capped at the screen width and its height unspecified, caches the measured size, and computes
 * the position once. getContainerPosition returns that cached point, which stays null when no
 * container view was given. With no target, the container is centred on the screen.
 */
package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

public class VerticalPositionCalculator implements PositionCalculator{
	
	public static int PADDING = 20;
	private Target mTarget = null;
	private int mScreenWidth, mScreenHeight;
	private ViewGroup mContainerView = null;
	private Point mContainerPosition = null;
	private int viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec; 
	private int mContainerWidth, mContainerHeight;
	public VerticalPositionCalculator(Target target, int screenWidth, int screenHeight, ViewGroup containerView){
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mTarget = target;
		mContainerView = containerView;
		viewGroupWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.AT_MOST);
		viewGroupHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if(mContainerView != null){
			mContainerView.measure(viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec);
			mContainerWidth = mContainerView.getMeasuredWidth();
			mContainerHeight = mContainerView.getMeasuredHeight();
		}
		calculatePosition();
	}
	
	private void calculatePosition(){
		if(mContainerView != null){
			if(mTarget == null){
				mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);
			}
			else{
				Point targetPoint = mTarget.getPoint();
				// A target centre in the top half of the screen means the space below is larger,
				// so below is tried first.
				if(targetPoint.y < mScreenHeight/2 ){ //y from top to center
					// Example: screen height 1920, target y 300 and height 100 give a bottom edge
					// of 350; a container 1600 tall reaches 1950 >= 1920, so the free bands are
					// compared.
					if(targetPoint.y + mTarget.getHeight()/2 + mContainerHeight >= mScreenHeight){ // container does not fit below the target
						mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, targetPoint.y + mTarget.getHeight()/2 + PADDING);
						int bottomMargin = mScreenHeight - targetPoint.y - mTarget.getHeight()/2;
						int leftMargin = targetPoint.x - mTarget.getWidth()/2;
						int rightMargin = mScreenWidth - targetPoint.x - mTarget.getWidth()/2;
						// The band below wins ties; the final else catches only leftMargin ==
						// rightMargin > bottomMargin and also centres the container below.
						if(bottomMargin >= leftMargin && bottomMargin >= rightMargin){
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (mScreenHeight - targetPoint.y - mTarget.getHeight()/2)/2 + targetPoint.y + mTarget.getHeight()/2 - mContainerHeight/2);
						}
						else if(leftMargin > bottomMargin && leftMargin > rightMargin){
							// Centres the container in the band left of the target, vertically
							// centred on the screen.
							mContainerPosition = new Point((targetPoint.x - mTarget.getWidth()/2)/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);	
						}
						else if(rightMargin > bottomMargin && rightMargin > leftMargin){
							// Centres the container in the band right of the target, vertically
							// centred on the screen.
							mContainerPosition = new Point((mScreenWidth - targetPoint.x - mTarget.getWidth()/2)/2 + targetPoint.x + mTarget.getWidth()/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);
						}
						else{
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (mScreenHeight - targetPoint.y - mTarget.getHeight()/2)/2 + targetPoint.y + mTarget.getHeight()/2 - mContainerHeight/2);
						}
					}
					else{ // centered between the target and the bottom screen edge
						// Example: screen 1920, target bottom edge 350 leaves 1570, whose middle
						// is 350 + 785 = 1135; subtracting half the container height gives y.
						mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (mScreenHeight - (targetPoint.y + mTarget.getHeight()/2))/2 + targetPoint.y + mTarget.getHeight()/2 - mContainerHeight/2);
					}

				}
				else{ //y from center to the bottom
					// This is the test topEdge < containerHeight rearranged: the container fits
					// above only if the target's top edge is at least the container height.
					if(mTarget.getHeight()/2 + mContainerHeight > targetPoint.y){ // container does not fit above the target
						int upMargin = targetPoint.y - mTarget.getHeight()/2;
						int leftMargin = targetPoint.x - mTarget.getWidth()/2;
						int rightMargin = mScreenWidth - targetPoint.x - mTarget.getWidth()/2;
						// The band above wins ties, and the final else, reached when leftMargin ==
						// rightMargin > upMargin, uses the same placement above.
						if(upMargin >= leftMargin && upMargin >= rightMargin){
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (targetPoint.y - mTarget.getHeight()/2)/2 - mContainerHeight/2);
							
						}
						else if(leftMargin > upMargin && leftMargin > rightMargin){
							mContainerPosition = new Point((targetPoint.x - mTarget.getWidth()/2)/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);	
						}
						else if(rightMargin > upMargin && rightMargin > leftMargin){
							mContainerPosition = new Point((mScreenWidth - targetPoint.x - mTarget.getWidth()/2)/2 + targetPoint.x + mTarget.getWidth()/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);
						}
						else{
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (targetPoint.y - mTarget.getHeight()/2)/2 - mContainerHeight/2);
						}
					}
					else{ // centered between the top screen edge and the target
						// Centres the container in the band from the screen top to the target's
						// top edge, e.g. top edge 1000 and container height 200 give y = 500 - 100
						// = 400.
						mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (targetPoint.y - mTarget.getHeight()/2)/2 - mContainerHeight/2);
					}
				}
			}
		}
	}
	
	@Override
	public Point getContainerPosition() {
		return mContainerPosition;
	}

}
