package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;

/**
 * The detail image view.
 */
public class CardFieldImage extends ImageView {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final float MAX_SCALE = 4.0f;
    private static final float MIN_DISTANCE = 10f;
    private float mOldDist;

    //基本的比率
    private float mBaseScale = 1.0f;
    //放大的比率
    private float mScale = 1.0f;
    //初始的比率
    private float mInitialScale = 1.0f;
    private PointF mTouchStart = new PointF();
    //觸控在圖片上的模式(NONE/DRAG/ZOOM)
    private int mTouchMode;
    //是否在放大功能中
    private boolean mIsScale = false;
    //上次觸控的時間(用來判斷是否為double click)
    private long mLastTouchTime = -1;
    //預設圖片顯示的Matrix
    private Matrix mBaseMatrix = new Matrix();
    //控制圖片產生位移的Matrix
    private Matrix mOffsetMatrix = new Matrix();
    // 記錄目前群組的圖片Matrix
    private Matrix mDisplayMatrix = new Matrix();
    //圖片放大的Matrix
    private Matrix mZoomMatrix = new Matrix();
    // 用來計算點擊螢幕位置對應到圖片的Matrix
    private Matrix mInverse = new Matrix();
    // Used to compute the scale rate for the field
    private float mTargetRectForScaleRate[] = new float[4];
    // Saved real rect of touch field
    private float[] mFieldRealRect = new float[4];
    // Default is two
    private int mInSampleSize = 2;
    // Only after moveToLocation is the field rect painted
    private boolean mHasTouchField = false;
    // Default is front image
    private boolean mIsDefaultFrontImage = true;
    // Current image is front image or back image
    private boolean mIsCurrentFrontImage = true;
    // Center align horizontal
    private boolean mIsCenterHorizontal = true;
    // Center align vertical
    private boolean mIsCenterVertical = true;
    // Layout width
    private int mZoomLayoutWidth;
    // Layout height
    private int mZoomLayoutHeight;
    // rect of filed
    private RectF mHeightLineRectF;
    // Bitmap
    private Bitmap mBitmap;

    /**
     * The last touch Y position.(壓在螢幕上的點)
     */
    private int mLastYTouchPos;

    /**
     * The last touch X position.(壓在螢幕上的點)
     */
    private int mLastXTouchPos;

    /**
     * Previous center point of a two-finger drag.
     */
    private Point mPrevTouch = new Point();

    /**
     * The flag for the first touch.(是否為第一次進入)
     */
    private boolean mIsFirst = true;

    /**
     * Whether to move to the field location on the next draw.
     */
    private boolean mIsGotoLocation = false;

    /**
     * Number of touch points.
     */
    private int nNumberPoints;
    private Paint mRectPaint;
    private PointF mMidStart = new PointF();  // 在放大中圖片的位置的中心點
    private Paint mPaint = new Paint();
    private PointF mXYPoint = new PointF();  // 觸控後的位置 (對應到圖片的位置)
    private float[] mTempXY = new float[2];  // 記錄相對應的位置

    public CardFieldImage(Context context) {
        super(context);

        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    public CardFieldImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initial(Context context, Bitmap bitmap, int inSampleSize) {

        mInSampleSize = inSampleSize;
        mBitmap = bitmap;

        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            // A move requested by moveToLocation is applied once, on the first draw that follows,
            // and only when the view has a size.
            if (!mIsFirst && mIsGotoLocation) {

                mIsGotoLocation = false;

                if (getWidth() > 0 && getHeight() > 0 && !mBitmap.isRecycled()) {
                    mZoomMatrix.reset();
                    mOffsetMatrix.reset();

                    // mScale holds the field-fit ratio computed in moveToLocation and is
                    // multiplied by the fit-to-view scale here, so the field fills the view
                    // relative to the fitted image rather than to raw bitmap pixels.
                    mScale *= mInitialScale;
                    mZoomMatrix.postScale(mScale, mScale, getWidth() / 2, getHeight() / 2);
                    goToFieldLocation(mBitmap.getWidth(), mBitmap.getHeight());
                }

            } else if (!mIsFirst && !mIsGotoLocation) {
                centerImage();
            }

            // mIsFirst is cleared by moveToLocation and by a touch down, so until then every draw
            // refits and recenters the image.
            if (mIsFirst) {
                Initial();
                //initial後要呼叫此方法(將圖片置圖)
                centerImage();
            }

            canvas.drawBitmap(mBitmap, getImageViewMatrix(), mPaint);

            // Draw highlight rect of field
            // Card flip text field can't add rect
            if (mHasTouchField && mIsDefaultFrontImage == mIsCurrentFrontImage) {
                RectF lightGreenRect = new RectF(mFieldRealRect[0], mFieldRealRect[1], mFieldRealRect[2], mFieldRealRect[3]);
                float[] targetRect = new float[]{lightGreenRect.left, lightGreenRect.top, lightGreenRect.right, lightGreenRect.bottom};

                Matrix currentMatrix = getImageViewMatrix();
                // The field rect is in sampled bitmap pixels; mapping it through the display
                // matrix gives view coordinates for drawing.
                currentMatrix.mapPoints(targetRect);

                mHeightLineRectF.left = targetRect[0];
                mHeightLineRectF.top = targetRect[1];
                mHeightLineRectF.right = targetRect[2];
                mHeightLineRectF.bottom = targetRect[3];
                canvas.drawRect(mHeightLineRectF, mRectPaint);
            }

        }
    }

