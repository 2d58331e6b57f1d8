package com.zenvetia.bcr.worldcard.interfaces.normals.dragsort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvetia.bcr.worldcard.lite.R;

/**
 * ListView whose rows can be dragged to a new position: a drag starts when a row is touched on
 * its drag handle (R.id.drag_handle) or long-pressed anywhere. While dragging, a copy of the row
 * follows the finger and the row itself is not drawn; on release the DropListener gets the row's
 * old position and the position it was dropped on (its index once moved).
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener = null;
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mDragBitmap = null;
    private int mDragOffsetY = 0;
    private int mDragY = 0;
    private final Paint mDragPaint = new Paint();

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragPaint.setAlpha(200);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-click callback gets no coordinates, so it uses the y recorded at
                // ACTION_DOWN.
                return startDrag(position, mDragY);
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        mDropListener = dropListener;
    }

    private boolean startDrag(int position, int y) {
        // A drag needs a listener to report the drop, a real row, and no drag already running.
        if (mDropListener == null || position == INVALID_POSITION || mDragBitmap != null) {
            return false;
        }
        // getChildAt counts visible children only; a row scrolled off screen gives null.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragPosition = position;
        // Keeps the finger at the same point of the copy: a touch at y 130 on a row whose top is
        // 100 gives 30, so the copy is drawn at mDragY - 30.
        mDragOffsetY = y - row.getTop();
        mDragY = y;
        invalidate();
        return true;
    }

    private boolean isOnDragHandle(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row != null ? row.findViewById(R.id.drag_handle) : null;
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        handle.getHitRect(rect);
        // The handle may sit inside nested layouts of the row: offset by its ancestors up to the row.
        for (View parent = (View) handle.getParent(); parent != row && parent != null; parent = (View) parent.getParent()) {
            rect.offset(parent.getLeft(), parent.getTop());
        }
        // The rect is in row coordinates, so the touch point is shifted by the row's left and top.
        return rect.contains(x - row.getLeft(), y - row.getTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDragY = (int) event.getY();
            if (isOnDragHandle((int) event.getX(), (int) event.getY())) {
                return startDrag(pointToPosition((int) event.getX(), (int) event.getY()), (int) event.getY());
            }
        }
        // While dragging, every event is taken from the children so they neither click nor scroll.
        return mDragBitmap != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Also recorded here, for long presses that started where no child took the down
            // event.
            mDragY = (int) event.getY();
        }
        if (mDragBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragY = (int) event.getY();
                // Near the top or bottom edge the list scrolls so rows off screen can be reached.
                int edge = getHeight() / 8;
                // In an 800 px list, a move within 100 px of either edge scrolls by half a row
                // height over 50 ms.
                if (mDragY < edge) {
                    smoothScrollBy(-mDragBitmap.getHeight() / 2, 50);
                } else if (mDragY > getHeight() - edge) {
                    smoothScrollBy(mDragBitmap.getHeight() / 2, 50);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag((int) event.getY(), true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag((int) event.getY(), false);
                break;
        }
        // Returning true keeps the following moves and the up event coming to this view.
        return true;
    }

    private void stopDrag(int y, boolean drop) {
        int from = mDragPosition;
        mDragPosition = INVALID_POSITION;
        // The copy is recycled and the field nulled at once, so drawing never touches a recycled
        // bitmap.
        mDragBitmap.recycle();
        mDragBitmap = null;
        invalidate();
        if (!drop || getCount() == 0) {
            return;
        }
        // The x is the middle of the list, so only the finger's height decides the target row.
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            // Dropped above the first row or below the last one.
            to = (getChildCount() > 0 && y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        to = Math.max(0, Math.min(to, getCount() - 1));
        // A drop on its own position reports nothing.
        if (to != from && mDropListener != null) {
            mDropListener.drop(from, to);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row is left out; rows are recycled while scrolling, so it is found by position.
        if (mDragBitmap != null && getFirstVisiblePosition() + indexOfChild(child) == mDragPosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the children so the copy lies on top; alpha 200 of 255 leaves rows
            // beneath visible.
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
        }
    }
}
