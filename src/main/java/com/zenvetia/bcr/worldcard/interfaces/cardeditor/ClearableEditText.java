package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

/**
 * EditText with a clear button at its end: the button shows while the field has focus and holds
 * text, and a tap on it empties the field.
 * Focus and touch are handled in the overridden callbacks, so callers stay free to set their own
 * OnFocusChangeListener and OnTouchListener.
 */
public class ClearableEditText extends EditText {
    private Drawable mClearDrawable;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without this drawable the field works as a plain EditText; every method below checks it
        // for null.
        mClearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (mClearDrawable != null) {
            // A square button 1.2 times the text size, e.g. 40 px text gives a 48 px button.
            int size = (int) (getTextSize() * 1.2f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
        // The first real state is set here, since calls made during construction found no drawable
        // yet and did nothing.
        updateClearButton();
    }

    private void updateClearButton() {
        if (mClearDrawable == null) {
            return;
        }
        boolean visible = isFocused() && isEnabled() && getText() != null && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        // The compound drawables are touched only when visibility changes, and the start, top and
        // bottom ones are kept as they are.
        if ((drawables[2] == mClearDrawable) != visible) {
            setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the EditText constructor too, before init() has run.
        updateClearButton();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mClearDrawable != null && getCompoundDrawables()[2] == mClearDrawable) {
            // The hit area runs from width minus right padding minus button width to the edge,
            // e.g. 600 px wide, 20 px padding and a 48 px button means x from 532.
            boolean onButton = event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
            // The whole gesture on the button is consumed, so it never moves the cursor. Taking
            // ACTION_DOWN is what lets the UP arrive here, and the field empties only on UP.
            if (onButton) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
