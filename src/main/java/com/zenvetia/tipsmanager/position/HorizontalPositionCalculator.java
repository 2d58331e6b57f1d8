/*
 * Computes the top-left screen point at which a tip container view is drawn beside a target,
 * working along the horizontal axis first. The constructor measures the container once, stores its
 * measured width and height, and then runs calculatePosition, so the result is fixed when
 * construction ends. getContainerPosition only returns that cached point. If the container is
 * null, no point is computed and the getter returns null. With no target, the container is centred
 * on the screen.
 */
package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

public class HorizontalPositionCalculator implements PositionCalculator{
	/**
	 * Static and non-final, so changing it affects every calculation made afterwards; it is the
	 * pixel gap used only when the container is pushed beside the target after failing to fit.
	 */
	public static int PADDING = 20;
	/**
	 * The container is placed in the free space beside the target, on the side facing the screen center.<br/>
	 * If it does not fit there, the side with the most room (that side, above or below the target) is used.<br/>
	 * Without a target the container is centered on the screen.
	 */
	private Target mTarget = null;
	private int mScreenWidth, mScreenHeight;
	private ViewGroup mContainerView;
	private Point mContainerPosition = null;
	private int viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec; 
	private int mContainerWidth, mContainerHeight;
	
	public HorizontalPositionCalculator(Target target, int screenWidth, int screenHeight, ViewGroup containerView){
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mTarget = target;
		mContainerView = containerView;
		// Width is capped at the screen width so the container wraps its content, and height is
		// unspecified so its full natural height is measured.
		viewGroupWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.AT_MOST);
		viewGroupHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if(mContainerView != null){
			mContainerView.measure(viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec);
			mContainerWidth = mContainerView.getMeasuredWidth();
			mContainerHeight = mContainerView.getMeasuredHeight();
		}
		// The position is computed only here, so if the target later moves, a new calculator is
		// needed.
		calculatePosition();
	}
	
	private void calculatePosition(){
		if(mContainerView != null){
			if(mTarget == null){
				mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);
			}
			else{
				Point targetPoint = mTarget.getPoint();
				// A target centre left of the screen midpoint means the right side has more room,
				// so that side is tried first.
				if(targetPoint.x < mScreenWidth/2){
					// Example: screen width 1080, target x 300 and width 200 give a right edge of
					// 400; a container 700 wide reaches 1100 >= 1080, so the margins are compared.
					if(targetPoint.x + mTarget.getWidth()/2 + mContainerWidth >= mScreenWidth){ // container does not fit right of the target
						int rightMargin = mScreenWidth - (targetPoint.x + mTarget.getWidth()/2);
						int upMargin = targetPoint.y - mTarget.getHeight()/2;
						int bottomMargin = mScreenHeight - (targetPoint.y + mTarget.getHeight()/2);
						// The right side wins ties; the final else catches only upMargin ==
						// bottomMargin > rightMargin and also places the container to the right.
						if(rightMargin >= upMargin && rightMargin >= bottomMargin){
							mContainerPosition = new Point(targetPoint.x + mTarget.getWidth()/2 + PADDING, mScreenHeight/2 - mContainerHeight/2);
						}
						else if(upMargin > rightMargin && upMargin > bottomMargin){
							// Centres the container in the band from the screen top to the
							// target's top edge, e.g. top edge 400 and container height 100 give y
							// = 200 - 50 = 150.
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (targetPoint.y - mTarget.getHeight()/2)/2 - mContainerHeight/2);
						}
						else if(bottomMargin > rightMargin && bottomMargin > upMargin){
							// Centres the container in the band from the target's bottom edge to
							// the screen bottom.
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (mScreenHeight - targetPoint.y - mTarget.getHeight()/2)/2 + targetPoint.y + mTarget.getHeight()/2 - mContainerHeight/2);
						}
						else{
							mContainerPosition = new Point(targetPoint.x + mTarget.getWidth()/2 + PADDING, mScreenHeight/2 - mContainerHeight/2);
						}
					}
					else{ // centered between the target and the right screen edge
						// Example: screen 1080, target right edge 400 leaves 680, whose middle is
						// 400 + 340 = 740; subtracting half the container width gives x.
						mContainerPosition = new Point((mScreenWidth - (targetPoint.x + mTarget.getWidth()/2))/2 + targetPoint.x + mTarget.getWidth()/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);
					}
				}
				else {
					// Fits on the left only if the space from the screen edge to the target's left
					// edge is at least the container width.
					if(targetPoint.x - mTarget.getWidth()/2 < mContainerWidth ){ // container does not fit left of the target
						int leftMargin = targetPoint.x - mTarget.getWidth()/2;
						int upMargin = targetPoint.y - mTarget.getHeight()/2;
						int bottomMargin = mScreenHeight - (targetPoint.y + mTarget.getHeight()/2);
						// The left side wins ties, and the container is then pinned PADDING from
						// the left screen edge instead of being centred in the gap.
						if(leftMargin >= upMargin && leftMargin >= bottomMargin){
							mContainerPosition = new Point(PADDING, mScreenHeight/2 - mContainerHeight/2);
						}
						else if(upMargin > leftMargin && upMargin > bottomMargin){
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (targetPoint.y - mTarget.getHeight()/2)/2 - mContainerHeight/2);
						}
						else if(bottomMargin > leftMargin && bottomMargin > upMargin){
							mContainerPosition = new Point(mScreenWidth/2 - mContainerWidth/2, (mScreenHeight - targetPoint.y - mTarget.getHeight()/2)/2 + targetPoint.y + mTarget.getHeight()/2 - mContainerHeight/2);
						}
						else{
							mContainerPosition = new Point(PADDING, mScreenHeight/2 - mContainerHeight/2);
						}
					}
					else{
						// Centres the container in the band from x 0 to the target's left edge,
						// vertically centred on the screen.
						mContainerPosition = new Point((targetPoint.x - mTarget.getWidth()/2)/2 - mContainerWidth/2, mScreenHeight/2 - mContainerHeight/2);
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
