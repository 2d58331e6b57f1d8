/*
 * Builds the button's background from one colour: every constructor ends in the three-argument
 * one, which draws it once, and setColorNormal rebuilds it when the colour changes.
 */
package com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round action button: a filled circle in the normal colour (darker while pressed) behind the
 * icon set with setImageResource.
 */
public class FloatingActionButton extends ImageButton {
    private int mColorNormal = Color.GRAY;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // CENTER shows the icon at its own size in the middle of the circle instead of scaling it.
        setScaleType(ScaleType.CENTER);
        updateBackground();
    }

    public void setColorNormal(int color) {
        // An unchanged colour skips creating new drawables.
        if (color != mColorNormal) {
            mColorNormal = color;
            updateBackground();
        }
    }

    /**
     * For example 0xFF808080 gives a pressed colour of 0xFF737373: 128 × 0.9 = 115.2, truncated to
     * 115, with alpha kept.
     */
    private void updateBackground() {
        // Pressed: the normal colour with each channel darkened by 10 %.
        int pressed = Color.argb(Color.alpha(mColorNormal), (int) (Color.red(mColorNormal) * 0.9f),
                (int) (Color.green(mColorNormal) * 0.9f), (int) (Color.blue(mColorNormal) * 0.9f));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable takes the first matching entry, and the empty set matches every state,
        // so the pressed entry must be added first.
        background.addState(new int[]{android.R.attr.state_pressed}, createCircle(pressed));
        background.addState(new int[]{}, createCircle(mColorNormal));
        setBackground(background);
    }

    private static GradientDrawable createCircle(int color) {
        // The oval fills the view's bounds, so only a square view shows a true circle.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }
}
