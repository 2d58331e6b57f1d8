package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.position.HorizontalPositionCalculator;
import com.zenvetia.tipsmanager.position.PositionCalculator;
import com.zenvetia.tipsmanager.position.VerticalPositionCalculator;
import com.zenvetia.tipsmanager.targets.Target;

/**
 * One tip: an overlay over the whole activity window that dims everything except a focus region
 * around the main target and shows a title and a description next to it. A tap anywhere (or the
 * back key, or the dismiss button when enabled) closes it. Shown and chained by TipsManager.
 */
public class TipsWindow {
	/**
	 * ARGB: alpha 0xB4 is 180 of 255, so the dim is about 70% opaque black.
	 */
	private static final int DIM_COLOR = 0xB4000000;
	/**
	 * Converted with the display density in show: 8 dp is 16 px at density 2.
	 */
	private static final int FOCUS_PADDING_DP = 8;

	private Activity mActivity;
	private String mTitle = null;
	private String mDescription = null;
	private Target mMainTarget = null;
	private boolean mMainTargetVisible = true;
	private boolean mButtonDismiss = false;
	private FocusRegionType mDrawType = FocusRegionType.ROUND_RECT;
	private int mRotationDegree = 0;

	private Drawable mTranslateDrawable = null;
	private Target mTranslateFrom = null, mTranslateTo = null;
	private int mTranslateRepeatCount = 0, mTranslateDuration = 0;

	private FocusView mOverlay = null;
	private Runnable mOnDismiss = null;

	public TipsWindow(Activity activity){
		mActivity = activity;
	}

	public void setTitle(String title){
		mTitle = title;
	}

	public void setDescription(String description){
		mDescription = description;
	}

	public void setMainTarget(Target target){
		mMainTarget = target;
	}

	/** Whether the focus region around the main target is left undimmed. */
	public void setMainTargetVisible(boolean visible){
		mMainTargetVisible = visible;
	}

	/** Whether the tip carries a button that dismisses it (a tap anywhere always does). */
	public void setButtonDismiss(boolean buttonDismiss){
		mButtonDismiss = buttonDismiss;
	}

	public void setDrawType(FocusRegionType type){
		mDrawType = type;
	}

	/** Rotates the tip text (and the animated drawable) by this many degrees, e.g. to follow the device orientation. */
	public void setRotationDegree(int degree){
		mRotationDegree = degree;
	}

	/**
	 * Shows drawable moving from the rectangle of from to the rectangle of to (fading as it goes),
	 * repeatCount times after the first run (-1 = forever), each run taking duration ms.
	 */
	public void setTranslateAnimation(Drawable drawable, Target from, Target to, int repeatCount, int duration){
		mTranslateDrawable = drawable;
		mTranslateFrom = from;
		mTranslateTo = to;
		mTranslateRepeatCount = repeatCount;
		mTranslateDuration = duration;
	}

