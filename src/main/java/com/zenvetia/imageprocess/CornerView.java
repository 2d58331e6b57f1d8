/*
 * Draws and edits a four-cornered crop frame as a transparent overlay on an image, with a round
 * handle on each corner and on each edge midpoint. A touch runs in three steps. isHitCorner picks
 * the handle or the frame interior under a down-touch and stores it in mHitDirect. moveCorner
 * applies each drag step, clamped to mValidRegion and to a minimum gap mSpace. upCorner then
 * commits the shape into the mLast* snapshot or rolls the corners back to it. setCornerRect and
 * setCornerFill load corners, getCornerRect writes them out, and dragging shows a popup magnifier
 * cropped from PhotoView.mMagnifierBitmap.
 */
package com.zenvetia.imageprocess;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

public class CornerView extends View {

    /**
     * Handle diameter in pixels; the 25 here is replaced in init by the imageprocess_corner_size
     * dimension.
     */
    private float mSize = 25;
    /**
     * Handle radius, used both to draw each handle and, tripled, as the half-width of every
     * handle's square hit box.
     */
    private float mHalfSize = mSize / 2;

    private Context mContext;
    private Paint mPaint;

    private Paint mLinePaint;
    /**
     * Corner positions in view coordinates; the frame is any quadrilateral, not only an
     * axis-aligned rectangle.
     */
    private PointF mLeftTop, mRightTop, mRightBottom, mLeftBottom;
    /**
     * Midpoint handle of the top edge; it and the next three fields must be recomputed whenever a
     * corner they depend on moves, or handles drift off their edges.
     */
    private PointF mLeftTopAndRightTop;
    private PointF mLeftTopAndLeftBottom;
    private PointF mRightTopAndRightBottom;
    private PointF mLeftBottomAndRightBottom;

    /**
     * Snapshot of the last accepted corner positions; upCorner restores all four corners from it
     * when a corner drag fails its side-of-diagonal test.
     */
    private PointF mLastLeftTop;
    private PointF mLastRightTop;
    private PointF mLastRightBottom;
    private PointF mLastLeftBottom;

    /**
     * Set to true by every moveCorner call, whatever the outcome; nothing in this class sets it
     * back to false.
     */
    public boolean mIsMoveCorner = false;
    private static final int mSCALE = 2;
    /**
     * Static, so it is shared by all instances; showMagnifier reads it to choose between the
     * portrait and landscape popup placement.
     */
    public static int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Anchor of a frame drag: the last touch position at which a MoveFrame step was accepted,
     * advanced separately on each axis.
     */
    public float mMoveFrameX, mMoveFrameY;
    /**
     * Radius of the magnifier crop; although static, each init call overwrites it from the
     * imageprocess_Magnifier_size dimension.
     */
    private static int mRADIUS = 45;
    /**
     * Minimum distance kept between opposite corners during drags; init replaces the constructor's
     * value with imageprocess_corner_small_space, and that value stays in effect.
     */
    private int mSpace;

    /**
     * Static offsets subtracted from view coordinates before scaling them into
     * PhotoView.mMagnifierBitmap coordinates in showMagnifier.
     */
    public static int mOffsetX, mOffsetY;
    /**
     * Scratch rectangle reused by onDraw and isHitCorner so drawing and hit testing allocate
     * nothing per call.
     */
    private RectF mTempRectF = new RectF();
    /**
     * Bounds every drag is clamped to; it stays all zeros until setValidRegion copies a region in,
     * and setCornerFill snaps the frame to it.
     */
    private RectF mValidRegion = new RectF();

    /**
     * Latch for top-edge drags: once a step would push the top corners past a limit, the flag is
     * set with the touch y, and further shifts are suppressed until the finger goes back past that
     * y.
     */
    private boolean mLRTMiddleOverTop = false;
    private boolean mLRTMiddleOverBottom = false;
    private float mLRTMiddleOverTopY, mLRTMiddleOverBottomY;

    /**
     * Same latch scheme for left-edge drags, tracked along x.
     */
    private boolean mLLLMiddleOverLeft = false;
    private boolean mLLLMiddleOverRight = false;
    private float mLLLMiddleOverLeftX, mLLLMiddleOverRightX;

    /**
     * Most recent magnifier image; drawMagnifierPart replaces it on every call, and ReleaseBitmap
     * recycles it.
     */
    private Bitmap mTargetBitmap;
    private ImageButton mMagnifier = null;
    /**
     * Static popup shared across instances; the first showMagnifier call creates and places it,
     * and later calls only refresh its content.
     */
    public static PopupWindow mMagnifierPopupWindow;

    /**
     * Time of the last frame-interior touch in milliseconds; -1 means no such touch has been seen
     * yet.
     */
    private long mLastTouchTime = -1;
    /**
     * Which part the last isHitCorner call grabbed; moveCorner, upCorner and the magnifier
     * placement all branch on it.
     */
    private Direct mHitDirect = Direct.None;

    /**
     * Four corners; four edge midpoints (LRTMiddle on mLeftTopAndRightTop, LLLMiddle on
     * mLeftTopAndLeftBottom, RRRMiddle on mRightTopAndRightBottom, LRBMiddle on
     * mLeftBottomAndRightBottom); the whole frame; or nothing.
     */
    private enum Direct {
        LeftTop, RightTop, LeftBottom, RightBottom, LRTMiddle, LLLMiddle, RRRMiddle, LRBMiddle, MoveFrame, None,
    }

