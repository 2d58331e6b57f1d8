package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Guide frame laid over the preview that shows where the card goes and which side (front or
 * back) is to be shot. The drawable is stretched over the whole view; its size comes from the
 * layout parameters the camera sets.
 */
public class SideRectangle extends View {
    /**
     * Null until setDrawable is called; onDraw then draws nothing.
     */
    private Drawable mDrawable;

    public SideRectangle(Context context) {
        super(context);
    }

    public SideRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the drawable with the given resource id, for example R.drawable.card_port_front_side.
     */
    public void setDrawable(int resId) {
        mDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            // Bounds are set on every draw, so a drawable set before layout, or a resized view, is
            // still stretched over the whole current size.
            mDrawable.setBounds(0, 0, getWidth(), getHeight());
            mDrawable.draw(canvas);
        }
    }
}