	/**
	 * Puts the overlay on the activity's window. onDismiss runs once, when the tip is closed.
	 * Returns false (and shows nothing) when the activity is gone.
	 */
	boolean show(Runnable onDismiss){
		// On false nothing is kept, so the dismiss callback never runs and TipsManager goes on to
		// the next window itself.
		if(mActivity == null || mActivity.isFinishing() || mActivity.getWindow() == null){
			return false;
		}
		mOnDismiss = onDismiss;
		ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
		// Before the first layout the decor view measures 0, so the display size is used instead.
		int screenWidth = decor.getWidth() > 0 ? decor.getWidth() : mActivity.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = decor.getHeight() > 0 ? decor.getHeight() : mActivity.getResources().getDisplayMetrics().heightPixels;
		float density = mActivity.getResources().getDisplayMetrics().density;

		if(mMainTarget != null){
			// Refreshed before anything reads its position, since the layout may have moved since
			// the tip was set up.
			mMainTarget.refreshTarget();
		}
		mOverlay = new FocusView(mActivity);
		if(mMainTarget != null && mMainTargetVisible){
			mOverlay.setFocusRegion(mMainTarget, mDrawType, (int) (FOCUS_PADDING_DP * density));
		}

		if(mTranslateDrawable != null && mTranslateFrom != null){
			// Without a to target the drawable stays on the from rectangle and only fades.
			addTranslateImage(mTranslateFrom.getRect(), (mTranslateTo != null ? mTranslateTo : mTranslateFrom).getRect());
		}

		LinearLayout container = buildContainer(density);
		// Rotation turns the container about its center; the margins below are still worked out
		// from its unrotated size.
		container.setRotation(mRotationDegree);
		PositionCalculator calculator;
		// Java's % keeps the sign, so -90 and 270 both give a nonzero remainder and use the
		// horizontal placement.
		if(mRotationDegree % 180 != 0){
			calculator = new HorizontalPositionCalculator(mMainTarget, screenWidth, screenHeight, container);
		}
		else{
			calculator = new VerticalPositionCalculator(mMainTarget, screenWidth, screenHeight, container);
		}
		Point position = calculator.getContainerPosition();
		int width = Math.min(container.getMeasuredWidth(), screenWidth);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// Keeps the container on screen: screen 1080, width 400 and x 900 give a margin of 680; a
		// negative x gives 0.
		params.leftMargin = Math.max(0, Math.min(position.x, screenWidth - width));
		params.topMargin = Math.max(0, Math.min(position.y, screenHeight - container.getMeasuredHeight()));
		mOverlay.addView(container, params);

		// Clickable so the overlay takes the taps meant for the views beneath it.
		mOverlay.setClickable(true);
		mOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Needed for requestFocus below to succeed, so the key listener receives the back key.
		mOverlay.setFocusableInTouchMode(true);
		mOverlay.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					// The down event is consumed too, so back does not reach the activity while
					// the overlay holds focus; dismiss runs once, on the up event.
					if(event.getAction() == KeyEvent.ACTION_UP){
						dismiss();
					}
					return true;
				}
				return false;
			}
		});
		decor.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mOverlay.requestFocus();
		return true;
	}

	/** Removes the overlay and runs the dismiss callback; does nothing when not showing. */
	void dismiss(){
		if(mOverlay == null){
			return;
		}
		// Cleared before anything else so a second call (button and overlay tap, or back) returns
		// at once.
		FocusView overlay = mOverlay;
		mOverlay = null;
		for(int i = 0; i < overlay.getChildCount(); i++){
			overlay.getChildAt(i).clearAnimation();
		}
		if(overlay.getParent() != null){
			((ViewGroup) overlay.getParent()).removeView(overlay);
		}
		// Taken and cleared before running, so the callback runs at most once even if it calls
		// back into this window.
		Runnable onDismiss = mOnDismiss;
		mOnDismiss = null;
		if(onDismiss != null){
			onDismiss.run();
		}
	}

	private LinearLayout buildContainer(float density){
		LinearLayout container = new LinearLayout(mActivity);
		container.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * density);
		container.setPadding(padding, padding, padding, padding);
		if(mTitle != null && mTitle.length() > 0){
			TextView title = new TextView(mActivity);
			title.setText(mTitle);
			title.setTextColor(Color.WHITE);
			title.setTextSize(18);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			container.addView(title);
		}
		if(mDescription != null && mDescription.length() > 0){
			TextView description = new TextView(mActivity);
			description.setText(mDescription);
			description.setTextColor(Color.WHITE);
			description.setTextSize(15);
			description.setPadding(0, (int) (4 * density), 0, 0);
			container.addView(description);
		}
		if(mButtonDismiss){
			Button button = new Button(mActivity);
			button.setText(android.R.string.ok);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT;
			params.topMargin = (int) (8 * density);
			container.addView(button, params);
		}
		return container;
	}

	private void addTranslateImage(Rect from, Rect to){
		ImageView image = new ImageView(mActivity);
		image.setImageDrawable(mTranslateDrawable);
		image.setRotation(mRotationDegree);
		// The image keeps the size of the from rectangle all the way to the destination.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(from.width(), from.height());
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.leftMargin = from.left;
		params.topMargin = from.top;
		mOverlay.addView(image, params);

		// Offsets from the start: from left 100 to left 300 moves it 200 px right.
		TranslateAnimation translate = new TranslateAnimation(0, to.left - from.left, 0, to.top - from.top);
		AlphaAnimation alpha = new AlphaAnimation(1f, 0.2f);
		AnimationSet set = new AnimationSet(true);
		for(Animation animation : new Animation[]{translate, alpha}){
			animation.setDuration(mTranslateDuration);
			// Animation.INFINITE is -1, the value callers pass for "forever".
			animation.setRepeatCount(mTranslateRepeatCount);
			animation.setRepeatMode(Animation.RESTART);
			set.addAnimation(animation);
		}
		image.startAnimation(set);
	}

	/**
	 * Full-window layer painting the dim colour with a hole around the focus target.
	 */
	private static class FocusView extends FrameLayout {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();
		private Target mTarget = null;
		private FocusRegionType mType = FocusRegionType.ROUND_RECT;
		private int mPadding = 0;

		FocusView(Context context){
			super(context);
			// FrameLayout skips onDraw by default; without this no dim is painted.
			setWillNotDraw(false);
			mPaint.setColor(DIM_COLOR);
			mPaint.setStyle(Paint.Style.FILL);
		}

		void setFocusRegion(Target target, FocusRegionType type, int padding){
			mTarget = target;
			mType = type;
			mPadding = padding;
		}

		@Override
		protected void onDraw(Canvas canvas){
			mPath.reset();
			// With even-odd filling, the area inside both the full rectangle and the target shape
			// stays unpainted, which is the hole.
			mPath.setFillType(Path.FillType.EVEN_ODD);
			mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			// With no target (none set, or hidden) the whole window is dimmed.
			if(mTarget != null){
				// The overlay sits at the window origin, so window coordinates apply directly.
				if(mType == FocusRegionType.CIRCLE){
					Point center = mTarget.getPoint();
					// A 100 by 60 target with padding 16 gets a radius of 66.
					float radius = Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f + mPadding;
					mPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
				}
				else{
					Rect rect = mTarget.getRect();
					// Corner radius equals the padding, so a padding of 0 gives sharp corners.
					RectF bounds = new RectF(rect.left - mPadding, rect.top - mPadding, rect.right + mPadding, rect.bottom + mPadding);
					mPath.addRoundRect(bounds, mPadding, mPadding, Path.Direction.CW);
				}
			}
			canvas.drawPath(mPath, mPaint);
		}
	}
}