    /**
     * Each constructor stores the context and runs init; the mSpace read here is overwritten
     * there.
     */
    public CornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mSpace = (int) context.getResources().getDimension(R.dimen.imageprocess_corner_space);
        init();
    }

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSpace = (int) context.getResources().getDimension(R.dimen.imageprocess_corner_space);
        init();
    }

    public CornerView(Context context) {
        super(context);
        mContext = context;
        mSpace = (int) context.getResources().getDimension(R.dimen.imageprocess_corner_space);
        init();
    }

    /**
     * getWidth and getHeight return 0 before the view is laid out, so when called from a
     * constructor the right and bottom corners start at -mSize/2 until setCornerRect or
     * setCornerFill replaces them.
     */
    private void init() {
        mSize = (int) mContext.getResources().getDimension(R.dimen.imageprocess_corner_size);
        mRADIUS = (int) mContext.getResources().getDimension(R.dimen.imageprocess_Magnifier_size);
        mHalfSize = mSize / 2;
        mSpace = (int) mContext.getResources().getDimension(R.dimen.imageprocess_corner_small_space);

        mLeftTop = new PointF();
        mRightTop = new PointF();
        mRightBottom = new PointF();
        mLeftBottom = new PointF();

        mLeftTopAndRightTop = new PointF();
        mLeftTopAndLeftBottom = new PointF();
        mRightTopAndRightBottom = new PointF();
        mLeftBottomAndRightBottom = new PointF();

        mLastLeftTop = new PointF();
        mLastRightTop = new PointF();
        mLastRightBottom = new PointF();
        mLastLeftBottom = new PointF();

        // Corners start inset by half a handle from the view edges, so each handle circle fits
        // fully inside the view.
        mLeftTop.set(mSize / 2, mSize / 2);
        mRightTop.set(getWidth() - mSize / 2, mSize / 2);
        mLeftBottom.set(mSize / 2, getHeight() - mSize / 2);
        mRightBottom.set(getWidth() - mSize / 2, getHeight() - mSize / 2);

        mLeftTopAndRightTop.set((mLeftTop.x + mRightTop.x) / 2, mSize / 2);
        mLeftTopAndLeftBottom.set(mSize / 2, (mLeftTop.y + mLeftBottom.y) / 2);
        mRightTopAndRightBottom.set(mRightTop.x, (mRightTop.y + mRightBottom.y) / 2);
        mLeftBottomAndRightBottom.set((mLeftTop.x + mRightTop.x) / 2, (mRightTop.y + mRightBottom.y) / 2);

        // Handles are filled with mPaint at alpha 150 of 255; edges use mLinePaint in the same
        // colour as a 3-pixel stroke.
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.imageprocess_image_cut_line));
        mPaint.setAlpha(150);

        mLinePaint = new Paint();
        mLinePaint.setColor(getResources().getColor(R.color.imageprocess_image_cut_line));
        mLinePaint.setAlpha(150);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3);

        // A fully transparent background keeps the image below visible, so only the lines and
        // handles cover it.
        this.setBackgroundColor(0x00000000);
    }

    /**
     * Draws in a fixed order: the four edges, then the four midpoint handles, then the four corner
     * handles, so corner handles paint over the lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before layout, when the corner positions are not yet meaningful.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Edges join corners top, left, bottom, right, so a skewed quadrilateral is drawn exactly
        // as its four points lie.
        canvas.drawLine(mLeftTop.x, mLeftTop.y, mRightTop.x, mRightTop.y, mLinePaint);
        canvas.drawLine(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLinePaint);
        canvas.drawLine(mLeftBottom.x, mLeftBottom.y, mRightBottom.x, mRightBottom.y, mLinePaint);
        canvas.drawLine(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mLinePaint);

        // An oval inside a square of side mSize centred on the point gives a circle of radius
        // mHalfSize.
        mTempRectF.set(mLeftTopAndRightTop.x - mHalfSize, mLeftTopAndRightTop.y - mHalfSize, mLeftTopAndRightTop.x + mHalfSize, mLeftTopAndRightTop.y + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        mTempRectF.set(mLeftTopAndLeftBottom.x - mHalfSize, mLeftTopAndLeftBottom.y - mHalfSize, mLeftTopAndLeftBottom.x + mHalfSize, mLeftTopAndLeftBottom.y
                + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        mTempRectF.set(mRightTopAndRightBottom.x - mHalfSize, mRightTopAndRightBottom.y - mHalfSize, mRightTopAndRightBottom.x + mHalfSize, mRightTopAndRightBottom.y
                + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        mTempRectF.set(mLeftBottomAndRightBottom.x - mHalfSize, mLeftBottomAndRightBottom.y - mHalfSize, mLeftBottomAndRightBottom.x + mHalfSize, mLeftBottomAndRightBottom.y
                + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        // When ImageProcessMain.mEntryType is 1 or 2, corners are drawn with the
        // R.color.transparent paint instead of mPaint; isHitCorner likewise tests corners only
        // when mEntryType is 0.
        if (ImageProcessMain.mEntryType == 1 || ImageProcessMain.mEntryType == 2) {
            // A new Paint is built on every draw in this branch.
            Paint transparentPaint = new Paint();
            transparentPaint.setColor(getResources().getColor(R.color.transparent));

            mTempRectF.set(mLeftTop.x - mHalfSize, mLeftTop.y - mHalfSize, mLeftTop.x + mHalfSize, mLeftTop.y + mHalfSize);
            canvas.drawOval(mTempRectF, transparentPaint);

            mTempRectF.set(mRightTop.x - mHalfSize, mRightTop.y - mHalfSize, mRightTop.x + mHalfSize, mRightTop.y + mHalfSize);
            canvas.drawOval(mTempRectF, transparentPaint);

            mTempRectF.set(mLeftBottom.x - mHalfSize, mLeftBottom.y - mHalfSize, mLeftBottom.x + mHalfSize, mLeftBottom.y + mHalfSize);
            canvas.drawOval(mTempRectF, transparentPaint);

            mTempRectF.set(mRightBottom.x - mHalfSize, mRightBottom.y - mHalfSize, mRightBottom.x + mHalfSize, mRightBottom.y + mHalfSize);
            canvas.drawOval(mTempRectF, transparentPaint);
        } else {
            mTempRectF.set(mLeftTop.x - mHalfSize, mLeftTop.y - mHalfSize, mLeftTop.x + mHalfSize, mLeftTop.y + mHalfSize);
            canvas.drawOval(mTempRectF, mPaint);

            mTempRectF.set(mRightTop.x - mHalfSize, mRightTop.y - mHalfSize, mRightTop.x + mHalfSize, mRightTop.y + mHalfSize);
            canvas.drawOval(mTempRectF, mPaint);

            mTempRectF.set(mLeftBottom.x - mHalfSize, mLeftBottom.y - mHalfSize, mLeftBottom.x + mHalfSize, mLeftBottom.y + mHalfSize);
            canvas.drawOval(mTempRectF, mPaint);

            mTempRectF.set(mRightBottom.x - mHalfSize, mRightBottom.y - mHalfSize, mRightBottom.x + mHalfSize, mRightBottom.y + mHalfSize);
            canvas.drawOval(mTempRectF, mPaint);

        }
    }

    /**
     * Returns true when the touch grabs something; the first match in order (edge midpoints, then
     * corners when mEntryType is 0, then frame interior) wins. Each handle box has half-width
     * 3*mHalfSize, e.g. mSize 30 gives a 90-by-90 box, so overlapping boxes resolve to midpoints
     * first. Handle hits also open or refresh the magnifier.
     */
    public boolean isHitCorner(float x, float y) {

        //
        // Hit LRTMiddle
        //
        mTempRectF.set(mLeftTopAndRightTop.x - mHalfSize * 3, mLeftTopAndRightTop.y - mHalfSize * 3,
                mLeftTopAndRightTop.x + mHalfSize * 3, mLeftTopAndRightTop.y + mHalfSize * 3);
        // A midpoint hit records the handle and shows the magnifier at the raw touch point.
        if (mTempRectF.contains(x, y)) {
            mHitDirect = Direct.LRTMiddle;
            showMagnifier((int) x, (int) y);
            return true;
        }

        //
        // Hit LLLMiddle
        //
        mTempRectF.set(mLeftTopAndLeftBottom.x - mHalfSize * 3, mLeftTopAndLeftBottom.y - mHalfSize * 3,
                mLeftTopAndLeftBottom.x + mHalfSize * 3, mLeftTopAndLeftBottom.y + mHalfSize * 3);
        if (mTempRectF.contains(x, y)) {
            mHitDirect = Direct.LLLMiddle;
            showMagnifier((int) x, (int) y);
            return true;
        }

        //
        // Hit RRRMiddle
        //
        mTempRectF.set(mRightTopAndRightBottom.x - mHalfSize * 3, mRightTopAndRightBottom.y - mHalfSize * 3,
                mRightTopAndRightBottom.x + mHalfSize * 3, mRightTopAndRightBottom.y + mHalfSize * 3);
        if (mTempRectF.contains(x, y)) {
            mHitDirect = Direct.RRRMiddle;
            showMagnifier((int) x, (int) y);
            return true;
        }

        //
        // Hit LRBMiddle
        //
        mTempRectF.set(mLeftBottomAndRightBottom.x - mHalfSize * 3, mLeftBottomAndRightBottom.y - mHalfSize * 3,
                mLeftBottomAndRightBottom.x + mHalfSize * 3, mLeftBottomAndRightBottom.y + mHalfSize * 3);
        if (mTempRectF.contains(x, y)) {
            mHitDirect = Direct.LRBMiddle;
            showMagnifier((int) x, (int) y);
            return true;
        }

        //
        // Hit four corners
        //
        if (ImageProcessMain.mEntryType == 0) {
            mTempRectF.set(mLeftTop.x - mHalfSize * 3, mLeftTop.y - mHalfSize * 3, mLeftTop.x + mHalfSize * 3, mLeftTop.y + mHalfSize * 3);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.LeftTop;
                showMagnifier((int) x, (int) y);
                return true;
            }

            mTempRectF.set(mRightTop.x - mHalfSize * 3, mRightTop.y - mHalfSize * 3, mRightTop.x + mHalfSize * 3, mRightTop.y + mHalfSize * 3);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.RightTop;
                showMagnifier((int) x, (int) y);
                return true;
            }

            mTempRectF.set(mLeftBottom.x - mHalfSize * 3, mLeftBottom.y - mHalfSize * 3, mLeftBottom.x + mHalfSize * 3, mLeftBottom.y + mHalfSize * 3);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.LeftBottom;
                showMagnifier((int) x, (int) y);
                return true;
            }

            mTempRectF.set(mRightBottom.x - mHalfSize * 3, mRightBottom.y - mHalfSize * 3, mRightBottom.x + mHalfSize * 3, mRightBottom.y + mHalfSize * 3);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.RightBottom;
                showMagnifier((int) x, (int) y);
                return true;
            }
        }

        // Interior test uses the axis-aligned box from mLeftTop to mRightBottom, not the exact
        // quadrilateral; RectF.contains is false when left is not less than right or top is not
        // less than bottom.
        mTempRectF.set(mLeftTop.x, mLeftTop.y, mRightBottom.x, mRightBottom.y);
        if (mTempRectF.contains(x, y)) {
            // A frame touch within 250 ms of the previous one returns false, and mHitDirect keeps
            // its earlier value. The rejected touch still becomes the new reference: after touches
            // at 1000 and 1200, the next one is accepted only at 1450 or later.
            long currentTime = System.currentTimeMillis();
            if (mLastTouchTime == -1 || currentTime - mLastTouchTime >= 250) {
                mLastTouchTime = currentTime;
            } else {
                mLastTouchTime = currentTime;
                return false;
            }
            mHitDirect = Direct.MoveFrame;
            // Stores the anchor that moveCorner measures frame translation from; frame drags open
            // no magnifier.
            mMoveFrameX = x;
            mMoveFrameY = y;
            return true;
        }

        // Clearing mHitDirect makes a following moveCorner match no case and upCorner do nothing
        // but redraw.
        mHitDirect = Direct.None;
        return false;
    }

    /**
     * Snaps the frame to the full mValidRegion and writes the same corners into the snapshot, so a
     * later rollback in upCorner returns to this full-region frame; call setValidRegion first or
     * every point becomes zero.
     */
    public void setCornerFill() {
        mLeftBottom.x = mValidRegion.left;
        mLeftBottom.y = mValidRegion.bottom;

        mRightBottom.x = mValidRegion.right;
        mRightBottom.y = mValidRegion.bottom;

        mLeftTop.x = mValidRegion.left;
        mLeftTop.y = mValidRegion.top;

        mRightTop.x = mValidRegion.right;
        mRightTop.y = mValidRegion.top;

        // Midpoints are exact averages of their two corners.
        mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
        mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;
        mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
        mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;
        mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
        mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;
        mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
        mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;

        mLastLeftBottom.x = mValidRegion.left;
        mLastLeftBottom.y = mValidRegion.bottom;

        mLastRightBottom.x = mValidRegion.right;
        mLastRightBottom.y = mValidRegion.bottom;

        mLastLeftTop.x = mValidRegion.left;
        mLastLeftTop.y = mValidRegion.top;

        mLastRightTop.x = mValidRegion.right;
        mLastRightTop.y = mValidRegion.top;

        invalidate();
    }

    /**
     * Loads four (x, y) pairs from cornerPoints, whose first eight slots must exist. The slot
     * order depends on ImageProcessMain.mIsTurnImage: 0 reads left-bottom, right-bottom, left-top,
     * right-top in pairs, the layout getCornerRect writes. For any other value the corners keep
     * their old positions, but midpoints and redraw still run.
     */
    public void setCornerRect(float[] cornerPoints) {
        if (ImageProcessMain.mIsTurnImage == 1) {
            // For mIsTurnImage 1, 8 / 2 is 4, so left-bottom reads slots 4 and 5, right-bottom 0
            // and 1, left-top 6 and 7, and right-top 2 and 3.
            mLeftBottom.x = cornerPoints[8 / 2];
            mLeftBottom.y = cornerPoints[(8 / 2) + 1];

            mRightBottom.x = cornerPoints[0];
            mRightBottom.y = cornerPoints[1];

            mLeftTop.x = cornerPoints[(8 / 2) + 2];
            mLeftTop.y = cornerPoints[(8 / 2) + 3];

            mRightTop.x = cornerPoints[2];
            mRightTop.y = cornerPoints[3];
        } else if (ImageProcessMain.mIsTurnImage == 2) {
            // For mIsTurnImage 2, left-top reads slots 0 and 1, left-bottom 2 and 3, right-top 4
            // and 5, and right-bottom 6 and 7.
            mLeftBottom.x = cornerPoints[2];
            mLeftBottom.y = cornerPoints[3];

            mRightBottom.x = cornerPoints[6];
            mRightBottom.y = cornerPoints[7];

            mLeftTop.x = cornerPoints[0];
            mLeftTop.y = cornerPoints[1];

            mRightTop.x = cornerPoints[4];
            mRightTop.y = cornerPoints[5];
        } else if (ImageProcessMain.mIsTurnImage == 0) {
            mLeftBottom.x = cornerPoints[0];
            mLeftBottom.y = cornerPoints[1];

            mRightBottom.x = cornerPoints[2];
            mRightBottom.y = cornerPoints[3];

            mLeftTop.x = cornerPoints[4];
            mLeftTop.y = cornerPoints[5];

            mRightTop.x = cornerPoints[6];
            mRightTop.y = cornerPoints[7];
        }

        mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
        mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;
        mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
        mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;
        mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
        mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;
        mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
        mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;

        // Uses the same mapping for the snapshot, so the loaded frame is what upCorner rolls back
        // to until a drag is committed.
        if (ImageProcessMain.mIsTurnImage == 1) {
            mLastLeftBottom.x = cornerPoints[8 / 2];
            mLastLeftBottom.y = cornerPoints[(8 / 2) + 1];

            mLastRightBottom.x = cornerPoints[0];
            mLastRightBottom.y = cornerPoints[1];

            mLastLeftTop.x = cornerPoints[(8 / 2) + 2];
            mLastLeftTop.y = cornerPoints[(8 / 2) + 3];

            mLastRightTop.x = cornerPoints[2];
            mLastRightTop.y = cornerPoints[3];
        } else if (ImageProcessMain.mIsTurnImage == 2) {
            mLastLeftBottom.x = cornerPoints[2];
            mLastLeftBottom.y = cornerPoints[3];

            mLastRightBottom.x = cornerPoints[6];
            mLastRightBottom.y = cornerPoints[7];

            mLastLeftTop.x = cornerPoints[0];
            mLastLeftTop.y = cornerPoints[1];

            mLastRightTop.x = cornerPoints[4];
            mLastRightTop.y = cornerPoints[5];
        } else if (ImageProcessMain.mIsTurnImage == 0) {
            mLastLeftBottom.x = cornerPoints[0];
            mLastLeftBottom.y = cornerPoints[1];

            mLastRightBottom.x = cornerPoints[2];
            mLastRightBottom.y = cornerPoints[3];

            mLastLeftTop.x = cornerPoints[4];
            mLastLeftTop.y = cornerPoints[5];

            mLastRightTop.x = cornerPoints[6];
            mLastRightTop.y = cornerPoints[7];
        }

        invalidate();
    }

    /**
     * Ends a drag. A corner drag is kept only if the moved corner lies on the correct side of the
     * diagonal through its two neighbours; otherwise all corners and midpoints revert to the
     * snapshot. Midpoint drags, already limited by moveCorner, always commit, while frame moves
     * leave the snapshot alone.
     */
    public void upCorner() {
        switch (mHitDirect) {
            case LeftTop: {
                // The line runs through RightTop and LeftBottom, and a result of 0 or more means
                // LeftTop is on or above it. With RightTop at (100,0) and LeftBottom at (0,100),
                // the line is y = 100 - x. LeftTop at (10,10) gives 90 - 10 = 80 and commits,
                // while (80,80) gives 20 - 80 = -60 and rolls back.
                if (this.calculationPoints(mRightTop.x, mRightTop.y, mLeftBottom.x, mLeftBottom.y, mLeftTop.x, mLeftTop.y) >= 0) {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;

                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;

                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;

                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;
                } else {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;

                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;

                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;

                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;

                    mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                    mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;

                    mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
                    mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;

                    mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
                    mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;

                    mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                    mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;
                }
            }
            break;
            case RightTop: {
                // RightTop is tested against the LeftTop to RightBottom diagonal: with LeftTop
                // (0,0) and RightBottom (100,100) the line is y = x, so RightTop at (90,10) gives
                // 80 and commits.
                if (this.calculationPoints(mLeftTop.x, mLeftTop.y, mRightBottom.x, mRightBottom.y, mRightTop.x, mRightTop.y) >= 0) {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;

                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;

                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;

                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;
                } else {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;

                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;

                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;

                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;

                    mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                    mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;

                    mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
                    mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;

                    mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
                    mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;

                    mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                    mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;
                }
            }
            break;
            case LeftBottom: {
                // Bottom corners use the opposite sign: 0 or less means LeftBottom lies on or
                // below the LeftTop to RightBottom diagonal, where screen y grows downward.
                if (this.calculationPoints(mLeftTop.x, mLeftTop.y, mRightBottom.x, mRightBottom.y, mLeftBottom.x, mLeftBottom.y) <= 0) {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;

                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;

                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;

                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;
                } else {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;

                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;

                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;

                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;

                    mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                    mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;

                    mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
                    mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;

                    mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
                    mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;

                    mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                    mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;
                }
            }
            break;
            case RightBottom: {
                // RightBottom must lie on or below the RightTop to LeftBottom diagonal to commit.
                if (this.calculationPoints(mRightTop.x, mRightTop.y, mLeftBottom.x, mLeftBottom.y, mRightBottom.x, mRightBottom.y) <= 0) {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;

                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;

                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;

                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;
                } else {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;

                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;

                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;

                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;

                    mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                    mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;

                    mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
                    mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;

                    mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
                    mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;

                    mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                    mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;
                }
            }
            break;
            // Midpoint drags commit unconditionally, snapshotting the current corners as the new
            // rollback point.
            case LRTMiddle: {
                mLastLeftBottom.x = mLeftBottom.x;
                mLastLeftBottom.y = mLeftBottom.y;

                mLastRightBottom.x = mRightBottom.x;
                mLastRightBottom.y = mRightBottom.y;

                mLastLeftTop.x = mLeftTop.x;
                mLastLeftTop.y = mLeftTop.y;

                mLastRightTop.x = mRightTop.x;
                mLastRightTop.y = mRightTop.y;
            }
            break;
            case LLLMiddle: {
                mLastLeftBottom.x = mLeftBottom.x;
                mLastLeftBottom.y = mLeftBottom.y;

                mLastRightBottom.x = mRightBottom.x;
                mLastRightBottom.y = mRightBottom.y;

                mLastLeftTop.x = mLeftTop.x;
                mLastLeftTop.y = mLeftTop.y;

                mLastRightTop.x = mRightTop.x;
                mLastRightTop.y = mRightTop.y;
            }
            break;
            case RRRMiddle: {
                mLastLeftBottom.x = mLeftBottom.x;
                mLastLeftBottom.y = mLeftBottom.y;

                mLastRightBottom.x = mRightBottom.x;
                mLastRightBottom.y = mRightBottom.y;

                mLastLeftTop.x = mLeftTop.x;
                mLastLeftTop.y = mLeftTop.y;

                mLastRightTop.x = mRightTop.x;
                mLastRightTop.y = mRightTop.y;
            }
            break;
            case LRBMiddle: {
                mLastLeftBottom.x = mLeftBottom.x;
                mLastLeftBottom.y = mLeftBottom.y;

                mLastRightBottom.x = mRightBottom.x;
                mLastRightBottom.y = mRightBottom.y;

                mLastLeftTop.x = mLeftTop.x;
                mLastLeftTop.y = mLeftTop.y;

                mLastRightTop.x = mRightTop.x;
                mLastRightTop.y = mRightTop.y;
            }
            break;
            // The snapshot is not updated after a frame move, so a later rejected corner drag also
            // undoes the frame move.
            case MoveFrame: {
            }
            break;
        }

        invalidate();
    }

    /**
     * Writes corners as left-bottom, right-bottom, left-top, right-top (x, y) pairs into slots 0
     * to 7, whatever mIsTurnImage is; the caller supplies an array of at least eight floats.
     */
    public void getCornerRect(float[] cornerPoints) {
        cornerPoints[0] = mLeftBottom.x;
        cornerPoints[1] = mLeftBottom.y;
        cornerPoints[2] = mRightBottom.x;
        cornerPoints[3] = mRightBottom.y;
        cornerPoints[4] = mLeftTop.x;
        cornerPoints[5] = mLeftTop.y;
        cornerPoints[6] = mRightTop.x;
        cornerPoints[7] = mRightTop.y;
    }

    /**
     * Applies one drag step for the part chosen by isHitCorner. The touch is first clamped into
     * mValidRegion, with right and bottom pulled one pixel inside: in a region from 0 to 500, x of
     * 520 becomes 499. Each case then enforces its own spacing rules, updates the affected
     * midpoints and redraws.
     */
    public void moveCorner(float x, float y) {
        if (x <= mValidRegion.left)
            x = mValidRegion.left;
        if (x >= mValidRegion.right)
            x = mValidRegion.right - 1;
        if (y <= mValidRegion.top)
            y = mValidRegion.top;
        if (y >= mValidRegion.bottom)
            y = mValidRegion.bottom - 1;

        switch (mHitDirect) {
            case LeftTop: {
                // LeftTop stays at least mSpace left of both right corners and above both bottom
                // corners: with mRightTop.x 300 and mSpace 20, a touch at x 290 becomes 280.
                if (x > mRightTop.x - mSpace)
                    x = mRightTop.x - mSpace;
                if (x > mRightBottom.x - mSpace)
                    x = mRightBottom.x - mSpace;
                if (y > mLeftBottom.y - mSpace)
                    y = mLeftBottom.y - mSpace;
                if (y > mRightBottom.y - mSpace)
                    y = mRightBottom.y - mSpace;

                mLeftTop.x = x;
                mLeftTop.y = y;
                // Only the two midpoints on edges touching the moved corner need recomputing; the
                // other two do not depend on it.
                showMagnifier((int) x, (int) y);
                mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;
                mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
                mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;

                invalidate();
            }
            break;
            case RightTop: {
                // RightTop mirrors LeftTop: at least mSpace right of both left corners and above
                // both bottom corners.
                if (x < mLeftTop.x + mSpace)
                    x = mLeftTop.x + mSpace;
                if (x < mLeftBottom.x + mSpace)
                    x = mLeftBottom.x + mSpace;
                if (y > mLeftBottom.y - mSpace)
                    y = mLeftBottom.y - mSpace;
                if (y > mRightBottom.y - mSpace)
                    y = mRightBottom.y - mSpace;

                mRightTop.x = x;
                mRightTop.y = y;
                showMagnifier((int) x, (int) y);
                mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                mLeftTopAndRightTop.y = (mLeftTop.y + mRightTop.y) / 2;
                mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
                mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;

                invalidate();
            }
            break;
            case LeftBottom: {
                // LeftBottom stays left of both right corners and at least mSpace below both top
                // corners.
                if (x > mRightTop.x - mSpace)
                    x = mRightTop.x - mSpace;
                if (x > mRightBottom.x - mSpace)
                    x = mRightBottom.x - mSpace;
                if (y < mLeftTop.y + mSpace)
                    y = mLeftTop.y + mSpace;
                if (y < mRightTop.y + mSpace)
                    y = mRightTop.y + mSpace;

                mLeftBottom.x = x;
                mLeftBottom.y = y;
                showMagnifier((int) x, (int) y);
                mLeftTopAndLeftBottom.x = (mLeftTop.x + mLeftBottom.x) / 2;
                mLeftTopAndLeftBottom.y = (mLeftTop.y + mLeftBottom.y) / 2;
                mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;

                invalidate();
            }
            break;
            case RightBottom: {
                // RightBottom stays at least mSpace right of both left corners and below both top
                // corners.
                if (x < mLeftTop.x + mSpace)
                    x = mLeftTop.x + mSpace;
                if (x < mLeftBottom.x + mSpace)
                    x = mLeftBottom.x + mSpace;
                if (y < mLeftTop.y + mSpace)
                    y = mLeftTop.y + mSpace;
                if (y < mRightTop.y + mSpace)
                    y = mRightTop.y + mSpace;

                mRightBottom.x = x;
                mRightBottom.y = y;
                showMagnifier((int) x, (int) y);
                mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                mLeftBottomAndRightBottom.y = (mLeftBottom.y + mRightBottom.y) / 2;
                mRightTopAndRightBottom.x = (mRightTop.x + mRightBottom.x) / 2;
                mRightTopAndRightBottom.y = (mRightTop.y + mRightBottom.y) / 2;

                invalidate();
            }
            break;
            // Moves the whole top edge vertically. The touch is first kept mSpace above both
            // bottom corners and not above the region top.
            case LRTMiddle: {
                if (y > mLeftBottom.y - mSpace)
                    y = mLeftBottom.y - mSpace;
                if (y > mRightBottom.y - mSpace)
                    y = mRightBottom.y - mSpace;
                if (y < mValidRegion.top)
                    y = mValidRegion.top;

                // Shift is the touch y minus the mean y of the two top corners; the sum is cast to
                // int before the integer halving. With top corners at y 100 and 120 and a touch at
                // 130, (30 + 10) / 2 = 20, so both corners move 20 down.
                int shift = (int) ((y - mLeftTop.y) + (y - mRightTop.y)) / 2;
                // The step is dropped entirely, not clipped, if either top corner would leave the
                // region or come within mSpace of either bottom corner.
                if (mRightTop.y + shift < mValidRegion.top || mLeftTop.y + shift < mValidRegion.top)
                    shift = 0;
                if (mRightTop.y + shift > mLeftBottom.y - mSpace ||
                        mRightTop.y + shift > mRightBottom.y - mSpace ||
                        mLeftTop.y + shift > mLeftBottom.y - mSpace ||
                        mLeftTop.y + shift > mRightBottom.y - mSpace) {
                    shift = 0;
                }

                // An active top latch is released once the touch goes below the y recorded when it
                // was set; until then every step is suppressed.
                if (mLRTMiddleOverTop) {
                    if (y > mLRTMiddleOverTopY)
                        mLRTMiddleOverTop = false;
                    else
                        shift = 0;
                } else if ((y - mLeftTop.y) < (y - mRightTop.y)) {
                    if (mRightTop.y - shift < mValidRegion.top) {
                        mLRTMiddleOverTop = true;
                        mLRTMiddleOverTopY = y;
                        shift = 0;
                    }
                } else {
                    if (mLeftTop.y - shift < mValidRegion.top) {
                        mLRTMiddleOverTop = true;
                        mLRTMiddleOverTopY = y;
                        shift = 0;
                    }
                }

                // The bottom latch works the same way, comparing a top corner plus the shift
                // against the higher bottom corner less mSpace.
                if (mLRTMiddleOverBottom) {
                    if (y < mLRTMiddleOverBottomY) {
                        mLRTMiddleOverBottom = false;
                    } else
                        shift = 0;
                } else if ((y - mLeftTop.y) < (y - mRightTop.y)) {
                    if (mLeftBottom.y < mRightBottom.y) {
                        if (mLeftTop.y + shift > mLeftBottom.y - mSpace) {
                            mLRTMiddleOverBottom = true;
                            mLRTMiddleOverBottomY = y;
                            shift = 0;
                        }
                    } else {
                        if (mLeftTop.y + shift > mRightBottom.y - mSpace) {
                            mLRTMiddleOverBottom = true;
                            mLRTMiddleOverBottomY = y;
                            shift = 0;
                        }
                    }
                } else {
                    if (mLeftBottom.y < mRightBottom.y) {
                        if (mRightTop.y + shift > mLeftBottom.y - mSpace) {
                            mLRTMiddleOverBottom = true;
                            mLRTMiddleOverBottomY = y;
                            shift = 0;
                        }
                    } else {
                        if (mRightTop.y + shift > mRightBottom.y - mSpace) {
                            mLRTMiddleOverBottom = true;
                            mLRTMiddleOverBottomY = y;
                            shift = 0;
                        }
                    }
                }

                // The target y passed is the corner's own new y, so getCorrespondX returns the
                // corner's current x whenever the top and bottom corner y differ, and the top
                // corners move straight up or down.
                mLeftTop.y += shift;
                mLeftTop.x = getCorrespondX(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLeftTop.y);
                mRightTop.y += shift;
                mRightTop.x = getCorrespondX(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mRightTop.y);
                mLeftTopAndLeftBottom.y = (mLeftBottom.y + mLeftTop.y) / 2;
                // Side midpoints take the average y and the x on their side line at that y: with
                // LeftTop (100,100) and LeftBottom (140,300), y 200 gives x 120.
                mLeftTopAndLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLeftTopAndLeftBottom.y);
                mRightTopAndRightBottom.y = (mRightBottom.y + mRightTop.y) / 2;
                mRightTopAndRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mRightTopAndRightBottom.y);
                mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                // The top midpoint takes the average x and the y on the top edge at that x,
                // keeping the handle on the drawn line.
                mLeftTopAndRightTop.y = getCorrespondY(mLeftTop.x, mLeftTop.y, mRightTop.x, mRightTop.y, mLeftTopAndRightTop.x);

                showMagnifier((int) mLeftTopAndRightTop.x, (int) mLeftTopAndRightTop.y);
                invalidate();
            }
            break;
            // Moves the left edge horizontally, keeping the touch mSpace left of both right
            // corners. The shift is the touch x minus the mean x of the left corners: left corners
            // at x 50 and 70 with a touch at 80 give (30 + 10) / 2 = 20.
            case LLLMiddle: {
                if (x > mRightTop.x - mSpace)
                    x = mRightTop.x - mSpace;
                if (x > mRightBottom.x - mSpace)
                    x = mRightBottom.x - mSpace;

                int shift = (int) ((x - mLeftTop.x) + (x - mLeftBottom.x)) / 2;
                // The step is dropped if either left corner would pass the region's left edge or
                // come within mSpace of either right corner.
                if (mLeftTop.x + shift < mValidRegion.left || mLeftBottom.x + shift < mValidRegion.left)
                    shift = 0;
                if (mLeftTop.x + shift > mRightTop.x - mSpace ||
                        mLeftTop.x + shift > mRightBottom.x - mSpace ||
                        mLeftBottom.x + shift > mRightTop.x - mSpace ||
                        mLeftBottom.x + shift > mRightBottom.x - mSpace) {
                    shift = 0;
                }

                // An active left latch clears once the touch moves right of the x recorded when it
                // was set; until then shifts are zero.
                if (mLLLMiddleOverLeft) {
                    if (x > mLLLMiddleOverLeftX)
                        mLLLMiddleOverLeft = false;
                    else
                        shift = 0;
                } else if ((x - mLeftTop.x) < (x - mLeftBottom.x)) {
                    // When mLeftTop.x is larger, mLeftBottom is the outer corner and is tested
                    // against the region left with a fixed margin of 20; otherwise mLeftTop is
                    // tested.
                    if (mLeftBottom.x - 20 < mValidRegion.left) {
                        mLLLMiddleOverLeft = true;
                        mLLLMiddleOverLeftX = x;
                        shift = 0;
                    }
                } else {
                    if (mLeftTop.x - 20 < mValidRegion.left) {
                        mLLLMiddleOverLeft = true;
                        mLLLMiddleOverLeftX = x;
                        shift = 0;
                    }
                }

                // The right latch blocks shifts that would bring a left corner, plus the fixed
                // margin of 20, past the nearer right corner, until the touch moves back left of
                // the recorded x.
                if (mLLLMiddleOverRight) {
                    if (x < mLLLMiddleOverRightX) {
                        mLLLMiddleOverRight = false;
                    } else
                        shift = 0;
                } else if ((x - mLeftTop.x) < (x - mLeftBottom.x)) {
                    if (mRightBottom.x < mRightTop.x) {
                        if (mLeftTop.x + 20 > mRightBottom.x - mSpace) {
                            mLLLMiddleOverRight = true;
                            mLLLMiddleOverRightX = x;
                            shift = 0;
                        }
                    } else {
                        if (mLeftTop.x + 20 > mRightTop.x) {
                            mLLLMiddleOverRight = true;
                            mLLLMiddleOverRightX = x;
                            shift = 0;
                        }
                    }
                } else {
                    if (mRightBottom.x < mRightTop.x) {
                        if (mLeftBottom.x + 20 > mRightBottom.x - mSpace) {
                            mLLLMiddleOverRight = true;
                            mLLLMiddleOverRightX = x;
                            shift = 0;
                        }
                    } else {
                        if (mLeftBottom.x + 20 > mRightTop.x) {
                            mLLLMiddleOverRight = true;
                            mLLLMiddleOverRightX = x;
                            shift = 0;
                        }
                    }
                }

                // Only x changes here: both left corners shift together, the top and bottom
                // midpoints take new averages, and the left midpoint is re-placed on its side at
                // its existing y.
                mLeftTop.x += shift;
                mLeftBottom.x += shift;
                mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                mLeftTopAndLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLeftTopAndLeftBottom.y);

                showMagnifier((int) mLeftTopAndLeftBottom.x, (int) mLeftTopAndLeftBottom.y);
                invalidate();
            }
            break;
            // Moves the right edge horizontally, mirroring the left-edge case without latches. The
            // touch stays mSpace right of both left corners, and the shift is the touch x minus
            // the mean x of the right corners.
            case RRRMiddle: {
                if (x < mLeftTop.x + mSpace)
                    x = mLeftTop.x + mSpace;
                if (x < mLeftBottom.x + mSpace)
                    x = mLeftBottom.x + mSpace;

                int shift = (int) ((x - mRightTop.x) + (x - mRightBottom.x)) / 2;
                // The step is dropped if either right corner would come within mSpace of either
                // left corner.
                if (mRightTop.x + shift < mLeftTop.x + mSpace ||
                        mRightTop.x + shift < mLeftBottom.x + mSpace ||
                        mRightBottom.x + shift < mLeftTop.x + mSpace ||
                        mRightBottom.x + shift < mLeftBottom.x + mSpace) {
                    shift = 0;
                }

                // (x - mRightTop.x) < (x - mRightBottom.x) holds when mRightTop.x is larger; that
                // right corner is the one checked against the region's right edge.
                if ((x - mRightTop.x) < (x - mRightBottom.x)) {
                    if (mRightTop.x + shift > mValidRegion.right)
                        shift = 0;
                } else {
                    if (mRightBottom.x + shift > mValidRegion.right)
                        shift = 0;
                }

                if ((x - mRightTop.x) < (x - mRightBottom.x)) {
                    if (mLeftTop.x < mRightTop.x) {
                        if (mRightBottom.x + shift < mLeftTop.x + mSpace)
                            shift = 0;
                    } else {
                        if (mRightBottom.x + shift < mRightTop.x + mSpace)
                            shift = 0;
                    }
                } else {
                    if (mLeftTop.x < mRightTop.x) {
                        if (mRightTop.x + shift < mLeftTop.x + mSpace)
                            shift = 0;
                    } else {
                        if (mRightTop.x + shift < mRightTop.x + mSpace)
                            shift = 0;
                    }
                }

                // Both right corners shift by the same amount, then the three midpoints that
                // depend on them are refreshed.
                mRightTop.x += shift;
                mRightBottom.x += shift;
                mLeftTopAndRightTop.x = (mLeftTop.x + mRightTop.x) / 2;
                mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                mRightTopAndRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mRightTopAndRightBottom.y);

                showMagnifier((int) mRightTopAndRightBottom.x, (int) mRightTopAndRightBottom.y);
                invalidate();
            }
            break;
            // Moves the bottom edge vertically, mirroring the top-edge case without latches. The
            // touch stays mSpace below both top corners, and the shift is the touch y minus the
            // mean y of the bottom corners.
            case LRBMiddle: {
                if (y < mLeftTop.y + mSpace)
                    y = mLeftTop.y + mSpace;
                if (y < mRightTop.y + mSpace)
                    y = mRightTop.y + mSpace;

                int shift = (int) ((y - mLeftBottom.y) + (y - mRightBottom.y)) / 2;
                // The step is dropped if either bottom corner would pass the region bottom or come
                // within mSpace of either top corner.
                if (mLeftBottom.y + shift > mValidRegion.bottom || mRightBottom.y + shift > mValidRegion.bottom)
                    shift = 0;
                if (mLeftBottom.y + shift < mLeftTop.y + mSpace ||
                        mLeftBottom.y + shift < mRightTop.y + mSpace ||
                        mRightBottom.y + shift < mLeftTop.y + mSpace ||
                        mRightBottom.y + shift < mRightTop.y + mSpace) {
                    shift = 0;
                }

                if ((y - mLeftBottom.y) < (y - mRightBottom.y)) {
                    if (mLeftBottom.y + shift > mValidRegion.bottom)
                        shift = 0;
                } else {
                    if (mRightBottom.y + shift > mValidRegion.bottom)
                        shift = 0;
                }

                if ((y - mLeftBottom.y) < (y - mRightBottom.y)) {
                    if (mRightTop.y < mLeftTop.y) {
                        if (mRightBottom.y + shift < mRightTop.y + mSpace)
                            shift = 0;
                    } else {
                        if (mRightBottom.y + shift < mLeftTop.y + mSpace)
                            shift = 0;
                    }
                } else {
                    if (mRightTop.y < mLeftTop.y) {
                        if (mLeftBottom.y + shift < mRightTop.y + mSpace)
                            shift = 0;
                    } else {
                        if (mLeftBottom.y + shift < mRightTop.y + mSpace)
                            shift = 0;
                    }
                }

                // The target y equals the side line's end y, so getCorrespondX returns the bottom
                // corner's own x whenever the top and bottom y differ, and the bottom corners move
                // vertically.
                mLeftBottom.y += shift;
                mLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLeftBottom.y);
                mRightBottom.y += shift;
                mRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mRightBottom.y);
                mLeftBottomAndRightBottom.x = (mLeftBottom.x + mRightBottom.x) / 2;
                mLeftBottomAndRightBottom.y = getCorrespondY(mLeftBottom.x, mLeftBottom.y, mRightBottom.x, mRightBottom.y, mLeftBottomAndRightBottom.x);
                mLeftTopAndLeftBottom.y = (mLeftBottom.y + mLeftTop.y) / 2;
                mLeftTopAndLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLeftTopAndLeftBottom.y);
                mRightTopAndRightBottom.y = (mRightBottom.y + mRightTop.y) / 2;
                mRightTopAndRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mRightTopAndRightBottom.y);

                showMagnifier((int) mLeftBottomAndRightBottom.x, (int) mLeftBottomAndRightBottom.y);
                invalidate();
            }
            break;
            // Translates all eight points by the touch delta from the anchor, each axis on its
            // own. A step is accepted only while the outermost corner stays strictly inside the
            // region. With the rightmost corner at 480, region right 500 and anchor 100, x 115
            // moves 15, but x 125 would reach 505 and is dropped whole.
            case MoveFrame: {
                if ((x - mMoveFrameX) > 0) {
                    float right = Math.max(mRightTop.x, mRightBottom.x);
                    if ((x - mMoveFrameX) + right < mValidRegion.right) {
                        mLeftTop.x += (x - mMoveFrameX);
                        mLeftBottom.x += (x - mMoveFrameX);
                        mRightTop.x += (x - mMoveFrameX);
                        mRightBottom.x += (x - mMoveFrameX);

                        mLeftTopAndRightTop.x += (x - mMoveFrameX);
                        mLeftTopAndLeftBottom.x += (x - mMoveFrameX);
                        mLeftBottomAndRightBottom.x += (x - mMoveFrameX);
                        mRightTopAndRightBottom.x += (x - mMoveFrameX);

                        // The anchor advances only when the step is applied, so a dropped step is
                        // measured again from the old anchor on the next event.
                        mMoveFrameX = x;
                    }
                } else {
                    float left = Math.min(mLeftTop.x, mLeftBottom.x);
                    if (left - (mMoveFrameX - x) > mValidRegion.left) {
                        mLeftTop.x -= (mMoveFrameX - x);
                        mLeftBottom.x -= (mMoveFrameX - x);
                        mRightTop.x -= (mMoveFrameX - x);
                        mRightBottom.x -= (mMoveFrameX - x);

                        mLeftTopAndRightTop.x -= (mMoveFrameX - x);
                        mLeftTopAndLeftBottom.x -= (mMoveFrameX - x);
                        mLeftBottomAndRightBottom.x -= (mMoveFrameX - x);
                        mRightTopAndRightBottom.x -= (mMoveFrameX - x);

                        mMoveFrameX = x;
                    }
                }

                if ((y - mMoveFrameY) > 0) {
                    float bottom = Math.max(mLeftBottom.y, mRightBottom.y);
                    if ((y - mMoveFrameY) + bottom < mValidRegion.bottom) {
                        mLeftTop.y += (y - mMoveFrameY);
                        mLeftBottom.y += (y - mMoveFrameY);
                        mRightTop.y += (y - mMoveFrameY);
                        mRightBottom.y += (y - mMoveFrameY);

                        mLeftTopAndRightTop.y += (y - mMoveFrameY);
                        mLeftTopAndLeftBottom.y += (y - mMoveFrameY);
                        mLeftBottomAndRightBottom.y += (y - mMoveFrameY);
                        mRightTopAndRightBottom.y += (y - mMoveFrameY);

                        mMoveFrameY = y;
                    }
                } else {
                    float top = Math.min(mLeftTop.y, mRightTop.y);
                    if (top - (mMoveFrameY - y) > mValidRegion.top) {
                        mLeftTop.y -= (mMoveFrameY - y);
                        mLeftBottom.y -= (mMoveFrameY - y);
                        mRightTop.y -= (mMoveFrameY - y);
                        mRightBottom.y -= (mMoveFrameY - y);

                        mLeftTopAndRightTop.y -= (mMoveFrameY - y);
                        mLeftTopAndLeftBottom.y -= (mMoveFrameY - y);
                        mLeftBottomAndRightBottom.y -= (mMoveFrameY - y);
                        mRightTopAndRightBottom.y -= (mMoveFrameY - y);

                        mMoveFrameY = y;
                    }
                }

                invalidate();
            }
            break;
        }

        // Set even when no case matched or every shift was zeroed.
        mIsMoveCorner = true;
    }

    /**
     * Copies the values into this view's own rectangle, so later changes to the caller's RectF do
     * not affect the clamp bounds.
     */
    public void setValidRegion(RectF validRegion) {
        mValidRegion.set(validRegion);
    }

    /**
     * Maps view coordinates into magnifier-source coordinates by subtracting the static offsets
     * and dividing by PhotoView.mScale: x 300, offset 50 and scale 2.5 give 100. The first call
     * builds the button and popup and places it once. Later calls only redraw the crop and update
     * the popup, without moving it.
     */
    private void showMagnifier(int x, int y) {
        int magX = (int) ((x - mOffsetX) / PhotoView.mScale);
        int magY = (int) ((y - mOffsetY) / PhotoView.mScale);
        if (mMagnifierPopupWindow == null) {
            mMagnifier = new ImageButton(getContext());
            Drawable magnifier = getResources().getDrawable(R.drawable.magnifier);
            if (mMagnifier == null) return;
            mMagnifier.setBackgroundDrawable(magnifier);
            drawMagnifierPart(magX, magY);
            // The popup is sized to the magnifier drawable's intrinsic width and height.
            mMagnifierPopupWindow = new PopupWindow(mMagnifier, magnifier.getIntrinsicWidth(), magnifier.getIntrinsicHeight());
            int actionBarHeight = PPUtility.getActionBarHeight(mContext);
            if (mMagnifierPopupWindow != null) {
                // In portrait the popup is centred across the view width and raised by half the
                // drawable width plus the action bar height. Top-edge handles and RRRMiddle anchor
                // it to the bottom of the window, and the other handles to the top. For MoveFrame
                // or None, no showAtLocation runs, yet the popup still exists.
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    int xOffset = (getWidth() - magnifier.getIntrinsicWidth()) / 2;
                    int yOffset = magnifier.getIntrinsicWidth() / 2;
                    if (mHitDirect == Direct.LeftTop || mHitDirect == Direct.RightTop || mHitDirect == Direct.LRTMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.BOTTOM, xOffset, yOffset + actionBarHeight);
                    } else if (mHitDirect == Direct.LeftBottom || mHitDirect == Direct.RightBottom || mHitDirect == Direct.LLLMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.TOP, xOffset, yOffset + actionBarHeight);
                    } else if (mHitDirect == Direct.RRRMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.BOTTOM, xOffset, yOffset + actionBarHeight);
                    } else if (mHitDirect == Direct.LRBMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.TOP, xOffset, yOffset + actionBarHeight);
                    }
                } else {
                    // In landscape the popup sits at the left edge, offset by half of the view
                    // height less the drawable width, plus the action bar height.
                    int yOffset = (getHeight() - magnifier.getIntrinsicWidth()) / 2;

                    if (mHitDirect == Direct.LeftTop || mHitDirect == Direct.RightTop || mHitDirect == Direct.LRTMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.BOTTOM, 0, yOffset + actionBarHeight);
                    } else if (mHitDirect == Direct.LeftBottom || mHitDirect == Direct.RightBottom || mHitDirect == Direct.LLLMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.TOP, 0, yOffset + actionBarHeight);
                    } else if (mHitDirect == Direct.RRRMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.BOTTOM, 0, yOffset + actionBarHeight);
                    } else if (mHitDirect == Direct.LRBMiddle) {
                        mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.LEFT + Gravity.TOP, 0, yOffset + actionBarHeight);
                    }
                }
            }
        } else {
            // Later calls only redraw the crop into the existing button and refresh the popup; its
            // anchor stays where the first call put it.
            drawMagnifierPart(magX, magY);
            mMagnifierPopupWindow.setContentView(mMagnifier);
            mMagnifierPopupWindow.update();
        }
    }

    /**
     * Recycles this view's magnifier image and the shared PhotoView.mMagnifierBitmap, then nulls
     * both; after this, drawMagnifierPart draws only the crosshair.
     */
    public void ReleaseBitmap() {
        if (mTargetBitmap != null) {
            mTargetBitmap.recycle();
            mTargetBitmap = null;
        }
        if (PhotoView.mMagnifierBitmap != null) {
            PhotoView.mMagnifierBitmap.recycle();
            PhotoView.mMagnifierBitmap = null;
        }
    }

    /**
     * Builds a fresh square bitmap of side 2*mRADIUS on each call, clipped to a circle of radius
     * mRADIUS. The source square around the centre is copied into it at the same size, so with
     * mRADIUS 45 it shows the 90-by-90 area from centre-45 to centre+45.
     */
    private void drawMagnifierPart(int center_x, int center_y) {
        int width = mRADIUS * 2;
        int height = mRADIUS * 2;
        mTargetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (mTargetBitmap == null)
            return;

        Canvas canvas = new Canvas(mTargetBitmap);

        Path path = new Path();
        path.addCircle(width / 2, height / 2, mRADIUS, Path.Direction.CCW);

        int left = center_x - mRADIUS;
        int top = center_y - mRADIUS;
        int right = center_x + mRADIUS;
        int bottom = center_y + mRADIUS;

        // The clip must be set before drawing so the copied image and crosshair stay inside the
        // circle.
        canvas.clipPath(path);

        // Without a shared source bitmap the crop is skipped and the circle holds only the
        // crosshair.
        if (PhotoView.mMagnifierBitmap != null) {
            Bitmap cutBitmap = PhotoView.mMagnifierBitmap;
            canvas.drawBitmap(cutBitmap, new Rect(left, top, right, bottom), new Rect(0, 0, width, height), null);
        }

        Paint linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(2);
        // A red crosshair, 20 pixels across each way, marks the exact centre point.
        canvas.drawLine(mRADIUS - 10, mRADIUS, mRADIUS + 10, mRADIUS, linePaint);
        canvas.drawLine(mRADIUS, mRADIUS - 10, mRADIUS, mRADIUS + 10, linePaint);

        // The new bitmap becomes the button image, with the magnifier drawable set again as
        // background.
        if (mMagnifier != null && mTargetBitmap != null) {
            mMagnifier.setImageBitmap(mTargetBitmap);
            mMagnifier.setBackgroundResource(R.drawable.magnifier);
        }
    }

    /**
     * Vertical offset of (xColumn, yRow) from the line through (x0, y0) and (x1, y1):
     * the line's y at xColumn minus yRow, truncated to int.
     */
    public int calculationPoints(float x0, float y0, float x1, float y1, float xColumn, float yRow) {
        // upCorner uses only the sign of this result; truncation toward zero makes offsets under
        // one pixel count as 0, which both the >= 0 and <= 0 tests accept.
        float slope = ((y1 - y0) / (x1 - x0));
        int result = (int) (((slope * xColumn) - yRow) + (y0 - (x0 * slope)));
        return result;
    }

    /**
     * Returns the x where the line through the start and end points reaches targetPointY; callers
     * use it to keep side handles and corners on their side lines.
     */
    public float getCorrespondX(float startPointX, float startPointY, float endPointX, float endPointY, float targetPointY) {
        if (startPointX != endPointX) {
            if (startPointY != endPointY) {
                // General case: x = startX + (targetY - startY) * dx / dy. With start (100,100),
                // end (140,300) and target 200, this gives 100 + 100 * 40 / 200 = 120.
                return ((targetPointY - startPointY) * (endPointX - startPointX) / (endPointY - startPointY) + startPointX);
            } else {
                return ((targetPointY - startPointY) * (endPointX - startPointX) + startPointX);
            }
        } else
            return ((targetPointY - startPointY) / (endPointY - startPointY) + startPointX);
    }

    /**
     * Returns the y where the line through the start and end points reaches targetPointX; callers
     * use it to keep the top and bottom midpoint handles on their edges.
     */
    public float getCorrespondY(float startPointX, float startPointY, float endPointX, float endPointY, float targetPointX) {
        if (startPointX != endPointX) {
            if (startPointY != endPointY) {
                // General case: y = startY + (targetX - startX) * slope. With start (100,100), end
                // (300,140) and target 200, this gives 100 + 100 * 0.2 = 120.
                return ((targetPointX - startPointX) * ((endPointY - startPointY) / (endPointX - startPointX)) + startPointY);
            } else {
                return ((targetPointX - startPointX) * (endPointY - startPointY) + startPointY);
            }
        } else
            return ((targetPointX - startPointX) / (endPointX - startPointX) + startPointY);
    }
}