    /**
     * Init.
     */
    private void init(Context context) {
        // When the bitmap is null, mRectPaint and mHeightLineRectF stay unset; onDraw does not
        // reach them because it also checks for a null bitmap.
        if (mBitmap == null) {
            return;
        }

        // Paint for the field highlight rect
        mHeightLineRectF = new RectF();
        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(ImageManager.convertDpToPixel(2, context));
        mRectPaint.setColor(getResources().getColor(R.color.background_cardviewer_image));
        setBackgroundColor(getResources().getColor(R.color.transparent));

        // At this point the view may not be laid out, so these sizes can be zero; zoomAndDragDown
        // reads them again.
        mZoomLayoutWidth = getWidth();
        mZoomLayoutHeight = getHeight();
        mScale = mBaseScale;
        mZoomMatrix.reset();
        mZoomMatrix.postScale(mScale, mScale, getWidth() / 2, getHeight() / 2);
    }

    /**
     * Initial images position and scale.
     */
    private void Initial() {

        if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0 || mBitmap.isRecycled()) {
            return;
        }

        /*
         *Compute the original scale size and fit to center
         *We have the initial size of the ImageView, which can
         *figure out how much to change the image from.
         */
        float scaleW = (float) getWidth() / mBitmap.getWidth();
        float scaleH = (float) getHeight() / mBitmap.getHeight();
        // Taking the smaller of the two ratios fits the whole bitmap inside the view, e.g. a
        // 1000x500 bitmap in a 500x500 view gives 0.5.
        float scale = (scaleW > scaleH) ? scaleH : scaleW;
        mBaseScale = scale;
        mInitialScale = scale;
        mScale = scale;

        mZoomMatrix.reset();
        mOffsetMatrix.reset();

        mZoomMatrix.postScale(mBaseScale, mBaseScale, getWidth() / 2, getHeight() / 2);
    }

    /**
     * Reset image
     */
    public void resetImageAndCleanHighLine() {
        if (mBitmap != null) {
            // Setting mIsFirst makes the next draw run Initial and centerImage again, which also
            // discards any offset.
            mIsFirst = true;

            mZoomLayoutWidth = getWidth();
            mZoomLayoutHeight = getHeight();
            mScale = mBaseScale;
            mZoomMatrix.reset();
            mZoomMatrix.postScale(mScale, mScale, getWidth() / 2, getHeight() / 2);

            mHasTouchField = false;
            invalidate();
        }
    }

    /**
     * Specify the position of this photo, It can let the picture to move.
     *
     * @param w The pixel width of image
     * @param h The pixel height of image
     */
    protected void goToFieldLocation(float w, float h) {

        if (mBitmap == null) {
            return;
        }

        RectF bmpRect = new RectF(0, 0, w, h);
        Matrix m = getImageViewMatrix();
        RectF fieldRect = new RectF(mFieldRealRect[0], mFieldRealRect[1], mFieldRealRect[2], mFieldRealRect[3]);
        m.mapRect(fieldRect);
        m.mapRect(bmpRect);

        // Once the image edge reaches a view edge, the parent may take the touch back, for example
        // to page to another view.
        if ((bmpRect.right == getWidth() || bmpRect.left == 0)) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        //Compute the rect's height and center the field along the shorter side.
        float rectHeight = fieldRect.bottom - fieldRect.top;
        float rectWidth = fieldRect.right - fieldRect.left;

        // A wide field is aligned to the left edge and centered vertically; a tall field is
        // aligned to the top and centered horizontally.
        if (rectWidth > rectHeight) {
            float extra = (getHeight() - rectHeight) / 2;
            mOffsetMatrix.postTranslate(-fieldRect.left, -(fieldRect.top - extra));
        } else {
            float extra = (getWidth() - rectWidth) / 2;
            mOffsetMatrix.postTranslate(-(fieldRect.left - extra), -fieldRect.top);
        }
    }

    public void setCenterImage(boolean isCenterLeft, boolean isCenterTop) {
        mIsCenterHorizontal = isCenterLeft;
        mIsCenterVertical = isCenterTop;
    }

    /**
     * Offset image when drag and center it.
     */
    protected void centerImage() {
        if (mBitmap == null) {
            return;
        }

        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();

        float deltaX = 0f, deltaY = 0f;

        //set RectF defalt 原圖大小
        RectF bmpRect = new RectF(0, 0, w, h);
        Matrix m = getImageViewMatrix();
        m.mapRect(bmpRect);

        // The exact float comparisons only hold when an edge lands exactly on 0 or on the view
        // width.
        if (mIsScale && (bmpRect.right == getWidth() || bmpRect.left == 0)) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        //Compute left and rigth direction movement range
        float width = bmpRect.width();
        float height = bmpRect.height();

        // An image narrower than the view is centered, or moved to the left edge when centering is
        // off; an image wider than the view is shifted only enough to close a gap at either edge.
        if (mIsCenterHorizontal) {
            if (width < getWidth()) {
                //Compute left and rigth direction center position
                deltaX = (getWidth() - width) / 2 - bmpRect.left;
            } else if (bmpRect.left > 0) {
                deltaX = -bmpRect.left;
            } else if (bmpRect.right < getWidth()) {
                deltaX = (getWidth() - bmpRect.right);
            }
        } else {
            if (width < getWidth()) {
                deltaX = -bmpRect.left;
            } else if (bmpRect.left > 0) {
                deltaX = -bmpRect.left;
            } else if (bmpRect.right < getWidth()) {
                deltaX = (getWidth() - bmpRect.right);
            }
        }

        if (mIsCenterVertical) {
            if (height < getHeight()) {
                //Compute top and Bottom direction center position
                deltaY = (getHeight() - height) / 2 - bmpRect.top;
            } else if (bmpRect.top > 0) {
                deltaY = -bmpRect.top;
            } else if (bmpRect.bottom < getHeight()) {
                deltaY = (getHeight() - bmpRect.bottom);
            }
        } else {
            if (height < getHeight()) {
                deltaY = -bmpRect.top;
            } else if (bmpRect.top > 0) {
                deltaY = -bmpRect.top;
            } else if (bmpRect.bottom < getHeight()) {
                deltaY = (getHeight() - bmpRect.bottom);
            }
        }

        // The correction is added on top of the current offset, so repeated calls bring the image
        // back to the view bounds.
        mOffsetMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Set the ImageView draw Matrix value
     */
    private Matrix getImageViewMatrix() {
        // The display transform is always base, then zoom, then offset, so offsets are in screen
        // pixels applied after scaling; every caller gets this same shared instance, which the
        // next call overwrites.
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mZoomMatrix);
        mDisplayMatrix.postConcat(mOffsetMatrix);
        return mDisplayMatrix;
    }

    /**
     * Set image to front or back or others.
     *
     * @param isCurrentFrontImage Is front image
     */
    public void setFrontImage(boolean isCurrentFrontImage) {
        mIsCurrentFrontImage = isCurrentFrontImage;

        mIsFirst = true;
        invalidate();
    }

    /**
     * Move image and field to specify position.
     *
     * @param rect          The rect to specify position
     * @param isMoveToField Is move to card field
     */
    public void moveToLocation(boolean isDefaultFrontImage, Rect rect,
                               boolean isMoveToField) {
        if (mBitmap == null) {
            return;
        }

        // The image is refitted and centered first, so the scale rate below is measured against
        // the fitted image.
        Initial();
        //圖片置中
        centerImage();

        mIsScale = true;
        mIsFirst = false;
        mIsGotoLocation = isMoveToField;
        mHasTouchField = true;
        mIsDefaultFrontImage = isDefaultFrontImage;
        mIsCurrentFrontImage = isDefaultFrontImage;

        // Scale the field rect to the sampled bitmap
        mFieldRealRect[0] = rect.left / mInSampleSize;
        mFieldRealRect[1] = rect.top / mInSampleSize;
        mFieldRealRect[2] = rect.right / mInSampleSize;
        mFieldRealRect[3] = rect.bottom / mInSampleSize;

        mTargetRectForScaleRate[0] = rect.left / mInSampleSize;
        mTargetRectForScaleRate[1] = rect.top / mInSampleSize;
        mTargetRectForScaleRate[2] = rect.right / mInSampleSize;
        mTargetRectForScaleRate[3] = rect.bottom / mInSampleSize;
        // 用來計算要放大幾倍
        mDisplayMatrix.mapPoints(mTargetRectForScaleRate);

        //Compute the field's scale rate
        if (isMoveToField) {
            // A field with zero width or height gives an infinite rate, which MAX_SCALE then
            // clamps to 4.
            float wRate = getWidth() / (mTargetRectForScaleRate[2] - mTargetRectForScaleRate[0]);
            float hRate = getHeight() / (mTargetRectForScaleRate[3] - mTargetRectForScaleRate[1]);

            // Rates of exactly 1 match no branch, so mScale keeps the fit scale that Initial set.
            if (wRate > 1 && hRate > 1) {
                // Choose the smaller rate
                float maxRate = (wRate > hRate) ? hRate : wRate;
                mScale = maxRate;

            } else if (wRate < 1 && hRate < 1) {
                // Choose the larger rate
                float minRate = (wRate < hRate) ? hRate : wRate;
                mScale = minRate;

            } else if (wRate > 1 && hRate < 1) {
                // Choose the height rate for get the most focus when get less height
                mScale = hRate;

            } else if (wRate < 1 && hRate > 1) {
                // Choose the width rate for get the most focus when get less width
                mScale = wRate;

            }

            // Max scale
            if (mScale > MAX_SCALE) {
                mScale = MAX_SCALE;
            }

        } else {
            mScale = mBaseScale;
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // multifunctional touch
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 壓時
            case MotionEvent.ACTION_DOWN:
                nNumberPoints = 1;
                mIsFirst = false;
                zoomAndDragDown(event);
                break;

            // 第二點壓時
            case MotionEvent.ACTION_POINTER_DOWN:
                ++nNumberPoints;
                mPrevTouch.set(0, 0);
                mOldDist = getSpacing(event);
                getMidPoint(mMidStart, event);
                if (mOldDist > MIN_DISTANCE) {
                    mTouchMode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
                zoomAndDragUP(MotionEvent.ACTION_UP, event);
                break;

            // 第二點放開
            case MotionEvent.ACTION_POINTER_UP:
                zoomAndDragUP(MotionEvent.ACTION_POINTER_UP, event);
                break;

            case MotionEvent.ACTION_MOVE:
                zoomAndDragMove(event);
                break;
        }

        invalidate();
        return true;
    }

    /**
     * 第一點壓下
     */
    private void zoomAndDragDown(MotionEvent event) {
        if (mBitmap == null) {
            return;
        }

        getRealPoint(event);
        mZoomLayoutWidth = getWidth();
        mZoomLayoutHeight = getHeight();
        int x = (int) event.getX();
        int y = (int) event.getY();
        mLastXTouchPos = x;
        mLastYTouchPos = y;

        mOldDist = getSpacing(event);
        mTouchStart.set(event.getX(), event.getY());
        mTouchMode = DRAG;

        if (mIsScale) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        // This is for double click
        long touchTime = System.currentTimeMillis();
        // A second down within 250 ms toggles between the fit scale and MAX_SCALE.
        if (mLastTouchTime != -1 && touchTime - mLastTouchTime < 250) {

            mZoomMatrix.reset();
            //Computer the touch point size in picture
            float zoomYpt = ((float) y / mZoomLayoutHeight) * mBitmap.getHeight();
            float zoomXpt = ((float) x / mZoomLayoutWidth) * mBitmap.getWidth();

            //mScale為放大倍率
            if (mScale != mBaseScale) {
                mScale = mBaseScale;
            } else {
                mScale = MAX_SCALE;
            }

            mZoomMatrix.postScale(mScale, mScale, zoomXpt, zoomYpt);
        }
        mLastTouchTime = touchTime;
    }

    /**
     * 第一點或第二點放開
     *
     * @param nMode     int
     * @param motionEvt MotionEvent
     */
    private void zoomAndDragUP(int nMode, MotionEvent motionEvt) {
        if (mBitmap == null) {
            return;
        }

        switch (nMode) {
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                nNumberPoints = 0;
                getRealPoint(motionEvt);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mTouchMode = NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
    }

    /**
     * Compute and move the image.
     *
     * @param event   MotionEvent
     */
    private void zoomAndDragMove(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (mBitmap == null) {
            return;
        }

        if (nNumberPoints == 2) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (mTouchMode == DRAG) {
            int dragXmove = 0;
            int dragYmove = 0;
            // A saved position of 0 means no prior position, so the first move after a touch at x
            // == 0 does not jump.
            if (mLastXTouchPos != 0) {
                dragXmove = x - mLastXTouchPos;
                dragYmove = y - mLastYTouchPos;
            }

            mLastXTouchPos = x;
            mLastYTouchPos = y;

            if (dragXmove == 0 && dragYmove == 0) {
                return;
            }

            // bound is mapped here but never read, so only the translation below changes the
            // image.
            RectF bmpRect = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);
            Matrix m = getImageViewMatrix();
            if (m != null) {
                m.mapRect(bmpRect);
            }

            mOffsetMatrix.postTranslate(dragXmove, dragYmove);

        } else if (mTouchMode == ZOOM) {
            float newDist = getSpacing(event);
            float dist = newDist - mOldDist;
            // Changes in spacing of 10 px or less are not treated as zoom, which keeps two-finger
            // pans from changing the scale.
            if (newDist > MIN_DISTANCE && Math.abs(dist) > MIN_DISTANCE) {
                mIsScale = true;

                // mOldDist was measured above MIN_DISTANCE when ZOOM mode was entered, so the
                // ratio has no zero divisor at that start.
                float change = newDist / mOldDist;

                mScale *= change;
                if (mScale > MAX_SCALE) {

                    mScale = MAX_SCALE;
                    mIsScale = true;
                }

                mZoomMatrix.reset();
                // The scale is clamped to the range from the fit scale up to MAX_SCALE; at the
                // lower bound mIsScale is cleared, so the parent can take drags again.
                if (mScale < mBaseScale) {
                    mScale = mBaseScale;
                    mIsScale = false;
                }

                mZoomMatrix.postScale(mScale, mScale, mMidStart.x, mMidStart.y);
                mOldDist = newDist;
                // Clearing the previous center makes the next pan frame only record its position
                // instead of jumping by the movement made during the zoom.
                mPrevTouch.x = 0;
                mPrevTouch.y = 0;
            } else if (event.getPointerCount() == 2) {
                // Get average point
                int centerX = (int) (event.getX(0) + event.getX(1)) / 2;
                int centerY = (int) (event.getY(0) + event.getY(1)) / 2;

                // If zoom, then translate center should change
                if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {
                    int dx = (centerX - mPrevTouch.x);
                    int dy = (centerY - mPrevTouch.y);

                    if (dx != 0 || dy != 0) {
                        RectF bound = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);
                        Matrix m = getImageViewMatrix();
                        if (m != null)
                            m.mapRect(bound);

                        // A two-finger pan only moves the image when the zoomed image is larger
                        // than the layout.
                        if (bound.width() > mZoomLayoutWidth || bound.height() > mZoomLayoutHeight) {
                            mOffsetMatrix.postTranslate(dx, dy);
                        }
                    }
                }

                mPrevTouch.x = centerX;
                mPrevTouch.y = centerY;

                mOldDist = getSpacing(event);
            }
        }
    }

    /**
     * Compute and get the distance between two points' middle point.
     *
     * @param point PointF
     * @param event MotionEvent
     */
    private void getMidPoint(PointF point, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(x, y);
    }

    /**
     * Compute and get the distance between two points
     *
     * @param event MotionEvent
     * @return float
     */
    private float getSpacing(MotionEvent event) {

        // With one pointer this returns the distance of the touch from the view origin, not a
        // spacing.
        float x = event.getX();
        float y = event.getY();

        if (event.getPointerCount() > 1) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Get the real point x, y after image zoom and scroll
     *
     * @param event MotionEvent
     */
    private void getRealPoint(MotionEvent event) {
        mInverse.reset();
        // This inverts the last built display matrix; if it is not invertible, the inverse stays
        // the identity from the reset.
        mDisplayMatrix.invert(mInverse);
        mTempXY[0] = event.getX();
        mTempXY[1] = event.getY();
        mInverse.mapPoints(mTempXY);
        mXYPoint.x = (int) mTempXY[0];
        mXYPoint.y = (int) mTempXY[1];
    }
}
